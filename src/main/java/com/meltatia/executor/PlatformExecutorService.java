package com.meltatia.executor;

import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.slf4j.MDC;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PlatformExecutorService {

	/**
	 * Puts a copy of another thread's MDC, taken with {@link MDC#getCopyOfContextMap()}, on this thread.
	 */
	public static void propagete(Map<String, String> mdc) {
		if (Objects.isNull(mdc)) {
			MDC.clear();
		} else {
			MDC.setContextMap(mdc);
		}
	}
}
