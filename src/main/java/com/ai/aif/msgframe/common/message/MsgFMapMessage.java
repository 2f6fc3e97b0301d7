/*
 * Message whose payload is a map from string keys to values; every value must be Serializable for
 * JDK serialisation of the message to succeed.
 */
package com.ai.aif.msgframe.common.message;

import java.util.Map;

public class MsgFMapMessage extends MsgFMessage {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> mapmessage;

	public Map<String, Object> getMapmessage() {
		return mapmessage;
	}

	public void setMapmessage(Map<String, Object> mapmessage) {
		this.mapmessage = mapmessage;
	}
}
