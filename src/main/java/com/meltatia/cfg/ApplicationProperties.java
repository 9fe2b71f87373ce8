/*
 * Exposes each setting as a Supplier that looks its name up in the factory function on every
 * get(). Nothing is cached, so a changed source is seen on the next read. When the factory gives
 * null, the default is returned. Otherwise the text is parsed, and a parse error, such as a
 * malformed duration or integer, is thrown from get().
 */
package com.meltatia.cfg;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The typed settings of an application; each is read from the factory by its own name when asked, else its default.
 */
public class ApplicationProperties {
	/**
	 * Values use ISO-8601 duration text, e.g. "PT30S" for 30 seconds; when the setting is absent
	 * the timeout is 10 seconds.
	 */
	public final Supplier<Duration> TCP_CONNECTION_TIMEOUT = property("TCP_CONNECTION_TIMEOUT", Duration::parse, Duration.ofSeconds(10));
	public final Supplier<Duration> TCP_KEEP_ALIVE_TIMEOUT = property("TCP_KEEP_ALIVE_TIMEOUT", Duration::parse, Duration.ofSeconds(20));
	public final Supplier<Duration> APP_PLATFORM_MAX_IDLE = property("APP_PLATFORM_MAX_IDLE", Duration::parse, Duration.ofMinutes(1));
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so other text such as "yes"
	 * reads as false, not as the default.
	 */
	public final Supplier<Boolean> TCP_KEEP_ALIVE = property("TCP_KEEP_ALIVE", Boolean::valueOf, true);
	public final Supplier<Boolean> TCP_NO_DELAY = property("TCP_NO_DELAY", Boolean::valueOf, true);
	public final Supplier<Integer> NETTY_ACCEPTOR_POOL_SIZE = property("NETTY_ACCEPTOR_POOL_SIZE", Integer::valueOf, 1);
	/**
	 * The default is the processor count at the time this object is built, not at each get().
	 */
	public final Supplier<Integer> NETTY_WORKER_POOL_SIZE = property("NETTY_WORKER_POOL_SIZE", Integer::valueOf, Runtime.getRuntime().availableProcessors());
	public final Supplier<Integer> TCP_SOCKET_BACKLOG = property("TCP_SOCKET_BACKLOG", Integer::valueOf, 1024);
	public final Supplier<Integer> CLOUD_APP_PORT = property("CLOUD_APP_PORT", Integer::valueOf, 8080);
	public final Supplier<Integer> GRPC_MIN_WORKERS = property("GRPC_MIN_WORKERS", Integer::valueOf, 1);
	public final Supplier<Integer> GRPC_MAX_WORKERS = property("GRPC_MAX_WORKERS", Integer::valueOf, 16);
	public final Supplier<String> CLOUD_APP_ID = property("CLOUD_APP_ID", Function.identity(), "app");
	public final Supplier<String> CLOUD_APP_VERSION = property("CLOUD_APP_VERSION", Function.identity(), "1.0.0");

	private final Supplier<Boolean> devMode = property("DEV_MODE", Boolean::valueOf, false);
	private final Function<String, String> factory;

	public ApplicationProperties(Function<String, String> factory) {
		this.factory = Objects.requireNonNull(factory);
	}

	public boolean isDevMode() {
		return devMode.get();
	}

	/**
	 * The lambda reads the factory field at get() time. The public fields are initialised before
	 * the constructor assigns factory, so reading it here, at creation, would see null.
	 */
	private <T> Supplier<T> property(String name, Function<String, T> parse, T defaultValue) {
		return () -> {
			String value = factory.apply(name);
			return Objects.isNull(value) ? defaultValue : parse.apply(value);
		};
	}
}
