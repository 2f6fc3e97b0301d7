package com.ai.aif.msgframe.support;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.activemq.broker.BrokerService;

/**
 * Brokers on 127.0.0.1 and configuration files written from the templates under configs/ into a
 * folder that the thread's context class loader serves first.
 */
public final class TestEnv {
	public static final File DIR;

	static {
		try {
			DIR = Files.createTempDirectory("msgframe").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private TestEnv() {
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static BrokerService startActiveMQ(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("b" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/**
	 * Writes configs/template to name in DIR, replacing each pair of placeholder and value.
	 */
	public static File writeConfig(String template, String name, Object... replacements) throws Exception {
		String text;
		try (InputStream is = TestEnv.class.getResourceAsStream("/configs/" + template)) {
			text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
		}
		File file = new File(DIR, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * The ActiveMQ configuration and its routing rule, on the classpath as msgframe-config.xml and
	 * destination_rule.xml.
	 */
	public static void useActiveMQConfig(int port) throws Exception {
		writeConfig("activemq.xml", "msgframe-config.xml", "@PORT@", port);
		writeConfig("destination_rule.xml", "destination_rule.xml");
		serveConfigDir();
	}

	/**
	 * Writes a properties file to the classpath root, where ContainerModel looks for
	 * msgframe.properties.path.
	 */
	public static void writeClasspathProperties(String name, String text) throws Exception {
		Files.write(new File(new File(TestEnv.class.getResource("/").toURI()), name).toPath(),
				text.getBytes(StandardCharsets.UTF_8));
	}

	public static void serveConfigDir() {
		Thread.currentThread().setContextClassLoader(new ClassLoader(TestEnv.class.getClassLoader()) {
			@Override
			public URL getResource(String name) {
				File file = new File(DIR, name);
				try {
					return file.exists() ? file.toURI().toURL() : super.getResource(name);
				} catch (MalformedURLException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/**
	 * A private field of the library, for the states that the tests look at or shorten.
	 */
	public static java.lang.reflect.Field field(Class<?> owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static void await(String what, long millis, java.util.concurrent.Callable<Boolean> condition)
			throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
}
