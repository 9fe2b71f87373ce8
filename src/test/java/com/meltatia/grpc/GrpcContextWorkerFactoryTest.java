/*
 * Checks that a work unit taken from a gRPC context carries its topic, timestamp and routing key.
 * It also checks that the factory's worker runs tasks on a pool thread named after the topic and
 * runs them in the caller's thread when full. The worker must be reused for the same topic but not
 * for another, and must stop running tasks once the factory is destroyed.
 */
package com.meltatia.grpc;

import com.google.common.collect.ImmutableMap;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.executor.ThreadPoolContextWorker;

import io.grpc.Context;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class GrpcContextWorkerFactoryTest {

	@Test
	public void workerOfContextsTopicRunsTasks() throws Exception {
		// The test relies on GRPC_MAX_WORKERS of 1 leaving the worker one thread, so that a second
		// task meets a full pool.
		ApplicationProperties props = new ApplicationProperties(ImmutableMap.of("GRPC_MAX_WORKERS", "1")::get);
		GrpcContextWorkerFactory factory = new GrpcContextWorkerFactory(props, new SimpleMeterRegistry());
		Context context = Context.current()
				.withValue(GrpcHeaders.CONTEXT_TOPIC, "orders")
				.withValue(GrpcHeaders.CONTEXT_TIMESTAMP, 42L)
				.withValue(GrpcHeaders.CONTEXT_ROUTING_KEY, "key-1");
		GrpcContextWorkUnit unit = context.call(GrpcContextWorkUnit::fromCurrentContext);
		Assertions.assertEquals("orders", unit.topic());
		Assertions.assertEquals(42L, unit.timestamp());
		// The routing key string is expected back as its bytes in the platform charset.
		Assertions.assertArrayEquals("key-1".getBytes(), unit.key());

		ThreadPoolContextWorker worker = factory.worker(unit);
		CountDownLatch release = new CountDownLatch(1);
		CompletableFuture<String> runsOn = new CompletableFuture<>();
		worker.execute(() -> {
			runsOn.complete(Thread.currentThread().getName());
			// Keeps the single pool thread busy until release is counted down below.
			awaitQuietly(release);
		});
		Assertions.assertTrue(runsOn.get(30, TimeUnit.SECONDS).startsWith("grpc-worker-orders-"));

		// its one thread is busy: the next task runs in the caller's thread
		CompletableFuture<Thread> fullRunsOn = new CompletableFuture<>();
		worker.execute(() -> fullRunsOn.complete(Thread.currentThread()));
		// getNow gives no time to wait, so this passes only if the task ran synchronously in the
		// test thread.
		Assertions.assertSame(Thread.currentThread(), fullRunsOn.getNow(null));
		release.countDown();

		// A new unit with the same topic must give the cached worker; a different topic must give
		// a different one.
		Assertions.assertSame(worker, factory.worker(context.call(GrpcContextWorkUnit::fromCurrentContext)));
		Assertions.assertNotSame(worker, factory.worker(context.withValue(GrpcHeaders.CONTEXT_TOPIC, "payments").call(GrpcContextWorkUnit::fromCurrentContext)));

		factory.destroy();
		CountDownLatch ran = new CountDownLatch(1);
		worker.execute(ran::countDown);
		// After destroy, the pool is expected to run nothing, so the latch times out after one
		// second and await returns false.
		Assertions.assertFalse(ran.await(1, TimeUnit.SECONDS));
	}

	private static void awaitQuietly(CountDownLatch latch) {
		try {
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException err) {
			// Restoring the interrupt flag keeps the interruption visible to the code that runs
			// the task.
			Thread.currentThread().interrupt();
		}
	}
}
