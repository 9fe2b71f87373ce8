/*
 * Hands out one thread-pool worker per topic and creates each worker on the first request for its
 * topic. worker looks up the cache by the unit's topic. The loader builds a pool with
 * PlatformThread threads, binds executor metrics tagged with the topic, and initialises a
 * ThreadPoolContextWorker around it. destroy tears down the parent, then every cached worker, then
 * empties the cache.
 */
package com.meltatia.grpc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.executor.AbstractContextWorkerFactory;
import com.meltatia.executor.LogQueueFullCallerRunsPolicy;
import com.meltatia.executor.PlatformThread;
import com.meltatia.executor.ThreadPoolContextWorker;
import com.meltatia.executor.WorkUnit;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class GrpcContextWorkerFactory extends AbstractContextWorkerFactory<String, WorkUnit> {

	public GrpcContextWorkerFactory(ApplicationProperties props, MeterRegistry meterRegistry) {
		super(props, meterRegistry);
		// The cache has no eviction, so each distinct topic keeps its worker until destroy.
		workers = CacheBuilder.newBuilder().build(new CacheLoader<String, ThreadPoolContextWorker>() {

			@Override
			public ThreadPoolContextWorker load(String key) {
				try {
					ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
					tfb.setDaemon(false);
					tfb.setNameFormat("grpc-worker-" + key + "-%d");
					tfb.setThreadFactory(new ThreadFactory() {

						@Override
						public Thread newThread(Runnable r) {
							return new PlatformThread(props, r);
						}
					});

					int min = props.GRPC_MIN_WORKERS.get();
					int max = props.GRPC_MAX_WORKERS.get();
					// toSeconds truncates, so an idle limit of 1500 ms keeps threads above min for
					// 1 second.
					Duration ttl = props.APP_PLATFORM_MAX_IDLE.get();
					ImmutableList<Tag> tags = ImmutableList.of(Tag.of("topic", key));

					// A SynchronousQueue holds no tasks. A submission runs only if a thread is
					// free or one can be added under max; otherwise it goes to
					// LogQueueFullCallerRunsPolicy. With min 2 and max 4, a fifth concurrent task
					// takes that path.
					ExecutorService pool = new ThreadPoolExecutor(
							min,
							max,
							ttl.toSeconds(), TimeUnit.SECONDS,
							new SynchronousQueue<>(),
							tfb.build(),
							new LogQueueFullCallerRunsPolicy());
					ExecutorServiceMetrics metrics = new ExecutorServiceMetrics(pool, "grpc-worker", tags);
					metrics.bindTo(meterRegistry);

					ThreadPoolContextWorker worker = new ThreadPoolContextWorker(props, meterRegistry, pool);
					worker.afterPropertiesSet();
					return worker;
				} catch (Throwable err) {
					// wrapAndThrow always throws, so this return never completes. getUnchecked
					// surfaces the error as an unchecked exception.
					return ExceptionUtils.wrapAndThrow(err);
				}
			}
		});
	}

	@Override
	public ThreadPoolContextWorker worker(WorkUnit unit) {
		return workers.getUnchecked(unit.topic());
	}

	@Override
	public void destroy() throws Exception {
		super.destroy();
		// Clearing the cache after destroying each worker means a later worker call builds a fresh
		// pool.
		for (ThreadPoolContextWorker worker : workers.asMap().values()) {
			worker.destroy();
		}
		workers.invalidateAll();
	}

	@Override
	public String toString() {
		return workers.asMap().toString();
	}
}
