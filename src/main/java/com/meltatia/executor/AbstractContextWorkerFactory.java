package com.meltatia.executor;

import com.google.common.cache.LoadingCache;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.DisposableBean;

/**
 * Gives the worker of a work unit, made once per key and kept in {@link #workers}.
 */
@RequiredArgsConstructor
public abstract class AbstractContextWorkerFactory<K, U> implements DisposableBean {
	protected final ApplicationProperties props;
	protected final MeterRegistry meterRegistry;
	protected LoadingCache<K, ThreadPoolContextWorker> workers;

	public abstract ThreadPoolContextWorker worker(U unit);

	@Override
	public void destroy() throws Exception {
	}
}
