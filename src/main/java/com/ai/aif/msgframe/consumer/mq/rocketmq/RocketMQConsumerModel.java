/*
 * RocketMQ consumer for one physical queue. The first push or pull subscription builds a client in
 * group subject_tag, subscribes to the subject filtered by this queue's own tag, and decodes each
 * body back into a framework message for processMsg. Push mode acknowledges a batch or asks for
 * redelivery depending on the subscription's transaction flag, while pull mode polls on a pool
 * thread for as long as the client runs. The subscription expression always comes from getTag(),
 * never from the tags argument. Because started is not reset anywhere, subscribing again after
 * unsubscribe does nothing.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocketMQ消费客户端实现：按目的地的标签订阅主题
 */
public class RocketMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {

	private static final Logger log = LoggerFactory.getLogger(RocketMQConsumerModel.class);

	private DefaultMQPushConsumer pushConsumer;
	private DefaultLitePullConsumer pullConsumer;
	private ExecutorService pullExecutor;

	/**
	 * A compare-and-set on this flag lets only one push or pull call create a client, even under
	 * concurrent calls. A failed start also leaves it true.
	 */
	protected final AtomicBoolean started = new AtomicBoolean(false);

	public RocketMQConsumerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}

	@Override
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		startPush(scribe, subclass, null);
	}

	@Override
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {
		startPush(scribe, null, subclass);
	}

	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		startPull(tags, scribe, subclass, null);
	}

	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) {
		startPull(tags, scribe, null, subclass);
	}

	/**
	 * 消费组为主题_标签，同一标签的消费者分摊消息
	 */
	private String getGroup() {
		// For example, subject ORDER and tag A give group ORDER_A. Models sharing subject and tag
		// join one group, and clustering consumption spreads messages among its members.
		return getSubject() + "_" + getTag();
	}

	private Object process(MessageExt ext, String consumerId, String[] subclass, IConsumerProcessor[] processors)
			throws Exception {
		MsgFMessage msg = MessageCovertUtil.transRocketMQMessage(ext.getBody());
		// A non-empty processor array wins; otherwise the handler class names are used. The return
		// value is whatever processMsg reports.
		if (processors != null && processors.length > 0) {
			return processMsg(msg, consumerId, getGroup(), processors);
		}
		return processMsg(msg, consumerId, getGroup(), subclass);
	}

	private void startPush(final Subscribes.Subscribe scribe, final String[] subclass,
			final IConsumerProcessor[] processors) {
		if (started.compareAndSet(false, true)) {
			try {
				final DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(getGroup());
				consumer.setNamesrvAddr(getUrl());
				// Using the real queue name as the instance name gives each queue model its own
				// RocketMQ client instance inside one JVM.
				consumer.setInstanceName(getRealQueue());
				consumer.subscribe(getSubject(), getTag());
				consumer.registerMessageListener(new MessageListenerConcurrently() {
					@Override
					public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
							ConsumeConcurrentlyContext context) {
						// RECONSUME_LATER applies to the whole list. With batches bigger than one,
						// messages earlier in the list are redelivered as well.
						for (MessageExt ext : msgs) {
							try {
								Object consumeResult = process(ext, ext.getMsgId(), subclass, processors);
								// 事务订阅时处理失败则稍后重新消费
								if (scribe.getTransaction() && Boolean.FALSE.equals(consumeResult)) {
									return ConsumeConcurrentlyStatus.RECONSUME_LATER;
								}
							} catch (Exception e) {
								log.error("处理消息失败，失败原因" + RocketMQConsumerModel.this, e);
								// Without a transaction the failure is only logged, the loop moves
								// on and the batch is acknowledged, so the failed message is not
								// retried.
								if (scribe.getTransaction()) {
									return ConsumeConcurrentlyStatus.RECONSUME_LATER;
								}
							}
						}
						return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
					}
				});
				consumer.start();
				// Stored only after start succeeds; on failure it stays null while started stays
				// true.
				this.pushConsumer = consumer;
			} catch (Exception e) {
				log.error("订阅消息失败：" + this, e);
			}
		}
	}

	private void startPull(String tags, Subscribes.Subscribe scribe, String[] subclass,
			IConsumerProcessor[] processors) {
		if (started.compareAndSet(false, true)) {
			try {
				final DefaultLitePullConsumer consumer = new DefaultLitePullConsumer(getGroup());
				consumer.setNamesrvAddr(getUrl());
				consumer.setInstanceName(getRealQueue());
				consumer.subscribe(getSubject(), getTag());
				consumer.start();
				this.pullConsumer = consumer;
				// The anonymous subclass captures the started client, and its worker loop runs for
				// as long as that client is running.
				PullConsumerScheduleService taskSchedule = new PullConsumerScheduleService(this, tags, scribe) {
					@Override
					public void start() {
						// The pool is sized by getPullThreadNums, but only one polling task is
						// submitted to it.
						pullExecutor = Executors.newFixedThreadPool(getPullThreadNums(),
								new ThreadFactoryImpl("PullMsgThread-" + getSubjectName()));
						pullExecutor.execute(new Runnable() {
							@Override
							public void run() {
								// The loop ends once unsubscribe shuts the client down and
								// isRunning turns false.
								while (consumer.isRunning()) {
									try {
										// poll waits up to 5 s and returns an empty list on
										// timeout, so the running check is repeated at least that
										// often.
										for (MessageExt ext : consumer.poll(5000L)) {
											// An exception from any message skips the rest of that
											// polled list; the loop then logs it and polls again.
											// The processing result is not used.
											process(ext, ext.getMsgId(), getSubclass(), getConsumerProcessor());
										}
									} catch (Exception e) {
										log.error("消费异常", e);
									}
								}
							}
						});
					}
				};
				// The handlers are set before start, because the worker reads them through the
				// getters.
				taskSchedule.setSubclass(subclass);
				taskSchedule.setConsumerProcessor(processors);
				taskSchedule.start();
			} catch (Exception e) {
				log.error("订阅消息失败：" + this, e);
			}
		}
	}

	/**
	 * RocketMQ的目的地都是主题，不支持同步消息
	 */
	@Override
	public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
		// Every call throws, whatever the id or timeout.
		throw new MsgFrameClientException("主题不支持同步消息" + this);
	}

	@Override
	public synchronized void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
		if (pushConsumer != null) {
			pushConsumer.shutdown();
			pushConsumer = null;
		}
		if (pullConsumer != null) {
			pullConsumer.shutdown();
			pullConsumer = null;
			// The executor does not interrupt its task; the loop exits at its next running check,
			// once the current poll returns.
			pullExecutor.shutdown();
		}
	}
}
