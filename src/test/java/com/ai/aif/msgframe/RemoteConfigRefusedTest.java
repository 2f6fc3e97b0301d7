/*
 * Checks two refusals when the configuration is loaded remotely. A properties file with ip and
 * port but no token makes ContainerModel's private getRemoteConfig fail with the Chinese message
 * shown. A wrong token does reach a local RemoteConfigServer; the service's 401 error is written
 * to standard error, and afterwards looking up a destination fails.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.support.TestEnv;

import configserver.RemoteConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

public class RemoteConfigRefusedTest {

	@Test
	public void aWrongTokenGetsTheServiceErrorAndAMissingTokenIsRefusedBeforeAnyRequest() throws Exception {
		TestEnv.writeConfig("activemq.xml", "msgframe-config.xml", "@PORT@", TestEnv.freePort());
		TestEnv.writeConfig("destination_rule.xml", "destination_rule.xml");
		// Nothing is started on this port, so getting the token message rather than a connection
		// failure shows that the token check runs before any connection attempt.
		int closedPort = TestEnv.freePort();
		TestEnv.writeClasspathProperties("remote-notoken.properties",
				"msgframe.remote.http.ip=127.0.0.1\nmsgframe.remote.http.port=" + closedPort + "\n");
		System.setProperty("msgframe.properties.path", "remote-notoken.properties");
		// getRemoteConfig is private and static, so it is reached by reflection and invoked with a
		// null target; what it throws arrives wrapped in InvocationTargetException.
		Method getRemoteConfig = ContainerModel.class.getDeclaredMethod("getRemoteConfig");
		getRemoteConfig.setAccessible(true);
		try {
			getRemoteConfig.invoke(null);
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("配置信息有误，ip、port、token必须配置", e.getTargetException().getMessage());
		}

		// Port 0 lets the server choose a free port, read back through getPort; it serves
		// TestEnv.DIR and accepts only the token "secret".
		RemoteConfigServer server = new RemoteConfigServer(0, TestEnv.DIR, "secret");
		server.start();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			TestEnv.writeClasspathProperties("remote-wrong.properties", "msgframe.remote.http.ip=127.0.0.1\n"
					+ "msgframe.remote.http.port=" + server.getPort() + "\nmsgframe.remote.http.token=wrong\n");
			System.setProperty("msgframe.config.type", "remote");
			System.setProperty("msgframe.properties.path", "remote-wrong.properties");
			// Standard error is redirected into a buffer to capture the logged service error; the
			// finally block restores it even if getInstance throws, then stops the server.
			System.setErr(new PrintStream(log, true, "UTF-8"));
			ContainerModel.getInstance();
		} finally {
			System.setErr(err);
			server.stop();
		}
		assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("retCode=401,retInfo=token校验失败"));
		// The failed load must leave no usable ORDER destination behind.
		LocalConfigTest.expectFailure(() -> ContainerModel.getInstance().findDestination("ORDER"));
	}
}
