package com.meltatia.ups;

import java.net.URI;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a service is reached, from a URI such as {@code http://host:port} or {@code dns:///host:port}.
 */
@Getter
@ToString
public class PlainServiceInfo {
	private final String uri;
	private final String scheme;
	private final String host;
	private final int port;

	public PlainServiceInfo(String uri) {
		URI parsed = URI.create(uri);
		this.uri = uri;
		this.scheme = parsed.getScheme();
		this.host = parsed.getHost();
		this.port = parsed.getPort();
	}
}
