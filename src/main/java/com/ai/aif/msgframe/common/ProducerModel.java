/*
 * Producer on one physical queue, exposing its normal and transactional senders and the queue's
 * tag and index.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.model.IMsgframeModel;

/**
 * 一个物理队列上的生产者模型
 */
public interface ProducerModel extends IMsgframeModel {

	IMsgForNormalProducer getNormalProducer();

	IMsgForTxProducerInner getTxProducer();

	String getTag();

	int getIndex();
}
