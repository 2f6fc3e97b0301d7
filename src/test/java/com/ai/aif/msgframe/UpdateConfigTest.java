/*
 * Runs two ActiveMQ brokers and drives ContainerModel.updateConfig through three changes: to a
 * two-cluster configuration, to invalid configurations passed both as a stream and by name, and to
 * a one-cluster configuration with a new routing rule. It checks that invalid input leaves the
 * very same ORDER subject in place. It also checks that dropping a cluster closes and removes its
 * pooled connections, while the kept cluster's connection stays the same open object.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.CustomDestinationRule;
import com.ai.aif.msgframe.support.TestEnv;

import java.io.FileInputStream;
import java.util.List;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class UpdateConfigTest {

	@Test
	public void updatesReplaceSubjectsKeepTheOldOnSchemaErrorsAndCloseConnectionsOfDroppedClusters()
			throws Exception {
		int port = TestEnv.freePort();
		int port2 = TestEnv.freePort();
		BrokerService broker = TestEnv.startActiveMQ(port);
		BrokerService broker2 = TestEnv.startActiveMQ(port2);
		// The connection map is keyed by cluster name, an underscore and the URL, so these build
		// the keys for amq and amq2.
		String url = "failover:(tcp://127.0.0.1:" + port + ")";
		String url2 = "failover:(tcp://127.0.0.1:" + port2 + ")";
		TestEnv.useActiveMQConfig(port);
		// Adds amq2 to the subject's containClusters and appends an amq2 cluster with poolSize 1
		// that points at the second broker.
		TestEnv.writeConfig("activemq.xml", "two-clusters.xml", "@PORT@", port, "containClusters=\"amq\"",
				"containClusters=\"amq,amq2\"", "</clusters>",
				"<cluster name=\"amq2\" type=\"activemq\" poolSize=\"1\"><url>" + url2 + "</url></cluster></clusters>");
		try {
			ContainerModel.getInstance().updateConfig("two-clusters.xml");
			SubjectModel before = ContainerModel.getInstance().findDestination("ORDER");
			assertEquals(2, before.getClusters().size());
			// Captured before the later updates, so identity and closed state can be compared
			// afterwards.
			ActiveMQConnection kept = ActiveMQResources.getCONN_MAP().get("amq_" + url).get(0);
			List<ActiveMQConnection> dropped = ActiveMQResources.getCONN_MAP().get("amq2_" + url2);

			ContainerModel.getInstance().updateConfig(new FileInputStream(
					TestEnv.writeConfig("activemq.xml", "invalid.xml", "@PORT@", port, "poolSize=\"1\"", "")));
			assertSame(before, ContainerModel.getInstance().findDestination("ORDER"));
			// invalid.xml, already written, is loaded by name, with the same expected outcome.
			ContainerModel.getInstance().updateConfig("invalid.xml");
			assertSame(before, ContainerModel.getInstance().findDestination("ORDER"));

			// The rule is reloaded first, replacing area A (2 queues) with X (3 queues), so the
			// next update builds ORDER with 3 X consumer models.
			CustomDestinationRule.reloadRule(new FileInputStream(TestEnv.writeConfig("destination_rule.xml",
					"new_rule.xml", "<area name=\"A\" number=\"2\"/>", "<area name=\"X\" number=\"3\"/>")));
			ContainerModel.getInstance().updateConfig(new FileInputStream(
					TestEnv.writeConfig("activemq.xml", "one-cluster.xml", "@PORT@", port)));
			SubjectModel after = ContainerModel.getInstance().findDestination("ORDER");
			assertEquals(1, after.getClusters().size());
			assertEquals(3, after.findConsumerModel("X").size());
			// Dropping amq2 must remove its map entry and close the connection captured earlier.
			assertFalse(ActiveMQResources.getCONN_MAP().containsKey("amq2_" + url2));
			assertTrue(dropped.get(0).isClosed());
			// amq's connection must be the same object and still open, so the update does not
			// reconnect clusters that stay.
			assertSame(kept, ActiveMQResources.getCONN_MAP().get("amq_" + url).get(0));
			assertFalse(kept.isClosed());
		} finally {
			broker.stop();
			broker2.stop();
		}
	}
}
