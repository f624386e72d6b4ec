/*
 * Helpers shared by traces, logs and metrics: local timestamp text, the server IP, and
 * 32-character hex ids made from random UUIDs with the dashes removed.
 */
package com.ai.aif.log4x.util;

import com.ai.aif.log4x.config.ConfigManager;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Trace工具类
 */
public class TraceUtils {

	private static String localIp;

	public static String getDateTime() {
		// A new formatter on each call keeps SimpleDateFormat's mutable state from being shared
		// between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * 应用服务器IP：配置了app.server.ip.config时取配置，否则取本机地址
	 */
	public static String getIp() {
		String ip = ConfigManager.getInstance().getTraceConfig().getAppServerIPConfig();
		if (StringUtils.isNotBlank(ip)) {
			return ip;
		}
		// The local address is looked up once and cached; if the lookup fails, the loopback
		// address is used instead.
		if (localIp == null) {
			try {
				localIp = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				localIp = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		return localIp;
	}

	public static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
