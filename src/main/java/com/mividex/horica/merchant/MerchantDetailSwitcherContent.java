/*
 * Two switcher contents, offer and menu, each tied to a fixed integer code.
 */
package com.mividex.horica.merchant;

public enum MerchantDetailSwitcherContent {
	OFFER(0), MENU(1);
	
	private int code;
	MerchantDetailSwitcherContent(int code){
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
}
