/*
 * Supplies the socket calls that Apache HttpClient's connection layer makes for a scheme.
 * getSocketFactory builds one TLS context and wraps its JSSE factory, and every socket made here
 * comes from that wrapped factory. connectSocket binds, connects and sets timeouts from the
 * HttpParams. createSocket with four arguments instead layers TLS over a socket that is already
 * connected.
 */
package info.fm24.efcon.efcon;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for the "https" scheme that accepts the server's certificate without checking it.
 */
class CHEasySSLSocketFactory implements LayeredSocketFactory {

    /**
     * The factory of the TLS context built in getSocketFactory; all sockets made here come from
     * it.
     */
    private final SSLSocketFactory delegate;

    /**
     * Private, so instances come only from getSocketFactory.
     */
    private CHEasySSLSocketFactory(SSLSocketFactory sf) {
        delegate = sf;
    }

    /**
     * Each call builds a fresh SSLContext. A failure of getInstance or init is rethrown as an
     * unchecked IllegalStateException, so callers need no throws clause.
     */
    static CHEasySSLSocketFactory getSocketFactory() {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and a null random source let the installed providers supply their
            // defaults; only the trust side is replaced.
            ctx.init(null, trustAll, null);
            return new CHEasySSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected SSL socket; the handshake runs later, at the first read or write.
        return delegate.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // Reuses the socket the connection manager passes in, and otherwise makes a new one.
        Socket s = (sock != null) ? sock : createSocket();
        // Binds only when a local address or a positive port is asked for. Math.max turns a
        // negative port into 0, which means any free port, and a null address binds the wildcard
        // address.
        if (localAddress != null || localPort > 0) {
            s.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // A connection timeout of 0 from the params makes connect wait without limit.
        s.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        // Set after connecting, so it applies to later reads, including the handshake on the first
        // read.
        s.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return s;
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Tests only the socket's type, whatever the state of its handshake.
        return sock instanceof SSLSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // autoClose decides whether closing the TLS socket also closes the socket underneath it.
        return delegate.createSocket(socket, host, port, autoClose);
    }
}
