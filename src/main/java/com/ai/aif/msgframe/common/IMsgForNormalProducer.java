package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.rmi.RemoteException;

public interface IMsgForNormalProducer {

	void send(MsgFMessage message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException;

	void sendOrderMsg(MsgFMessage msg, String key) throws MsgFrameClientException, RemoteException;

	/**
	 * Sends the reply of a request to the real queue's reply destination.
	 */
	void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException;
}
