package com.meltatia.executor;

import com.meltatia.cfg.ApplicationProperties;

import lombok.Getter;

/**
 * A thread of the platform's pools; it carries the application's properties for the code it runs.
 */
public class PlatformThread extends Thread {
	@Getter
	private final ApplicationProperties props;

	public PlatformThread(ApplicationProperties props, Runnable target) {
		super(target);
		this.props = props;
	}
}
