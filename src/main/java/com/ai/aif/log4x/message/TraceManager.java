/*
 * Keeps one Trace per thread in a ThreadLocal and turns it into trace messages. startTrace begins
 * a sampled root trace, and continueTrace replaces the thread's trace with a child of the given
 * one. getTrace makes a child for the caller to fill and pass to logTrace. flushTrace sends the
 * current trace with its success flag and elapsed time, and finishTrace does the same and then
 * clears it. getTraceContext and _saveTraceContext carry a "traceId:id" string to another thread
 * or process, where continueTrace can build on it.
 */
package com.ai.aif.log4x.message;

import com.ai.aif.log4x.config.ConfigManager;
import com.ai.aif.log4x.config.TraceConfig;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.transport.MessageSender;
import com.ai.aif.log4x.util.StringUtils;
import com.ai.aif.log4x.util.TraceUtils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 调用链管理，保存每个线程当前的Trace
 */
public class TraceManager {

	private static final ThreadLocal<Trace> currentTrace = new ThreadLocal<>();

	private static final String CONTEXT_SEPARATOR = ":";

	public static void startTrace(Trace trace) {
		TraceConfig config = ConfigManager.getInstance().getTraceConfig();
		// Sampling: with ratio 0.25 about one call in four starts a trace, ratio 0 starts none,
		// and ratio 1 starts every one, since nextFloat is always below 1. An unsampled call
		// leaves any trace already on the thread in place.
		if (config.isTraceEnabled() && ThreadLocalRandom.current().nextFloat() < config.getRatio()) { // 采样
			currentTrace.set(initTrace(trace, TraceUtils.newId(), null));
		}
	}

	public static void continueTrace(Trace trace, String serviceName) {
		if (trace != null && ConfigManager.getInstance().getTraceConfig().isTraceEnabled()) {
			// The child gets a new id and the given trace's id as parent, and shares its traceId;
			// the given trace itself is not sent here.
			Trace child = initTrace(new Trace(), trace.getTraceId(), trace.getId());
			child.setServiceName(serviceName);
			currentTrace.set(child);
		}
	}

	public static void flushTrace(boolean isSuccess) {
		Trace trace = currentTrace.get();
		if (trace != null) {
			trace.setSuccess(isSuccess);
			// Cost is wall-clock milliseconds since startTime; each flush sends the same object
			// again with the cost updated.
			trace.setCost(System.currentTimeMillis() - trace.getStartTime());
			MessageSender.send(ConfigManager.getInstance().getTraceConfig().getTraceTopic(), trace);
		}
	}

	public static void finishTrace(boolean isSuccess) {
		flushTrace(isSuccess);
		// Removing after the send frees the ThreadLocal, so a pooled thread does not carry this
		// trace into its next task.
		currentTrace.remove();
	}

	public static void logTrace(Trace trace) {
		TraceConfig config = ConfigManager.getInstance().getTraceConfig();
		if (config.isTraceEnabled()) {
			MessageSender.send(config.getTraceTopic(), trace);
		}
	}

	/**
	 * 当前Trace的子调用，由调用方填写后通过logTrace记录
	 */
	public static Trace getTrace() {
		Trace trace = currentTrace.get();
		// Only builds a child; the thread's current trace is not replaced.
		return trace == null ? null : initTrace(new Trace(), trace.getTraceId(), trace.getId());
	}

	public static Trace getCurrentTrace() {
		return currentTrace.get();
	}

	public static void _saveTrace(Trace trace) {
		currentTrace.set(trace);
	}

	/**
	 * traceId与id组成的上下文，可传给其他线程或进程
	 */
	public static String getTraceContext() {
		Trace trace = currentTrace.get();
		return trace == null ? null : trace.getTraceId() + CONTEXT_SEPARATOR + trace.getId();
	}

	public static void _saveTraceContext(String traceContext) {
		// A null or blank context clears the thread's trace rather than leaving a stale one.
		if (!StringUtils.isNotBlank(traceContext)) {
			currentTrace.remove();
			return;
		}
		// For example "abc:def" gives traceId "abc" and id "def"; the resulting Trace serves as a
		// parent for continueTrace or getTrace.
		String[] ids = traceContext.split(CONTEXT_SEPARATOR);
		Trace trace = new Trace();
		trace.setTraceId(ids[0]);
		trace.setId(ids[1]);
		currentTrace.set(trace);
	}

	private static Trace initTrace(Trace trace, String traceId, String parentId) {
		trace.setTraceId(traceId);
		// Every call gets a fresh id, so root and child are told apart only by parentId, which is
		// null for a root.
		trace.setId(TraceUtils.newId());
		trace.setParentId(parentId);
		trace.setIp(TraceUtils.getIp());
		trace.setProbeType(ConfigManager.getInstance().getTraceConfig().getProbeType());
		trace.setStartTime(System.currentTimeMillis());
		return trace;
	}
}
