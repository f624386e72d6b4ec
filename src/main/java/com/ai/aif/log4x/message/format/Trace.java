/*
 * Plain data holder for one call in a trace, serialized to JSON by the sender. traceId is shared
 * by every call in one chain, id names this call, and parentId links it to its caller and is null
 * for a root. ip and probeType have only setters, but Gson reads fields and still writes them out.
 */
package com.ai.aif.log4x.message.format;

/**
 * 调用链消息
 */
public class Trace {
	private String traceId;
	private String id;
	private String parentId;
	private String serviceName;
	private String ip;
	private String probeType;
	/**
	 * Epoch milliseconds at which the call began, set by TraceManager; cost is measured from it.
	 */
	private long startTime;
	private long cost; // 耗时(ms)
	private boolean success;

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setProbeType(String probeType) {
		this.probeType = probeType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getCost() {
		return cost;
	}

	public void setCost(long cost) {
		this.cost = cost;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
