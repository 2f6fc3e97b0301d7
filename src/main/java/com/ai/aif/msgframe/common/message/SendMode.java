/*
 * Each constant carries a lowercase string form, returned by getValue.
 */
package com.ai.aif.msgframe.common.message;

public enum SendMode {
	SYNC("sync"), ONEWAY("oneway");

	private final String value;

	SendMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
