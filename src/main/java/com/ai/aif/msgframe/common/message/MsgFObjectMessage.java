/*
 * Message whose payload is any Serializable object, so it survives JDK serialisation of the whole
 * message.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;

public class MsgFObjectMessage extends MsgFMessage {
	private static final long serialVersionUID = 1L;

	private Serializable msg;

	public Serializable getMsg() {
		return msg;
	}

	public void setMsg(Serializable msg) {
		this.msg = msg;
	}
}
