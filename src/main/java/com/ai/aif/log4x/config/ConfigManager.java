/*
 * Reads log4x.properties once, on the first getInstance call, into a shared TraceConfig, prints
 * whether trace and log are on, and starts a file-cleanup task or a metric thread when the config
 * asks for them. Later calls skip the lock and return the same instance, whose getTraceConfig
 * hands out that one static config.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.message.transport.thread.DelLogFileTask;
import com.ai.aif.log4x.message.transport.thread.MetricWatchThread;
import com.ai.aif.log4x.util.TraceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 配置类
 */
public class ConfigManager {

	private static ConfigManager _instance = null;

	private static String configFile = "log4x.properties";

	private static TraceConfig traceConfig; // 用于保存从配置文件中读取的配置信息

	private static volatile Boolean isInit = false; // 查看是否读取过配置文件信息

	public static ConfigManager getInstance() {
		if (isInit.equals(false)) { // 如果尚未读取过配置信息
			synchronized (ConfigManager.class) { // 加锁处理
				if (isInit.equals(false)) { // 双重检测
					initialize(); // 读取配置信息
					_instance = new ConfigManager();
					// Set after the instance and config are assigned; since isInit is volatile, a
					// thread that reads true also sees both.
					isInit = true;// 修改标志状态
				}
			}
		}
		return _instance;
	}

	private static void initialize() {
		traceConfig = loadConfigFromProperties();
		if (traceConfig.isTraceEnabled()) {
			System.out.println("[" + TraceUtils.getDateTime() + "] " + "[Log4x:" + "initialize" + "]  "
					+ "log4x trace is enabled.");
		} else {
			System.out.println("[" + TraceUtils.getDateTime() + "] " + "[Log4x:" + "initialize" + "]  "
					+ "log4x trace is disabled.");
		}
		if (traceConfig.isLogEnabled()) {
			System.out.println(
					"[" + TraceUtils.getDateTime() + "] " + "[Log4x:" + "initialize" + "]  " + "log4x log is enabled.");
		} else {
			System.out.println("[" + TraceUtils.getDateTime() + "] " + "[Log4x:" + "initialize" + "]  "
					+ "log4x log is disabled.");
		}

		// 启动一个线程删除滚动文件
		if ("file".equals(traceConfig.getAppender())) {
			DelLogFileTask delLogFileTask = new DelLogFileTask();
			delLogFileTask.start();
		}
		// 采集系统性能指标
		if (traceConfig.getMetricFlag()) {
			MetricWatchThread watch = new MetricWatchThread();
			watch.start();
		}
	}

	/**
	 * 从log4x.properties配置文件读取信息
	 */
	private static TraceConfig loadConfigFromProperties() {
		TraceConfig traceConfig = new TraceConfig();
		InputStream inStream = null;
		try {
			// Context class loader first; the fallback resolves the name relative to this class's
			// package.
			inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile);
			if (inStream == null) {
				inStream = ConfigManager.class.getResourceAsStream(configFile);
			}
			if (inStream != null) {
				Properties props = new Properties();
				props.load(inStream); // 加载配置信息
				return new TraceConfig(props);
			}
		} catch (IOException e) {
			System.out.println("Warning!!!  " + configFile + " is not found!");
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached when no file is found or reading fails: all defaults, with trace and log off and
		// no Kafka properties.
		return traceConfig;
	}

	/**
	 * 获取TraceConfig
	 */
	public TraceConfig getTraceConfig() {
		return traceConfig;
	}
}
