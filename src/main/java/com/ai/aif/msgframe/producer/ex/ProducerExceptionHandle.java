/*
 * Logs a producer-side send failure at error level, with the message, center name, topic and
 * exception. It neither records the message elsewhere nor rethrows.
 */
package com.ai.aif.msgframe.producer.ex;

import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerExceptionHandle implements IExceptionPersitence{
	private static final Logger log = LoggerFactory.getLogger(ProducerExceptionHandle.class);
	
	public ProducerExceptionHandle(){
	}
		
	@Override
	public void processException(MsgFMessage msg, String center, String topic, Exception e) throws Exception {
		log.error("发送端发生错误,错误消息：message=" + msg + ",centerName=" + center + ",topic={}" + topic, e);
	}
}
