/*
 * Snapshots topic, timestamp and routing key from the current gRPC Context as a WorkUnit with an
 * empty payload. It must be created where the server interceptor's context is current.
 */
package com.meltatia.grpc;

import com.google.common.io.ByteSource;
import com.meltatia.executor.WorkUnit;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString
@RequiredArgsConstructor
public class GrpcContextWorkUnit implements WorkUnit {
	private final String topic = GrpcHeaders.CONTEXT_TOPIC.get();
	/**
	 * Unboxing a missing CONTEXT_TIMESTAMP throws NullPointerException at construction.
	 */
	private final long timestamp = GrpcHeaders.CONTEXT_TIMESTAMP.get();
	private final String routingKey = GrpcHeaders.CONTEXT_ROUTING_KEY.get();

	@Override
	public String topic() {
		return topic;
	}

	@Override
	public long timestamp() {
		return timestamp;
	}

	@Override
	public byte[] key() {
		// An empty or absent routing key yields a null key.
		if (StringUtils.isNotEmpty(routingKey)) {
			return routingKey.getBytes();
		}
		return null;
	}

	@Override
	public ByteSource value() {
		return ByteSource.empty();
	}

	public static GrpcContextWorkUnit fromCurrentContext() {
		return new GrpcContextWorkUnit();
	}
}
