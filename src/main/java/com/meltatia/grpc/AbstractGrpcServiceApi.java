/*
 * Builds the client gRPC channel for a remote service, either from a Netty builder passed in or
 * from a service descriptor whose scheme picks the addressing mode. Spring calls
 * afterPropertiesSet after construction. That method applies TCP and keep-alive settings through
 * configureManagedChannel, builds the channel, asks it to start connecting, and wraps it with
 * GrpcClientInterceptor so each call carries context headers and metrics. Subclasses make calls
 * through the wrapped `channel` field, and destroy shuts the underlying channel down.
 */
package com.meltatia.grpc;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import io.grpc.Channel;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.netty.GrpcUtil;
import io.grpc.netty.NettyChannelBuilder;
import io.micrometer.core.instrument.MeterRegistry;
import io.netty.channel.ChannelOption;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractGrpcServiceApi implements InitializingBean, DisposableBean {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected ApplicationProperties props;
	protected MeterRegistry meterRegistry;
	protected ManagedChannel managedChannel;
	protected NettyChannelBuilder builder;
	protected Channel channel;

	protected AbstractGrpcServiceApi(
			ApplicationProperties props,
			MeterRegistry meterRegistry,
			PlainServiceInfo si) {
		this.props = props;
		this.meterRegistry = meterRegistry;

		// "dns" hands the whole URI to gRPC as a target string for its name resolver. "http" and
		// "https" use only host and port, and any other scheme fails construction.
		switch (si.getScheme()) {
		case "dns":
			builder = NettyChannelBuilder.forTarget(si.getUri());
			break;
		case "http":
		case "https":
			builder = NettyChannelBuilder.forAddress(si.getHost(), si.getPort());
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + si.getScheme());
		}

		// Plaintext applies to every scheme, including "https". directExecutor runs call callbacks
		// on the transport thread.
		builder = builder.usePlaintext().directExecutor();
	}
	/**
	 * This constructor leaves props and meterRegistry unset, and afterPropertiesSet reads both.
	 */
	protected AbstractGrpcServiceApi(NettyChannelBuilder builder) {
		this.builder = builder.usePlaintext().directExecutor();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		val clientInterceptor = new GrpcClientInterceptor(props, meterRegistry);
		managedChannel = configureManagedChannel().build();

		// Passing true moves an idle channel to connecting now, not on the first call.
		managedChannel.getState(true);

		// Only calls made through channel pass the interceptor; managedChannel is kept for
		// shutdown.
		channel = ClientInterceptors.intercept(managedChannel, clientInterceptor);
		logger.info("epoll available: {}", GrpcUtil.isEpollAvailable());
	}

	@Override
	public void destroy() throws Exception {
		if (Objects.nonNull(managedChannel)) {
			managedChannel.shutdown();
		}
	}

	protected NettyChannelBuilder configureManagedChannel() {
		val connectTimeout = props.TCP_CONNECTION_TIMEOUT.get();
		val keepAlive = props.TCP_KEEP_ALIVE.get();
		val noDelay = props.TCP_NO_DELAY.get();
		val keepAliveTimeout = props.TCP_KEEP_ALIVE_TIMEOUT.get();

		// enable retries
		builder.enableRetry();

		builder.defaultLoadBalancingPolicy("round_robin");
		builder.withOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) connectTimeout.toMillis());
		builder.withOption(ChannelOption.SO_KEEPALIVE, keepAlive);
		builder.withOption(ChannelOption.TCP_NODELAY, noDelay);
		// With TCP keep-alive on, gRPC pings also run, even with no active calls. A ping not
		// acknowledged within keepAliveTimeout drops the connection.
		if (keepAlive) {
			builder.keepAliveWithoutCalls(keepAlive);
			builder.keepAliveTime(1, TimeUnit.SECONDS);
			builder.keepAliveTimeout(keepAliveTimeout.toMillis(), TimeUnit.MILLISECONDS);
		}
		return builder;
	}
}
