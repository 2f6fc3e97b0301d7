/*
 * Checked exception carrying only a text message, with no cause attached.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 消费重复（主键冲突）时由hook抛出，消费端不再把结果记为失败
 */
public class DuplicateKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public DuplicateKeyException(String message) {
		super(message);
	}
}
