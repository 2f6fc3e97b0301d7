package com.ai.aif.msgframe.support;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * One ActiveMQ broker for the test class, with the ActiveMQ configuration pointing at it.
 */
public abstract class ActiveMQCase {
	protected static int port;
	protected static BrokerService broker;
	protected static Jms jms;

	@BeforeClass
	public static void startBroker() throws Exception {
		port = TestEnv.freePort();
		broker = TestEnv.startActiveMQ(port);
		TestEnv.useActiveMQConfig(port);
		jms = new Jms(port);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		jms.close();
		broker.stop();
	}
}
