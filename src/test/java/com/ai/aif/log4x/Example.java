/*
 * Runnable demonstration of a trace crossing threads. The main thread starts a trace for a service
 * and writes one log per message. It then passes the trace context to a second thread, which
 * continues the trace as a downstream child, logs, and finishes it. Arguments are the service
 * name, the downstream name and the log texts, with defaults for any that are absent.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Trace;

import java.util.Arrays;

/**
 * 示例：参数为服务名、下游服务名、日志内容
 */
public class Example {

	public static void main(String[] args) throws InterruptedException {
		String serviceName = args.length > 0 ? args[0] : "order-service";
		String downstreamName = args.length > 1 ? args[1] : "stock-service";
		String[] messages = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length)
				: new String[] { "order received", "order saved" };
		Log4xClient client = Log4xClient.getInstance();

		Trace trace = new Trace();
		trace.setServiceName(serviceName);
		// If sampling skips this trace, the context is null and the downstream thread ends up with
		// no trace.
		client.startTrace(trace);
		for (String message : messages) {
			Log log = client.getLog();
			log.setContent(message);
			client.writeLog(log);
		}

		String traceContext = client.getTraceContext();
		Thread downstream = new Thread(() -> { // 下游服务在另一个线程中继续调用链
			client._saveTraceContext(traceContext);
			client.continueTrace(client.getCurrentTrace(), downstreamName);
			Log log = client.getLog();
			log.setContent(downstreamName + " done");
			client.writeLog(log);
			client.finishTrace(true);
		});
		downstream.start();
		// Joining first means the child trace is queued before the main trace is finished.
		downstream.join();
		client.finishTrace(true);

		System.out.println("trace context: " + traceContext);
		System.out.println("messages went to msg.sender of log4x.properties (file: <msg.logfile.dir>/<topic>.log)");
	}
}
