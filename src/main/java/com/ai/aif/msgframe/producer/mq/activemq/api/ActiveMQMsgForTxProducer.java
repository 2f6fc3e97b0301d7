/*
 * Sends ActiveMQ messages inside per-thread sessions and commits or rolls them back as one batch.
 * Each sending thread keeps its own map from subject to a ProducerModel, which holds one session,
 * its producers by real queue name, and the messages sent so far. send fills this map through
 * getProducer and setMessage, and commit or rollback must follow on the same thread: both settle
 * each session, then clearResources closes everything and drops the thread's map. A shared static
 * registry records each session's creation time, and a single scheduled task settles or forgets
 * sessions that stay open past the timeout.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.interfaces.ITransactionCheckListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;
import com.asiainfo.msgframe.Persistence;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQMsgForTxProducer extends
		BaseProducer<ActiveMQProducerModel> implements IMsgForTxProducerInner {

	private static final Logger logger = LoggerFactory.getLogger(ActiveMQMsgForTxProducer.class);

	/**
	 * Per-thread map from subject to its ProducerModel; it is null until getProducer first runs on
	 * a thread and is removed again by clearResources.
	 */
	private static final ThreadLocal<ConcurrentHashMap<String, ProducerModel>> threadLocalSession = new ThreadLocal<ConcurrentHashMap<String, ProducerModel>>();

	/**
	 * Shared by all instances and threads: every live ProducerModel mapped to the millisecond time
	 * it was registered, which checkTimeOutSession uses to find stale sessions.
	 */
	private final static ConcurrentHashMap<ProducerModel, Long> producerModelManager = new ConcurrentHashMap<ProducerModel, Long>();
	
	/**
	 * Lock for the lazy, one-time creation of the two static executors.
	 */
	private static Object txObj = new Object();

	/**
	 * Busy flag read and set from outside; clearResources resets it to false after every commit or
	 * rollback.
	 */
	private boolean used;

	/**
	 * Age limit in seconds after which checkTimeOutSession treats a registered session as
	 * abandoned.
	 */
	private int sessionTimeOut = 300;
	
	/**
	 * Created once, by whichever instance first registers a session, and never shut down in this
	 * class.
	 */
	private static ScheduledExecutorService scheduleSessionExecutor = null;

	/**
	 * Six-thread pool that runs failed-message handlers; it is only created when a producer
	 * exception class is configured.
	 */
	private static ExecutorService txProducerExceptionExecutor;
	
	/**
	 * Default time-to-live in seconds; 0 becomes a JMS time-to-live of 0 ms, which means the
	 * message never expires.
	 */
	private long defaultLiveTime = 0L;
	
	private int defaultPriority = Message.DEFAULT_PRIORITY;
	
	/**
	 * Only set on the instance that created the scheduler, so only that instance's value is seen
	 * by the timeout task.
	 */
	private ITransactionCheckListener transactionCheckListener; 

	public ActiveMQMsgForTxProducer(ActiveMQProducerModel model)
			 {
		super(model);

	}

	/**
	 * Sends one message into the calling thread's session for its subject without committing it.
	 * Before- and after-hooks run only when hooks exist. A MsgFrameClientException is rethrown
	 * wrapped as the same type, and any other failure becomes a RemoteException.
	 */
	public void send(MsgFMessageTX txMessage) throws MsgFrameClientException,
			RemoteException {
		SendMsgContext context = null;
		long startTime = 0;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("开始发送事务消息发送,subject="+txMessage.getSubject()+",msg="+txMessage.getMessage());
			}
			MsgFMessage message = txMessage.getMessage();
			// 校验消息对象信息
			if (StringUtils.isNotBlank(message.getSendMode())
					&& SendMode.ONEWAY.getValue().equals(message.getSendMode())) {
				throw new MsgFrameClientException(
						"send exception:Oneway delivery mode for activemq does not support temporarily");
			}
			
			// Live time is given in seconds and multiplied by 1000 at the send call, so "30"
			// becomes 30000 ms.
			long liveTime = this.defaultLiveTime;
			if(StringUtils.isNotBlank(message.getLiveTimes())){
				liveTime = Long.parseLong(message.getLiveTimes());
			}
			
			// A non-numeric priority or live time throws NumberFormatException here, which the
			// generic catch turns into a RemoteException.
			int priority = this.defaultPriority;
			if(StringUtils.isNotBlank(message.getPriority())){
				priority = Integer.parseInt(message.getPriority());
			}

			// Hook context is only built when hooks exist, so the catch blocks check it for null
			// before reporting.
			if (hasSendMessageHook()) {
				context = new SendMsgContext();
				context.setBrokerAddr(getUrl());
				context.setMsg(message);
				context.setServerName(ContainerModel.getCfg().getName());
				context.setTxProducer(this);
				context.setQueue(getRealQueue());
				executeSendMessageHookBefore(context);
				startTime = System.currentTimeMillis();

			}

			// Sent as persistent; nothing reaches consumers until commit settles this thread's
			// session.
			getProducer(txMessage).send(MessageCovertUtil.transActiveMQMessage(message),
					DeliveryMode.PERSISTENT, priority,
					liveTime*1000);
			if(logger.isDebugEnabled()){
				logger.debug("事务消息发送成功,subject="+txMessage.getSubject()+",msg="+txMessage.getMessage());
			}
			// Records the message so commit, rollback and the timeout check can list or hand on
			// what the session holds.
			setMessage(txMessage);
			if (hasSendMessageHook()) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				// getProducer has stored the subject's ProducerModel by now, so this lookup finds
				// it and replaces the configured URL with the address the session's connection
				// really uses.
				context.setBrokerAddr(threadLocalSession.get().get(txMessage.getSubject()).getSession().getConnection().getTransport().getRemoteAddress());
				context.setSendSucess(true);
				context.setDestinationType(getModelInfo().getDestinationInfo().isQueueType()?"queue":"topic");
				executeSendMessageHookAfter(context);
			}
		} catch (MsgFrameClientException mfEx) {
			// Fires the after-hook for failures too, so hook users see both outcomes; if the
			// failure happened before the context existed, no hook runs.
			if (hasSendMessageHook() && null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(mfEx);
				context.setDestinationType(getModelInfo().getDestinationInfo().isQueueType()?"queue":"topic");
				executeSendMessageHookAfter(context);
			}
			throw new MsgFrameClientException(mfEx.getMessage(),mfEx);
		} catch (Exception e) {
			if (hasSendMessageHook() && null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(e);
				context.setDestinationType(getModelInfo().getDestinationInfo().isQueueType()?"queue":"topic");
				executeSendMessageHookAfter(context);
			}
			throw new RemoteException("activemq网络错误" + this, e);

		}

	}

	/**
	 * Returns a producer for the message's real queue, creating the thread's map, the subject's
	 * session and the queue's producer as needed. One session per subject per thread is reused, so
	 * every message on that subject joins the same transaction.
	 */
	private MessageProducer getProducer(MsgFMessageTX txMessage)
			throws RemoteException {
		String subject = txMessage.getSubject();

		if (null == threadLocalSession.get()) {
			threadLocalSession
					.set(new ConcurrentHashMap<String, ProducerModel>());
		}

		// First use of this subject on this thread: a new session is opened and registered with
		// the timeout checker before it is stored.
		if (null == threadLocalSession.get().get(subject)) {
			ProducerModel producerModel = new ProducerModel();
			try {
				ActiveMQSession session = (ActiveMQSession) ActiveMQResources
						.getInstance().createSession(
								getModelInfo().getSubject(),
								getModelInfo().getClusterName(),
								getModelInfo().getUrl(),
								getModelInfo().getBroker(), true);
				producerModel.setSession(session);
				// Destination type follows the message: a queue when isQueueType is true,
				// otherwise a topic, both named by the real queue.
				MessageProducer producer = session.createProducer(txMessage.isQueueType()?session.createQueue(txMessage.getRealQueue()):session.createTopic(txMessage.getRealQueue()));
				producerModel.getLocalMessageProducers().put(
						txMessage.getRealQueue(), producer);
				// Registering here, not at send, means a session's age counts from its creation,
				// so one long transaction can pass the 300-second limit.
				checkSessionExecutor(producerModel);
				threadLocalSession.get().put(subject, producerModel);
				return producer;
			} catch (Throwable e) {
				// On failure the half-built session is closed and never stored, so the next call
				// tries again from scratch.
				try {
					if (null != producerModel.getSession()) {
						producerModel.getSession().close();
					}
				} catch (Throwable e1) {
					logger.error("关闭session异常", e1);
				}
				throw new RemoteException("activemq网络错误,创建生产者异常"
						+ getModelInfo(), e);
			}
		} else {
			// Subject already has a session; a producer is reused per real queue, so several
			// queues can share one transaction.
			MessageProducer queueProducer = threadLocalSession.get()
					.get(subject).getLocalMessageProducers()
					.get(txMessage.getRealQueue());
			if (queueProducer != null) {
				return queueProducer;
			} else {
				try {
					Session session = threadLocalSession.get().get(subject)
							.getSession();
					MessageProducer producer = session.createProducer(txMessage.isQueueType()?session.createQueue(txMessage.getRealQueue()):session.createTopic(txMessage.getRealQueue()));
					// putIfAbsent keeps the first producer stored for this queue; if another was
					// already there, that one is returned instead.
					MessageProducer preProducer = threadLocalSession.get()
							.get(subject).getLocalMessageProducers()
							.putIfAbsent(txMessage.getRealQueue(), producer);
					if (null == preProducer) {
						return producer;
					} else {
						return preProducer;
					}
				} catch (Throwable e) {
					throw new RemoteException("activemq网络错误,创建生产者异常"
							+ getModelInfo(), e);
				}
			}
		}

	}

	/**
	 * Commits every session held by this thread. A failed commit is logged and each of that
	 * session's recorded messages goes to handleFailedMessages; the method still returns true. The
	 * finally block always releases the thread's resources, even when nothing was sent.
	 */
	@Override
	public boolean commit() throws MsgFrameClientException {
		try {
			if (threadLocalSession.get() != null) {
				for (Entry<String, ProducerModel> proEntry : threadLocalSession
						.get().entrySet()) {
					try {
						if(logger.isDebugEnabled()){
							String tcpAddress = proEntry.getValue().getSession()
									.getConnection().getTransport().getRemoteAddress();
							String clientID = proEntry.getValue().getSession()
									.getConnection().getClientID();
							StringBuffer msg = new StringBuffer();
							for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
								msg.append("faileMessage="+tx.getMessage().toString()+";");
							}
							logger.debug("开始准备提交事务消息,连接地址="+tcpAddress+",clientID="+ clientID+ ",msgBody="+msg.toString());
						}
							// Each subject's session is committed on its own, so one failing
							// commit does not stop the others.
							proEntry.getValue().session.commit();
					} catch (Throwable e) {
						String tcpAddress = proEntry.getValue().getSession()
								.getConnection().getTransport().getRemoteAddress();
						String clientID = proEntry.getValue().getSession()
								.getConnection().getClientID();
						StringBuffer msg = new StringBuffer();
						for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
							// The cast is unchecked; a Throwable that is not an Exception, such as
							// an Error, throws ClassCastException here, which the outer catch
							// logs.
							handleFailedMessages(tx.getSubject(), tx.getMessage(), (Exception)e);
							msg.append("faileMessage="+tx.getMessage().toString()+";");
						}
						logger.error("事务提交异常,连接地址="+tcpAddress+",clientID="+ clientID+ ",msgBody="+msg.toString());
					}
				}
			}
		} catch (Throwable e) {
			logger.error("处理事务提交异常消息消息出现异常", e);
		} finally {
			clearResources();

		}
		return true;
	}

	/**
	 * Rolls back every session of this thread. Failures are only logged, with no failed-message
	 * handling, and it always returns true and clears resources.
	 */
	@Override
	public boolean rollback() throws MsgFrameClientException {
		try {
			if (threadLocalSession.get() != null) {
				for (Entry<String, ProducerModel> proEntry : threadLocalSession
						.get().entrySet()) {
					try {
						// The debug listing comes after the rollback, so it only runs when the
						// rollback succeeded.
						proEntry.getValue().session.rollback();
						if(logger.isDebugEnabled()){
							StringBuffer msg = new StringBuffer();
							for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
								msg.append("回滚消息RollbackMessage="+tx.getMessage().toString()+";");
							}
							logger.debug(msg.toString());
						}
					} catch (Throwable e) {
						String tcpAddress = proEntry.getValue().getSession()
								.getConnection().getTransport().getRemoteAddress();
						String clientID = proEntry.getValue().getSession()
								.getConnection().getClientID();
						StringBuffer msg = new StringBuffer();
						for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
							msg.append("faileMessage="+tx.getMessage().toString()+";");
						}
						logger.error("事务回滚异常,连接地址="+tcpAddress+",clientID="+ clientID+ ",msgBody="+msg.toString());
					}
				}
			}
		} catch (Throwable e) {
			logger.error("处理事务回滚异常消息出现异常", e);
		} finally {
			clearResources();

		}
		return true;
	}

	/**
	 * Closes every producer first and then every session, so producers are closed while their
	 * session is still open. Each close failure is logged and the loop moves on.
	 */
	private void clearResources() {
		setUsed(false);
		if (null != threadLocalSession.get()) {
			for (Entry<String, ProducerModel> producerModel : threadLocalSession
					.get().entrySet()) {
				for (Entry<String, MessageProducer> producer : producerModel
						.getValue().localMessageProducers.entrySet()) {
					try {
						if (null != producer.getValue()) {
							producer.getValue().close();
						}
					} catch (Throwable e) {
						logger.error(
								"关闭队列" + producer.getKey() + "的生产者异常", e);
					}
				}

			}
		}
		if (null != threadLocalSession.get()) {
			for (Entry<String, ProducerModel> producerModel : threadLocalSession
					.get().entrySet()) {
				try {
					ActiveMQSession amqSession = producerModel.getValue()
							.getSession();
					if (!amqSession.isClosed()) {
						amqSession.close();
					}
				} catch (Throwable e) {
					logger.error("关闭session异常", e);
				} finally {
					// Removal sits in finally so the timeout checker forgets this model even if
					// closing its session fails.
					producerModelManager.remove(producerModel.getValue());
				}

			}
		}
		// Dropping the thread's map means the next send on this thread opens fresh sessions.
		threadLocalSession.remove();

	}

	/**
	 * Hands one failed message to the configured exception persistence class on the shared pool,
	 * so the commit path does not wait for it.
	 */
	private void handleFailedMessages(final String subject , final MsgFMessage message, final Exception e) {
		checkLoadProducerExceptionExecutor();
		try {
			// Any failure to submit the task is caught and logged, so commit carries on.
			txProducerExceptionExecutor.execute(new Runnable() {

				public void run() {
					String className = ContainerModel
							.getCfg()
							.getPersistence()
							.getExceptionPersistence()
							.getProducerExceptionClass();
					try {
						logger.error("事务消息提交失败,开始调用错误处理接口，消息对象 " + message+ " 接口名称"+ className, e);
						IExceptionPersitence exceptionPersitence = (IExceptionPersitence) ObjectInstanceLoaderHelper
								.getCacheObjectByClassName(className);
						// The subject's destination "belong" value is passed as the center name to
						// the exception handler.
						SubjectModel subjectModel = ContainerModel.getInstance()
								.findDestination(subject);
						String centerName = subjectModel.getDestination()
								.getBelong();
						exceptionPersitence.processException(message,
								centerName, subject , e);
					} catch (Exception e1) {
						logger.error("生产端异常处理类配置错误" + className, e1);
					}
				}
			});
		} catch (Throwable e2) {
			logger.error("异常处理等待队列已满,无法继续接收新的任务", e2);
		}
	}

	/**
	 * Builds the failure pool only when persistence, exception persistence and a producer
	 * exception class are all configured.
	 */
	private void checkLoadProducerExceptionExecutor() {
		if (null != ContainerModel.getCfg().getPersistence()
				&& null != ContainerModel.getCfg().getPersistence().getExceptionPersistence()
				&& null != ContainerModel.getCfg().getPersistence().getExceptionPersistence()
						.getProducerExceptionClass()) {
			if (txProducerExceptionExecutor == null) {
				synchronized (txObj) {
					if (txProducerExceptionExecutor == null) {
						txProducerExceptionExecutor = Executors
								.newFixedThreadPool(6, new ThreadFactoryImpl(
										"TxProducerExecutorThread_"));
					}
				}
			}
		}

	}

	/**
	 * Always returns null without sending or running the executor.
	 */
	public SendResult sendMessageInTransaction(
			MsgFMessage msg, final LocalTransactionExecuter executor)
			throws Exception {
		return null;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	/**
	 * Adds the message to the list of the subject's ProducerModel; it does nothing if this thread
	 * has no model for the subject.
	 */
	private void setMessage(MsgFMessageTX msgFMessageTX) throws Exception {
		if(logger.isDebugEnabled()){
			logger.debug("开始保存事务消息到集合中...." + msgFMessageTX.getMessage().getMsgId());
		}
		// Messages are stored under the same subject the model is keyed by, so each model's
		// message map holds at most that one entry.
		if (null != threadLocalSession.get().get(msgFMessageTX.getSubject()))
			threadLocalSession.get().get(msgFMessageTX.getSubject())
					.addLocalMessage(msgFMessageTX.getSubject(), msgFMessageTX);
	}

	/**
	 * Returns this thread's recorded messages for the subject, or a new empty list when the thread
	 * or subject has none.
	 */
	public List<MsgFMessageTX> getMessage(String subject) throws Exception {
		if (threadLocalSession.get() != null && threadLocalSession.get().get(subject) != null)
			return threadLocalSession.get().get(subject)
					.getLocalMessages(subject);
		else
			return new ArrayList<MsgFMessageTX>();
	}

	/**
	 * Records the session's registration time, then creates the shared scheduler on the first call
	 * from any instance.
	 */
	private void checkSessionExecutor(ProducerModel producerModel) {
		// 事务定时检查器
		producerModelManager.put(producerModel,
				System.currentTimeMillis());
		if (scheduleSessionExecutor == null) {
			synchronized (txObj) {
				if (scheduleSessionExecutor == null) {
					scheduleSessionExecutor = Executors
							.newSingleThreadScheduledExecutor(new ThreadFactoryImpl(
									"Check_SessionTimeOut_Tread_"));
					// First check runs 5 seconds after creation, then every 15 seconds; the task
					// captures the instance that created it.
					scheduleSessionExecutor.scheduleAtFixedRate(new Runnable() {

						@Override
						public void run() {
							checkTimeOutSession();

						}
					}, 5, 15, TimeUnit.SECONDS);
					// Loaded once, together with the scheduler, so the listener lands only on the
					// creating instance.
					initTransactionCheckListener();
				}
			}

		}
	}
	
	/**
	 * Loads the configured transaction check listener by class name; loading errors are logged and
	 * leave the listener null.
	 */
	private void initTransactionCheckListener(){
		Persistence persistence = ContainerModel.getCfg().getPersistence();
		if(persistence!=null && persistence.getExceptionPersistence()!=null 
				&& persistence.getExceptionPersistence().getTransactionCheckListener()!=null){
			try {
				transactionCheckListener =  (ITransactionCheckListener)ObjectInstanceLoaderHelper.getCacheObjectByClassName(persistence
						.getExceptionPersistence()
						.getTransactionCheckListener());
			}catch( ClassNotFoundException e ) {
				logger.error("超时事务回查实现类找不到,请检查配置是否正确", e);
			}catch (InstantiationException e) {
				logger.error("反射实例化回调实现类出现异常,请检查配置是否正确", e);
			}catch( Throwable e ) {
				logger.error("初始化回调实现类出现异常,请检查配置是否正确", e);
			}
		}
	}

	/**
	 * Finds registered sessions older than sessionTimeOut and logs their messages. With a
	 * listener, it commits or rolls back by the listener's answer, then closes producers and the
	 * session. Without one, it only removes the entry and leaves the session open.
	 */
	private void checkTimeOutSession() {

		for (Entry<ProducerModel, Long> producerModel : producerModelManager
				.entrySet()) {
			// Age in whole seconds; for example, a session registered 301000 ms ago gives 301,
			// which exceeds 300 and is handled.
			long existTimes = (System.currentTimeMillis() - producerModel.getValue()) / 1000;
			if (existTimes > sessionTimeOut) {
				logger.error("检测到有超时未处理的会话信息.....");
				StringBuffer msg = new StringBuffer();
				List<MsgFMessageTX> txMsgs = null;
				// Because each model holds at most one subject entry, txMsgs ends up as that
				// subject's list, or stays null when no message was recorded.
				for (Entry<String, List<MsgFMessageTX>> tx : producerModel
						.getKey().getLocalAllMessages().entrySet()) {
					 txMsgs = tx.getValue();
					for (MsgFMessageTX msgFMessageTX : tx.getValue()) {
						msg.append("会话超时对应的消息Message="
								+ msgFMessageTX.getMessage() + ";");
					}
				}
				if(transactionCheckListener!=null){
					//先按回查结果提交或回滚会话
					ActiveMQSession session = producerModel.getKey().getSession();
					try {
						if (!session.isClosed()) {
							// Only an explicit COMMIT_MESSAGE answer commits; anything else,
							// including a listener error, rolls back.
							if(checkTransState(txMsgs)){
								session.commit();
							}else {
								session.rollback();
							}
						}
					}catch(Throwable e) {
						logger.error("超时会话回滚异常.....");
					}
					//再把生产者关闭
					ConcurrentMap<String, MessageProducer> prConcurrentMap = producerModel
							.getKey().getLocalMessageProducers();
					// Producers are closed after the commit or rollback, and before the session
					// itself is closed.
					for (Entry<String, MessageProducer> pr : prConcurrentMap.entrySet()) {
						try {
							pr.getValue().close();
						} catch (Throwable e) {
							logger.error(
									"关闭队列" + pr.getKey() + "的生产者异常", e);
						}
					}
					try {
						if (!session.isClosed()) {
							session.close();
						}
					} catch (Throwable e) {
						logger.error("关闭session异常", e);
					} finally {
						producerModelManager.remove(producerModel.getKey());
					}
				}else{
					// No listener: the session is simply forgotten by the checker; its thread can
					// still commit or roll it back later.
					producerModelManager.remove(producerModel.getKey());
				}
				logger.error(msg.toString());
			}
		}
	
	}
	
	/**
	 * Maps the listener's answer to true only for COMMIT_MESSAGE; ROLLBACK_MESSAGE, UNKNOW and any
	 * exception give false.
	 */
	private boolean checkTransState(List<MsgFMessageTX> txMsgs){
		boolean transState=false;
		if(transactionCheckListener!=null){
			try {
				TransactionCheckState state = transactionCheckListener.checkTransactionState(txMsgs);
				switch (state) {
				case COMMIT_MESSAGE:
					transState=true;
					break;
				case ROLLBACK_MESSAGE:
					transState=false;
					break;
				case UNKNOW:
					transState=false;
					break;
				}
			}catch(Throwable e){
				logger.error("业务回查超时事务时出现异常", e);
			}
		}
		return transState;
	}

	/**
	 * Inner class, so each instance is bound to the producer that created it. It is used as a key
	 * in producerModelManager with identity equality, since it does not override equals or
	 * hashCode.
	 */
	class ProducerModel {
		/**
		 * Producers keyed by real queue name, all created from the one session below.
		 */
		private ConcurrentMap<String, MessageProducer> localMessageProducers = new ConcurrentHashMap<String, MessageProducer>();

		private ActiveMQSession session;

		public ConcurrentMap<String, MessageProducer> getLocalMessageProducers() {
			return localMessageProducers;
		}

		public void setLocalMessageProducers(
				ConcurrentMap<String, MessageProducer> localMessageProducers) {
			this.localMessageProducers = localMessageProducers;
		}

		public ActiveMQSession getSession() {
			return session;
		}

		public void setSession(ActiveMQSession session) {
			this.session = session;
		}

		/**
		 * Sent messages keyed by subject; the list is a plain ArrayList, so it relies on one
		 * thread adding to it.
		 */
		private ConcurrentHashMap<String, List<MsgFMessageTX>> localMessageMap = new ConcurrentHashMap<String, List<MsgFMessageTX>>();

		/**
		 * get followed by put is not atomic; it works here because only the owning thread adds
		 * messages.
		 */
		public void addLocalMessage(String subject, MsgFMessageTX txMessage) {
			if (localMessageMap.get(subject) != null)
				localMessageMap.get(subject).add(txMessage);
			else {
				List<MsgFMessageTX> exList = new ArrayList<MsgFMessageTX>();
				exList.add(txMessage);
				localMessageMap.put(subject, exList);
			}
		}

		/**
		 * Returns an empty list when nothing was recorded for the subject.
		 */
		public List<MsgFMessageTX> getLocalMessages(String subject) {
			return localMessageMap.getOrDefault(subject, new ArrayList<MsgFMessageTX>());
		}

		public ConcurrentHashMap<String, List<MsgFMessageTX>> getLocalAllMessages() {
			return localMessageMap;
		}

	}

}
