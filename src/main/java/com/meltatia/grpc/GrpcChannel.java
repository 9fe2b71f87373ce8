/*
 * Runs a Netty gRPC server on a fixed port as a Spring SmartLifecycle bean. start makes a builder
 * for the port and lets accept configure its own NIO event loops, socket options and a metrics
 * interceptor. It then builds and starts the server, rethrowing any failure as
 * BeanInitializationException so context startup stops. stop shuts the server and both event loop
 * groups down.
 */
package com.meltatia.grpc;

import com.meltatia.cfg.ApplicationProperties;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.grpc.MetricCollectingServerInterceptor;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.vavr.CheckedConsumer;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.SmartLifecycle;

@RequiredArgsConstructor
public class GrpcChannel implements SmartLifecycle, CheckedConsumer<NettyServerBuilder> {
	private static final Logger log = LoggerFactory.getLogger(GrpcChannel.class);

	private final ApplicationProperties props;
	private final MeterRegistry meterRegistry;
	private final int port;
	/**
	 * Set only after the server has started; SmartLifecycle reads it through isRunning.
	 */
	private boolean running;
	private Server server;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	@Override
	public void start() {
		try {
			NettyServerBuilder builder = NettyServerBuilder.forPort(port);
			accept(builder);

			server = builder.build().start();
			running = true;
			log.info("grpc server is up and running on={} port", port);
		} catch (Exception err) {
			throw new BeanInitializationException(err.getMessage(), err);
		}
	}

	@Override
	public void stop() {
		if (Objects.nonNull(server)) {
			// Rejects new calls but lets in-flight calls finish, without waiting for them.
			server.shutdown();
		}
		// the builder leaves the event loops that it is handed to their owner
		if (Objects.nonNull(bossGroup)) {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void accept(NettyServerBuilder builder) {
		// The boss group accepts connections and the worker group handles their I/O. Sizes come
		// from props.
		bossGroup = new NioEventLoopGroup(props.NETTY_ACCEPTOR_POOL_SIZE.get());
		workerGroup = new NioEventLoopGroup(props.NETTY_WORKER_POOL_SIZE.get());
		// directExecutor runs service handlers on worker event loop threads, so a blocking handler
		// stalls that loop's other connections.
		builder
				.channelType(NioServerSocketChannel.class)
				.bossEventLoopGroup(bossGroup)
				.workerEventLoopGroup(workerGroup)
				.directExecutor()

				.withOption(ChannelOption.SO_BACKLOG, props.TCP_SOCKET_BACKLOG.get())
				.withOption(ChannelOption.SO_REUSEADDR, props.isDevMode())

				.withChildOption(ChannelOption.SO_KEEPALIVE, props.TCP_KEEP_ALIVE.get())
				.withChildOption(ChannelOption.TCP_NODELAY, props.TCP_NO_DELAY.get())

				.intercept(new MetricCollectingServerInterceptor(meterRegistry));
	}
}
