/*
 * Tests how TraceConfig parses Properties, and the classpath configuration that ConfigManager
 * loads.
 */
package com.ai.aif.log4x.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class TraceConfigTest {

	@Test
	public void parsesRatioNumbersAndCompressedTopics() {
		Properties props = new Properties();
		props.setProperty("sample.ratio", "1/4");
		props.setProperty("msg.queue.size", "abc");
		props.setProperty("kafka.compressed.topics", "a");
		props.setProperty("msg.sender.trace.topic", "T");
		TraceConfig config = new TraceConfig(props);
		// The fraction "1/4" is read as ratio 0.25 with reciprocal 4. The non-numeric queue size
		// falls back to 5000. The trace topic is appended to the compressed topics given.
		assertEquals(0.25F, config.getRatio(), 0);
		assertEquals(4, config.getSampleRecip());
		assertEquals(5000, config.getQueueSize());
		assertEquals("a,T", config.getKafkaProperties().getProperty("compressed.topics"));

		props.setProperty("sample.ratio", "0.5");
		assertEquals(0.5F, new TraceConfig(props).getRatio(), 0);
	}

	@Test
	public void readsClasspathProperties() {
		TraceConfig config = ConfigManager.getInstance().getTraceConfig();
		// The classpath properties used by the tests turn on trace, log and metrics and write
		// files under target/log4x.
		assertTrue(config.isTraceEnabled() && config.isLogEnabled() && config.getMetricFlag());
		assertEquals("file", config.getAppender());
		assertEquals("target/log4x", config.getAppenderLogFileDir());
	}
}
