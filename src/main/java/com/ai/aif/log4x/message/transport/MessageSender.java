/*
 * Turns messages into one-line JSON, queues each with its topic and writes them out on one
 * background daemon thread. send never blocks, because offer drops the message when the bounded
 * queue is full. The sender thread takes one message, drains up to batchSize-1 more, and joins
 * messages of the same topic with newlines. It then writes each topic's text to Kafka or to a
 * per-topic file, depending on the configured appender. A shutdown hook writes whatever is still
 * queued and closes the Kafka producer.
 */
package com.ai.aif.log4x.message.transport;

import com.ai.aif.log4x.config.ConfigManager;
import com.ai.aif.log4x.config.TraceConfig;
import com.ai.aif.log4x.util.TraceUtils;
import com.google.gson.Gson;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 消息发送：消息转为一行JSON放入有界队列(满时丢弃)，由后台线程按msg.sender写入kafka或本地文件
 */
public class MessageSender {

	private static final Gson gson = new Gson();

	/**
	 * SimpleDateFormat has mutable state; it is shared here but used only from writeToFile under
	 * the synchronized write.
	 */
	private static final SimpleDateFormat rollFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Capacity is read from the configuration once, when the class loads; later config changes do
	 * not resize the queue.
	 */
	private static final BlockingQueue<String[]> queue = new ArrayBlockingQueue<>(
			ConfigManager.getInstance().getTraceConfig().getQueueSize());

	/**
	 * Package-visible; the test installs a MockProducer here and resets it to null afterwards.
	 */
	static Producer<String, String> producer; // 首次使用时创建

	static {
		Thread sender = new Thread(MessageSender::run, "log4x-sender");
		sender.setDaemon(true);
		sender.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { // JVM退出时写出剩余消息
			flush();
			if (producer != null) {
				producer.close();
			}
		}));
	}

	public static void send(String topic, Object message) {
		// JSON conversion runs on the caller's thread; on a full queue offer returns false and the
		// message is lost without notice.
		queue.offer(new String[] { topic, gson.toJson(message) });
	}

	private static void run() {
		try {
			while (true) {
				// take blocks until a message arrives, so the loop waits without spinning.
				write(queue.take());
			}
		} catch (InterruptedException e) {
			flush();
		}
	}

	private static void flush() {
		String[] message;
		while ((message = queue.poll()) != null) {
			write(message);
		}
	}

	/**
	 * 写出一条消息及最多batchSize-1条等待中的消息，同一topic的合并为一条
	 */
	private static synchronized void write(String[] first) {
		TraceConfig config = ConfigManager.getInstance().getTraceConfig();
		List<String[]> batch = new ArrayList<>();
		batch.add(first);
		// Example: with batchSize 100 one write handles the first message plus up to 99 waiting
		// ones; with batchSize 1 nothing more is drained.
		queue.drainTo(batch, config.getBatchSize() - 1);
		Map<String, String> texts = new LinkedHashMap<>();
		for (String[] message : batch) {
			// The LinkedHashMap keeps topics in first-seen order, so messages (t,A), (l,B), (t,C)
			// become t -> "A\nC" and l -> "B".
			texts.merge(message[0], message[1], (a, b) -> a + "\n" + b);
		}
		for (Map.Entry<String, String> text : texts.entrySet()) {
			String topic = text.getKey();
			try {
				// Any other appender value writes nothing. A failure on one topic is printed, and
				// the remaining topics are still written.
				if ("kafka".equals(config.getAppender())) {
					sendToKafka(config, topic, text.getValue());
				} else if ("file".equals(config.getAppender())) {
					writeToFile(config, topic, text.getValue());
				}
				if (config.isDebugEnabled()) {
					print("write", topic + " " + text.getValue());
				}
			} catch (Exception e) {
				print("write", "failed to send to " + topic + ": " + e);
			}
		}
	}

	private static void sendToKafka(TraceConfig config, String topic, String text) {
		if (producer == null) {
			Properties props = new Properties();
			props.putAll(config.getKafkaProperties());
			// Values from the kafka properties win; string serializers are only the default.
			props.putIfAbsent("key.serializer", StringSerializer.class.getName());
			props.putIfAbsent("value.serializer", StringSerializer.class.getName());
			producer = new KafkaProducer<>(props);
		}
		// The send is asynchronous, so broker errors arrive in this callback rather than in the
		// catch block of write.
		producer.send(new ProducerRecord<>(topic, text), (metadata, e) -> {
			if (e != null) {
				print("sendToKafka", "failed to send to " + topic + ": " + e);
			}
		});
	}

	/**
	 * 追加到<dir>/<topic>.log，超过maxFileSize(MB)前先滚动为<topic>.log.<时间戳>
	 */
	private static void writeToFile(TraceConfig config, String topic, String text) throws IOException {
		File dir = new File(config.getAppenderLogFileDir()).getAbsoluteFile();
		dir.mkdirs();
		File file = new File(dir, topic + ".log");
		byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
		// Rolls before the write that would push the file past the limit; 100 MB, for example,
		// allows 104857600 bytes. With a limit of 0 every write first renames the existing file.
		if (file.length() + bytes.length > config.getMaxFileSize() * 1024L * 1024L) {
			// The millisecond timestamp suffix gives the digit-only name that DelLogFileTask
			// matches when it deletes old files.
			file.renameTo(new File(dir, topic + ".log." + rollFormat.format(new Date())));
		}
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(bytes);
		}
	}

	private static void print(String method, String text) {
		System.out.println("[" + TraceUtils.getDateTime() + "] " + "[Log4x:" + method + "]  " + text);
	}
}
