/*
 * Wraps an SSLSocketFactory so that https connections can be tied to the network breadcrumb of the
 * thread that opens them. Every method calls the wrapped factory; those that receive a host also
 * look up the current thread's breadcrumb in ThreadRecordStore and set its protocol and host. A
 * thread with no stored breadcrumb is passed through untouched.
 */
package net.zalvovan.crash.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call on to the wrapped factory and marks the calling thread's network breadcrumb
 * as an https request to the given host.
 */
class MonitoringSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    MonitoringSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    private static void mark(String host) {
        // Only a breadcrumb that this same thread stored before opening the socket can be marked.
        NetworkBreadcrumb breadcrumb = ThreadRecordStore.getInstance().get(Thread.currentThread().getId());
        if (breadcrumb != null) {
            breadcrumb.setProtocol("https");
            breadcrumb.setHost(host);
        }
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
    public Socket createSocket() throws IOException {
        // No host is known yet, so nothing is marked.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Marked before delegating, so the breadcrumb gets the host even if wrapping the existing
        // socket fails.
        mark(host);
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Marked after the socket is created, so a failed connection leaves the breadcrumb
        // unmarked.
        Socket socket = delegate.createSocket(host, port);
        mark(host);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        mark(host);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        // getHostName can trigger a reverse lookup when the address was built from a literal IP.
        mark(host.getHostName());
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        mark(address.getHostName());
        return socket;
    }
}
