/*
 * Unit tests for DefaultGrpcApiResponse with no server involved. Each test wraps a
 * SettableFuture<Timestamp> together with a mock ApiFactory and a request wrapper carrying a
 * packed Timestamp and a random message id. The test then cancels, completes or fails the settable
 * future and checks the wrapper's state, its callbacks and the responses derived from it.
 * Completion happens on a separate thread after callbacks are registered, and CountDownLatches
 * make the test thread wait until the callbacks have actually run.
 */
package com.meltatia.grpc;

import api.v1.ApiFactory;
import api.v1.Headers;
import api.v1.MockApiFactory;
import api.v1.RequestWrapper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.Any;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;
import com.google.rpc.Status;
import com.meltatia.api.facade.DefaultRequestWrapperFacade;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.rpc.ApiResponse;
import com.meltatia.rpc.ApiResponseEntity;
import com.meltatia.rpc.DefaultGrpcApiResponse;

import io.grpc.protobuf.StatusProto;
import io.vavr.CheckedConsumer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class DefaultGrpcApiResponseTest {

	@Test
	public void basicCancelled() throws Exception {
		// The mock config here takes no port, since nothing is bound.
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		ApiFactory apiFactory = new MockApiFactory(props);

		SettableFuture<Timestamp> settable = SettableFuture.create();

		Timestamp req = Timestamps.fromMillis(System.currentTimeMillis());
		Headers headers = Headers.newBuilder().setMessageId(PlatformUtil.randomUUID().toString()).build();
		DefaultGrpcApiResponse<Timestamp> apiCall = new DefaultGrpcApiResponse<>(
				props,
				apiFactory,
				new DefaultRequestWrapperFacade(apiFactory.eventTemplate(), RequestWrapper.newBuilder().setBody(Any.pack(req)).setHeaders(headers)),
				settable,
				Timestamp.getDefaultInstance());
		Assertions.assertFalse(apiCall.isCancelled());
		Assertions.assertFalse(apiCall.isDone());
		// Cancels before the settable future has any value, so the wrapper must report both
		// cancelled and done.
		apiCall.cancel(true);
		Assertions.assertTrue(apiCall.isCancelled());
		Assertions.assertTrue(apiCall.isDone());
		try {
			// Any exception is accepted; get on a cancelled future throws CancellationException,
			// and the one-nanosecond timeout keeps the call from blocking.
			apiCall.get(1, TimeUnit.NANOSECONDS);
			Assertions.fail();
		}
		catch ( Exception e ) {
		}
		// it should be ignored
		settable.set(Timestamp.newBuilder(req).build());
	}

	@Test
	public void basicDone() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		ApiFactory apiFactory = new MockApiFactory(props);

		SettableFuture<Timestamp> settable = SettableFuture.create();
		CountDownLatch latch = new CountDownLatch(1);

		Timestamp req = Timestamps.fromMillis(System.currentTimeMillis());
		Headers headers = Headers.newBuilder().setMessageId(PlatformUtil.randomUUID().toString()).build();
		DefaultGrpcApiResponse<Timestamp> apiCall = new DefaultGrpcApiResponse<>(
				props,
				apiFactory,
				new DefaultRequestWrapperFacade(apiFactory.eventTemplate(), RequestWrapper.newBuilder().setBody(Any.pack(req)).setHeaders(headers)),
				settable,
				Timestamp.getDefaultInstance());

		// Registered before completion, so the callback is exercised by the later set rather than
		// run immediately.
		apiCall.addCallback(new FutureCallback<ApiResponseEntity<Timestamp>>() {

			@Override
			public void onSuccess(ApiResponseEntity<Timestamp> result) {
				latch.countDown();
			}

			@Override
			public void onFailure(Throwable t) {
				// do nothing
			}
		});
		// Completing on another thread makes get() below actually block until the value arrives.
		new Thread(new Runnable() {

			@Override
			public void run() {
				settable.set(Timestamp.newBuilder(req).build());
			}
		}).start();
		apiCall.get();
		Assertions.assertFalse(apiCall.isCancelled());
		Assertions.assertTrue(apiCall.isDone());
		// Waits without a timeout, so the test hangs if onSuccess never runs.
		latch.await();
	}

	@Test
	public void thenVerifyHappyPath() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		ApiFactory apiFactory = new MockApiFactory(props);

		SettableFuture<Timestamp> settable = SettableFuture.create();
		CountDownLatch latch = new CountDownLatch(1);

		Timestamp req = Timestamps.fromMillis(System.currentTimeMillis());
		Headers headers = Headers.newBuilder().setMessageId(PlatformUtil.randomUUID().toString()).build();
		DefaultGrpcApiResponse<Timestamp> apiCall = new DefaultGrpcApiResponse<>(
				props,
				apiFactory,
				new DefaultRequestWrapperFacade(apiFactory.eventTemplate(), RequestWrapper.newBuilder().setBody(Any.pack(req)).setHeaders(headers)),
				settable,
				Timestamp.getDefaultInstance());

		// With the direct executor, the verification step runs on whichever thread completes the
		// settable future.
		ApiResponse<Timestamp> verified = apiCall.thenVerifyOk(MoreExecutors.directExecutor());
		verified.addCallback(new FutureCallback<ApiResponseEntity<Timestamp>>() {

			@Override
			public void onSuccess(ApiResponseEntity<Timestamp> result) {
				latch.countDown();
			}

			@Override
			public void onFailure(Throwable t) {
				// do nothing
			}
		});
		new Thread(new Runnable() {

			@Override
			public void run() {
				settable.set(Timestamp.newBuilder(req).build());
			}
		}).start();
		// Blocks until the background thread sets the value and verification passes.
		verified.get();

		Assertions.assertFalse(verified.isCancelled());
		Assertions.assertTrue(verified.isDone());
		latch.await();

		verified.get();// should be safe
	}

	@Test
	public void thenVerifyHappyError() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		ApiFactory apiFactory = new MockApiFactory(props);

		SettableFuture<Timestamp> settable = SettableFuture.create();
		CountDownLatch latch = new CountDownLatch(1);

		Timestamp req = Timestamps.fromMillis(System.currentTimeMillis());
		Headers headers = Headers.newBuilder().setMessageId(PlatformUtil.randomUUID().toString()).build();
		DefaultGrpcApiResponse<Timestamp> apiCall = new DefaultGrpcApiResponse<>(
				props,
				apiFactory,
				new DefaultRequestWrapperFacade(apiFactory.eventTemplate(), RequestWrapper.newBuilder().setBody(Any.pack(req)).setHeaders(headers)),
				settable,
				Timestamp.getDefaultInstance());

		// Same chain as the happy path, but the source future will fail, so only onFailure may
		// release the latch.
		ApiResponse<Timestamp> verified = apiCall.thenVerifyOk(MoreExecutors.directExecutor());
		verified.addCallback(new FutureCallback<ApiResponseEntity<Timestamp>>() {

			@Override
			public void onSuccess(ApiResponseEntity<Timestamp> result) {
				// do nothing
			}

			@Override
			public void onFailure(Throwable t) {
				latch.countDown();
			}
		});
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A plain exception, not a gRPC status, is used to see how thenVerifyOk treats an
				// unrelated failure.
				settable.setException(new IllegalArgumentException());
			}
		}).start();
		latch.await();

		try {
			// get throws here, so the state assertions after it are reached only if it wrongly
			// returns a value.
			verified.get();
			Assertions.assertFalse(verified.isCancelled());
			Assertions.assertTrue(verified.isDone());
			Assertions.fail();
		}
		catch ( InterruptedException err ) {
			Assertions.fail();
		}
		catch ( ExecutionException err ) {
			// The cause must be the original IllegalArgumentException, so the failure is passed
			// through without being wrapped again.
			Assertions.assertEquals(err.getCause().getClass(), IllegalArgumentException.class);
		}
	}

	@Test
	public void whenCompleteWithoutErrorHappyPath() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		ApiFactory apiFactory = new MockApiFactory(props);

		SettableFuture<Timestamp> settable = SettableFuture.create();
		CountDownLatch latch = new CountDownLatch(1);

		Timestamp req = Timestamps.fromMillis(System.currentTimeMillis());
		Headers headers = Headers.newBuilder().setMessageId(PlatformUtil.randomUUID().toString()).build();
		DefaultGrpcApiResponse<Timestamp> apiCall = new DefaultGrpcApiResponse<>(
				props,
				apiFactory,
				new DefaultRequestWrapperFacade(apiFactory.eventTemplate(), RequestWrapper.newBuilder().setBody(Any.pack(req)).setHeaders(headers)),
				settable,
				Timestamp.getDefaultInstance());

		// The consumer receives the unpacked Timestamp body, and counting down here proves it ran
		// before or alongside completion of verified.
		ApiResponse<Timestamp> verified = apiCall.thenVerifyOkAndAccept(new CheckedConsumer<Timestamp>() {

			@Override
			public void accept(Timestamp t) {
				latch.countDown();
			}
		});
		new Thread(new Runnable() {

			@Override
			public void run() {
				settable.set(Timestamp.newBuilder(req).build());
			}
		}).start();
		verified.get();

		Assertions.assertFalse(verified.isCancelled());
		Assertions.assertTrue(verified.isDone());
		latch.await();

		verified.get();// should be safe
	}

	@Test
	public void exceptional() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		ApiFactory apiFactory = new MockApiFactory(props);

		SettableFuture<Timestamp> settable = SettableFuture.create();
		CountDownLatch latch = new CountDownLatch(1);

		Timestamp req = Timestamps.fromMillis(System.currentTimeMillis());
		Headers headers = Headers.newBuilder().setMessageId(PlatformUtil.randomUUID().toString()).build();
		DefaultGrpcApiResponse<Timestamp> apiCall = new DefaultGrpcApiResponse<>(
				props,
				apiFactory,
				new DefaultRequestWrapperFacade(apiFactory.eventTemplate(), RequestWrapper.newBuilder().setBody(Any.pack(req)).setHeaders(headers)),
				settable,
				Timestamp.getDefaultInstance());
		// Only onSuccess counts down, so the test expects a status exception from the source to
		// turn into a successful entity rather than a failure.
		apiCall.addCallback(new FutureCallback<ApiResponseEntity<Timestamp>>() {
			@Override
			public void onSuccess(ApiResponseEntity<Timestamp> result) {
				latch.countDown();
			}

			@Override
			public void onFailure(Throwable t) {
				// do nothing
			}
		});
		// Protobuf status built from the ordinal of io.grpc's UNAVAILABLE code, with a message.
		final Status status = Status
				.newBuilder()
				.setCode(io.grpc.Status.UNAVAILABLE.getCode().ordinal())
				.setMessage("IO exception")
				.build();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// toStatusRuntimeException carries the status so the response wrapper can read the
				// code back from the exception.
				settable.setException(StatusProto.toStatusRuntimeException(status));
			}
		}).start();
		latch.await();
		ApiResponseEntity<Timestamp> apiResponse = apiCall.get();
		// The test expects an UNAVAILABLE status to be classified as a timeout by the entity's
		// status.
		Assertions.assertTrue(apiResponse.status().isTimeout());
	}
}
