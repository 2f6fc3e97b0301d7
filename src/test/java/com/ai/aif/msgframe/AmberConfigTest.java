/*
 * Loads configuration through the amber config type from a directory named by a system property.
 * The rule file is edited so that area B gets 4 consumers, which shows it was read from that
 * directory. The loader is expected to set the three path properties to bare file names.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.support.TestEnv;

import java.io.File;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class AmberConfigTest {

	@Test
	public void configCenterServesBothFilesUnderThePathsAmberUtilFills() throws Exception {
		int port = TestEnv.freePort();
		BrokerService broker = TestEnv.startActiveMQ(port);
		File center = new File(TestEnv.DIR, "center");
		TestEnv.writeConfig("activemq.xml", "center/msgframe-config.xml", "@PORT@", port);
		TestEnv.writeConfig("destination_rule.xml", "center/destination_rule.xml", "<area name=\"B\" number=\"1\"/>",
				"<area name=\"B\" number=\"4\"/>");
		System.setProperty("amber.config.dir", center.getPath());
		System.setProperty("msgframe.config.type", "amber");
		try {
			assertEquals(4, ContainerModel.getInstance().findDestination("ORDER").findConsumerModel("B").size());
			assertEquals("msgframe-config.xml", System.getProperty("msgframe.config.path"));
			assertEquals("destination_rule.xml", System.getProperty("msgframe.destinationRule.path"));
			assertEquals("msgframe.properties", System.getProperty("msgframe.properties.path"));
		} finally {
			broker.stop();
		}
	}
}
