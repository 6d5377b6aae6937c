/*
 * Pairs the order tab and the shop tab with fixed integer codes.
 */
package com.mividex.enums;

public enum MessageOfferEnum {
	ORDERTAB(0), SHOPTAB(1);

	private int code;

	private MessageOfferEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
