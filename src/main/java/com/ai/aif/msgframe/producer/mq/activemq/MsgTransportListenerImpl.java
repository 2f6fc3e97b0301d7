/*
 * ActiveMQ transport listener for a producer. An exception or an interruption clears the model's
 * producer info and then reports a disconnection to its broker, while resumption only reports a
 * reconnection.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产者与broker连接的监听：连接中断时清理生产者信息并从broker模型中移除，恢复后加回
 */
public class MsgTransportListenerImpl implements TransportListener {
	private static final Logger log = LoggerFactory.getLogger(MsgTransportListenerImpl.class);

	private ActiveMQProducerModel model;

	public MsgTransportListenerImpl(ActiveMQProducerModel model) {
		this.model = model;
	}

	@Override
	public void onCommand(Object command) {
	}

	@Override
	public void onException(IOException error) {
		log.error("生产者与broker连接异常：" + model, error);
		transportFailed();
	}

	@Override
	public void transportInterupted() {
		log.error("生产者与broker连接中断：" + model);
		transportFailed();
	}

	@Override
	public void transportResumed() {
		log.info("生产者与broker连接恢复：" + model);
		model.getBroker().reportReconnect(model);
	}

	/**
	 * The producer info is cleared first, so by the time the broker handles the disconnection the
	 * model's producer state is already gone. Both failure callbacks share this path.
	 */
	private void transportFailed() {
		model.clearProducerInfo();
		model.getBroker().reportDisconnection(model);
	}
}
