/*
 * Checked client-side exception, built from a message alone or with the underlying cause kept for
 * its stack trace.
 */
package com.ai.aif.msgframe.common.exception;

public class MsgFrameClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public MsgFrameClientException(String message) {
		super(message);
	}

	public MsgFrameClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
