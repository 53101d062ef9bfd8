package com.dalrito.http;

/**
 * TLS settings for connections to the base URL. None are set: such connections use the
 * platform's default TLS (see {@link SslFactories}).
 */
public final class TlsConfig {
}
