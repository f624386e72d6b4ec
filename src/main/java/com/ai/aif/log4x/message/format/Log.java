/*
 * Plain data holder for one log message, serialized to JSON by the sender; LogManager fills
 * traceId, ip and time when they are null, and the caller sets content.
 */
package com.ai.aif.log4x.message.format;

/**
 * 日志消息
 */
public class Log {
	private String traceId;
	private String ip;
	private String time;
	private String content;

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
