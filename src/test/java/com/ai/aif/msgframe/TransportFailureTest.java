/*
 * Stops the only ActiveMQ broker while a producer model and a push-subscribed consumer model are
 * live. It expects both to leave their BrokerModel, and the cluster's broker list to become
 * unavailable. After a restart on the same port, both should return, the producer should hand out
 * a new normal producer, and a message sent through it should reach the subscription made before
 * the outage.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.support.Jms.consumer;
import static com.ai.aif.msgframe.support.Jms.producer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.support.Jms;
import com.ai.aif.msgframe.support.TestEnv;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class TransportFailureTest {

	@Test
	public void modelsLeaveTheirBrokerAndClusterWhileTheTransportIsDownAndComeBackOnResume() throws Exception {
		int port = TestEnv.freePort();
		BrokerService broker = TestEnv.startActiveMQ(port);
		TestEnv.useActiveMQConfig(port);
		try {
			ProducerModel producer = producer("ORDER", "A", 1);
			ConsumerModel consumer = consumer("ORDER", "ORDER_A_1");
			BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
			consumer.pushSubscribe("A", Jms.subscribe(false), (IConsumerProcessor) processed::add);
			// The first cluster's first broker model is the one the Jms.producer lookup uses, so
			// it is where the producer and consumer are registered.
			ClusterModel cluster = Jms.subject("ORDER").getClusters().get(0);
			BrokerModel brokerModel = cluster.getBrokers().get(0);
			// Kept for comparison after the broker resumes.
			IMsgForNormalProducer before = producer.getNormalProducer();

			broker.stop();
			// Removal is polled for, since the models learn of the lost transport some time after
			// the broker stops.
			TestEnv.await("models reported disconnected", 10000, () -> !brokerModel.getProducers().contains(producer)
					&& !brokerModel.getConsumers().contains(consumer));
			// With its only broker gone, asking the cluster for its brokers is expected to fail.
			LocalConfigTest.expectFailure(cluster::getBrokers);

			// Restarting on the same port lets the configured URL reconnect. Reassigning broker
			// makes the finally block stop the new instance.
			broker = TestEnv.startActiveMQ(port);
			TestEnv.await("models reported back", 30000, () -> brokerModel.getProducers().contains(producer)
					&& brokerModel.getConsumers().contains(consumer) && cluster.getBrokers().contains(brokerModel));
			IMsgForNormalProducer after = producer.getNormalProducer();
			// A different instance shows the normal producer was rebuilt on resume rather than
			// reused.
			assertNotSame(before, after);
			after.send(new MsgFTextMessage("after-resume"), null);
			assertEquals("after-resume", ((MsgFTextMessage) processed.poll(10, TimeUnit.SECONDS)).getText());
		} finally {
			broker.stop();
		}
	}
}
