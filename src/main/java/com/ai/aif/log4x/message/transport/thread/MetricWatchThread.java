/*
 * Daemon thread that builds a metric map at once and then every minute, and queues it on the
 * metric topic through MessageSender. The map holds the IP, the time, system load average,
 * processor count, used and maximum heap, and the live thread count. The LinkedHashMap keeps
 * insertion order, so the JSON fields come out in that order. An interrupt ends the loop at the
 * next sleep.
 */
package com.ai.aif.log4x.message.transport.thread;

import com.ai.aif.log4x.config.ConfigManager;
import com.ai.aif.log4x.message.transport.MessageSender;
import com.ai.aif.log4x.util.TraceUtils;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 每分钟采集一次系统性能指标，发往metric topic
 */
public class MetricWatchThread extends Thread {

	public MetricWatchThread() {
		super("log4x-metric-watch");
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Runtime runtime = Runtime.getRuntime();
				Map<String, Object> metric = new LinkedHashMap<>();
				metric.put("ip", TraceUtils.getIp());
				metric.put("time", TraceUtils.getDateTime());
				metric.put("systemLoadAverage", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
				metric.put("availableProcessors", runtime.availableProcessors());
				// Shifting right by 20 divides by 1048576, so 314572800 bytes become 300 MB.
				metric.put("heapUsedMB", (runtime.totalMemory() - runtime.freeMemory()) >> 20);
				metric.put("heapMaxMB", runtime.maxMemory() >> 20);
				metric.put("threadCount", ManagementFactory.getThreadMXBean().getThreadCount());
				MessageSender.send(ConfigManager.getInstance().getTraceConfig().getMetricTopic(), metric);
				Thread.sleep(60 * 1000L);
			}
		} catch (InterruptedException e) {
			// 被中断时结束
		}
	}
}
