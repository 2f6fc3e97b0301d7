/*
 * With no config type set and no local msgframe-config.xml, the loader is expected to end at the
 * config center directory and build all 9 ORDER consumers.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.support.TestEnv;

import java.io.File;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class FallThroughConfigTest {

	@Test
	public void withNoTypeAndNoLocalFileTheLoaderFallsThroughRemoteToTheConfigCenter() throws Exception {
		int port = TestEnv.freePort();
		BrokerService broker = TestEnv.startActiveMQ(port);
		TestEnv.writeConfig("activemq.xml", "center/msgframe-config.xml", "@PORT@", port);
		// Only the rule file is written at the top level; the main config exists only under
		// center.
		TestEnv.writeConfig("destination_rule.xml", "destination_rule.xml");
		TestEnv.serveConfigDir();
		System.setProperty("amber.config.dir", new File(TestEnv.DIR, "center").getPath());
		try {
			assertEquals(9, ContainerModel.getInstance().findDestination("ORDER").findConsumerModel("*").size());
		} finally {
			broker.stop();
		}
	}
}
