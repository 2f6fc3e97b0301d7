/*
 * Consumer-side exception handler that only logs the failing message, center, topic and exception
 * at error level. It stores nothing and throws nothing.
 */
package com.ai.aif.msgframe.consumer.ex;

import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerExceptionHandle implements IExceptionPersitence {
	private static final Logger log = LoggerFactory.getLogger(ConsumerExceptionHandle.class);
	public void processException(MsgFMessage message, String centerName,String topic,Exception ex) throws  Exception {
	  log.error("消费消息发生错误,错误消息：message="+message+",centerName="+centerName+",topic="+topic,ex);
	}
}
