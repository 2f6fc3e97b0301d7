/*
 * Runs the pull side of an ActiveMQ subscription. start() builds a scheduled pool and schedules
 * one task after the pull delay; the task loops, receiving from the consumer and session handed in
 * by the model. Each message is converted, processed through the model, then committed or rolled
 * back on that shared session. The loop ends when the consumer is null or JMS reports an illegal
 * state, and the task then shuts the pool down.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQMessageConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActiveMQ拉消息实现
 */
public class ActiveMQPullConsumerScheduleService extends PullConsumerScheduleService {

	private static final Logger log = LoggerFactory.getLogger(ActiveMQPullConsumerScheduleService.class);

	private MessageConsumer messageConsumer;

	private Session pullSession;

	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	public ActiveMQPullConsumerScheduleService(MessageConsumer messageConsumer, Session session, AConsumerProviderModel model, String subExpression,Subscribes.Subscribe scribe) {
		super(model, subExpression, scribe);

		this.messageConsumer = messageConsumer;
		this.pullSession = session;
		log.info("开始创建ActiveMQPullConsumerScheduleService" + this.getModel());
	}

	@Override
	public void start() {
		// The pool is sized by getPullThreadNums(), but only the single task below is submitted,
		// so one thread runs the loop.
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(this.getPullThreadNums(), new ThreadFactoryImpl(
				"PullMsgThread-" + this.getSubjectName()));

		scheduledThreadPoolExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						if (messageConsumer == null)
							break;

						// Waits at most 5 seconds; a null result simply restarts the loop, so the
						// exit checks are reached at least that often.
						Message message = messageConsumer.receive(5000L);
						if (message != null) {
							String consumerId = null;
							MsgFMessage msg = MessageCovertUtil.transActiveMQMessage(message);
							IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
							Object consumeResult = null;
							if(messageConsumer instanceof ActiveMQMessageConsumer)
								consumerId = ((ActiveMQMessageConsumer)messageConsumer).getConsumerId().toString();
													
							try {
								// Processors set by setConsumerProcessor are used when the array
								// is non-empty; otherwise the subclass names are passed.
								if(null != consumerProcessors && consumerProcessors.length > 0)
									consumeResult = getModel().processMsg(msg,consumerId,null,consumerProcessors);
								else
									consumeResult = getModel().processMsg(msg, consumerId, null, getSubclass());
							}
							catch (Exception e) {
								// A failed processing rolls back like Boolean false.
								consumeResult = Boolean.FALSE;
								log.error("消费业务处理异常", e);
							}finally {
							
								// Runs after both success and failure. With a transactional
								// subscription and a transacted session, Boolean false rolls back,
								// including the false set on an exception, and any other result
								// commits. Errors thrown here reach the outer catch.
								if (scribe.getTransaction() && pullSession.getTransacted()) {
									if (null != consumeResult && consumeResult instanceof Boolean)
										// 手工提交
										if ((Boolean) consumeResult == false)
											pullSession.rollback();
										else
											pullSession.commit();
									else
										// 默认提交
										pullSession.commit();
								}
							}
						}
					}catch (Exception e) {
						log.error("消费异常", e);
						// JMS throws IllegalStateException when a closed consumer or session is
						// used, as after unsubscribe; that ends the loop, while other errors are
						// logged and receiving continues.
						if (e instanceof javax.jms.IllegalStateException) {
							log.error("关闭消费者成功");
							break;
						}
					}				
				}
				scheduledThreadPoolExecutor.shutdown();
			}

		}, this.getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
	}
}
