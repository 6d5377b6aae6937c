/*
 * Maps flipper actions to integer codes; setCode changes a constant's code everywhere the constant
 * is used.
 */
package com.mividex.enums;

public enum FlipperEnum {

	SHOW_NEXT(0), SHOW_PREVIOUS(1), ADD_NEW(3);

	private int code;

	private FlipperEnum(int code) {

		this.code = code;

	}

	public int getCode() {
		return code;
	}

	public void setCode(int selection) {
		code = selection;
	}

}
