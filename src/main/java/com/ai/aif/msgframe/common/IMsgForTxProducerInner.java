/*
 * Declares a transactional producer that sends messages and then commits or rolls back the pending
 * work, with each call reporting a boolean. Callers read and set a used flag that marks whether an
 * instance is taken. getMessage returns transaction messages stored under a key.
 * sendMessageInTransaction hands a message to a RocketMQ LocalTransactionExecuter and returns its
 * SendResult.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;

public interface IMsgForTxProducerInner {

	void send(MsgFMessageTX msg) throws MsgFrameClientException, RemoteException;

	boolean commit() throws MsgFrameClientException, RemoteException;

	boolean rollback() throws MsgFrameClientException, RemoteException;
	
	List<MsgFMessageTX> getMessage(String key) throws Exception;	

	boolean isUsed();

	void setUsed(boolean used);

	SendResult sendMessageInTransaction(MsgFMessage msg,LocalTransactionExecuter localTransactionExecuter) throws Exception;
}
