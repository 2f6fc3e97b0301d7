/*
 * The error text is stored as the object payload, so getMsg returns null for a successful reply.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 同步消息的应答：处理成功时不带内容，失败时带错误信息
 */
public class ReceiveMsgFObjectMessage extends MsgFObjectMessage {
	private static final long serialVersionUID = 1L;

	public ReceiveMsgFObjectMessage() {
	}

	public ReceiveMsgFObjectMessage(String errorMsg) {
		setMsg(errorMsg);
	}
}
