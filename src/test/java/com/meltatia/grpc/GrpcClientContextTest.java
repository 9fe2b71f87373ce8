/*
 * Serves the admin API on a free port through a Spring context whose health check records the gRPC
 * context values it sees into seen, and calls it through AdminClient. The tests expect a context
 * set with GrpcClientInterceptor.setContext to reach the server over http and dns URIs. They
 * expect a call without one to be refused before the handler runs, and the caller's attached
 * context to survive calls. Each test gets a fresh port, properties and context; stop clears the
 * MDC and closes the context.
 */
package com.meltatia.grpc;

import com.meltatia.api.v1.AdminApiGrpc;
import com.meltatia.api.v1.HealthCheckRequest;
import com.meltatia.api.v1.HealthCheckResponse;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.grpc.example.AdminClientExample;
import com.meltatia.ups.PlainServiceInfo;

import io.grpc.Context;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;
import io.netty.util.AsciiString;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class GrpcClientContextTest {
	/**
	 * Static so the anonymous service bean made by Spring can write to it. It holds the five
	 * context values of the last handled health check and is reset to null before each test.
	 */
	static final AtomicReference<List<Object>> seen = new AtomicReference<>();

	private int port;
	private ApplicationProperties props;
	private SimpleBootstrap bootstrap;
	private MeterRegistry meterRegistry;

	@BeforeEach
	public void start() {
		seen.set(null);
		port = PlatformUtil.findAvailableTcpPort();
		props = new ApplicationProperties(ApplicationConfig.mock(port).factory());
		// RecordingConfig overrides the service bean with the recording one, so the server records
		// what it receives.
		bootstrap = new SimpleBootstrap(props, RecordingConfig.class);
		meterRegistry = bootstrap.run().getBean(MeterRegistry.class);
	}

	@AfterEach
	public void stop() {
		// The MDC is per thread; clearing it stops the traceId put by one test from reaching a
		// later test on the same thread.
		MDC.clear();
		bootstrap.shutdown();
	}

	@Test
	public void serviceSeesCallersContextOverEachScheme() throws Exception {
		UUID messageId = PlatformUtil.randomUUID();
		long before = System.currentTimeMillis();
		List<Object> context = healthCheck("http://localhost:" + port, messageId, AsciiString.of("key-1"));
		// The list order is message id, trace id, topic, routing key, timestamp. With no traceId
		// in the MDC, the message id is expected as the trace id too. The topic is expected to be
		// the CLOUD_APP_ID default "app".
		Assertions.assertEquals(Arrays.asList(messageId.toString(), messageId.toString(), "app", "key-1"), context.subList(0, 4));
		long timestamp = (Long) context.get(4);
		// The timestamp must lie between the epoch milliseconds read before and after the call.
		Assertions.assertTrue(before <= timestamp && timestamp <= System.currentTimeMillis());

		// a trace id in the caller's MDC is sent instead of the message id; no routing key, none arrives
		MDC.put("traceId", "trace-2");
		messageId = PlatformUtil.randomUUID();
		Assertions.assertEquals(Arrays.asList(messageId.toString(), "trace-2", "app", null),
				healthCheck("dns:///localhost:" + port, messageId, null).subList(0, 4));

		// Only the scheme differs from the working URIs, so the client constructor is expected to
		// refuse "ftp".
		Assertions.assertThrows(IllegalArgumentException.class,
				() -> new AdminClientExample.AdminClient(props, meterRegistry, new PlainServiceInfo("ftp://localhost:" + port)));
	}

	@Test
	public void callWithoutMessageIdIsRefused() throws Exception {
		AdminClientExample.AdminClient client = client("http://localhost:" + port);
		try {
			// With no message id set, the blocking call is expected to fail on the caller's side
			// with this message. seen staying null shows the recording handler did not run.
			NullPointerException err = Assertions.assertThrows(NullPointerException.class,
					() -> client.stub().healthCheck(HealthCheckRequest.getDefaultInstance()));
			Assertions.assertEquals("Context is not injected", err.getMessage());
			Assertions.assertNull(seen.get());
		} finally {
			client.destroy();
		}
	}

	@Test
	public void callerKeepsItsContextForLaterCalls() throws Exception {
		AdminClientExample.AdminClient client = client("http://localhost:" + port);
		// setContext attaches a new context and returns the one it replaced; attached is kept to
		// check that the calls leave it current.
		Context previous = GrpcClientInterceptor.setContext(PlatformUtil.randomUUID(), null);
		Context attached = Context.current();
		try {
			Assertions.assertTrue(client.stub().healthCheck(HealthCheckRequest.getDefaultInstance()).getHealthy());
			Assertions.assertSame(attached, Context.current());
			Assertions.assertTrue(client.stub().healthCheck(HealthCheckRequest.getDefaultInstance()).getHealthy());
		} finally {
			// detach must be called on the attached context with the one it replaced, to put the
			// thread's earlier context back.
			attached.detach(previous);
			client.destroy();
		}
	}

	private List<Object> healthCheck(String uri, UUID messageId, AsciiString routingKey) throws Exception {
		AdminClientExample.AdminClient client = client(uri);
		Context previous = GrpcClientInterceptor.setContext(messageId, routingKey);
		try {
			String callersTrace = MDC.get("traceId");
			CompletableFuture<String> traceWhileAnswered = new CompletableFuture<>();
			// The async stub delivers onNext on another thread. The future carries the traceId
			// seen there back to the test thread.
			AdminApiGrpc.newStub(client.channel).healthCheck(HealthCheckRequest.getDefaultInstance(), new StreamObserver<HealthCheckResponse>() {

				@Override
				public void onNext(HealthCheckResponse value) {
					// A false health flag completes with "unhealthy", so the comparison below
					// fails instead of waiting out the timeout.
					traceWhileAnswered.complete(value.getHealthy() ? MDC.get("traceId") : "unhealthy");
				}

				@Override
				public void onError(Throwable err) {
					traceWhileAnswered.completeExceptionally(err);
				}

				@Override
				public void onCompleted() {
				}
			});
			// the answer is handled on a transport thread, with the caller's MDC put back
			Assertions.assertEquals(callersTrace, traceWhileAnswered.get(30, TimeUnit.SECONDS));
			// getAndSet clears seen, so a second call in the same test starts from null.
			return seen.getAndSet(null);
		} finally {
			// Detaching through Context.current() assumes the call left the context set above
			// still attached.
			Context.current().detach(previous);
			client.destroy();
		}
	}

	private AdminClientExample.AdminClient client(String uri) throws Exception {
		AdminClientExample.AdminClient client = new AdminClientExample.AdminClient(props, meterRegistry, new PlainServiceInfo(uri));
		// Called by hand because the client is not a Spring bean here; every caller must destroy()
		// it.
		client.afterPropertiesSet();
		return client;
	}

	@Configuration
	public static class RecordingConfig extends AdminClientExample.ServerConfig {

		@Bean
		@Override
		public AdminServiceApi serviceApi(ApplicationProperties props) {
			return new AdminServiceApi(props) {

				@Override
				public void healthCheck(HealthCheckRequest request, StreamObserver<HealthCheckResponse> responseObserver) {
					// Records before delegating, so the reply still comes from the real health
					// check.
					seen.set(Arrays.asList(
							GrpcHeaders.CONTEXT_MESSAGE_ID.get(),
							GrpcHeaders.CONTEXT_TRACE_ID.get(),
							GrpcHeaders.CONTEXT_TOPIC.get(),
							GrpcHeaders.CONTEXT_ROUTING_KEY.get(),
							GrpcHeaders.CONTEXT_TIMESTAMP.get()));
					super.healthCheck(request, responseObserver);
				}
			};
		}
	}
}
