/*
 * Consumes ActiveMQ queue or topic messages, either pushed through a JMS MessageListener or pulled
 * by an ActiveMQPullConsumerScheduleService, and reads synchronous replies. Each subscribe
 * overload first adds a transport listener to the connection through init(), stores the
 * subscription, then lazily opens one session and consumer with getConsumer(). The push listener
 * and the pull service both commit and roll back on that same session. unsubscribe closes the
 * shared consumer and session, while receive opens and closes its own session and consumer on each
 * call.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActiveMQ消费客户端实现
 */
public class ActiveMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {

	private static final Logger log = LoggerFactory.getLogger(ActiveMQConsumerModel.class);

	private static final ActiveMQResources RESOURCES = ActiveMQResources.getInstance();
	
	/**
	 * Keyed by connection, so init() adds at most one listener from this instance to any given
	 * connection.
	 */
	private Map<ActiveMQConnection, TransportListener> transportListeners = new HashMap<ActiveMQConnection, TransportListener>();
	
	/**
	 * consumer and session are created together by getConsumer() and set back to null together by
	 * unsubscribe; that session carries the commits and rollbacks for pushed or pulled messages.
	 */
	private MessageConsumer consumer;
	private Session session;
	private Subscribes.Subscribe scribe;

	/**
	 * Static, so unsubscribe calls on every instance of this class run one at a time on this
	 * single monitor.
	 */
	private static Object lock = new Object();

	/**
	 * Set by whichever subscribe overload runs first. It is cleared only when creating the consumer
	 * fails, so later subscribe calls, even after unsubscribe, do nothing.
	 */
	protected final AtomicBoolean started = new AtomicBoolean(false);
  
	
	public ActiveMQConsumerModel(BrokerModel broker,DestinationInfo bo) throws Exception {
		super(broker,bo );
	}
	
	@Override
	public void pushSubscribe(final String tags,final Subscribes.Subscribe scribe,final String... subclass) {
		// Only the first subscribe call on this instance gets past this check; a failing init() is
		// only logged, and the subscription goes on without a transport listener.
		if (started.compareAndSet(false, true)) {
			try {
				init();
			}catch(Exception e) {
				log.error("添加activemq生产者与broker的连接监听失败",e);
			}
			
			// scribe must be set before getConsumer(), which reads its transaction flag when it
			// opens the session.
			this.scribe = scribe;
			try {
				final MessageConsumer mc = getConsumer();
				mc.setMessageListener(new MessageListener() {
					// Holds the session current when the listener is built; it keeps that
					// reference even after unsubscribe clears the field.
					Session listenerSession = session;

					@Override
					public void onMessage(Message msg) {
						String consumerId = null;
						try {
							if(mc instanceof ActiveMQMessageConsumer)
								consumerId = ((ActiveMQMessageConsumer) mc).getConsumerId().toString();
							
							Object consumeResult = processMsg(MessageCovertUtil.transActiveMQMessage(msg), consumerId, null, subclass);
							
							// Commit or rollback happens only when the subscription asks for
							// transactions and the session was opened transacted. Boolean false
							// rolls back; Boolean true or any other result, null included,
							// commits. For example, a processor returning "done" leads to a
							// commit.
							if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted()) {
								if (null != consumeResult && consumeResult instanceof Boolean) // 手工提交
									if ((Boolean) consumeResult == false)
										listenerSession.rollback();
									else
										listenerSession.commit();
								else
									// 默认提交
									listenerSession.commit();
							}
						}catch (Exception e) {
							log.error("处理消息失败，失败原因"+ActiveMQConsumerModel.this,e);
							// 只要处理过程有异常，都回滚数据
							try { 
								// Any exception from conversion, processing or commit leads to a
								// rollback under the same two conditions; a failing rollback is
								// only logged.
								if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted()) 
									listenerSession.rollback(); 
							} catch (JMSException ex) { 
								log.error("处理消息失败，回滚异常,consumer={}", ActiveMQConsumerModel.this, ex); 
							}
						}
					}
				});
			} catch (Exception e) {
				// Clearing started lets a later subscribe call retry after the consumer or
				// listener could not be set up.
				started.set(false);
				log.error("订阅消息失败："+this,e);
			}
		}
	}
	
	@Override
	public void pullSubscribe(final String tags,final Subscribes.Subscribe scribe,final String... subclass) {
		if (started.compareAndSet(false, true)) {
			try {
				init();
			}catch(Exception e) {
				log.error("添加activemq生产者与broker的连接监听失败",e);
			}
			this.scribe = scribe;

			try{
			// The pull service gets the same consumer and session, so its commits and rollbacks
			// act on this model's session.
			PullConsumerScheduleService taskSchedule = new ActiveMQPullConsumerScheduleService(getConsumer(), session, this,
					tags,this.scribe);
			taskSchedule.setSubclass(subclass);
			taskSchedule.start();
			}catch (RemoteException e) {
				started.set(false);
				log.error("订阅消息失败："+this,e);
			} 
		}
	}
		
	@Override
	public Serializable receive(String messageId, int timeout) throws MsgFrameClientException,ConsumerException {
		MessageConsumer consumer = null;
		Session replySession = null;
		try {
			if (this.isQueueType()) {
				// Opens a fresh session for each call, for queues only. For topics replySession
				// stays null, and getReplyConsumer throws before using it. getScribe() must
				// already be set, because its transaction flag is read here.
				replySession = RESOURCES.createSession(this.getSubject(),this.getClusterName(), getUrl(),this.getBroker(),getScribe().getTransaction());
			}
			consumer = getReplyConsumer(replySession, messageId);
			// The timeout is in milliseconds, and 0 waits without limit, as JMS defines it; null
			// means no matching reply arrived in time.
			Message activeMQBytesMessage = consumer.receive(timeout);
			if (activeMQBytesMessage == null)
				throw new MsgFrameClientException("同步消息："+messageId+"请求超时，超时时间："+timeout);
			ReceiveMsgFObjectMessage objectMessage = (ReceiveMsgFObjectMessage)MessageCovertUtil.transActiveMQMessage(activeMQBytesMessage);
			return objectMessage.getMsg();
		} 
		catch (JMSException e) {
			throw new MsgFrameClientException("ActiveMQ发生错误", e);
		}finally {
			// The consumer and its session are closed on every path, including timeout. An error on
			// close is thrown from finally and replaces any earlier exception.
			if (consumer != null) {
				try {
					consumer.close();
				} catch (JMSException e) {
					throw new MsgFrameClientException("ActiveMQ发生错误", e);
				} 
			}
			if (replySession != null) {
				try {
					replySession.close();
				} catch (JMSException e) {
					throw new MsgFrameClientException("ActiveMQ发生错误", e);
				}
			}
		}
	}
	
	private MessageConsumer getReplyConsumer(Session replySession, String messageId) throws JMSException, MsgFrameClientException {
		MessageConsumer consumer = null;
		
		if (this.isQueueType()) {
			// Reads from the real queue name plus "_reply", with a selector that takes only the
			// message whose msg_message_id property equals messageId. For example, queue Q and id
			// 42 give selector msg_message_id = '42' on Q_reply.
			consumer = replySession.createConsumer(
					replySession.createQueue(this.getRealQueue() + "_reply"),
					"msg_message_id = '" + messageId + "'");
		} else {
			throw new MsgFrameClientException("主题不支持同步消息" + this);
		}
		return consumer;
	}
	
	private MessageConsumer getConsumer() throws RemoteException {
		// The first call opens the session and consumer; later calls return the same consumer
		// until unsubscribe clears it. The destination is a queue or a topic with the real queue
		// name, chosen by the destination info.
		if(consumer == null){
			try{
				this.session = RESOURCES.createSession(this.getSubject(),this.getClusterName(), getUrl(),this.getBroker(),getScribe().getTransaction());
				Destination destination = (this.getDestinationInfo().isQueueType()) ?session.createQueue(getRealQueue()) : session.createTopic(getRealQueue());
				consumer = session.createConsumer(destination);
				
			}catch(JMSException e){
				// JMS failures are wrapped in RemoteException, which the subscribe methods catch
				// in order to reset started.
				throw new RemoteException("activemq网络异常"+this,e);
			}
		}
		return consumer;
	}
	
	private void init() throws Exception {
		ActiveMQConnection conn = RESOURCES.getConnection(this.getSubject(),this.getClusterName(), getUrl(),this.getBroker());
		if (!transportListeners.containsKey(conn)) {
			TransportListener transportListener = new MsgTransportListenerImpl(this);
			conn.addTransportListener(transportListener);
			
			transportListeners.put(conn, transportListener);
		}
	}

	public Subscribes.Subscribe getScribe() {
		return scribe;
	}

	public void setScribe(Subscribes.Subscribe scribe) {
		this.scribe = scribe;
	}
	
	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe,IConsumerProcessor... subclass) {
		if (started.compareAndSet(false, true)) {
			try{
			init();
			}catch(Exception e) {
				log.error("添加activemq生产者与broker的连接监听失败",e);
			}
			this.scribe = scribe;
	
			try {
				PullConsumerScheduleService taskSchedule = new ActiveMQPullConsumerScheduleService(getConsumer(), session,
						this, tags, this.scribe);
				// This overload passes processor objects instead of subclass names, and the pull
				// loop prefers them when the array is non-empty.
				taskSchedule.setConsumerProcessor(subclass);
				taskSchedule.start();
			} catch (RemoteException e) {
				started.set(false);
				log.error("订阅消息失败："+this,e);
			}
		}
		
	}

	@Override
	public void pushSubscribe(final String tags,final Subscribes.Subscribe scribe,final IConsumerProcessor... subclass) {
		if (started.compareAndSet(false, true)) {
			try{
				init();
			}catch(Exception e) {
				log.error("添加activemq生产者与broker的连接监听失败",e);
			}
			
			this.scribe = scribe;
	
			try {
				final MessageConsumer mc = getConsumer();
				mc.setMessageListener(new MessageListener() {
					Session listenerSession = session;
	
					public void onMessage(Message msg) {
						String consumerId = null;
						try {
							if(mc instanceof ActiveMQMessageConsumer)
								consumerId = ((ActiveMQMessageConsumer) mc).getConsumerId().toString();
						
							Object consumeResult = processMsg(MessageCovertUtil.transActiveMQMessage(msg), consumerId, null, subclass);
							if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted()) {
							if (null != consumeResult && consumeResult instanceof Boolean) // 手工提交
								if ((Boolean) consumeResult == false)
									listenerSession.rollback();
								else
									listenerSession.commit();
							else
								// 默认提交
								listenerSession.commit();
							}
						}catch (Exception e) {
							log.error("处理消息失败，失败原因"+ActiveMQConsumerModel.this,e);
							// 只要处理过程有异常，都回滚数据
							try { 
								if (ActiveMQConsumerModel.this.scribe.getTransaction() && listenerSession.getTransacted())
									listenerSession.rollback(); 
							} catch (JMSException ex) { 
								log.error("处理消息失败，回滚异常,consumer={}", ActiveMQConsumerModel.this, ex); 
							}
						}
					}
				});
			} catch (Exception e) {
				started.set(false);
				log.error("订阅消息失败："+this,e);
			}
		}
	}

	@Override
	public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
		try {
			if (consumer != null && session != null) {
				// The check is repeated inside the lock so that, when calls race, only one of them
				// closes and clears. The consumer is closed before its session. If either close
				// throws, the JMSException is only logged and the fields keep their values.
				synchronized (lock) {
					if (consumer != null && session != null) {
						consumer.close();
						session.close();
						consumer = null;
						session = null;
					}
				}
			}
		}catch (JMSException e) {
			log.error("消费者停止消费出现异常", e);
		}
	}

}
