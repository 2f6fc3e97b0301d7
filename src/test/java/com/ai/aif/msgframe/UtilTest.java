/*
 * Tests helper classes: the exact rejections of Validators.checkMessage and checkTopic;
 * InetAddressUtil.getIp returning server.ip; and how AmberUtil.initEnvironmentConfig fills each
 * system property from an existing value, from amber.properties, or from a built-in name.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.message.MsgFByteMessage;
import com.ai.aif.msgframe.common.message.MsgFMapMessage;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.common.util.InetAddressUtil;
import com.ai.aif.msgframe.common.util.Validators;
import com.ai.aif.msgframe.support.TestEnv;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class UtilTest {

	/**
	 * Expects checkMessage to throw with exactly this message. fail() throws AssertionError, an
	 * Error rather than an Exception, so it escapes the catch and fails the test.
	 */
	private static void expectRejected(MsgFMessage msg, int maxSizeKb, String text) {
		try {
			Validators.checkMessage(msg, maxSizeKb);
			fail("accepted " + msg);
		} catch (Exception e) {
			assertEquals(text, e.getMessage());
		}
	}

	@Test
	public void checkMessageRefusesNullAndEmptyBodiesAndSizesOverTheLimitInKb() throws Exception {
		// Rejections come in three kinds: a null message, a null body in each message type, and an
		// empty text, map or byte array.
		expectRejected(null, 4, "the message is null");
		expectRejected(new MsgFTextMessage(), 4, "the message body is null");
		expectRejected(new MsgFMapMessage(), 4, "the message body is null");
		expectRejected(new MsgFObjectMessage(), 4, "the message body is null");
		expectRejected(new MsgFByteMessage(), 4, "the message body is null");
		expectRejected(new MsgFTextMessage(""), 4, "the message body length is zero");
		MsgFMapMessage map = new MsgFMapMessage();
		map.setMapmessage(new HashMap<>());
		expectRejected(map, 4, "the message body length is zero");
		MsgFByteMessage bytes = new MsgFByteMessage();
		bytes.setBytearray(new byte[0]);
		expectRejected(bytes, 4, "the message body length is zero");

		// 2000 bytes exceeds a 1 KB limit whether a kilobyte counts as 1000 or 1024 bytes, and
		// stays under 4 KB either way.
		bytes.setBytearray(new byte[2000]);
		Validators.checkMessage(bytes, 4);
		expectRejected(bytes, 1, "the message body size over max value, MAX: 1K");
		MsgFObjectMessage object = new MsgFObjectMessage();
		// A one-character object body passes even the 1 KB limit.
		object.setMsg("x");
		Validators.checkMessage(object, 1);
	}

	@Test
	public void checkTopicRefusesIllegalCharactersAndNamesOver255() throws Exception {
		// Underscore, hyphen, percent and pipe are accepted; a space is rejected as an illegal
		// character.
		Validators.checkTopic("ORDER_A-1%|x");
		try {
			Validators.checkTopic("ORDER A");
			fail();
		} catch (Exception e) {
			assertEquals(true, e.getMessage().contains("illegal characters"));
		}
		// 255 characters is the longest name accepted; one more gives the length message.
		String name = String.join("", Collections.nCopies(255, "a"));
		Validators.checkTopic(name);
		try {
			Validators.checkTopic(name + "a");
			fail();
		} catch (Exception e) {
			assertEquals("The specified topic is longer than topic max length 255.", e.getMessage());
		}
	}

	@Test
	public void getIpTakesServerIpFirst() {
		// The value of server.ip is returned as given, even though it is not an address.
		System.setProperty("server.ip", "host-from-server-ip");
		assertEquals("host-from-server-ip", InetAddressUtil.getIp());
	}

	@Test
	public void initEnvironmentConfigKeepsASetPropertyElseAmberPropertiesElseTheBuiltInName() throws Exception {
		// amber.properties in TestEnv.DIR supplies only the destination rule path.
		java.nio.file.Files.write(new java.io.File(TestEnv.DIR, "amber.properties").toPath(),
				"msgframe.destinationRule.path=rules/custom_rule.xml\n".getBytes());
		TestEnv.serveConfigDir();
		// One case per property. The set config path is kept. The cleared rule path is taken from
		// amber.properties. The blank properties path is treated as unset and gets
		// "msgframe.properties".
		System.setProperty("msgframe.config.path", "mine.xml");
		System.clearProperty("msgframe.destinationRule.path");
		System.setProperty("msgframe.properties.path", " ");
		AmberUtil.initEnvironmentConfig();
		assertEquals("mine.xml", System.getProperty("msgframe.config.path"));
		assertEquals("rules/custom_rule.xml", System.getProperty("msgframe.destinationRule.path"));
		assertEquals("msgframe.properties", System.getProperty("msgframe.properties.path"));
	}
}
