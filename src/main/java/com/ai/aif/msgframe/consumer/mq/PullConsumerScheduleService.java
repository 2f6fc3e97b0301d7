/*
 * Holds what a pull loop needs: the owning consumer model, the subscription, a thread count, a
 * delay and the handlers. Subclasses decide in start how polling runs. The handlers are assigned
 * by setters after construction, so they have to be set before start reads them.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

/**
 * 拉模式消费的调度基类
 */
public abstract class PullConsumerScheduleService {
	private AConsumerProviderModel model;
	private String subExpression;
	/**
	 * Protected so that subclasses can read the subscription, for example its transaction flag.
	 */
	protected Subscribes.Subscribe scribe;
	/**
	 * Fixed at 1 with no setter, so a pool sized from it has a single thread.
	 */
	private int pullThreadNums = 1;
	/**
	 * Fixed at 0 with no setter.
	 */
	private long pullNextDelayTimeMillis = 0L;
	private String[] subclass;
	private IConsumerProcessor[] consumerProcessor;

	public PullConsumerScheduleService(AConsumerProviderModel model, String subExpression, Subscribes.Subscribe scribe) {
		this.model = model;
		this.subExpression = subExpression;
		this.scribe = scribe;
	}

	public abstract void start();

	public AConsumerProviderModel getModel() {
		return model;
	}

	public String getSubjectName() {
		return model.getSubject();
	}

	public int getPullThreadNums() {
		return pullThreadNums;
	}

	public long getPullNextDelayTimeMillis() {
		return pullNextDelayTimeMillis;
	}

	public String[] getSubclass() {
		return subclass;
	}

	public void setSubclass(String... subclass) {
		this.subclass = subclass;
	}

	public IConsumerProcessor[] getConsumerProcessor() {
		return consumerProcessor;
	}

	public void setConsumerProcessor(IConsumerProcessor... consumerProcessor) {
		this.consumerProcessor = consumerProcessor;
	}
}
