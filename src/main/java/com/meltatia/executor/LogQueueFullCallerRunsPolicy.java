package com.meltatia.executor;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a pool is full, logs it and runs the task in the caller's thread; a pool that is shut down runs nothing.
 */
public class LogQueueFullCallerRunsPolicy extends ThreadPoolExecutor.CallerRunsPolicy {
	private static final Logger log = LoggerFactory.getLogger(LogQueueFullCallerRunsPolicy.class);

	@Override
	public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
		log.warn("pool rejected a task, it runs in the caller's thread unless the pool is shut down: {}", executor);
		super.rejectedExecution(task, executor);
	}
}
