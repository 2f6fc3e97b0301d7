/*
 * A Kafka-side class filling the transactional producer interface; its constructor only hands the
 * model info to the shared base producer, and it keeps no fields or connection of its own.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.producer.mq.BaseProducer;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;

public class KafkaMsgForTxProducer extends BaseProducer implements IMsgForTxProducerInner {

	public KafkaMsgForTxProducer(BaseModelInfo modelInfo) {
		super(modelInfo);
	}

	@Override
	public void send(MsgFMessageTX txMessage) throws MsgFrameClientException, RemoteException {
		
	}

	@Override
	public boolean commit() throws MsgFrameClientException {
		return false;
	}

	@Override
	public boolean rollback() throws MsgFrameClientException {
		return false;
	}

	public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
		
	}

	@Override
	public SendResult sendMessageInTransaction(MsgFMessage msg, LocalTransactionExecuter executor) throws Exception {
		return null;
	}

	@Override
	public boolean isUsed() {
		return false;
	}

	@Override
	public void setUsed(boolean flag) {
		
	}

	@Override
	public List<MsgFMessageTX> getMessage(String txId) throws Exception {
		return null;
	}

}
