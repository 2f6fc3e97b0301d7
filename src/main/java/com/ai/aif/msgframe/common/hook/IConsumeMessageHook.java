/*
 * Both methods receive a ConsumeMsgContext and are declared to throw any Exception.
 */
package com.ai.aif.msgframe.common.hook;

/**
 * 消费端注入：消息处理前后调用
 */
public interface IConsumeMessageHook {

	void consumeMessageBefore(ConsumeMsgContext context) throws Exception;

	void consumeMessageAfter(ConsumeMsgContext context) throws Exception;
}
