/*
 * Adapts a broker and destination into a RocketMQ producer model that only supplies a
 * transactional producer, and asking for a normal producer always throws. The transactional
 * producer is built on first request and then reused for this model.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForTxProducer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocketMQ生产者模型，只提供事务消息生产者
 */
public class RocketMQProducerModel extends AProducerProviderModel implements ProducerModel {
	private static final Logger LOG = LoggerFactory.getLogger(RocketMQProducerModel.class);
	/**
	 * Built by the first getTxProducer call and then kept. It stays null if construction failed,
	 * so a later call tries again.
	 */
	private IMsgForTxProducerInner txProducer;

	public RocketMQProducerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}

	@Override
	public IMsgForNormalProducer getNormalProducer() {
		// Thrown on every call, with this model's string form in the message.
		throw new UnsupportedOperationException("RocketMQ暂不支持普通消息生产者" + this);
	}

	@Override
	public synchronized IMsgForTxProducerInner getTxProducer() {
		if (null == this.txProducer) {
			try {
				this.txProducer = new RocketMQMsgForTxProducer(this);
			} catch (Exception e) {
				// A construction failure is logged, not rethrown, so the caller gets null back.
				LOG.error("创建RocketMQ事务消息生产者失败" + this, e);
			}
		}
		return this.txProducer;
	}
}
