/*
 * Resolves this host's IP address and host name from system properties, environment variables and
 * then the local network interface. If resolution throws, it falls back to a loopback value.
 */
package com.ai.aif.msgframe.common.util;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InetAddressUtil {
	private static final Logger logger = LoggerFactory.getLogger(InetAddressUtil.class);
	private static String ip;
	private static String hostName;
	
	static {
		// Only server.ip is read at class load; the other sources are tried lazily on the first
		// getIp call.
		ip = System.getProperty("server.ip");
		hostName = "";
	}

	/**
	 * The result is cached in the static field, so once ip is non-blank later calls return it
	 * without lookup. If CSF_APP_SERVER_IP is empty, HOST is used even when it is null, and the
	 * local-host lookup is reached only while ip is still blank.
	 */
	public static String getIp() {
		try {
			if (StringUtils.isBlank(ip)) {
				String envIp = System.getenv("CSF_APP_SERVER_IP");
				if (StringUtils.isNotEmpty(envIp)) {
					ip = envIp;
				} else {
					ip = System.getenv("HOST");
				}
			}
			if (StringUtils.isBlank(ip)) {
				InetAddress address = InetAddress.getLocalHost();
				ip = address.getHostAddress();
			}
		} catch (Exception e) {
			ip = "127.0.0.1";
			logger.error("获取IP信息异常", e);
		}
		return ip;
	}

	/**
	 * Nothing is cached here: HOSTNAME is read again on each call, and the local host name is
	 * looked up whenever that variable is absent.
	 */
	public static String getHostName() {
		try {
			hostName = System.getenv("HOSTNAME");
			if (hostName != null)
				return hostName;
			InetAddress address = InetAddress.getLocalHost();
			hostName = address.getHostName();
		} catch (Exception e) {
			hostName = "localhost";
			logger.error("获取hostName信息异常", e);
		}
		return hostName;
	}
}
