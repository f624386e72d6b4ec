/*
 * Builds log messages and sends them. getLog returns a Log already stamped with the current
 * thread's trace id, the IP and the time. writeLog fills in any of those still missing and queues
 * the log on the log topic, but only when logging is enabled and the log is not null.
 */
package com.ai.aif.log4x.message;

import com.ai.aif.log4x.config.ConfigManager;
import com.ai.aif.log4x.config.TraceConfig;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.transport.MessageSender;
import com.ai.aif.log4x.util.TraceUtils;

/**
 * 日志管理
 */
public class LogManager {

	public static Log getLog() {
		return fill(new Log());
	}

	public static void writeLog(Log log) {
		TraceConfig config = ConfigManager.getInstance().getTraceConfig();
		if (log != null && config.isLogEnabled()) {
			MessageSender.send(config.getLogTopic(), fill(log));
		}
	}

	/**
	 * 补齐缺少的traceId、ip、time
	 */
	private static Log fill(Log log) {
		Trace trace = TraceManager.getCurrentTrace();
		// A caller-set trace id is kept; with no trace on this thread the id stays null.
		if (log.getTraceId() == null && trace != null) {
			log.setTraceId(trace.getTraceId());
		}
		if (log.getIp() == null) {
			log.setIp(TraceUtils.getIp());
		}
		if (log.getTime() == null) {
			log.setTime(TraceUtils.getDateTime());
		}
		return log;
	}
}
