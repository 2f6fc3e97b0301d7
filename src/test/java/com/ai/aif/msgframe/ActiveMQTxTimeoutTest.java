/*
 * Checks how the transactional producer settles sessions left open past their timeout. With a
 * check listener, each timed-out session is checked once and committed or dropped by its verdict.
 * Without one, the session is only removed from the registry, and its owning thread can still
 * commit. Each send runs on its own thread, and the test starts its own broker instead of using
 * the shared base.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.ActiveMQTxProducerTest.next;
import static com.ai.aif.msgframe.ActiveMQTxProducerTest.order;
import static com.ai.aif.msgframe.support.Jms.producer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;
import com.ai.aif.msgframe.support.Jms;
import com.ai.aif.msgframe.support.Recorder;
import com.ai.aif.msgframe.support.TestEnv;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.jms.MessageConsumer;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * The checker runs 5 s after the first transactional send and then every 15 s; the test shortens
 * the session timeout of 300 s to 1 s.
 */
public class ActiveMQTxTimeoutTest {

	/**
	 * Sends one message on a new thread. With a latch, the thread waits on it and then commits;
	 * without one, it ends with the transaction still open.
	 */
	private static Thread sendOnOwnThread(IMsgForTxProducerInner tx, String text, CountDownLatch commitWhen) {
		Thread thread = new Thread(() -> {
			try {
				tx.send(order(text));
				if (commitWhen != null) {
					commitWhen.await();
					tx.commit();
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		return thread;
	}

	@Test
	public void timedOutSessionsAreSettledByTheCheckListenerOrOnlyDroppedWithoutOne() throws Exception {
		int port = TestEnv.freePort();
		BrokerService broker = TestEnv.startActiveMQ(port);
		TestEnv.useActiveMQConfig(port);
		try (Jms jms = new Jms(port); MessageConsumer queue = jms.queue("ORDER_A_1")) {
			IMsgForTxProducerInner tx = producer("ORDER", "A", 1).getTxProducer();
			TestEnv.field(ActiveMQMsgForTxProducer.class, "sessionTimeOut").set(tx, 1);
			for (String text : new String[] {"commit-late", "rollback-late", "unknown-late"}) {
				// Each thread is joined before the next starts, leaving three open sessions for
				// the checker.
				sendOnOwnThread(tx, text, null).join();
			}
			// Only commit-late is delivered, and Recorder.CHECKED shows one check per timed-out
			// session.
			assertEquals("commit-late", next(queue, 10000));
			assertNull(next(queue, 1000));
			assertEquals(3, Recorder.CHECKED.size());
			Map<?, ?> registry = (Map<?, ?>) TestEnv.field(ActiveMQMsgForTxProducer.class, "producerModelManager").get(null);
			// Settled sessions are removed from the producer's static registry.
			assertTrue(registry.isEmpty());

			// With the check listener cleared, a timed-out session is dropped without a check.
			// CHECKED stays at 3 and nothing is delivered, yet the owner's later commit still
			// delivers.
			TestEnv.field(ActiveMQMsgForTxProducer.class, "transactionCheckListener").set(tx, null);
			CountDownLatch commit = new CountDownLatch(1);
			Thread owner = sendOnOwnThread(tx, "commit-dropped", commit);
			// Waiting for the entry to appear first keeps an empty registry from being mistaken
			// for the drop.
			TestEnv.await("registry entry", 5000, () -> !registry.isEmpty());
			TestEnv.await("dropped from registry", 20000, registry::isEmpty);
			assertNull(next(queue, 500));
			assertEquals(3, Recorder.CHECKED.size());
			commit.countDown();
			owner.join();
			assertEquals("commit-dropped", next(queue, 5000));
		} finally {
			broker.stop();
		}
	}
}
