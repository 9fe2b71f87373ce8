/*
 * Static helpers for finding a free TCP port, making random UUIDs and turning qualified names into
 * lower snake case.
 */
package com.meltatia.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PlatformUtil {

	/**
	 * A TCP port that is free on this machine now.
	 */
	public static int findAvailableTcpPort() {
		// Port 0 lets the OS pick a free port. The socket is closed on return, so another process
		// may take the port before the caller binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException err) {
			throw new UncheckedIOException(err);
		}
	}

	public static UUID randomUUID() {
		return UUID.randomUUID();
	}

	/**
	 * {@code com.example.AdminApi/HealthCheck} becomes {@code com_example_admin_api_health_check}.
	 */
	public static String toLowerUnderscore(String text) {
		// An underscore goes in where a lowercase letter or digit meets a capital, then each run
		// of non-word characters becomes one underscore. Runs of capitals are not split, so
		// "HTTPServer" gives "httpserver".
		return text.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("\\W+", "_").toLowerCase(Locale.ROOT);
	}
}
