/*
 * Callback handed to send that is told either that a message went out or which exception stopped
 * it.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 发送结果回调
 */
public interface CompletionListener {

	void onCompletion(MsgFMessage message);

	void onException(MsgFMessage message, Exception exception);
}
