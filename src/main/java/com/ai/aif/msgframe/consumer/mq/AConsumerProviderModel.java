/*
 * Base for consumer models bound to a broker and destination. processMsg stamps routing fields
 * onto an incoming message and runs each processor in order, wrapping each in before/after hooks
 * when hooks are configured. If the sender asked for a reply, it then sends one through a
 * producer. On any exception it logs, passes the failure to the configured exception persistence,
 * fires a failure hook and sends an error reply. Exceptions are never rethrown.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.DuplicateKeyException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ConsumeMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AConsumerProviderModel extends BaseModelInfo implements
		ConsumerModel {
	
	private static final Logger log = LoggerFactory.getLogger(AConsumerProviderModel.class);
	
	public AConsumerProviderModel(BrokerModel broker,DestinationInfo bo) {
		super(broker,bo);
	}

	/**
	 * Returns null after success, null on DuplicateKeyException, and Boolean.FALSE on any other
	 * failure. Processors are named by class name.
	 */
	public Object processMsg(MsgFMessage msg, String consumerId, String consumerGroup,String ... subclass) {
		Object result = null;
		long startTime =0L;
		ConsumeMsgContext consumeMsgContext=null;
		try {
			// A null message is treated as a deserialization failure and goes through the same
			// catch path as processor errors.
			if (msg == null) {
				throw new MsgFrameClientException("消息序反列化失败");
			}
			// The broker's grandparent model is the subject; its configured belong value becomes
			// the message's center.
			SubjectModel subjectModel = this.getBroker().getParentModel().getParentModel();
			msg.setGlobalCenter(ContainerModel.getCfg().getName());
			msg.setCenter(subjectModel.getCfg().getBelong());
			msg.setCluster(this.getClusterName());
			msg.setRealQueueName(this.getRealQueue());
			msg.setDestination(this.getSubject());
			msg.setTag(this.getTag());
			log.debug("开始消费消息，消息："+msg);
			// Processors run in argument order. If one throws, the remaining ones are skipped and
			// control goes to the catch block.
			for(String className : subclass){
				if(this.hasConsumeMessageHook()){
					// Each processor gets a fresh context and start time, so the cost reported to
					// the after hook covers only that processor.
					consumeMsgContext = new ConsumeMsgContext();
					this.executeHookBefore(consumeMsgContext, msg, consumerId, consumerGroup);
					startTime = System.currentTimeMillis();
				}
				// Instances come from a class-name cache. A name that is not an IConsumerProcessor
				// fails the cast and lands in the catch.
				IConsumerProcessor processor = (IConsumerProcessor)ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
				processor.process(msg);
				if (this.hasConsumeMessageHook()) {
					if(null!=result&&result instanceof Boolean&&(!((Boolean)result).booleanValue())){
						this.executeHookAfter(consumeMsgContext, msg, false,
								startTime, consumerId, consumerGroup);
					}else{
						this.executeHookAfter(consumeMsgContext, msg, true,
								startTime, consumerId, consumerGroup);
					}
				}
			}
			
			if (msg.isNeedReturn()) {
				log.debug("消息需要返回："+msg);
				// The reply producer is chosen by filter tag and the integer in the msg_index
				// header, so that header must hold a decimal integer.
				ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute("msg_index")));
				// A success reply has no body and only echoes the original message id, so the
				// sender can match it.
				MsgFMessage returnMsg = new ReceiveMsgFObjectMessage();
				returnMsg.setMsgId(msg.getMsgId());
				producer.getNormalProducer().replySend(returnMsg);
			}
		} catch (Exception e) {
			log.error("处理消息失败,处理上下文信息="+this+",message="+msg,e);
			// Exception persistence runs before the failure hook and the error reply.
			processException(msg,e);
			try {
				//失败时 为false
				if(!(e instanceof DuplicateKeyException)){
					  result = Boolean.FALSE;
					 if (this.hasConsumeMessageHook()) {
						 this.executeHookAfter(consumeMsgContext, msg, false,
									startTime, consumerId, consumerGroup);
					 }
				}	
				// msg is checked for null because this catch also handles the null-message case.
				if (msg != null && msg.isNeedReturn()) {
					ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute("msg_index")));
					// The error reply carries the exception's message text and the original
					// message id.
					MsgFMessage returnMsg = new ReceiveMsgFObjectMessage(e.getMessage());
					returnMsg.setMsgId(msg.getMsgId());
					// A failed reply send is only logged. The outer catch also absorbs hook or
					// producer-lookup failures, so processMsg always returns.
					try{
						producer.getNormalProducer().replySend(returnMsg);
					}catch(Exception e1){
						log.error("回调消息发送失败",e1);
					}
				}
			} catch (Exception e1) {
				log.error("回调消息发送失败",e1);
			}
		} 
		return result;
	}

	/**
	 * Same flow as the class-name overload, but processors are passed as instances, so no cache
	 * lookup or cast occurs.
	 */
	public Object processMsg(MsgFMessage msg, String consumerId,
			String consumerGroup, IConsumerProcessor... subclass) {
		ConsumeMsgContext consumeMsgContext=null;
		Object result = null;
		long startTime =0;
		try {
			if (msg == null) {
				throw new MsgFrameClientException("消息序反列化失败");
			}
			
			SubjectModel subjectModel = this.getBroker().getParentModel().getParentModel();
			msg.setGlobalCenter(ContainerModel.getCfg().getName());
			msg.setCenter(subjectModel.getCfg().getBelong());
			msg.setCluster(this.getClusterName());
			msg.setRealQueueName(this.getRealQueue());
			msg.setDestination(this.getSubject());
			msg.setTag(this.getTag());
			log.debug("开始消费消息，消息："+msg);
			for(IConsumerProcessor processor : subclass){
				if(this.hasConsumeMessageHook()){
					consumeMsgContext = new ConsumeMsgContext();
					this.executeHookBefore(consumeMsgContext, msg, consumerId, consumerGroup);
					startTime = System.currentTimeMillis();
				}
				processor.process(msg);
				if (this.hasConsumeMessageHook()) {
					if(null!=result&&result instanceof Boolean&&(!((Boolean)result).booleanValue())){
						this.executeHookAfter(consumeMsgContext, msg, false,
								startTime, consumerId, consumerGroup);
					}else{
						this.executeHookAfter(consumeMsgContext, msg, true,
								startTime, consumerId, consumerGroup);
					}
				}
			}
			
			if (msg.isNeedReturn()) {
				log.debug("消息需要返回："+msg);
				ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute("msg_index")));
				MsgFMessage returnMsg = new ReceiveMsgFObjectMessage();
				returnMsg.setMsgId(msg.getMsgId());
				producer.getNormalProducer().replySend(returnMsg);
			}
		} catch (Exception e) {
			log.error("处理消息异常,处理上下文信息="+this+",message="+msg,e);
			processException(msg,e);
			try {
				//失败时 为false
				if(!(e instanceof DuplicateKeyException)){
					  result = Boolean.FALSE;
					 if (this.hasConsumeMessageHook()) {
						 this.executeHookAfter(consumeMsgContext, msg, false,
									startTime, consumerId, consumerGroup);
					 }	
				}
				
				if (msg != null && msg.isNeedReturn()) {
					ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute("msg_index")));
					MsgFMessage returnMsg = new ReceiveMsgFObjectMessage(e.getMessage());
					returnMsg.setMsgId(msg.getMsgId());
					try{
						producer.getNormalProducer().replySend(returnMsg);
					}catch(Exception e1){
						log.error("回调消息发送失败",e1);
					}
				}
			} catch (Exception e1) {
				log.error("回调消息发送失败",e1);
			}		
		} 
		return result;
	}
	
	/**
	 * consumerGroup and consumerId are set only when non-null, so otherwise the context keeps its
	 * own defaults. After filling the fields it delegates to the one-argument executeHookBefore.
	 */
	private void executeHookBefore(ConsumeMsgContext consumeMsgContext,MsgFMessage msg,String consumerId, String consumerGroup) throws Exception{
		consumeMsgContext.setMessage(msg);
		consumeMsgContext.setClusterName(this.getClusterName());
		consumeMsgContext.setServerName(ContainerModel.getCfg().getName());
		if (consumerGroup!=null)
			consumeMsgContext.setConsumerGroup(consumerGroup);
		if (consumerId!=null)
			consumeMsgContext.setConsumerId(consumerId);
		consumeMsgContext.setQueue(this.getRealQueue());
		this.executeHookBefore(consumeMsgContext);
	}
	
	/**
	 * Cost time is the current time minus startTime; for example, a start of 1000 ms and a now of
	 * 1250 ms report 250 ms.
	 */
	private void executeHookAfter(ConsumeMsgContext consumeMsgContext,MsgFMessage msg,boolean success,long startTime,String consumerId, String consumerGroup) throws Exception{
		consumeMsgContext.setCostTime(System.currentTimeMillis()-startTime);
		consumeMsgContext.setMessage(msg);
		consumeMsgContext.setQueue(this.getRealQueue());
		consumeMsgContext.setServerName(ContainerModel.getCfg().getName());
		consumeMsgContext.setSuccess(success);
		// The destination type string is "queue" for queue destinations and "topic" for everything
		// else.
		consumeMsgContext.setDestinationType(this.getDestinationInfo().isQueueType()?"queue":"topic");
		this.executeHookAfter(consumeMsgContext);
	}
	
	/**
	 * The handler class name comes from container persistence config, and its instance comes from
	 * the class-name cache. The center name is looked up again from the destination found by
	 * subject. Any failure here is logged and swallowed, so the hook and reply steps still run.
	 */
	private void processException(MsgFMessage msg,Exception e){
		 String className=ContainerModel.getCfg().getPersistence().getExceptionPersistence().getConsumerExceptionClass();
		 try {
			IExceptionPersitence exceptionPersitence = (IExceptionPersitence)ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
			 log.error("开始调用错误处理接口，消息对象 "+ msg +" 接口名称"+ className);
			 String subject=this.getSubject();
			 SubjectModel subjectModel = ContainerModel.getInstance().findDestination(subject);
			 String centerName=subjectModel.getDestination().getBelong();
			 exceptionPersitence.processException(msg, centerName,subject,e);
		} catch (Exception e1) {
			log.error("异常处理类配置错误，类名："+className,e1);
		}
	}
}
