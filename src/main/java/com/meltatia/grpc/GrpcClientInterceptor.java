/*
 * Client interceptor that layers Micrometer call metrics and ContextPreservingClientCall on each
 * outgoing call. setContext puts the message id and routing key into the gRPC Context that
 * ContextPreservingClientCall reads.
 */
package com.meltatia.grpc;

import com.meltatia.cfg.ApplicationProperties;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.Context;
import io.grpc.MethodDescriptor;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.grpc.MetricCollectingClientInterceptor;
import io.netty.util.AsciiString;

import java.util.Objects;
import java.util.UUID;

public class GrpcClientInterceptor implements ClientInterceptor {
	private final ApplicationProperties props;
	private final MetricCollectingClientInterceptor interceptor;

	public GrpcClientInterceptor(ApplicationProperties props, MeterRegistry meterRegistry) {
		this.props = Objects.requireNonNull(props);
		interceptor = new MetricCollectingClientInterceptor(meterRegistry);
	}

	@Override
	public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
		// The context wrapper is outermost, so its start adds headers before the metrics layer
		// sees the call.
		return new ContextPreservingClientCall<>(props, interceptor.interceptCall(method, callOptions, next), method);
	}

	/**
	 * attach makes the new context current on this thread and returns the previous one, which the
	 * caller must later pass to detach. A null routing key keeps any routing key already in the
	 * context.
	 */
	public static Context setContext(UUID messageId, AsciiString routingKey) {
		Context current = Context.current();
		current = current.withValue(GrpcHeaders.CONTEXT_MESSAGE_ID, messageId.toString());
		if (Objects.nonNull(routingKey)) {
			current = current.withValue(GrpcHeaders.CONTEXT_ROUTING_KEY, routingKey.toString());
		}
		return current.attach();
	}
}
