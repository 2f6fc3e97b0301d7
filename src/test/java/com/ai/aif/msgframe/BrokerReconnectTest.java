/*
 * Tests a broker that is down at startup. It sits in its cluster's failed list with no producers
 * while reconnect tasks queue up for its URL, and once it starts it joins the cluster with
 * producers and consumers. The test then checks that a configuration update shuts the old
 * reconnect pool down. It also checks that reloading a configuration naming the broker while it is
 * down again brings it back.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.thread.ActivemqReconnectPoolTask;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.support.Jms;
import com.ai.aif.msgframe.support.TestEnv;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class BrokerReconnectTest {

	@Test
	public void aBrokerDownAtStartJoinsItsClusterWhenItComesUpAndUpdatesShutTheReconnectPoolDown()
			throws Exception {
		int port = TestEnv.freePort();
		int downPort = TestEnv.freePort();
		// downUrl gets a broker later; neverUrl uses a free port where no broker ever starts.
		String downUrl = "failover:(tcp://127.0.0.1:" + downPort + ")";
		String neverUrl = "failover:(tcp://127.0.0.1:" + TestEnv.freePort() + ")";
		BrokerService broker = TestEnv.startActiveMQ(port);
		TestEnv.useActiveMQConfig(port);
		// Adds both URLs to cluster amq, adds a second cluster named down that holds only downUrl,
		// and makes the subject contain both clusters.
		File config = TestEnv.writeConfig("activemq.xml", "msgframe-config.xml", "@PORT@", port, "</url>",
				"</url><url>" + downUrl + "</url><url>" + neverUrl + "</url>", "containClusters=\"amq\"",
				"containClusters=\"amq,down\"", "</clusters>",
				"<cluster name=\"down\" type=\"activemq\" poolSize=\"1\"><url>" + downUrl + "</url></cluster></clusters>");
		BrokerService restarted = null;
		try {
			ClusterModel cluster = ContainerModel.getInstance().findDestination("ORDER").getClusters().get(0);
			ClusterModel downOnly = ContainerModel.getInstance().findDestination("ORDER").getClusters().get(1);
			assertTrue(downOnly.getFailBrokers().get(0).getProducers().isEmpty());
			assertEquals(1, cluster.getBrokers().size());
			assertEquals(2, cluster.getFailBrokers().size());
			BrokerModel down = cluster.getFailBrokers().get(0);
			assertEquals(downUrl, down.getUrl());
			assertTrue(down.getProducers().isEmpty());
			// The reconnect task's static urlMap holds pending tasks per URL, and 40 are awaited
			// for downUrl.
			Map<?, ?> queued = (Map<?, ?>) TestEnv.field(ActivemqReconnectPoolTask.class, "urlMap").get(null);
			TestEnv.await("reconnect tasks for the producers and consumers of both subjects and clusters", 10000,
					() -> queued.containsKey(downUrl) && ((List<?>) queued.get(downUrl)).size() == 40);

			restarted = TestEnv.startActiveMQ(downPort);
			// Rejoining moves the broker to the live list with 9 producers and 9 consumers,
			// leaving only neverUrl failed.
			TestEnv.await("the restarted broker in its cluster", 30000, () -> cluster.getBrokers().contains(down)
					&& down.getProducers().size() == 9 && down.getConsumers().size() == 9);
			assertEquals(1, cluster.getFailBrokers().size());
			assertEquals(9, downOnly.getBrokers().get(0).getProducers().size());
			assertTrue(downOnly.getFailBrokers().isEmpty());
			BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
			ConsumerModel late = null;
			// Only ORDER_B_1 is subscribed now. ORDER_C_1 is kept for the later subscribe made
			// while the broker is down.
			for (ConsumerModel consumer : down.getConsumers()) {
				if (consumer.getRealQueue().equals("ORDER_B_1")) {
					consumer.pushSubscribe("B", Jms.subscribe(false), (IConsumerProcessor) processed::add);
				} else if (consumer.getRealQueue().equals("ORDER_C_1")) {
					late = consumer;
				}
			}
			down.findProducer("B", 1).getNormalProducer().send(new MsgFTextMessage("via-restarted"), null);
			assertEquals("via-restarted", ((MsgFTextMessage) processed.poll(10, TimeUnit.SECONDS)).getText());

			// The reconnect pool is a static BrokerModel field. Updating to the plain
			// configuration must shut it down.
			ExecutorService pool = (ExecutorService) TestEnv.field(BrokerModel.class, "ACTIVEMQ_RECONNECTPOOL").get(null);
			ContainerModel.getInstance().updateConfig(new FileInputStream(TestEnv.writeConfig("activemq.xml",
					"updated.xml", "@PORT@", port)));
			assertTrue(pool.isShutdown());

			// down again when a new configuration names it: new reconnect tasks bring it back
			restarted.stop();
			late.pushSubscribe("C", Jms.subscribe(false), (IConsumerProcessor) processed::add);
			ContainerModel.getInstance().updateConfig(new FileInputStream(config));
			// Reloading builds new cluster objects, so later checks use renewed instead of the
			// older references.
			ClusterModel renewed = ContainerModel.getInstance().findDestination("ORDER").getClusters().get(1);
			assertTrue(renewed.getFailBrokers().get(0).getProducers().isEmpty());
			restarted = TestEnv.startActiveMQ(downPort);
			TestEnv.await("the broker back in the new cluster", 30000, () -> renewed.getFailBrokers().isEmpty());
			// the subscribe that failed while the broker was down can be made again
			late.pushSubscribe("C", Jms.subscribe(false), (IConsumerProcessor) processed::add);
			// Sends on the rejoined broker of the new cluster to the queue of the late
			// subscription.
			renewed.getBrokers().get(0).findProducer("C", 1).getNormalProducer().send(new MsgFTextMessage("late"), null);
			assertEquals("late", ((MsgFTextMessage) processed.poll(10, TimeUnit.SECONDS)).getText());
		} finally {
			broker.stop();
			if (restarted != null) {
				restarted.stop();
			}
		}
	}
}
