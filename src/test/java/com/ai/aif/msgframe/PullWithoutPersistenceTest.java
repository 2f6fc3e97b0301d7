/*
 * Checks that a transacted pull subscription gets a message again after its processor throws, with
 * no exception persistence configured; the broker, its port and the JMS client come from
 * ActiveMQCase.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.support.Jms.consumer;
import static com.ai.aif.msgframe.support.Jms.producer;
import static org.junit.Assert.assertEquals;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.support.ActiveMQCase;
import com.ai.aif.msgframe.support.Jms;
import com.ai.aif.msgframe.support.TestEnv;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A configuration with no exception persistence: a failed processing must still roll back.
 */
public class PullWithoutPersistenceTest extends ActiveMQCase {

	@Test
	public void transactedPullRedeliversAMessageWhoseProcessingFailed() throws Exception {
		// The last two replacement pairs turn the persistence element into an XML comment, so the
		// written configuration has no persistence section; "@PORT@" becomes the class broker's
		// port.
		TestEnv.writeConfig("activemq.xml", "msgframe-config.xml", "@PORT@", port, "<persistence>", "<!--",
				"</persistence>", "-->");
		BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
		AtomicInteger calls = new AtomicInteger();
		// The processor records every delivery and throws only on its first call, so the second
		// poll succeeds only if the framework delivers the message again.
		consumer("ORDER", "ORDER_A_1").pullSubscribe("A", Jms.subscribe(true), (IConsumerProcessor) msg -> {
			processed.add(msg);
			if (calls.incrementAndGet() == 1) {
				throw new IllegalStateException("first try fails");
			}
		});
		producer("ORDER", "A", 1).getNormalProducer().send(new MsgFTextMessage("pull-tx"), null);
		MsgFMessage first = processed.poll(10, TimeUnit.SECONDS);
		// Equal message ids show the failed delivery was rolled back and redelivered, not dropped
		// or replaced; if either poll times out it returns null and the test ends with an
		// exception.
		assertEquals(first.getMsgId(), processed.poll(10, TimeUnit.SECONDS).getMsgId());
	}
}
