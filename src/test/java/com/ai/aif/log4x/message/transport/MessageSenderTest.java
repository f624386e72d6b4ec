/*
 * Tests the sender's transports and its helper threads: the field order of the metric thread's
 * output, a finished trace reaching a mock Kafka producer, file rolling with a zero size limit,
 * and deletion of old rolled files. Tests that change the shared config or the static producer
 * restore them in finally blocks, so later tests write to files again.
 */
package com.ai.aif.log4x.message.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xClientTest;
import com.ai.aif.log4x.config.ConfigManager;
import com.ai.aif.log4x.config.TraceConfig;
import com.ai.aif.log4x.message.TraceManager;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.transport.thread.DelLogFileTask;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageSenderTest {

	private static final TraceConfig config = ConfigManager.getInstance().getTraceConfig();

	private static final File dir = new File("target/log4x");

	private static List<Map> metrics;

	/**
	 * 先等ConfigManager启动的指标线程写出本次运行的指标，再切换发送方式
	 */
	@BeforeClass
	public static void awaitMetric() throws Exception {
		// The JVM start time uses the same text format as the metric time, so string comparison
		// follows time order and metrics from earlier runs in the same file are filtered out.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
				.format(ManagementFactory.getRuntimeMXBean().getStartTime());
		metrics = Log4xClientTest.read(config.getMetricTopic(), Map.class, 1,
				m -> start.compareTo((String) m.get("time")) <= 0);
	}

	@Test
	public void metricThreadSendsMetrics() {
		// Gson reads the JSON object into an insertion-ordered map, so this checks the field order
		// as written.
		assertEquals(Arrays.asList("ip", "time", "systemLoadAverage", "availableProcessors", "heapUsedMB", "heapMaxMB",
				"threadCount"), Arrays.asList(metrics.get(0).keySet().toArray()));
	}

	@Test
	public void kafkaSenderSendsFinishedTrace() throws Exception {
		// With autocomplete on, each send completes at once without error and is recorded in
		// history.
		MockProducer<String, String> mock = new MockProducer<>(true, null, new StringSerializer(),
				new StringSerializer());
		MessageSender.producer = mock;
		config.setAppender("kafka");
		Trace trace = new Trace();
		// The trace id is read lazily, after startTrace has set it on this object.
		Predicate<ProducerRecord<String, String>> sent = r -> config.getTraceTopic().equals(r.topic())
				&& r.value().contains(trace.getTraceId());
		try {
			TraceManager.startTrace(trace);
			TraceManager.finishTrace(true);
			for (int i = 0; i < 100 && mock.history().stream().noneMatch(sent); i++) {
				Thread.sleep(100);
			}
		} finally {
			config.setAppender("file");
			MessageSender.producer = null;
		}
		assertTrue(mock.history().stream().anyMatch(sent));
	}

	@Test
	public void fileSenderRollsFullFile() throws Exception {
		String topic = "ROLL-" + System.nanoTime();
		// With a 0 MB limit every write renames an existing file first, so a rolled file appears
		// once a write finds the file left by an earlier one.
		config.setMaxFileSize(0);
		try {
			MessageSender.send(topic, "first");
			MessageSender.send(topic, "second");
			for (int i = 0; i < 100 && dir.list((d, name) -> name.startsWith(topic + ".log.")).length == 0; i++) {
				Thread.sleep(100);
			}
		} finally {
			config.setMaxFileSize(100);
		}
		assertEquals(1, dir.list((d, name) -> name.startsWith(topic + ".log.")).length);
		assertTrue(new File(dir, topic + ".log").exists());
	}

	@Test
	public void delLogFileTaskDeletesOldRolledFiles() throws Exception {
		long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
		// The digit suffixes match the task's rolled-file pattern; the active DEL.log is also made
		// old to show that it is kept.
		File old = new File(dir, "DEL.log.20000101000000000");
		File fresh = new File(dir, "DEL.log.20991231000000000");
		File active = new File(dir, "DEL.log");
		for (File file : new File[] { old, fresh, active }) {
			file.createNewFile();
		}
		old.setLastModified(eightDaysAgo);
		active.setLastModified(eightDaysAgo);
		DelLogFileTask task = new DelLogFileTask();
		// The task scans once before its first sleep, and the pending interrupt then ends that
		// sleep, so join returns after a single pass.
		task.start();
		task.interrupt();
		task.join();
		assertFalse(old.exists());
		assertTrue(fresh.exists() && active.exists());
	}
}
