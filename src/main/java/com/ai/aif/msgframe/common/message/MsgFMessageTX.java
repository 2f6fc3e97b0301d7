/*
 * Pairs a message with its subject, its physical queue and a queue-or-topic flag; there are no
 * setters, so these references are fixed after construction. The message object itself stays
 * mutable.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 事务消息：消息及其主题、物理队列和目的地类型
 */
public class MsgFMessageTX {
	private MsgFMessage message;
	private String subject;
	private String realQueue;
	private boolean queueType;

	public MsgFMessageTX(MsgFMessage message, String subject, String realQueue, boolean queueType) {
		this.message = message;
		this.subject = subject;
		this.realQueue = realQueue;
		this.queueType = queueType;
	}

	public MsgFMessage getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public String getRealQueue() {
		return realQueue;
	}

	public boolean isQueueType() {
		return queueType;
	}
}
