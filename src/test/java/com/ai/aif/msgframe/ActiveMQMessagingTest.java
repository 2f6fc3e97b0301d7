/*
 * Exercises the ActiveMQ path end to end against the broker set up by the shared test base. It
 * covers normal sends with their listener and hooks, push and pull subscribing by class name or by
 * processor instance, transacted redelivery, request-reply, object message deserialization and
 * unsubscribing. Messages go out through producer models looked up by subject, tag and index. They
 * are read back either by raw JMS consumers from the Jms helper or through consumer models.
 * Recorder's lists and queues hold what hooks, processors and the exception handler saw, so
 * assertions scan or poll them.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.support.Jms.consumer;
import static com.ai.aif.msgframe.support.Jms.producer;
import static com.ai.aif.msgframe.support.Jms.subscribe;
import static com.ai.aif.msgframe.support.Recorder.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ConsumeMsgContext;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.support.ActiveMQCase;
import com.ai.aif.msgframe.support.Jms;
import com.ai.aif.msgframe.support.Recorder;
import com.ai.aif.msgframe.support.TestEnv;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;

import org.junit.Test;

public class ActiveMQMessagingTest extends ActiveMQCase {

	/**
	 * Each poll waits up to 10 s, and messages with other text are skipped, so leftovers on a
	 * shared queue do not break the match. It fails only when one poll returns nothing.
	 */
	private static MsgFMessage awaitText(BlockingQueue<MsgFMessage> queue, String text) throws Exception {
		for (MsgFMessage msg = queue.poll(10, TimeUnit.SECONDS); msg != null; msg = queue.poll(10, TimeUnit.SECONDS)) {
			if (text.equals(text(msg))) {
				return msg;
			}
		}
		throw new AssertionError("not processed: " + text);
	}

	/**
	 * Sends through the ORDER producer for the given tag at index 1, for example tag B reaches
	 * ORDER_B_1. No completion listener is passed.
	 */
	private static void send(String tag, String text) throws Exception {
		producer("ORDER", tag, 1).getNormalProducer().send(new MsgFTextMessage(text), null);
	}

	@Test
	public void sendPutsTheMessageOnItsPhysicalDestinationAndTellsListenerAndHooks() throws Exception {
		// Successes are stored as the message and failures as the exception, in call order, so
		// index 0 and index 1 can be checked below.
		List<Object> completed = new CopyOnWriteArrayList<>();
		CompletionListener listener = new CompletionListener() {
			public void onCompletion(MsgFMessage message) {
				completed.add(message);
			}

			public void onException(MsgFMessage message, Exception exception) {
				completed.add(exception);
			}
		};
		IMsgForNormalProducer normal = producer("ORDER", "A", 1).getNormalProducer();
		MsgFTextMessage msg = new MsgFTextMessage("send-1");
		// The JMS message is checked against these values: priority 7 as given, and an expiration
		// more than 50 000 ms ahead, which a 60 s live time gives.
		msg.setLiveTimes("60");
		msg.setPriority("7");
		normal.send(msg, listener);
		Message sent = jms.receive("ORDER_A_1", 5000);
		assertEquals("send-1", text(MessageCovertUtil.transActiveMQMessage(sent)));
		assertEquals(7, sent.getJMSPriority());
		assertTrue(sent.getJMSExpiration() > System.currentTimeMillis() + 50000);
		// The listener has already fired by the time the receive returns, since completed is read
		// without waiting.
		assertEquals(msg, completed.get(0));
		// The latest after-send context is taken because the list may also hold earlier sends.
		SendMsgContext after = Recorder.SEND_AFTER.get(Recorder.SEND_AFTER.size() - 1);
		assertEquals(msg, after.getMsg());
		assertTrue(after.isSendSucess());
		assertEquals("ORDER_A_1", after.getQueue());
		assertTrue(Recorder.SEND_BEFORE.stream().anyMatch(c -> c.getMsg() == msg));

		// An ordered send with a key lands on the same physical queue as the plain send.
		normal.sendOrderMsg(new MsgFTextMessage("order-1"), "key");
		assertEquals("order-1", text(MessageCovertUtil.transActiveMQMessage(jms.receive("ORDER_A_1", 5000))));

		MsgFTextMessage oneway = new MsgFTextMessage("oneway");
		oneway.setSendMode("oneway");
		try {
			// A oneway send mode is refused. Send throws, and the listener also receives the
			// exception as its second entry.
			normal.send(oneway, listener);
			fail();
		} catch (MsgFrameClientException expected) {
			assertTrue(completed.get(1) instanceof MsgFrameClientException);
		}
		// The refused message never reached the queue. The 500 ms wait only bounds the check.
		assertNull(jms.receive("ORDER_A_1", 500));

		// The topic consumer is opened before sending, because a non-durable topic subscriber only
		// gets messages published while it exists.
		try (MessageConsumer topic = jms.topic("NOTICE_A_1")) {
			producer("NOTICE", "A", 1).getNormalProducer().send(new MsgFTextMessage("notice-1"), null);
			assertEquals("notice-1", text(MessageCovertUtil.transActiveMQMessage(topic.receive(5000))));
		}
	}

	@Test
	public void pushSubscribeHandsMessagesToProcessorsByClassNameAndInstanceWithRoutingFields() throws Exception {
		// Subscribing by class name makes the framework create the processor. The delivered
		// message carries center, cluster, real queue, subject and tag filled from the
		// configuration.
		consumer("ORDER", "ORDER_B_1").pushSubscribe("B", subscribe(false), Recorder.Processor.class.getName());
		send("B", "push-by-name");
		MsgFMessage got = awaitText(Recorder.PROCESSED, "push-by-name");
		assertEquals("center1", got.getGlobalCenter());
		assertEquals("center1", got.getCenter());
		assertEquals("amq", got.getCluster());
		assertEquals("ORDER_B_1", got.getRealQueueName());
		assertEquals("ORDER", got.getDestination());
		assertEquals("B", got.getTag());
		// The after-consume hook may run after the processor returns, so it is awaited rather than
		// checked at once.
		TestEnv.await("consume hook after", 5000, () -> Recorder.CONSUME_AFTER.stream()
				.anyMatch(c -> c.getMessage() == got && c.isSuccess() && "ORDER_B_1".equals(c.getQueue())));
		assertTrue(Recorder.CONSUME_BEFORE.stream().anyMatch(c -> c.getMessage() == got));

		BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
		// The cast selects the IConsumerProcessor overload for the method reference instead of the
		// class name overload.
		consumer("ORDER", "ORDER_C_1").pushSubscribe("C", subscribe(false), (IConsumerProcessor) processed::add);
		send("C", "push-by-instance");
		assertEquals("ORDER_C_1", awaitText(processed, "push-by-instance").getRealQueueName());
	}

	@Test
	public void transactedPushRedeliversAfterAFailureAndCommitsAfterSuccess() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
		// The first call throws, so the transacted delivery is not committed and the message comes
		// back. The second call succeeds.
		consumer("ORDER", "ORDER_D_1").pushSubscribe("D", subscribe(true), (IConsumerProcessor) msg -> {
			processed.add(msg);
			if (calls.incrementAndGet() == 1) {
				throw new IllegalStateException("first try fails");
			}
		});
		send("D", "tx-push");
		MsgFMessage first = awaitText(processed, "tx-push");
		// The failure record holds the message, center, subject and the role "consumer".
		Object[] failure = Recorder.EXCEPTIONS.poll(5, TimeUnit.SECONDS);
		assertEquals(first, failure[0]);
		assertEquals("center1", failure[1]);
		assertEquals("ORDER", failure[2]);
		assertEquals("consumer", failure[3]);
		// The redelivery carries the same message id as the first delivery.
		assertEquals(first.getMsgId(), awaitText(processed, "tx-push").getMsgId());
		// No third delivery within 2.5 s shows that the successful second attempt was committed,
		// so the call count stays at 2.
		assertNull(processed.poll(2500, TimeUnit.MILLISECONDS));
		assertEquals(2, calls.get());
		assertTrue(Recorder.CONSUME_AFTER.stream().anyMatch(c -> c.getMessage() == first && !c.isSuccess()));
	}

	@Test
	public void pullSubscribeProcessesMessagesAlreadyOnTheQueue() throws Exception {
		// Both messages are sent before anyone subscribes, so the pull consumers must pick up what
		// is already waiting on their queues.
		send("E", "pull-by-name");
		send("F", "pull-by-instance");
		consumer("ORDER", "ORDER_E_1").pullSubscribe("E", subscribe(false), Recorder.Processor.class.getName());
		BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
		consumer("ORDER", "ORDER_F_1").pullSubscribe("F", subscribe(false), (IConsumerProcessor) processed::add);
		assertEquals("ORDER_E_1", awaitText(Recorder.PROCESSED, "pull-by-name").getRealQueueName());
		assertEquals("ORDER_F_1", awaitText(processed, "pull-by-instance").getRealQueueName());
	}

	@Test
	public void requestReplyReturnsNothingOnSuccessAndTheErrorTextOnFailure() throws Exception {
		ConsumerModel consumer = consumer("ORDER", "ORDER_G_1");
		consumer.pushSubscribe("G", subscribe(false), Recorder.Processor.class.getName());
		for (String text : new String[] {"request-ok", "fail-request"}) {
			MsgFTextMessage request = new MsgFTextMessage(text);
			// With needReturn set, the caller waits for the reply by message id. The test expects
			// no reply body for request-ok and the failure text for fail-request.
			request.setNeedReturn(true);
			request.setFilterTag("G");
			request.setHeaderAttribute("msg_index", "1");
			producer("ORDER", "G", 1).getNormalProducer().send(request, null);
			Object reply = consumer.receive(request.getMsgId(), 10000);
			if (text.startsWith("fail")) {
				assertEquals("处理失败:fail-request", reply);
			} else {
				assertNull(reply);
			}
		}
		// Reads the connection's private session list by reflection. Equal counts before and after
		// the timed-out receive show that it does not leave a session open.
		List<?> sessions = (List<?>) TestEnv.field(ActiveMQConnection.class, "sessions")
				.get(ActiveMQResources.getCONN_MAP().values().iterator().next().get(0));
		int open = sessions.size();
		try {
			consumer.receive("no-such-request", 500);
			fail();
		} catch (MsgFrameClientException expected) {
			assertTrue(expected.getMessage().contains("请求超时"));
		}
		assertEquals(open, sessions.size());
		try {
			// NOTICE is a topic subject, and synchronous receive is refused for topics.
			consumer("NOTICE", "NOTICE_A_1").receive("any", 500);
			fail();
		} catch (MsgFrameClientException expected) {
			assertTrue(expected.getMessage().contains("主题不支持同步消息"));
		}
	}

	@Test
	public void objectMessagesOnTheLibrarysConnectionsOnlyDeserializeTrustedPackages() throws Exception {
		// Uses a session from the library's own connection pool. Receiving an ObjectMessage whose
		// class is outside the packages that connection allows makes getObject throw a
		// JMSException caused by ClassNotFoundException.
		BrokerModel broker = Jms.subject("ORDER").getClusters().get(0).getBrokers().get(0);
		Session session = ActiveMQResources.getInstance().createSession("ORDER", "amq", broker.getUrl(), broker, false);
		try (MessageConsumer consumer = session.createConsumer(session.createQueue("OBJECTS"))) {
			session.createProducer(session.createQueue("OBJECTS")).send(session.createObjectMessage(new MsgFTextMessage("object")));
			((ObjectMessage) consumer.receive(5000)).getObject();
			// Reaching this line would mean the object was deserialized.
			fail();
		} catch (JMSException expected) {
			assertTrue(expected.getCause() instanceof ClassNotFoundException);
		} finally {
			// The session is closed in finally, whether the expected exception came or an
			// assertion failed.
			session.close();
		}
	}

	@Test
	public void unsubscribeStopsDeliveryAndASecondCallDoesNothing() throws Exception {
		BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
		ConsumerModel consumer = consumer("ORDER", "ORDER_H_1");
		consumer.pushSubscribe("H", subscribe(false), (IConsumerProcessor) processed::add);
		send("H", "before-unsubscribe");
		awaitText(processed, "before-unsubscribe");
		// After unsubscribing, the next message stays on the queue. The processor sees nothing for
		// 1.5 s, yet a raw receive still finds it.
		consumer.unsubscribe("ORDER", "H");
		send("H", "after-unsubscribe");
		assertNull(processed.poll(1500, TimeUnit.MILLISECONDS));
		Message left = jms.receive("ORDER_H_1", 5000);
		assertNotNull(left);
		assertEquals("after-unsubscribe", text(MessageCovertUtil.transActiveMQMessage(left)));
		// A second unsubscribe of the same subject and tag must complete without throwing.
		consumer.unsubscribe("ORDER", "H");
	}
}
