/*
 * Handles one message and may throw any Exception to signal failure.
 */
package com.ai.aif.msgframe.consumer.facade;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 业务消息处理接口
 */
public interface IConsumerProcessor {

	void process(MsgFMessage msg) throws Exception;
}
