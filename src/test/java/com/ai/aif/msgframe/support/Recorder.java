/*
 * Framework callbacks that write what they are handed into static, thread-safe collections, so
 * tests can assert on calls made from framework threads. Nothing in this class clears the
 * collections, so entries build up across every test in the same JVM.
 */
package com.ai.aif.msgframe.support;

import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.hook.ConsumeMsgContext;
import com.ai.aif.msgframe.common.hook.IConsumeMessageHook;
import com.ai.aif.msgframe.common.hook.ISendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.interfaces.ITransactionCheckListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The hooks, processor, exception classes and check listener that the test configurations name;
 * each records what it is handed.
 */
public final class Recorder {
	/**
	 * Filled by Processor; being a blocking queue, it lets tests wait for deliveries with a
	 * timeout.
	 */
	public static final BlockingQueue<MsgFMessage> PROCESSED = new LinkedBlockingQueue<>();
	/**
	 * Copy-on-write lists let hooks add entries on framework threads while tests read them.
	 */
	public static final List<SendMsgContext> SEND_BEFORE = new CopyOnWriteArrayList<>();
	public static final List<SendMsgContext> SEND_AFTER = new CopyOnWriteArrayList<>();
	public static final List<ConsumeMsgContext> CONSUME_BEFORE = new CopyOnWriteArrayList<>();
	public static final List<ConsumeMsgContext> CONSUME_AFTER = new CopyOnWriteArrayList<>();
	/** message, center, topic, and "consumer" or "producer" */
	public static final BlockingQueue<Object[]> EXCEPTIONS = new LinkedBlockingQueue<>();
	/**
	 * One entry per check call, holding that call's records in the order received.
	 */
	public static final List<List<MsgFMessageTX>> CHECKED = new CopyOnWriteArrayList<>();

	private Recorder() {
	}

	public static String text(MsgFMessage msg) {
		// Only text messages work here; any other type throws ClassCastException.
		return ((MsgFTextMessage) msg).getText();
	}

	public static class Hooks implements ISendMessageHook, IConsumeMessageHook {
		public void sendMessageBefore(SendMsgContext context) {
			SEND_BEFORE.add(context);
		}

		public void sendMessageAfter(SendMsgContext context) {
			SEND_AFTER.add(context);
		}

		public void consumeMessageBefore(ConsumeMsgContext context) {
			CONSUME_BEFORE.add(context);
		}

		public void consumeMessageAfter(ConsumeMsgContext context) {
			CONSUME_AFTER.add(context);
		}
	}

	/** Records each message; a text starting with "fail" makes it throw. */
	public static class Processor implements IConsumerProcessor {
		public void process(MsgFMessage msg) throws Exception {
			// Recorded before the check, so failed messages still appear in PROCESSED.
			PROCESSED.add(msg);
			if (text(msg).startsWith("fail")) {
				throw new IllegalStateException("处理失败:" + text(msg));
			}
		}
	}

	public static class ConsumerExceptions implements IExceptionPersitence {
		public void processException(MsgFMessage message, String center, String topic, Exception e) {
			// Element order matches the EXCEPTIONS field comment. The exception itself is not
			// kept.
			EXCEPTIONS.add(new Object[] {message, center, topic, "consumer"});
		}
	}

	public static class ProducerExceptions implements IExceptionPersitence {
		public void processException(MsgFMessage message, String center, String topic, Exception e) {
			EXCEPTIONS.add(new Object[] {message, center, topic, "producer"});
		}
	}

	/** Answers by the first message's text: "commit", "rollback", anything else unknown. */
	public static class CheckListener implements ITransactionCheckListener {
		public TransactionCheckState checkTransactionState(List<MsgFMessageTX> records) {
			// The records are stored before being read. For example, "commit-checked" gives
			// COMMIT_MESSAGE, "rollback-x" gives ROLLBACK_MESSAGE, and "pulled" gives UNKNOW. An
			// empty list throws when its first record is read.
			CHECKED.add(records);
			String text = text(records.get(0).getMessage());
			if (text.startsWith("commit")) {
				return TransactionCheckState.COMMIT_MESSAGE;
			}
			return text.startsWith("rollback") ? TransactionCheckState.ROLLBACK_MESSAGE : TransactionCheckState.UNKNOW;
		}
	}
}
