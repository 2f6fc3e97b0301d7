/*
 * Stand-in for the config-center client, which no package serves: serves the named files from
 * the folder that the system property amber.config.dir names.
 */
package com.ai.aif.amber.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GetFilesPathValue {
	private static final GetFilesPathValue INSTANCE = new GetFilesPathValue();

	public static GetFilesPathValue getInstance() {
		return INSTANCE;
	}

	static File configDir() {
		return new File(System.getProperty("amber.config.dir", "amber"));
	}

	/**
	 * The msgframe configuration, under msgframe.config.path or its default name.
	 */
	public InputStream getInputStreamConfig() throws Exception {
		return getInputStreamConfig(System.getProperty("msgframe.config.path", "msgframe-config.xml"), "UTF-8");
	}

	/**
	 * The files are handed on as stored; they are expected in the given encoding.
	 */
	public InputStream getInputStreamConfig(String path, String encoding) throws Exception {
		return new FileInputStream(new File(configDir(), path));
	}
}
