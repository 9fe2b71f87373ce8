/*
 * Integration tests that boot the application on a free local port with one of two Spring
 * configurations and call AdminApi over a plaintext Netty channel. Nested finally blocks shut down
 * the channel first and then the bootstrap. The works test runs sixteen health checks through a
 * future stub whose client interceptor stamps three headers, then makes one blocking version call.
 * On the server, AppConfig picks each call's executor from the X-NOW header that the interceptor
 * sets. The stream test consumes a 1024-value server stream, and networkFailure dials port + 1,
 * where this bootstrap does not listen, expecting UNAVAILABLE.
 */
package com.meltatia.grpc;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.meltatia.api.v1.AdminApiGrpc;
import com.meltatia.api.v1.GetApplicationVersionRequest;
import com.meltatia.api.v1.GetIntsRequest;
import com.meltatia.api.v1.GetIntsResponse;
import com.meltatia.api.v1.HealthCheckRequest;
import com.meltatia.api.v1.HealthCheckResponse;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.ForwardingServerCall;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallExecutorSupplier;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.StatusProto;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Generated;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class AdminServiceApiTest {

	/**
	 * Header keys shared by both sides: the client interceptor writes all three, and the server
	 * executor supplier reads X_NOW.
	 */
	public static final Metadata.Key<String> X_NOW = Metadata.Key.of("X-NOW", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> X_MESSAGE_ID = Metadata.Key.of("X-MESSAGE-ID", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> X_GENERATED = Metadata.Key.of("X-GENERATED-NAME", Metadata.ASCII_STRING_MARSHALLER);

	@Test
	public void works() throws Throwable {
		// The same port goes into the mock config the server binds to and into every channel built
		// below.
		int port = PlatformUtil.findAvailableTcpPort();
		ApplicationConfig cfg = ApplicationConfig.mock(port);
		ApplicationProperties props = new ApplicationProperties(cfg.factory());

		// AppConfig adds the server interceptor and the header-driven executor supplier on top of
		// the service.
		SimpleBootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
		bootstrap.run();

		// The outer try guarantees bootstrap shutdown even when building the channel or any call
		// throws.
		try {
			// Retries are disabled so a failed call surfaces at once instead of being retried.
			ManagedChannel channel = NettyChannelBuilder//
					.forAddress("localhost", port)
					.usePlaintext()
					.disableRetry()
					.build();
			try {
				int iterations = 16;
				for ( int i = 0; i < iterations; i++ ) {
					// A fresh latch per iteration makes each health check finish before the next
					// one starts.
					CountDownLatch latch = new CountDownLatch(1);
					// The stub and its interceptor are rebuilt each iteration, so every call gets
					// a new message id and timestamp.
					AdminApiGrpc.AdminApiFutureStub futureStub = AdminApiGrpc//
							.newFutureStub(channel)
							.withInterceptors(new ClientInterceptor() {

								@Override
								public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
																							CallOptions callOptions,
																							Channel next) {
									return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
										@Override
										public void start(ClientCall.Listener<RespT> responseListener, Metadata meta) {
											// A non-empty X_NOW makes the server's executor
											// supplier run this call on its cached thread pool
											// rather than the direct executor.
											meta.put(X_NOW, Long.toString(System.currentTimeMillis()));
											meta.put(X_MESSAGE_ID, PlatformUtil.randomUUID().toString());
											meta.put(X_GENERATED, Generated.class.getName());

											// The wrapping listener only forwards onHeaders, so
											// responses reach the stub unchanged.
											super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
												@Override
												public void onHeaders(Metadata headers) {
													super.onHeaders(headers);
												}
											}, meta);
										}
									};
								}
							});

					ListenableFuture<HealthCheckResponse> healthCheck = futureStub.healthCheck(HealthCheckRequest.newBuilder().build());
					// A new single-thread executor runs the listener and is shut down once the
					// latch is released.
					ExecutorService listenerExecutor = Executors.newSingleThreadExecutor();
					healthCheck.addListener(new Runnable() {

						@Override
						public void run() {
							try {
								// get() does not block here because the listener runs only after
								// the future completes.
								boolean healthy = healthCheck.get().getHealthy();
								LOGGER.debug("isHealthy: {}", healthy);
								Assertions.assertTrue(healthy);
							}
							catch ( InterruptedException | ExecutionException err ) {
								LOGGER.error(err.getMessage(), err);
							}
							finally {
								// Counting down in finally releases the main thread whether get()
								// fails or the assertion throws; only a latch timeout is seen by
								// the test thread.
								latch.countDown();
							}
						}
					}, listenerExecutor);

					// Bounded wait of 30 seconds per health check.
					Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
					listenerExecutor.shutdown();
				}
				// This stub has no interceptor, so no X_NOW header is sent and the server runs the
				// call on the direct executor.
				AdminApiGrpc.AdminApiBlockingStub blockingStub = AdminApiGrpc.newBlockingStub(channel);
				Assertions.assertNotNull(blockingStub.getVersion(GetApplicationVersionRequest.newBuilder().build()).getVersion());
			}
			finally {
				channel.shutdown();
			}
		}
		finally {
			bootstrap.shutdown();
		}
	}

	@Test
	public void stream() throws Throwable {
		int port = PlatformUtil.findAvailableTcpPort();
		ApplicationConfig cfg = ApplicationConfig.mock(port);
		ApplicationProperties props = new ApplicationProperties(cfg.factory());

		SimpleBootstrap bootstrap = new SimpleBootstrap(props, AppStreamingConfig.class);
		bootstrap.run();

		try {
			ManagedChannel channel = NettyChannelBuilder//
					.forAddress("localhost", port)
					.usePlaintext()
					.disableRetry()
					.build();
			try {
				// The latch reaches zero only after 1024 onNext calls, so the requested range must
				// yield at least that many values.
				int iterations = 1024;
				CountDownLatch latch = new CountDownLatch(iterations);
				CountDownLatch completed = new CountDownLatch(1);

				AdminApiGrpc.AdminApiStub stub = AdminApiGrpc.newStub(channel);
				GetIntsRequest req = GetIntsRequest.newBuilder().setFrom(0).setTo(iterations).build();
				stub.getInts(req, new StreamObserver<GetIntsResponse>() {

					@Override
					public void onNext(GetIntsResponse value) {
						latch.countDown();
					}

					// An error leaves completed at one, so the first await below times out after
					// 30 seconds and fails the test.
					@Override
					public void onError(Throwable t) {
						// do nothing
					}

					@Override
					public void onCompleted() {
						completed.countDown();
					}
				});

				// gRPC delivers every onNext before onCompleted, so once completed is released the
				// value latch should already be at zero.
				Assertions.assertTrue(completed.await(30, TimeUnit.SECONDS));
				Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
			}
			finally {
				channel.shutdown();
			}
		}
		finally {
			bootstrap.shutdown();
		}
	}

	@Test
	public void networkFailure() throws Throwable {
		int port = PlatformUtil.findAvailableTcpPort();
		ApplicationConfig cfg = ApplicationConfig.mock(port);
		ApplicationProperties props = new ApplicationProperties(cfg.factory());

		// The streaming config has no interceptor or custom executor; only the server's presence
		// matters here.
		SimpleBootstrap bootstrap = new SimpleBootstrap(props, AppStreamingConfig.class);
		bootstrap.run();

		try {
			// The channel targets port + 1 so the call cannot reach the server started above.
			ManagedChannel channel = NettyChannelBuilder//
					.forAddress("localhost", port + 1)
					.usePlaintext()
					.disableRetry()
					.build();
			try {
				AdminApiGrpc.AdminApiBlockingStub blockingStub = AdminApiGrpc.newBlockingStub(channel);
				blockingStub.healthCheck(HealthCheckRequest.newBuilder().build());
				// Reached only if the call unexpectedly succeeds.
				Assertions.fail();
			}
			catch ( StatusRuntimeException err ) {
				// The protobuf Status is rebuilt from the exception, and its numeric code is
				// compared with UNAVAILABLE.
				Status wrapped = StatusProto.fromThrowable(err);
				Assertions.assertEquals(Code.UNAVAILABLE.getNumber(), wrapped.getCode());
			}
			finally {
				channel.shutdown();
			}
		}
		finally {
			bootstrap.shutdown();
		}
	}

	/**
	 * Registers the admin service wrapped in a pass-through server interceptor, and a call
	 * executor chosen per request from headers.
	 */
	@Configuration
	public static class AppConfig {

		@Bean
		public AdminServiceApi serviceApi(ApplicationProperties props) {
			return new AdminServiceApi(props);
		}

		@Bean
		public ServerInterceptor interceptor() {
			return new ServerInterceptor() {

				@Override
				public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call,
																				Metadata headers,
																				ServerCallHandler<ReqT, RespT> next) {
					// Both overrides only delegate, so messages and headers leave the server
					// unchanged.
					return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
						@Override
						public void sendMessage(RespT message) {
							super.sendMessage(message);
						}

						@Override
						public void sendHeaders(Metadata meta) {
							super.sendHeaders(meta);
						}
					}, headers);
				}
			};
		}

		@Bean
		public ServerCallExecutorSupplier executorSupplier() {
			// One cached pool is created per bean and shared by every call that carries X_NOW.
			ExecutorService threadPool = Executors.newCachedThreadPool();
			return new ServerCallExecutorSupplier() {

				@Override
				public <ReqT, RespT> Executor getExecutor(ServerCall<ReqT, RespT> call, Metadata metadata) {
					String now = metadata.get(X_NOW);
					// isEmpty is true for a missing header (null) as well as an empty one. Such
					// calls run on the direct executor, and the rest go to the pool.
					return StringUtils.isEmpty(now) ? MoreExecutors.directExecutor() : threadPool;
				}
			};
		}

		@Bean
		public GrpcChannel channel(final ApplicationProperties props,
									MeterRegistry meterRegistry,
									final AdminServiceApi api,
									ServerInterceptor interceptor,
									ServerCallExecutorSupplier callExecutor) {

			// Subclasses GrpcChannel to add wiring after the base builder setup, which runs first
			// through super.accept.
			return new GrpcChannel(props, meterRegistry, props.CLOUD_APP_PORT.get()) {

				@Override
				public void accept(NettyServerBuilder builder) {
					super.accept(builder);
					// ServerInterceptors.intercept wraps the service definition so every method
					// passes through the interceptor above.
					builder.callExecutor(callExecutor).addService(ServerInterceptors.intercept(api, interceptor));
				}
			};
		}

	}

	/**
	 * Minimal server with the plain service and the builder's default executor, used by the stream
	 * and network failure tests.
	 */
	@Configuration
	public static class AppStreamingConfig {

		@Bean
		public AdminServiceApi serviceApi(ApplicationProperties props) {
			return new AdminServiceApi(props);
		}

		@Bean
		public GrpcChannel channel(final ApplicationProperties props, MeterRegistry meterRegistry, final AdminServiceApi api) {

			return new GrpcChannel(props, meterRegistry, props.CLOUD_APP_PORT.get()) {

				@Override
				public void accept(NettyServerBuilder builder) {
					super.accept(builder);
					builder.addService(api);
				}
			};
		}
	}

	/**
	 * Used from the listener thread to log the health result or the failure.
	 */
	public static Logger LOGGER = LoggerFactory.getLogger(AdminServiceApiTest.class);
}
