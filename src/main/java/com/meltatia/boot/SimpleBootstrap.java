/*
 * Builds and starts an annotation-driven Spring context. run() registers the given properties and
 * a new SimpleMeterRegistry as singletons named "props" and "meterRegistry", then the
 * configuration classes, so those classes can inject both beans. shutdown() closes the context
 * kept by the last run(), and does nothing if run() was never called.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.Objects;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts a Spring context of the given configuration classes, with the application's properties and a
 * {@link MeterRegistry} as beans.
 */
public class SimpleBootstrap {
	private final ApplicationProperties props;
	private final Class<?>[] configurations;
	private AnnotationConfigApplicationContext context;

	public SimpleBootstrap(ApplicationProperties props, Class<?>... configurations) {
		this.props = props;
		this.configurations = configurations;
	}

	public ConfigurableApplicationContext run() {
		// The context is stored before refresh(), so if refresh() throws, shutdown() can still
		// close it.
		context = new AnnotationConfigApplicationContext();
		context.getBeanFactory().registerSingleton("props", props);
		context.getBeanFactory().registerSingleton("meterRegistry", new SimpleMeterRegistry());
		context.register(configurations);
		context.refresh();
		return context;
	}

	public void shutdown() {
		if (Objects.nonNull(context)) {
			context.close();
		}
	}
}
