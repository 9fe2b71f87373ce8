/*
 * Checks that a gRPC request consumer still completes the caller's stream when its handler throws
 * after preserving a reply. The test boots a mock application context and registers one handler
 * that echoes the incoming Timestamp into its reply and then throws. Request headers are attached
 * to the gRPC Context before accept is called. A latch released by onCompleted holds the test
 * thread until the response stream ends, and onError fails the test.
 */
package com.meltatia.grpc;

import api.v1.ApiFactory;
import api.v1.MockApiFactory;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;
import com.meltatia.api.NoOpStackTracer;
import com.meltatia.api.Topic;
import com.meltatia.api.TopicRegistry;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.TransactionalRequest;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.grpc.consumer.GrpcRequestConsumer;
import com.meltatia.rpc.QueuePostTemplate;

import io.grpc.Context;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;
import io.netty.util.AsciiString;
import io.opentracing.Tracer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.context.ConfigurableApplicationContext;

@SuppressWarnings({
	"unchecked",
	"rawtypes"
})
public class GrpcRequestConsumerTest {

	@Test
	public void exceptionally() throws Throwable {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		SimpleBootstrap boot = new SimpleBootstrap(props);
		ConfigurableApplicationContext applicationContext = boot.run();
		UUID messageId = PlatformUtil.randomUUID();
		GrpcContextWorkerFactory workerFactory = new GrpcContextWorkerFactory(props, boot.meterRegistry());

		try {
			// The worker factory is initialized before the consumer is built, so it can supply
			// workers when accept runs.
			workerFactory.afterPropertiesSet();
			QueuePostTemplate<?> postTemplate = Mockito.mock(QueuePostTemplate.class);
			List<TransactionalRequestHandler<?, ?>> handlers = Lists.newLinkedList();
			// The type parameters are the request type and the reply builder type.
			handlers.add(new TransactionalRequestHandler<Timestamp, Timestamp.Builder>() {
				@Override
				public boolean actorIsRequired() {
					return true;
				}

				@Override
				public boolean isImmediateAcknowledge() {
					return false;
				}

				@Override
				public void apply(TransactionalRequest<Timestamp, Timestamp.Builder> cmd) throws Exception {
					// Copies seconds and nanos, so a request of 12 seconds and 5 nanos gets a
					// reply carrying 12 and 5.
					cmd.reply().setSeconds(cmd.request().getSeconds()).setNanos(cmd.request().getNanos());
					// Marks the filled reply to be kept, so the exception below runs the path
					// where a reply exists despite a failure.
					cmd.preserveReply();
					throw new UnsupportedOperationException("unhandled");
				}
			});
			// Each handler receives the booted context before the list is passed to the consumer.
			for (TransactionalRequestHandler<?, ?> handler : handlers)
				handler.setApplicationContext(applicationContext);

			Timestamp req = Timestamps.fromMillis(System.currentTimeMillis());

			ApiFactory apiFactory = new MockApiFactory(props);
			GrpcRequestConsumer consumer = new GrpcRequestConsumer(
					props,
					boot.tracer(),
					boot.meterRegistry(),
					new TopicRegistry() {
						// Any name maps to a new topic that reports that name and does nothing
						// when configured.
						@Override
						public Topic forName(String name) {
							return new Topic() {
								@Override
								public AsciiString name() {
									return AsciiString.cached(name);
								}

								@Override
								public void configure(ApplicationConfig ignored) {
								}
							};
						}
					},
					postTemplate,
					handlers,
					workerFactory,
					apiFactory,
					new NoOpStackTracer());

			// The message id, the "embedded" topic, a random routing key and the current time are
			// attached to this thread's Context, where accept reads them as request headers.
			Context current = Context.current();
			current = current
					.withValue(GrpcHeaders.CONTEXT_MESSAGE_ID, messageId.toString())
					.withValue(GrpcHeaders.CONTEXT_TOPIC, "embedded")
					.withValue(GrpcHeaders.CONTEXT_ROUTING_KEY, PlatformUtil.randomUUID().toString())
					.withValue(GrpcHeaders.CONTEXT_TIMESTAMP, System.currentTimeMillis())
					.attach();

			CountDownLatch latch = new CountDownLatch(1);
			consumer.accept(req, Timestamp.class, new StreamObserver<Timestamp>() {
				@Override
				public void onNext(Timestamp value) {
				}

				@Override
				public void onError(Throwable t) {
					// The thrown exception is expected to end in completion, so any error signal
					// fails the test.
					Assertions.fail();
				}

				@Override
				public void onCompleted() {
					latch.countDown();
				}
			});

			// Waits for onCompleted and ignores interrupts while waiting.
			Uninterruptibles.awaitUninterruptibly(latch);
		}
		finally {
			// Shutting down in finally stops the workers and the bootstrap even when an assertion fails.
			workerFactory.destroy();
			boot.shutdown();
		}
	}
}
