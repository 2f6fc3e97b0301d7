/*
 * Loads subjects and the routing rule from a local RemoteConfigServer instead of local files, with
 * area A raised from 2 queues to 3, and checks the consumer models that result.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.support.TestEnv;

import configserver.RemoteConfigServer;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class RemoteConfigTest {

	@Test
	public void subjectsAndRoutingRuleComeFromTheConfigService() throws Exception {
		int port = TestEnv.freePort();
		BrokerService broker = TestEnv.startActiveMQ(port);
		TestEnv.writeConfig("activemq.xml", "msgframe-config.xml", "@PORT@", port);
		// With A set to 3, the served rule differs from the local one, so the ORDER_A_3 assertion
		// could only pass if the rule came from the service.
		TestEnv.writeConfig("destination_rule.xml", "destination_rule.xml", "<area name=\"A\" number=\"2\"/>",
				"<area name=\"A\" number=\"3\"/>");
		RemoteConfigServer server = new RemoteConfigServer(0, TestEnv.DIR, "secret");
		server.start();
		try {
			TestEnv.writeClasspathProperties("remote-test.properties", "msgframe.remote.http.ip=127.0.0.1\n"
					+ "msgframe.remote.http.port=" + server.getPort() + "\nmsgframe.remote.http.token=secret\n");
			System.setProperty("msgframe.config.type", "remote");
			System.setProperty("msgframe.properties.path", "remote-test.properties");
			// "*" returns every consumer model of ORDER, which comes to 10 once A has 3 queues.
			assertEquals(10, ContainerModel.getInstance().findDestination("ORDER").findConsumerModel("*").size());
			assertEquals("ORDER_A_3",
					ContainerModel.getInstance().findDestination("ORDER").findConsumerModel("A").get(2).getRealQueue());
			assertEquals(1, ContainerModel.getInstance().findDestination("NOTICE").findConsumerModel("*").size());
		} finally {
			// Server and broker are stopped even when an assertion fails.
			server.stop();
			broker.stop();
		}
	}
}
