/*
 * Wraps the platform's default TLS socket factory and adds TLSv1.2 and TLSv1.3 to the enabled
 * protocols of each TLS socket it returns, where the socket supports them. The constructor builds
 * the delegate once. All five createSocket overloads pass the delegate's socket through
 * enableCurrentProtocols, and the cipher-suite queries go straight to the delegate. Protocols that
 * are already enabled are kept, so the factory only adds protocols and never turns any off.
 */
package net.midario.khtoolbox.webservices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory over the platform's default trust that turns on the current TLS versions on
 * every socket it makes (older platforms support them without enabling them).
 */
public class KHSSLSocketFactory extends SSLSocketFactory {

    /**
     * These are the protocols to add when a socket supports them; they are appended in this order
     * after the ones already enabled.
     */
    private static final List<String> CURRENT_PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

    private final SSLSocketFactory delegate;

    public KHSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // With all three arguments null, the context uses the platform's default key managers,
        // trust managers and SecureRandom.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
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
        // This overload layers TLS over an already connected socket; autoClose decides whether
        // closing the TLS socket also closes s.
        return enableCurrentProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableCurrentProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableCurrentProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableCurrentProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableCurrentProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket are returned unchanged. Example: enabled {TLSv1} and
     * supported {TLSv1, TLSv1.1, TLSv1.2} give {TLSv1, TLSv1.2}, and TLSv1.3 is skipped because
     * the socket does not support it.
     */
    private Socket enableCurrentProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The list is copied into an ArrayList because the list from Arrays.asList is
            // fixed-size, and add on it would throw.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (CURRENT_PROTOCOLS.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // setEnabledProtocols rejects names the socket does not support, so only protocols
            // taken from getSupportedProtocols are added.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
