/*
 * Tests the ActiveMQ transactional producer. Sends within a transaction are held per subject and
 * reach consumers only on commit, rolled-back messages are dropped, and a failing commit hands
 * each message to the exception handler. Oneway sends are refused. The static helpers order and
 * next are also used by the timeout test.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.support.Jms.producer;
import static com.ai.aif.msgframe.support.Recorder.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;
import com.ai.aif.msgframe.support.ActiveMQCase;
import com.ai.aif.msgframe.support.Recorder;
import com.ai.aif.msgframe.support.TestEnv;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.Test;

public class ActiveMQTxProducerTest extends ActiveMQCase {

	/**
	 * Builds a transactional record for subject ORDER bound to queue ORDER_A_1.
	 */
	static MsgFMessageTX order(String text) {
		return new MsgFMessageTX(new MsgFTextMessage(text), "ORDER", "ORDER_A_1", true);
	}

	/**
	 * Returns the message text, or null when nothing arrives within the wait.
	 */
	static String next(MessageConsumer consumer, long millis) throws Exception {
		javax.jms.Message msg = consumer.receive(millis);
		return msg == null ? null : text(MessageCovertUtil.transActiveMQMessage(msg));
	}

	@Test
	public void sentMessagesOfTwoSubjectsReachConsumersOnlyAfterCommit() throws Exception {
		IMsgForTxProducerInner tx = producer("ORDER", "A", 1).getTxProducer();
		try (MessageConsumer queue = jms.queue("ORDER_A_1"); MessageConsumer topic = jms.topic("NOTICE_A_1")) {
			MsgFMessageTX first = order("tx-1");
			// Only the first message gets live time 20 and priority 8. The second keeps the
			// defaults, checked below as JMS expiration 0 (no expiry) and priority 4.
			first.getMessage().setLiveTimes("20");
			first.getMessage().setPriority("8");
			tx.send(first);
			tx.send(order("tx-2"));
			tx.send(new MsgFMessageTX(new MsgFTextMessage("tx-notice"), "NOTICE", "NOTICE_A_1", false));
			// Before commit nothing is visible on either the queue or the topic.
			assertNull(next(queue, 500));
			assertNull(next(topic, 100));
			// getMessage returns what the open transaction holds per subject: two records for
			// ORDER and one for NOTICE.
			assertEquals(2, tx.getMessage("ORDER").size());
			assertEquals("tx-notice", text(tx.getMessage("NOTICE").get(0).getMessage()));
			assertTrue(tx.commit());
			assertEquals("tx-1", next(queue, 5000));
			javax.jms.Message second = queue.receive(5000);
			assertEquals("tx-2", text(MessageCovertUtil.transActiveMQMessage(second)));
			assertEquals(0, second.getJMSExpiration());
			assertEquals(4, second.getJMSPriority());
			assertEquals("tx-notice", next(topic, 5000));
			// Commit empties the held messages.
			assertTrue(tx.getMessage("ORDER").isEmpty());
		}
	}

	@Test
	public void rolledBackMessagesAreNeverDeliveredAndTheNextSendOpensANewSession() throws Exception {
		IMsgForTxProducerInner tx = producer("ORDER", "A", 1).getTxProducer();
		try (MessageConsumer queue = jms.queue("ORDER_A_1")) {
			tx.send(order("rolled-back"));
			// Rollback discards the pending message. The later send opens a new session, so only
			// after-rollback arrives, and the second receive shows rolled-back never does.
			assertTrue(tx.rollback());
			tx.send(order("after-rollback"));
			tx.commit();
			assertEquals("after-rollback", next(queue, 5000));
			assertNull(next(queue, 1000));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aFailedCommitHandsEachMessageToTheProducerExceptionClass() throws Exception {
		IMsgForTxProducerInner tx = producer("ORDER", "A", 1).getTxProducer();
		MsgFObjectMessage unserializable = new MsgFObjectMessage();
		// A list holding a plain Object cannot be serialized, so send throws RemoteException.
		unserializable.setMsg(new ArrayList<Object>(Arrays.asList(new Object())));
		try {
			tx.send(new MsgFMessageTX(unserializable, "ORDER", "ORDER_A_1", true));
			fail();
		} catch (RemoteException expected) {
			// the session for ORDER is open and holds no message
		}
		MsgFMessageTX msg = new MsgFMessageTX(new MsgFTextMessage("commit-fails"), "NOTICE", "NOTICE_A_1", false);
		tx.send(msg);
		for (String subject : new String[] {"ORDER", "NOTICE"}) {
			// Reaches the private per-thread session map by reflection and closes each subject's
			// session, so the commit that follows fails on them.
			Object model = ((ThreadLocal<Map<String, Object>>) TestEnv.field(ActiveMQMsgForTxProducer.class,
					"threadLocalSession").get(null)).get().get(subject);
			Method getSession = model.getClass().getDeclaredMethod("getSession");
			getSession.setAccessible(true);
			((Session) getSession.invoke(model)).close();
		}
		// Commit still returns true. The failure shows up instead as one Recorder.EXCEPTIONS entry
		// for the NOTICE message, since ORDER holds nothing.
		assertTrue(tx.commit());
		Object[] failure = Recorder.EXCEPTIONS.poll(5, TimeUnit.SECONDS);
		assertSame(msg.getMessage(), failure[0]);
		assertEquals("center1", failure[1]);
		assertEquals("NOTICE", failure[2]);
		assertEquals("producer", failure[3]);
	}

	@Test
	public void onewayIsRefusedAndSendHooksSeeTheTransactionalSend() throws Exception {
		IMsgForTxProducerInner tx = producer("ORDER", "A", 1).getTxProducer();
		MsgFMessageTX oneway = order("oneway");
		oneway.getMessage().setSendMode("oneway");
		try {
			tx.send(oneway);
			fail();
		} catch (MsgFrameClientException expected) {
			// The refusal message mentions Oneway.
			assertTrue(expected.getMessage().contains("Oneway"));
		}
		MsgFMessageTX msg = order("hooked");
		tx.send(msg);
		// Rolled back after sending. The after-send hook has already recorded the send with this
		// transactional producer attached.
		tx.rollback();
		SendMsgContext after = Recorder.SEND_AFTER.get(Recorder.SEND_AFTER.size() - 1);
		assertSame(msg.getMessage(), after.getMsg());
		assertSame(tx, after.getTxProducer());
		assertTrue(after.isSendSucess());
		assertEquals("ORDER_A_1", after.getQueue());
	}
}
