/*
 * Thread factory that names each thread with a fixed prefix followed by a counter.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 按前缀命名线程的线程工厂
 */
public class ThreadFactoryImpl implements ThreadFactory {
	private final AtomicLong threadIndex = new AtomicLong(0);
	private final String threadNamePrefix;

	public ThreadFactoryImpl(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet yields 1, 2, 3 and so on, so names such as PullMsgThread-ORDER1 stay
		// unique within one factory even under concurrent calls.
		return new Thread(r, threadNamePrefix + threadIndex.incrementAndGet());
	}
}
