/*
 * Wraps the TLS socket factory of an SSLContext built around the given trust manager and passes
 * every socket it creates through enableTls before returning it. The cipher suite queries are
 * forwarded unchanged, so only the enabled protocols differ from the wrapped factory.
 */
package cn.ixvaren.android.utils.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLSocketFactory that turns on TLS 1.1 and 1.2 on every socket it makes; Android 4.x
 * supports them but leaves them off by default.
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {

    /**
     * Enabling keeps this order. Protocols outside this list, such as SSLv3, end up disabled on
     * any socket that supports at least one of these.
     */
    private static final String[] WANTED_PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public SSLSocketFactoryCompat(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; the null random source lets the
        // platform pick its default.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        delegate = sslContext.getSocketFactory();
    }

    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // Only protocols the socket supports are enabled, since setEnabledProtocols rejects
            // unsupported names. For example, a socket supporting SSLv3, TLSv1 and TLSv1.2 ends up
            // with TLSv1 and TLSv1.2.
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            List<String> enabled = new ArrayList<>();
            for (String protocol : WANTED_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // If none of the wanted protocols is supported, the socket keeps its own defaults. A
            // socket that is not an SSLSocket is returned untouched.
            if (!enabled.isEmpty()) {
                ssl.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
