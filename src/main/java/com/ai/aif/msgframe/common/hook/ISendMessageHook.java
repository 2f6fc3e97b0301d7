/*
 * Both methods receive a SendMsgContext and are declared to throw any Exception.
 */
package com.ai.aif.msgframe.common.hook;

/**
 * 生产端注入：消息发送前后调用
 */
public interface ISendMessageHook {

	void sendMessageBefore(SendMsgContext context) throws Exception;

	void sendMessageAfter(SendMsgContext context) throws Exception;
}
