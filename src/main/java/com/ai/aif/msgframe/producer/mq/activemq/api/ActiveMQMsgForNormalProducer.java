/*
 * Sends messages to an ActiveMQ queue or topic on behalf of an ActiveMQProducerModel. send and
 * sendOrderMsg share one lazily created JMS MessageProducer on the model's real queue name.
 * replySend uses a second producer on that name with "_reply" appended. Both sends reject oneway
 * mode and read optional TTL and priority strings from the message. They wrap the JMS send in the
 * inherited before and after hooks, which get a context carrying timing and success. Only send
 * notifies a CompletionListener. Failures are rethrown as MsgFrameClientException or
 * RemoteException.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;

import java.rmi.RemoteException;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQMsgForNormalProducer extends BaseProducer<ActiveMQProducerModel> implements IMsgForNormalProducer {
	private static final Logger logger = LoggerFactory.getLogger(ActiveMQMsgForNormalProducer.class);
	/**
	 * Created on first use by getProducer and reused for every later send and sendOrderMsg on this
	 * instance.
	 */
	private MessageProducer producer;
	/**
	 * Created on first use by getReplyProducer. It points at the destination name with "_reply"
	 * appended.
	 */
	private MessageProducer replyProducer;

	// activemq的consumer的消息的ttl，单位为s
	private long defaultLiveTime = 0;

	// activemq的consumer的消息的优先级,0-9,数字越大优先级越高
	private int defaultPriority = Message.DEFAULT_PRIORITY;// 中等优先级

	public ActiveMQMsgForNormalProducer(ActiveMQProducerModel model) {
		super(model);
	}

	@Override
	public void send(MsgFMessage message, CompletionListener completionListener)
			throws MsgFrameClientException, RemoteException {
		SendMsgContext context = null;
		long startTime = 0L;
		try {
			// Rejected before a hook context exists, so the after hooks are not run for this case.
			// The listener still receives onException.
			if (StringUtils.isNotBlank(message.getSendMode())) {
				if (SendMode.ONEWAY.getValue().equals(message.getSendMode())) {
					throw new MsgFrameClientException("send exception:Oneway delivery mode for activemq does not support temporarily");
				}
			}

			// The TTL string is in seconds. A non-numeric value throws NumberFormatException,
			// which the generic catch turns into a RemoteException. The default of 0 means the JMS
			// message does not expire.
			long liveTime = this.defaultLiveTime;
			if (StringUtils.isNotBlank(message.getLiveTimes())) {
				liveTime = Long.parseLong(message.getLiveTimes());
			}

			int priority = this.defaultPriority;
			if (StringUtils.isNotBlank(message.getPriority())) {
				priority = Integer.parseInt(message.getPriority());
			}

			// The context and start time are created only when hooks exist. That is why the later
			// hook blocks check both hasSendMessageHook and a non-null context.
			if (this.hasSendMessageHook()) {
				context = new SendMsgContext();
				context.setBrokerAddr(super.getUrl());
				context.setMsg(message);
				context.setProducer(this);
				context.setClusterName(super.getClusterName());
				context.setServerName(ContainerModel.getCfg().getName());
				context.setQueue(this.getRealQueue());

				this.executeSendMessageHookBefore(context);

				startTime = System.currentTimeMillis();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("开始发送消息,subject=" + message.getHeaderAttribute("topic") + ",msg=" + message);
			}
			MessageProducer msgProducer = getProducer();
			// Always persistent delivery. The TTL is converted from seconds to the milliseconds
			// JMS expects, so "30" becomes 30000.
			msgProducer.send(MessageCovertUtil.transActiveMQMessage(message), DeliveryMode.PERSISTENT, priority,
					liveTime * 1000);
			if (logger.isDebugEnabled()) {
				logger.debug("消息发送成功,subject=" + message.getHeaderAttribute("topic") + ",msg=" + message);
			}

			if (this.hasSendMessageHook()) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(true);
				context.setDestinationType(super.getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");
				this.executeSendMessageHookAfter(context);
			}
			if(null != completionListener){
				completionListener.onCompletion(message);
			}
		} catch (MsgFrameClientException mfEx) {
			if (this.hasSendMessageHook() && null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(mfEx);
				context.setDestinationType(super.getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");

				this.executeSendMessageHookAfter(context);
			}
			if(null != completionListener){
				completionListener.onException(message, mfEx);
			}
			throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
		} catch (Exception e) {
			if (this.hasSendMessageHook() && null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(e);
				context.setDestinationType(super.getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");

				this.executeSendMessageHookAfter(context);
			}
			if(null != completionListener){
				completionListener.onException(message, e);
			}
			throw new RemoteException("activemq网络错误" + this, e);
		}
	}

	@Override
	public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
		try {
			// Uses the producer's default delivery mode, priority and TTL, and runs no hooks. A
			// JMSException becomes a MsgFrameClientException without its cause.
			MessageProducer msgProducer = getReplyProducer();
			msgProducer.send(MessageCovertUtil.transActiveMQMessage(message));
		} catch (RemoteException e) {
			throw new RemoteException("activemq网络错误" + this, e);
		} catch (JMSException e) {
			throw new MsgFrameClientException("消息发送异常");
		}

	}

	/**
	 * Synchronized, so concurrent first sends create only one session and producer. Any creation
	 * failure becomes a RemoteException naming the model.
	 */
	private synchronized MessageProducer getProducer() throws RemoteException {
		if (null == producer) {

			try {
				Session session = ActiveMQResources.getInstance().createSession(super.getModelInfo().getSubject(),
						super.getModelInfo().getClusterName(), super.getModelInfo().getUrl(),
						super.getModelInfo().getBroker(), false);
				producer = session.createProducer(super.getModelInfo().getDestinationInfo().isQueueType()
						? session.createQueue(this.getRealQueue()) : session.createTopic(this.getRealQueue()));
			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + this.getModelInfo(), e);
			}
		}
		return this.producer;
	}

	private synchronized MessageProducer getReplyProducer() throws RemoteException {
		if (null == replyProducer) {

			try {
				Session session = ActiveMQResources.getInstance().createSession(super.getModelInfo().getSubject(),
						super.getModelInfo().getClusterName(), super.getModelInfo().getUrl(),
						super.getModelInfo().getBroker(), false);
				// The queue or topic choice follows the model's destination type, the same as the
				// main producer.
				replyProducer = session.createProducer(super.getModelInfo().getDestinationInfo().isQueueType()
						? session.createQueue(this.getModelInfo().getRealQueue() + "_reply")
						: session.createTopic(this.getModelInfo().getRealQueue() + "_reply"));
			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + this.getModelInfo(), e);
			}
		}
		return this.replyProducer;
	}

	// key未使用，与普通消息走同一个producer发送
	@Override
	public void sendOrderMsg(MsgFMessage msg, String key) throws MsgFrameClientException, RemoteException {
		SendMsgContext context = null;
		long startTime = 0L;
		// Same flow as send, with no completion listener. Here every failure, the oneway rejection
		// included, is rethrown as RemoteException.
		try {
			if (StringUtils.isNotBlank(msg.getSendMode())) {
				if (SendMode.ONEWAY.getValue().equals(msg.getSendMode())) {
					throw new MsgFrameClientException("send exception:Oneway delivery mode for activemq does not support temporarily");
				}
			}

			long liveTime = this.defaultLiveTime;
			if (StringUtils.isNotBlank(msg.getLiveTimes())) {
				liveTime = Long.parseLong(msg.getLiveTimes());
			}

			int priority = this.defaultPriority;
			if (StringUtils.isNotBlank(msg.getPriority())) {
				priority = Integer.parseInt(msg.getPriority());
			}

			if (this.hasSendMessageHook()) {
				context = new SendMsgContext();
				context.setBrokerAddr(this.getUrl());
				context.setMsg(msg);
				context.setProducer(this);
				context.setClusterName(this.getClusterName());
				context.setServerName(ContainerModel.getCfg().getName());
				context.setQueue(this.getRealQueue());

				this.executeSendMessageHookBefore(context);

				startTime = System.currentTimeMillis();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("开始发送顺序消息,subject=" + msg.getHeaderAttribute("topic") + ",msg=" + msg);
			}
			MessageProducer msgProducer = getProducer();
			msgProducer.send(MessageCovertUtil.transActiveMQMessage(msg), DeliveryMode.PERSISTENT, priority,
					liveTime * 1000);
			if (logger.isDebugEnabled()) {
				logger.debug("顺序消息发送成功,subject=" + msg.getHeaderAttribute("topic") + ",msg=" + msg);
			}

			if (this.hasSendMessageHook()) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(true);
				context.setDestinationType(super.getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");
				this.executeSendMessageHookAfter(context);
			}
		} catch (Exception e) {
			if (this.hasSendMessageHook() && null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(e);
				context.setDestinationType(super.getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");

				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("activemq网络错误" + this, e);
		}
	}

}
