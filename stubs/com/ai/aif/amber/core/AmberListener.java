/*
 * Stand-in for the config-center client, which no package serves. The config center is a local
 * folder named by the system property amber.config.dir; registering checks that it is there.
 */
package com.ai.aif.amber.core;

import java.io.File;
import java.io.FileNotFoundException;

public class AmberListener {
	private static final AmberListener INSTANCE = new AmberListener();

	public static AmberListener getInstance() {
		return INSTANCE;
	}

	public void initRemote() throws Exception {
		File dir = GetFilesPathValue.configDir();
		if (!dir.isDirectory()) {
			throw new FileNotFoundException("配置中心目录不存在：" + dir);
		}
	}
}
