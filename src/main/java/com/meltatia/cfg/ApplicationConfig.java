package com.meltatia.cfg;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * In-memory settings of an application, by name; {@link ApplicationProperties} reads them through {@link #factory()}.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ApplicationConfig {
	private final Map<String, String> settings;

	/**
	 * A config for local runs: dev mode on, the application served on the given port.
	 */
	public static ApplicationConfig mock(int port) {
		return new ApplicationConfig(ImmutableMap.of("DEV_MODE", "true", "CLOUD_APP_PORT", Integer.toString(port)));
	}

	public Function<String, String> factory() {
		return settings::get;
	}
}
