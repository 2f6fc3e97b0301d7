/*
 * ActiveMQ transport listener for a consumer. An exception or an interruption reports a
 * disconnection of this model to its broker, and resumption reports a reconnection; plain commands
 * are ignored. The broker's StateHandler hooks decide what those reports do.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费者与broker连接的监听：连接中断时从broker模型中移除消费者，恢复后加回
 */
public class MsgTransportListenerImpl implements TransportListener {
	private static final Logger log = LoggerFactory.getLogger(MsgTransportListenerImpl.class);

	private ActiveMQConsumerModel model;

	public MsgTransportListenerImpl(ActiveMQConsumerModel model) {
		this.model = model;
	}

	@Override
	public void onCommand(Object command) {
	}

	@Override
	public void onException(IOException error) {
		log.error("消费者与broker连接异常：" + model, error);
		// An IOException is handled exactly like an interruption.
		model.getBroker().reportDisconnection(model);
	}

	@Override
	public void transportInterupted() {
		log.error("消费者与broker连接中断：" + model);
		model.getBroker().reportDisconnection(model);
	}

	@Override
	public void transportResumed() {
		log.info("消费者与broker连接恢复：" + model);
		model.getBroker().reportReconnect(model);
	}
}
