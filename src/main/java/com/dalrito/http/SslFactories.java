package com.dalrito.http;

import javax.net.ssl.SSLSocketFactory;

public class SslFactories {

	/**
	 * The socket factory for HTTPS connections to the base URL: the platform default, since a
	 * TlsConfig carries no settings of its own.
	 */
	public static SSLSocketFactory socketFactory(TlsConfig config) {
		// The config is not read, so any TlsConfig, even null, gives the platform default.
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}
}
