/*
 * Wraps an ExecutorService as an Executor whose lifecycle Spring can drive. afterPropertiesSet
 * only logs the pool at debug level, execute passes each task straight to the pool, and destroy
 * shuts the pool down.
 */
package com.meltatia.executor;

import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Runs the tasks handed to it on its own pool.
 */
@RequiredArgsConstructor
public class ThreadPoolContextWorker implements Executor, InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(ThreadPoolContextWorker.class);

	private final ApplicationProperties props;
	private final MeterRegistry meterRegistry;
	private final ExecutorService pool;

	@Override
	public void afterPropertiesSet() {
		log.debug("worker is ready: {}", pool);
	}

	@Override
	public void execute(Runnable task) {
		pool.execute(task);
	}

	@Override
	public void destroy() {
		// shutdown() lets queued and running tasks finish but does not wait for them; later
		// execute calls fall to the pool's rejection handling.
		pool.shutdown();
	}
}
