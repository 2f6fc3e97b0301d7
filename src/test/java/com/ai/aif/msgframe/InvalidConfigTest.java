/*
 * Loads a config with the number attribute removed, so schema validation fails. Its errors go to
 * standard error, which is captured here. No subject is built, so looking up ORDER or NOTICE
 * throws.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.support.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class InvalidConfigTest {

	@Test
	public void configFailingSchemaValidationLogsItsErrorsAndBuildsNoSubject() throws Exception {
		TestEnv.writeConfig("activemq.xml", "msgframe-config.xml", "number=\"1\" compressSize", "compressSize");
		TestEnv.writeConfig("destination_rule.xml", "destination_rule.xml");
		TestEnv.serveConfigDir();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is swapped for an in-memory UTF-8 stream and restored in finally, even if
		// loading throws.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			ContainerModel.getInstance();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("Expected attribute: number"));
		LocalConfigTest.expectFailure(() -> ContainerModel.getInstance().findDestination("ORDER"));
		LocalConfigTest.expectFailure(() -> ContainerModel.getInstance().findDestination("NOTICE"));
	}
}
