/*
 * Header names for gRPC request metadata and the matching Context keys that carry the same values
 * inside a process. Metadata key names are lower-cased by gRPC, so "X-Message-Id" travels as
 * "x-message-id". Context keys match by instance, not by name, so writers and readers must share
 * these constants.
 */
package com.meltatia.grpc;

import static io.grpc.Metadata.ASCII_STRING_MARSHALLER;

import io.grpc.Context;
import io.grpc.Metadata;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GrpcHeaders {
	public final static Metadata.Key<String> X_MESSAGE_ID = Metadata.Key.of("X-Message-Id", ASCII_STRING_MARSHALLER);
	public final static Metadata.Key<String> X_TRACE_ID = Metadata.Key.of("X-Trace-Id", ASCII_STRING_MARSHALLER);
	public final static Metadata.Key<String> X_TOPIC = Metadata.Key.of("X-Topic", ASCII_STRING_MARSHALLER);
	public final static Metadata.Key<String> X_BRAND_NAME = Metadata.Key.of("X-Brand-Name", ASCII_STRING_MARSHALLER);
	public final static Metadata.Key<String> X_TIMESTAMP = Metadata.Key.of("X-Timestamp", ASCII_STRING_MARSHALLER);
	public final static Metadata.Key<String> X_ROUTING_KEY = Metadata.Key.of("X-Routing-Key", ASCII_STRING_MARSHALLER);

	public final static Context.Key<String> CONTEXT_MESSAGE_ID = Context.key(X_MESSAGE_ID.name());
	public final static Context.Key<String> CONTEXT_TRACE_ID = Context.key(X_TRACE_ID.name());
	public final static Context.Key<String> CONTEXT_BRAND_NAME = Context.key(X_BRAND_NAME.name());
	public final static Context.Key<String> CONTEXT_TOPIC = Context.key(X_TOPIC.name());
	/**
	 * Timestamp travels as a string header but is stored as a Long; GrpcServerInterpector does the
	 * parsing.
	 */
	public final static Context.Key<Long> CONTEXT_TIMESTAMP = Context.key(X_TIMESTAMP.name());
	public final static Context.Key<String> CONTEXT_ROUTING_KEY = Context.key(X_ROUTING_KEY.name());
}
