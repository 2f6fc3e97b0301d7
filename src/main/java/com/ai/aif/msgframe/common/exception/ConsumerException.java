/*
 * Checked exception for consumer-side failures, carrying only a message.
 */
package com.ai.aif.msgframe.common.exception;

public class ConsumerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConsumerException(String message) {
		super(message);
	}
}
