/*
 * Contract for recording a failed message together with the center and topic it was bound for.
 */
package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 收发消息失败时的异常处理（持久化）接口
 */
public interface IExceptionPersitence {

	void processException(MsgFMessage message, String center, String topic, Exception e) throws Exception;
}
