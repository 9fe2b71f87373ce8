/*
 * Server interceptor that copies the incoming context headers into a new gRPC Context for the rest
 * of the call. Service code and GrpcContextWorkUnit then read them through GrpcHeaders keys.
 */
package com.meltatia.grpc;

import static com.meltatia.grpc.GrpcHeaders.CONTEXT_MESSAGE_ID;
import static com.meltatia.grpc.GrpcHeaders.CONTEXT_ROUTING_KEY;
import static com.meltatia.grpc.GrpcHeaders.CONTEXT_TIMESTAMP;
import static com.meltatia.grpc.GrpcHeaders.CONTEXT_TOPIC;
import static com.meltatia.grpc.GrpcHeaders.CONTEXT_TRACE_ID;
import static com.meltatia.grpc.GrpcHeaders.X_MESSAGE_ID;
import static com.meltatia.grpc.GrpcHeaders.X_ROUTING_KEY;
import static com.meltatia.grpc.GrpcHeaders.X_TIMESTAMP;
import static com.meltatia.grpc.GrpcHeaders.X_TOPIC;
import static com.meltatia.grpc.GrpcHeaders.X_TRACE_ID;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

public class GrpcServerInterpector implements ServerInterceptor {

	@Override
	public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata meta, ServerCallHandler<ReqT, RespT> next) {
		// An absent message id or topic header gives null here and a null context value.
		String messageId = meta.get(X_MESSAGE_ID);
		String topic = meta.get(X_TOPIC);
		// X-Timestamp must be present and numeric, like "12345". A missing header makes parseLong
		// throw NumberFormatException.
		long timestamp = Long.parseLong(meta.get(X_TIMESTAMP));

		Context context = Context
				.current()
				.withValue(CONTEXT_MESSAGE_ID, messageId)
				.withValue(CONTEXT_TOPIC, topic)
				.withValue(CONTEXT_TIMESTAMP, timestamp);
		// Trace id and routing key are optional, so absent headers leave those keys unset.
		if (meta.containsKey(X_TRACE_ID)) {
			String traceId = meta.get(X_TRACE_ID);
			context = context.withValue(CONTEXT_TRACE_ID, traceId);
		}
		if (meta.containsKey(X_ROUTING_KEY)) {
			String routingKey = meta.get(X_ROUTING_KEY);
			context = context.withValue(CONTEXT_ROUTING_KEY, routingKey);
		}
		// Attaches the context around each listener callback so handler code sees it as current.
		return Contexts.interceptCall(context, call, meta, next);
	}
}
