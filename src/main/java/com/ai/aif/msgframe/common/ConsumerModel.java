/*
 * Consumer on one physical queue. It can subscribe by push or by pull, with handlers given either
 * as class names or as processor instances. It can also wait for the reply to a request and
 * unsubscribe again.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

/**
 * 一个物理队列上的消费者模型
 */
public interface ConsumerModel extends IMsgframeModel {

	/**
	 * The String varargs name handler classes, while the IConsumerProcessor overloads take ready
	 * instances.
	 */
	void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass);

	void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass);

	void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass);

	void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass);

	/**
	 * Waits up to timeout milliseconds for the reply to the request with the given message id.
	 */
	Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException;

	void unsubscribe(String topicName, String tags) throws MsgFrameClientException;

	String getTag();

	/**
	 * The RocketMQ implementation uses this name as its client instance name.
	 */
	String getRealQueue();
}
