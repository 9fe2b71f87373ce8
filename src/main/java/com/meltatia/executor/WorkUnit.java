package com.meltatia.executor;

import com.google.common.io.ByteSource;

/**
 * A piece of work of a topic, handed to that topic's worker.
 */
public interface WorkUnit {

	String topic();

	long timestamp();

	/**
	 * The routing key, or null when there is none.
	 */
	byte[] key();

	ByteSource value();
}
