/*
 * Passes every LayeredSocketFactory call straight to Apache HttpClient's default SSLSocketFactory
 * and adds no behaviour of its own.
 */
package jp.quatenex.android.commons.net;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The https socket factory of {@link HttpClientHelper}'s connection managers: the client's
 * default SSL sockets, with their trusted certificates and host name check.
 */
public class FixedSSLSocketFactory implements LayeredSocketFactory {

    /**
     * getSocketFactory returns the library's shared default instance, so every
     * FixedSSLSocketFactory forwards to that same object.
     */
    private final SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        return delegate.connectSocket(socket, host, port, localAddress, localPort, params);
    }

    @Override
    public boolean isSecure(Socket socket) {
        return delegate.isSecure(socket);
    }

    /**
     * Layers TLS over a socket that is already connected, as when tunnelling through a proxy.
     * autoClose decides whether closing the TLS socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }
}
