/*
 * Holds the tracing, logging, sampling, sender and topic settings, each starting at a field
 * default and overridden from a Properties set only when its key is present and not blank. Keys
 * starting with "kafka." are copied, prefix removed, into a separate Kafka property set, and any
 * custom trace, metric or log topic is appended to that set's compressed.topics entry when the
 * entry exists. The sample ratio accepts a decimal or a "1/N" form, the latter also setting the
 * reciprocal. Setters let the values be changed after loading.
 */
package com.ai.aif.log4x.config;

import com.ai.aif.log4x.util.StringUtils;
import com.ai.aif.log4x.util.TraceUtils;

import java.util.Enumeration;
import java.util.Properties;

/**
 * TraceConfig
 */
public class TraceConfig {
	/**
	 * Kept as is when msg.sender is blank or missing; ConfigManager treats the value "file" as the
	 * file appender.
	 */
	private String appender = "kafka"; // 消息发送端类型，默认为kafka
	/**
	 * Null with the no-argument constructor; the Properties constructor always gives a set, empty
	 * if there are no kafka.-prefixed keys.
	 */
	private Properties kafkaProperties;

	private boolean traceEnabled = false; // Log4x Trace开关，默认为false
	private boolean logEnabled = false; // Log4x Log开关，默认为false
	private float ratio = 1.0F; // 默认采样比例为1
	/**
	 * Changed only when sample.ratio is written as "1/N"; a decimal ratio leaves it at 1.
	 */
	private int sampleRecip = 1;
	private String probeType = ""; // 探针类型

	private String appenderLogFileDir = ""; // 当消息发送端类型为file时使用的保存文件的路径
	private int queueSize = 5000; // 消息缓存队列大小
	private int maxFileSize = 100; // 设置生成log文件大小
	private String dimension = ""; // 采样维度
	private int batchSize = 1; // 消息合并条数，1:表示不合并

	private String metricTopic = "CRM-METRIC-TOPIC";
	private String traceTopic = "CRM-TRACE-TOPIC";
	private String logTopic = "CRM-LOG-TOPIC";

	private boolean metricFlag = false;

	private String msgFilter = "";

	private boolean msgFormatCompatible = true;

	private boolean debugEnabled = false;

	private String appServerIPConfig = ""; // 应用服务器IP配置

	/**
	 * Every field keeps its default, so trace and log are off and kafkaProperties stays null.
	 */
	public TraceConfig() {
	}

	/**
	 * to create a object of TraceConfig
	 *
	 * @param props
	 *            配置信息
	 */
	public TraceConfig(Properties props) {
		// Kafka properties are built first because the topic blocks below append to their
		// compressed.topics entry.
		kafkaProperties = getKafkaConfig(props);
		if (StringUtils.isNotBlank(getConfigValueByKey("trace.enable", props))) {
			// Boolean.valueOf yields true only for "true" in any letter case; any other text turns
			// the switch off.
			traceEnabled = Boolean.valueOf(getConfigValueByKey("trace.enable", props));
		}

		if (!traceEnabled)
			System.out.println("[Warning] Log4x trace disabled!");

		if (StringUtils.isNotBlank(getConfigValueByKey("log.enable", props))) {
			logEnabled = Boolean.valueOf(getConfigValueByKey("log.enable", props));
		}
		if (!logEnabled)
			System.out.println("[Warning] Log4x log disabled!");
		// Left at 1.0, with sampleRecip 1, when sample.ratio is missing or blank.
		if (StringUtils.isNotBlank(getConfigValueByKey("sample.ratio", props))) {
			ratio = initSampleRatio(getConfigValueByKey("sample.ratio", props));
		}
		if (StringUtils.isNotBlank(getConfigValueByKey("msg.sender", props))) {
			// Any non-blank text is accepted as the sender type; no check against known values is
			// made here.
			appender = getConfigValueByKey("msg.sender", props);
		}
		if (StringUtils.isNotBlank(getConfigValueByKey("msg.logfile.dir", props))) {
			appenderLogFileDir = getConfigValueByKey("msg.logfile.dir", props);
		}
		String str = getConfigValueByKey("msg.logfile.maxFileSize", props);
		// The value is parsed only if StringUtils.isInteger accepts it; otherwise the default 100
		// is kept. The same rule holds for batch and queue size below.
		if (StringUtils.isNotBlank(str) && StringUtils.isInteger(str)) {
			maxFileSize = Integer.parseInt(getConfigValueByKey("msg.logfile.maxFileSize", props));
		}
		str = getConfigValueByKey("msg.sender.batch.size", props);
		if (StringUtils.isNotBlank(str) && StringUtils.isInteger(str)) {
			batchSize = Integer.parseInt(getConfigValueByKey("msg.sender.batch.size", props));
		}
		str = getConfigValueByKey("msg.queue.size", props);
		if (StringUtils.isNotBlank(str) && StringUtils.isInteger(str)) {
			queueSize = Integer.parseInt(getConfigValueByKey("msg.queue.size", props));
		}
		if (StringUtils.isNotBlank(getConfigValueByKey("sample.dimension", props))) {
			dimension = getConfigValueByKey("sample.dimension", props);
		}
		if (StringUtils.isNotBlank(getConfigValueByKey("msg.sender.trace.topic", props))) {
			// Example: kafka.compressed.topics=A with this key set to T makes the entry "A,T", and
			// a metric topic M below makes it "A,T,M". A blank entry becomes just T; without the
			// entry nothing is added, and default topics are never appended.
			traceTopic = getConfigValueByKey("msg.sender.trace.topic", props);
			String compressedTopicKey = "compressed.topics";
			if (kafkaProperties != null && kafkaProperties.containsKey(compressedTopicKey)) {
				String topics = kafkaProperties.getProperty(compressedTopicKey);
				if (StringUtils.isNotBlank(topics)) {
					kafkaProperties.put(compressedTopicKey, new StringBuilder(topics).append(",").append(traceTopic)
							.toString());
				} else {
					kafkaProperties.put(compressedTopicKey, traceTopic);
				}
			}
		}
		if (StringUtils.isNotBlank(getConfigValueByKey("msg.sender.metric.topic", props))) {
			metricTopic = getConfigValueByKey("msg.sender.metric.topic", props);
			String compressedTopicKey = "compressed.topics";
			if (kafkaProperties != null && kafkaProperties.containsKey(compressedTopicKey)) {
				String topics = kafkaProperties.getProperty(compressedTopicKey);
				if (StringUtils.isNotBlank(topics)) {
					kafkaProperties.put(compressedTopicKey, new StringBuilder(topics).append(",").append(metricTopic)
							.toString());
				} else {
					kafkaProperties.put(compressedTopicKey, metricTopic);
				}
			}
		}
		if (StringUtils.isNotBlank(getConfigValueByKey("msg.sender.log.topic", props))) {
			logTopic = getConfigValueByKey("msg.sender.log.topic", props);
			String compressedTopicKey = "compressed.topics";
			if (kafkaProperties != null && kafkaProperties.containsKey(compressedTopicKey)) {
				String topics = kafkaProperties.getProperty(compressedTopicKey);
				if (StringUtils.isNotBlank(topics)) {
					kafkaProperties.put(compressedTopicKey, new StringBuilder(topics).append(",").append(logTopic)
							.toString());
				} else {
					kafkaProperties.put(compressedTopicKey, logTopic);
				}
			}
		}
		// ConfigManager reads this once during initialization to decide whether to start the
		// metric thread.
		if (StringUtils.isNotBlank(getConfigValueByKey("msg.sender.metric.flag", props))) {
			metricFlag = Boolean.valueOf(getConfigValueByKey("msg.sender.metric.flag", props));
		}

		if (StringUtils.isNotBlank(getConfigValueByKey("msg.content.filter", props))) {
			msgFilter = getConfigValueByKey("msg.content.filter", props);
		}

		// Defaults to true, so only an explicit non-true value switches compatibility off.
		if (StringUtils.isNotBlank(getConfigValueByKey("msg.format.compatible", props))) {
			msgFormatCompatible = Boolean.valueOf(getConfigValueByKey("msg.format.compatible", props));
		}

		if (StringUtils.isNotBlank(getConfigValueByKey("debug.enable", props))) {
			debugEnabled = Boolean.valueOf(getConfigValueByKey("debug.enable", props));
		}

		if (StringUtils.isNotBlank(getConfigValueByKey("app.server.ip.config", props))) {
			appServerIPConfig = getConfigValueByKey("app.server.ip.config", props);
		}
		// Stays empty when trace.probeType is missing or blank.
		if (StringUtils.isNotBlank(getConfigValueByKey("trace.probeType", props))) {
			this.probeType = getConfigValueByKey("trace.probeType", props);
		}

	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public String getDimension() {
		return dimension;
	}

	/**
	 * get the value according to the key
	 *
	 * @param key
	 *            key
	 * @param props
	 *            配置信息
	 * @return the value according to the key
	 */
	private String getConfigValueByKey(String key, Properties props) {
		// Returns null for an absent key; no default value is applied here.
		return props.getProperty(key);
	}

	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public void setTraceEnabled(boolean traceEnabled) {
		this.traceEnabled = traceEnabled;
		System.out.println("[" + TraceUtils.getDateTime() + "] " + "[Log4x:" + "setTraceEnabled" + "]  "
				+ "log4x trace will be set to be enabled.");
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
		System.out.println(
				"[" + TraceUtils.getDateTime() + "] " + "[Log4x:" + "setLogEnabled" + "]  " + "log4x log will be set to be enabled.");
	}

	public int getSampleRecip() {
		return sampleRecip;
	}

	public void setSampleRecip(int sampleRecip) {
		this.sampleRecip = sampleRecip;
	}

	public void setMaxFileSize(int size) {
		this.maxFileSize = size;
	}

	/**
	 * Returns the held object itself, not a copy, so changes made by a caller are seen here too.
	 */
	public Properties getKafkaProperties() {
		return kafkaProperties;
	}

	public String getAppenderLogFileDir() {
		return appenderLogFileDir;
	}

	public String getAppender() {
		return appender;
	}

	public boolean getMetricFlag() {
		return metricFlag;
	}

	public void setMetricFlag(boolean metricFlag) {
		this.metricFlag = metricFlag;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setAppender(String appender) {
		this.appender = appender;
	}

	public void setAppenderLogFileDir(String path) {
		this.appenderLogFileDir = path;
	}

	public void setKafkaProperties(Properties properties) {
		this.kafkaProperties = properties;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public int getMaxFileSize() {
		return maxFileSize;
	}

	public String getMetricTopic() {
		return metricTopic;
	}

	public String getTraceTopic() {
		return traceTopic;
	}

	public String getLogTopic() {
		return logTopic;
	}

	public void setTraceTopic(String traceTopic) {
		this.traceTopic = traceTopic;
	}

	public void setMetricTopic(String metricTopic) {
		this.metricTopic = metricTopic;
	}

	public void setLogTopic(String logTopic) {
		this.logTopic = logTopic;
	}

	public String getMsgFilter() {
		return msgFilter;
	}

	public void setMsgFilter(String msgFilter) {
		this.msgFilter = msgFilter;
	}

	/**
	 * Reads the same field as getMetricFlag.
	 */
	public boolean isMetricFlag() {
		return metricFlag;
	}

	public boolean isMsgFormatCompatible() {
		return msgFormatCompatible;
	}

	public void setMsgFormatCompatible(boolean msgFormatCompatible) {
		this.msgFormatCompatible = msgFormatCompatible;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public String getProbeType() {
		return probeType;
	}

	/**
	 * get Properties according to "kafka"
	 * 
	 * @param props
	 *            配置信息
	 * @return Properties according to "kafka"
	 */
	private Properties getKafkaConfig(Properties props) {
		String prefix = "kafka.";
		return getConfigByPrefix(prefix, props);
	}

	/**
	 * get Properties according to the prefix
	 * 
	 * @param prefix
	 *            前缀
	 * @param props
	 *            配置信息
	 * @return Properties which is needed
	 */
	private Properties getConfigByPrefix(String prefix, Properties props) {
		// propertyNames also walks any default property list; entries are copied with the prefix
		// cut off, so "kafka.acks=all" becomes "acks=all".
		Properties p = new Properties();
		Enumeration keyEnum = props.propertyNames();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			if (key.startsWith(prefix)) {
				p.put(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return p;
	}

	/**
	 * If StringUtils.isFloat accepts the text it is parsed directly, for example "0.25" gives 0.25
	 * and sampleRecip is untouched. For text it rejects, such as "1/4", only the part after a
	 * single slash is read, setting sampleRecip to 4 and returning 0.25. Any other text, such as
	 * "abc" or "1/x", returns 1.0 and leaves sampleRecip unchanged.
	 */
	private float initSampleRatio(String ratio) {
		float sampleRatio = 1.0F;
		if (StringUtils.isFloat(ratio)) {
			sampleRatio = Float.parseFloat(ratio);
		} else {
			// 形如 "1/N" 的写法
			String[] ele = ratio.split("/");
			if (ele.length == 2) {
				if (StringUtils.isInteger(ele[1])) {
					// The field is written here as a side effect, so the ratio and reciprocal
					// agree for the 1/N form.
					sampleRecip = Integer.parseInt(ele[1]);
					sampleRatio = 1.0F / sampleRecip;
				}
			}
		}

		return sampleRatio;
	}

	public String getAppServerIPConfig() {
		return appServerIPConfig;
	}

	public void setAppServerIPConfig(String appServerIPConfig) {
		this.appServerIPConfig = appServerIPConfig;
	}
}
