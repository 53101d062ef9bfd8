/*
 * Supplies TLS sockets to the Apache HTTP client through the LayeredSocketFactory interface, using
 * an SSLContext set up with the platform's default key and trust managers. A socket is made in one
 * of two ways. In the first, createSocket() makes an unconnected socket and connectSocket binds
 * it, connects it with the connection timeout and sets the read timeout. In the second, the
 * layered createSocket wraps a plain socket that is already connected. Both ways end in
 * verifyHostname, which checks the handshake session against the HttpsURLConnection default
 * hostname verifier before the socket is handed back. The shared instance is held in
 * DEFAULT_FACTORY.
 */
package com.dalrodex.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory that validates SSL certificates against the platform's default trust store.
 */
public final class TrustAllSSLSocketFactory implements LayeredSocketFactory {
    private SSLContext sslContext;
    private SSLSocketFactory socketFactory;

    /**
     * Built once at class load, so the SSLContext setup in the constructor runs a single time for
     * all users of getSocketFactory().
     */
    private static final TrustAllSSLSocketFactory DEFAULT_FACTORY = new TrustAllSSLSocketFactory();

    public static TrustAllSSLSocketFactory getSocketFactory() {
        return DEFAULT_FACTORY;
    }

    // Package-private constructor; use getSocketFactory() for the shared instance.
    TrustAllSSLSocketFactory() {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the installed defaults, so server
            // certificates are checked against the platform trust store.
            sslContext.init(null, null, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            L.e(e, "Failed to instantiate TrustAllSSLSocketFactory!");
        } catch (KeyManagementException e) {
            L.e(e, "Failed to instantiate TrustAllSSLSocketFactory!");
        }
    }

    /**
     * Implements {@link org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)}.
     */
    @Override
    public boolean isSecure(final Socket sock)
            throws IllegalArgumentException {
        // Reports true for every socket, without checking the argument.
        return true;
    }
    
    /**
     * Implements {@link org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(Socket,
     *     String,int,boolean)}.
     */
    @Override
    public Socket createSocket(
        final Socket socket,
        final String host,
        final int port,
        final boolean autoClose
        ) throws IOException, UnknownHostException {
        SSLSocket sslsock = (SSLSocket) socketFactory.createSocket(
            socket,
            host,
            port,
            autoClose
        );
        // The wrapped socket is checked against the requested host before it is returned, the same
        // as on the connectSocket path.
        verifyHostname(sslsock, host);
        return sslsock;
    }

    private static void verifyHostname(SSLSocket sslsock, String host) throws IOException {
        // getSession starts the handshake if it has not run yet, so handshake problems surface
        // here as a session the verifier rejects.
        SSLSession session = sslsock.getSession();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            // Closed before throwing so the caller never receives a socket whose certificate names
            // another host.
            sslsock.close();
            throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate");
        }
    }
    
    
    // non-javadoc, see interface SocketFactory
    public Socket createSocket()
        throws IOException {
        return (SSLSocket) socketFactory.createSocket();
    }
    
    
    // non-javadoc, see interface SocketFactory
    public Socket connectSocket(final Socket sock,
                                final String host,
                                final int port,
                                final InetAddress localAddress,
                                int localPort,
                                final HttpParams params
    )
        throws IOException, UnknownHostException, ConnectTimeoutException {

        if (host == null) {
            throw new IllegalArgumentException
                ("Target host may not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException
                ("Parameters may not be null.");
        }

        // A socket passed in must be an SSLSocket (normally one from createSocket()), or the cast
        // throws ClassCastException.
        SSLSocket sslsock = (SSLSocket)
            ((sock != null) ? sock : createSocket());

        // Binds when either a local address or a positive port is given; for example an address
        // with port -1 binds to that address on port 0, which lets the system pick a port.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0)
                localPort = 0; // indicates "any"

            InetSocketAddress isa =
                new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        int timeout     = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout   = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A connection timeout of 0 makes connect wait with no limit.
        sslsock.connect(remoteAddress, timeout);
        sslsock.setSoTimeout(soTimeout);
        // The hostname is checked only after the connection and handshake, so a mismatch closes an
        // already connected socket.
        verifyHostname(sslsock, host);

        return sslsock;
    }
}
