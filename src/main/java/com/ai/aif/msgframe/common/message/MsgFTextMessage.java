/*
 * Message carrying a String payload; the no-argument constructor leaves text null until setText is
 * called.
 */
package com.ai.aif.msgframe.common.message;

public class MsgFTextMessage extends MsgFMessage {
	private static final long serialVersionUID = 1L;

	private String text;

	public MsgFTextMessage() {
	}

	public MsgFTextMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
