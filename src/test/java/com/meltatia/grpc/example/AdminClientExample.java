/*
 * A runnable example that boots ServerConfig's context on a free port and builds an AdminClient
 * for it. With one request context attached, it calls the health check, the version and a streamed
 * integer range bounded by the two program arguments. ServerConfig supplies the admin service and
 * a GrpcChannel that adds that service, wrapped in GrpcServerInterpector, to the Netty server
 * builder. The client is destroyed before the server context is shut down.
 */
package com.meltatia.grpc.example;

import com.meltatia.api.v1.AdminApiGrpc;
import com.meltatia.api.v1.GetApplicationVersionRequest;
import com.meltatia.api.v1.GetIntsRequest;
import com.meltatia.api.v1.HealthCheckRequest;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.grpc.AbstractGrpcServiceApi;
import com.meltatia.grpc.AdminServiceApi;
import com.meltatia.grpc.GrpcChannel;
import com.meltatia.grpc.GrpcClientInterceptor;
import com.meltatia.grpc.GrpcServerInterpector;
import com.meltatia.ups.PlainServiceInfo;

import io.grpc.ServerInterceptors;
import io.grpc.netty.NettyServerBuilder;
import io.micrometer.core.instrument.MeterRegistry;
import io.netty.util.AsciiString;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Serves the admin API on a free port and calls it through the library's client, with a request context:
 * {@code mvn -B -q test-compile exec:java -Dexec.args="FROM TO"}.
 */
public class AdminClientExample {

	public static void main(String[] args) throws Exception {
		// Two integer arguments are needed: fewer throw ArrayIndexOutOfBoundsException and
		// non-numbers throw NumberFormatException, both before anything starts.
		int from = Integer.parseInt(args[0]);
		int to = Integer.parseInt(args[1]);
		int port = PlatformUtil.findAvailableTcpPort();
		// The mock config sets CLOUD_APP_PORT to the found port, which the channel bean in
		// ServerConfig reads to pick its server port.
		ApplicationProperties props = new ApplicationProperties(ApplicationConfig.mock(port).factory());

		SimpleBootstrap bootstrap = new SimpleBootstrap(props, ServerConfig.class);
		MeterRegistry meterRegistry = bootstrap.run().getBean(MeterRegistry.class);
		AdminClient client = new AdminClient(props, meterRegistry, new PlainServiceInfo("http://localhost:" + port));
		try {
			// Inside try, so destroy and shutdown still run if client setup fails.
			client.afterPropertiesSet();
			// the context stays attached to this thread and goes with each call below
			GrpcClientInterceptor.setContext(PlatformUtil.randomUUID(), AsciiString.of("example"));
			System.out.println("healthy: " + client.stub().healthCheck(HealthCheckRequest.getDefaultInstance()).getHealthy());

			System.out.println("version: " + client.stub().getVersion(GetApplicationVersionRequest.getDefaultInstance()).getVersion());

			// The blocking stub returns an iterator over the server stream; with arguments 3 and 6
			// it prints 3, 4 and 5.
			client.stub().getInts(GetIntsRequest.newBuilder().setFrom(from).setTo(to).build()).forEachRemaining(answer -> System.out.println("int: " + answer.getValue()));
		} finally {
			client.destroy();
			bootstrap.shutdown();
		}
	}

	public static class AdminClient extends AbstractGrpcServiceApi {

		public AdminClient(ApplicationProperties props, MeterRegistry meterRegistry, PlainServiceInfo si) {
			super(props, meterRegistry, si);
		}

		public AdminApiGrpc.AdminApiBlockingStub stub() {
			// Each call makes a new blocking stub over the same channel, so all calls share one
			// connection setup.
			return AdminApiGrpc.newBlockingStub(channel);
		}
	}

	@Configuration
	public static class ServerConfig {

		@Bean
		public AdminServiceApi serviceApi(ApplicationProperties props) {
			return new AdminServiceApi(props);
		}

		@Bean
		public GrpcChannel channel(ApplicationProperties props, MeterRegistry meterRegistry, AdminServiceApi api) {
			// An anonymous subclass, so that the server builder can be extended; the server port
			// comes from CLOUD_APP_PORT.
			return new GrpcChannel(props, meterRegistry, props.CLOUD_APP_PORT.get()) {

				@Override
				public void accept(NettyServerBuilder builder) {
					// The base setup runs first, then the service is added wrapped with the server
					// interceptor, so the interceptor sees each incoming call.
					super.accept(builder);
					builder.addService(ServerInterceptors.intercept(api, new GrpcServerInterpector()));
				}
			};
		}
	}
}
