/*
 * Daemon thread that scans the configured log directory at once and then every hour. It deletes
 * rolled files, whose names end in ".log." plus digits, when they were last modified more than
 * seven days ago; active ".log" files never match. An interrupt ends the loop at the next sleep.
 */
package com.ai.aif.log4x.message.transport.thread;

import com.ai.aif.log4x.config.ConfigManager;

import java.io.File;

/**
 * 每小时删除日志目录中7天前的滚动文件(<topic>.log.<时间戳>)
 */
public class DelLogFileTask extends Thread {

	/**
	 * 7 days = 604800000 ms.
	 */
	private static final long KEEP_MILLIS = 7 * 24 * 3600 * 1000L;

	public DelLogFileTask() {
		super("log4x-del-log-file");
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (true) {
				File[] files = new File(ConfigManager.getInstance().getTraceConfig().getAppenderLogFileDir())
						.getAbsoluteFile().listFiles((dir, name) -> name.matches(".+\\.log\\.\\d+"));
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].lastModified() < System.currentTimeMillis() - KEEP_MILLIS) {
						files[i].delete();
					}
				}
				Thread.sleep(3600 * 1000L);
			}
		} catch (InterruptedException e) {
			// 被中断时结束
		}
	}
}
