/*
 * Tests the client against the file appender, which writes to target/log4x. Each test starts
 * traces or writes logs, then reads back the topic file and checks the JSON lines written by the
 * background sender. The tests cover a trace continued in another thread, child calls logged next
 * to flush and finish, logs stamped with the trace id and dropped while logging is off, and the
 * trace switch and sampling ratio of startTrace.
 */
package com.ai.aif.log4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.config.ConfigManager;
import com.ai.aif.log4x.config.TraceConfig;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Trace;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;

public class Log4xClientTest {

	private final Log4xClient client = Log4xClient.getInstance();

	private final TraceConfig config = ConfigManager.getInstance().getTraceConfig();

	/**
	 * 等待target/log4x/<topic>.log中出现count条满足filter的消息(至多10秒)
	 */
	public static <T> List<T> read(String topic, Class<T> type, int count, Predicate<T> filter) throws Exception {
		Path file = Paths.get("target/log4x", topic + ".log");
		List<T> messages = new ArrayList<>();
		// The whole file is reread on every round because all tests append to the same topic
		// files; the filter keeps only this test's messages.
		for (int i = 0; i < 100 && messages.size() < count; i++) {
			Thread.sleep(100);
			if (Files.exists(file)) {
				messages = Files.readAllLines(file).stream().map(line -> new Gson().fromJson(line, type)).filter(filter)
						.collect(Collectors.toList());
			}
		}
		return messages;
	}

	@Test
	public void traceContinuesInAnotherThread() throws Exception {
		Trace trace = new Trace();
		trace.setServiceName("front");
		client.startTrace(trace);
		String traceContext = client.getTraceContext();
		Thread thread = new Thread(() -> {
			client._saveTraceContext(traceContext);
			client.continueTrace(client.getCurrentTrace(), "back");
			client.finishTrace(false);
		});
		thread.start();
		thread.join();
		// The pause keeps the parent's cost at 20 ms or more, which the last assertion checks.
		Thread.sleep(20);
		client.finishTrace(true);

		List<Trace> traces = read(config.getTraceTopic(), Trace.class, 2, t -> trace.getTraceId().equals(t.getTraceId()));
		assertEquals(2, traces.size());
		// The child was finished and queued before the parent, so its line comes first in the
		// file.
		Trace child = traces.get(0), parent = traces.get(1);
		assertEquals("back", child.getServiceName());
		assertEquals(parent.getId(), child.getParentId());
		assertFalse(child.isSuccess());
		assertEquals("front", parent.getServiceName());
		assertNull(parent.getParentId());
		assertTrue(parent.isSuccess() && parent.getCost() >= 20);
	}

	@Test
	public void childCallsFlushAndFinish() throws Exception {
		client.startTrace(new Trace());
		Trace trace = client.getCurrentTrace();
		// getTrace builds a child with the current trace as parent; the current trace stays in
		// place.
		Trace call = client.getTrace();
		call.setServiceName("db");
		client.logTrace(call);
		client.flushTrace(true);
		assertSame(trace, client.getCurrentTrace());
		client.finishTrace(true);
		assertNull(client.getCurrentTrace());

		// Three lines are expected: the db child from logTrace, then the current trace once from
		// flushTrace and again from finishTrace.
		List<Trace> traces = read(config.getTraceTopic(), Trace.class, 3, t -> trace.getTraceId().equals(t.getTraceId()));
		assertEquals(3, traces.size());
		assertEquals("db", traces.get(0).getServiceName());
		assertEquals(trace.getId(), traces.get(0).getParentId());
		assertEquals(trace.getId(), traces.get(1).getId());
		assertEquals(trace.getId(), traces.get(2).getId());
	}

	@Test
	public void logsCarryTraceIdAndStopWhenLogIsOff() throws Exception {
		client.startTrace(new Trace());
		String traceId = client.getCurrentTrace().getTraceId();
		// The config object is shared by all tests, so the switch is turned back on right after
		// the disabled write.
		config.setLogEnabled(false);
		Log log = client.getLog();
		log.setContent("off");
		client.writeLog(log);
		config.setLogEnabled(true);
		log = client.getLog();
		log.setContent("on");
		client.writeLog(log);
		client.finishTrace(true);

		List<Log> logs = read(config.getLogTopic(), Log.class, 1, l -> traceId.equals(l.getTraceId()));
		assertEquals(1, logs.size());
		assertEquals("on", logs.get(0).getContent());
	}

	@Test
	public void startTraceFollowsSwitchAndSampling() {
		// With the trace switch off no trace starts. With ratio 0 nextFloat is never below it, so
		// no trace starts either. Both settings are restored before the asserts.
		config.setTraceEnabled(false);
		client.startTrace(new Trace());
		config.setTraceEnabled(true);
		assertNull(client.getCurrentTrace());
		config.setRatio(0);
		client.startTrace(new Trace());
		config.setRatio(1);
		assertNull(client.getCurrentTrace());
	}
}
