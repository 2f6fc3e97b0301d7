/*
 * Keeps one instance per class name.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类名缓存实例，每个类名只实例化一次
 */
public final class ObjectInstanceLoaderHelper {
	private static final ConcurrentHashMap<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

	private ObjectInstanceLoaderHelper() {
	}

	public static Object getCacheObjectByClassName(String className)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Two threads can both miss and both instantiate. putIfAbsent keeps whichever was stored
		// first and the other object is dropped, so every caller ends up with the same instance.
		// The class needs an accessible no-argument constructor.
		Object obj = CACHE.get(className);
		if (obj == null) {
			obj = Class.forName(className).newInstance();
			Object pre = CACHE.putIfAbsent(className, obj);
			if (pre != null) {
				obj = pre;
			}
		}
		return obj;
	}
}
