/*
 * Gives callers one shared client whose methods hand each call straight to the static TraceManager
 * and LogManager, so the client keeps no trace or log state of its own. Every call to getInstance
 * after the first returns the same object.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.message.LogManager;
import com.ai.aif.log4x.message.TraceManager;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Trace;

/**
 * 日志服务客户端
 *
 */
public class Log4xClient {
	/**
	 * Volatile so a thread that sees a non-null reference outside the lock also sees a fully built
	 * client.
	 */
	private volatile static Log4xClient log4xClient;

	private Log4xClient() {
	};

	public static Log4xClient getInstance() {
		if (log4xClient == null) {
			synchronized (Log4xClient.class) {
				// Checked again under the lock because another thread may have created the client
				// while this one waited.
				if (log4xClient == null) {
					log4xClient = new Log4xClient();
				}
			}
		}
		return log4xClient;
	}

	public void startTrace(Trace trace) {
		TraceManager.startTrace(trace);
	}

	public void continueTrace(Trace trace, String serviceName) {
		TraceManager.continueTrace(trace, serviceName);
	}

	public void flushTrace(boolean isSuccess) {
		TraceManager.flushTrace(isSuccess);
	}

	public void finishTrace(boolean isSuccess) {
		TraceManager.finishTrace(isSuccess);
	}

	public void logTrace(Trace trace) {
		TraceManager.logTrace(trace);
	}

	public Trace getTrace() {
		return TraceManager.getTrace();
	}

	public Trace getCurrentTrace() {
		return TraceManager.getCurrentTrace();
	}

	public void _saveTrace(Trace trace) {
		TraceManager._saveTrace(trace);
	}

	public void writeLog(Log log) {
		LogManager.writeLog(log);
	}

	public Log getLog() {
		return LogManager.getLog();
	}

	public void _saveTraceContext(String traceContext) {
		TraceManager._saveTraceContext(traceContext);
	}

	public String getTraceContext() {
		return TraceManager.getTraceContext();
	}
}
