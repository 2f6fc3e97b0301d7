package com.ai.aif.msgframe.common.util;

import java.io.InputStream;
import java.util.Properties;

public final class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * Loads a properties file from the classpath; a missing file gives an empty set.
	 */
	public static Properties parse(String name) throws Exception {
		Properties props = new Properties();
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
			if (is != null) {
				props.load(is);
			}
		}
		return props;
	}
}
