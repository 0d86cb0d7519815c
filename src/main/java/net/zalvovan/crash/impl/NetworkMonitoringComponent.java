/*
 * Turns request monitoring on by putting wrapping factories in front of plain and TLS socket
 * creation, and turns it back off. initialize marks the component enabled and calls
 * installSocketImplFactory. Only if a CustomSocketImplFactory becomes Socket's global factory does
 * installSslSocketFactory follow; it wraps the HttpsURLConnection default, the factory inside
 * Apache's SSLSocketFactory and OkHttp's default with MonitoringSSLSocketFactory. The replaced
 * factories are kept in fields so stop can put them back. The socket-level factory can be set only
 * once per process, so stop just disables it.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

class NetworkMonitoringComponent extends ComponentBase {
    private CrashReportComponent config;
    private LogHandlerComponent logHandler;
    private CustomSocketImplFactory socketImplFactory;
    private SSLSocketFactory defaultSocketFactory;
    private SSLSocketFactory customSocketFactory;

    /**
     * Fails fast unless the context is non-null and both collaborators are ready, so later methods
     * use them without checks.
     */
    NetworkMonitoringComponent(Context context, CrashReportComponent config,LogHandlerComponent logHandler) throws Exception {
        if (context == null || !CrashUtils.Validator.isReady(config) ||!CrashUtils.Validator.isReady(logHandler)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.config = config;
        this.logHandler = logHandler;
    }

    public void initialize() {
        try {

            if (isEnabled()) {
                CrashLogger.error("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : " + "Already enabled component.");
                stop();
                return;
            }
            // Enabled is set before installing, because stop returns at once when disabled; this
            // way stop can undo a partly done installation if anything below throws.
            enabled.set(true);
            installSocketImplFactory();
            CrashLogger.info(NetworkMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLogger.error("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : " + e.getMessage());
            stop();
        }
    }

    public void stop() {
        if (!enabled.get()) return;

        if (socketImplFactory != null) {
            socketImplFactory.disable();
        }
        // Restoring happens only when installSslSocketFactory got far enough to save the original
        // HTTPS default. The Apache field gets back the unwrapped factory read at install time,
        // and OkHttp gets the saved default.
        if (defaultSocketFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
            setSocketFactory(customSocketFactory);
            installOkHttpSslFactory(defaultSocketFactory);
        }

        enabled.set(false);
    }

    /* Reads the javax SSLSocketFactory held by Apache's default SSLSocketFactory. */
    private SSLSocketFactory readSocketFactory() {

        // Reads from the shared default instance, the same one setSocketFactory writes to; an
        // inaccessible field yields null, which callers treat as nothing to wrap or restore.
        org.apache.http.conn.ssl.SSLSocketFactory httpSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        Field sslFactoryField = CrashUtils.Validator.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class, SSLSocketFactory.class);
        SSLSocketFactory sslFactory;
        try {
            sslFactory = (SSLSocketFactory) sslFactoryField.get(httpSocketFactory);
        } catch (IllegalAccessException e) {
            return null;
        }

        return sslFactory;
    }

    private void setSocketFactory(SSLSocketFactory sslFactory) {
        if (sslFactory == null) return;
        org.apache.http.conn.ssl.SSLSocketFactory httpSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        Field sslFactoryField = CrashUtils.Validator.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class, SSLSocketFactory.class);
        try {
            sslFactoryField.set(httpSocketFactory, sslFactory);
        } catch (IllegalAccessException e) {
            CrashLogger.error(e.getMessage());
        }
    }

    private void installSslSocketFactory() {

        SSLSocketFactory tlsFactory = null;
        SSLSocketFactory originalFactory = null;
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null managers make the context use the platform's default key and trust managers.
            sslContext.init(null,null,null);
            tlsFactory = sslContext.getSocketFactory();
        } catch (KeyManagementException e) {
            CrashLogger.error(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            CrashLogger.error(e.getMessage());
        }

        MonitoringSSLSocketFactory wrappedFactory;
        // If the TLS context could not be built, the current default is wrapped instead. Either
        // way the original default is read before it is replaced, since reading it afterwards
        // would return the wrapper.
        if (tlsFactory == null) {
            wrappedFactory = new MonitoringSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            originalFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        } else {
            wrappedFactory = new MonitoringSSLSocketFactory(tlsFactory);
            originalFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(wrappedFactory);
        // kept so that stop() can restore it
        defaultSocketFactory = originalFactory;

        // The inner factory of Apache's shared SSLSocketFactory is wrapped in place, and the
        // unwrapped one is kept for stop.
        customSocketFactory = readSocketFactory();
        if (customSocketFactory != null) {
            setSocketFactory(new MonitoringSSLSocketFactory(customSocketFactory));
        }

        installOkHttpSslFactory(wrappedFactory);
        NetworkHooks.install();
    }

    private void installSocketImplFactory() {
        boolean supported = false;
        // Socket's static SocketImplFactory field is read reflectively; a non-null value is
        // wrapped so that sockets are still created through it.
        SocketImplFactory originFactory = (SocketImplFactory) CrashUtils.Validator.getFieldValue(
                CrashUtils.Validator.findFieldByType(Socket.class, SocketImplFactory.class), null);
        if (originFactory != null) {
            try {
                socketImplFactory = new CustomSocketImplFactory(config, logHandler, originFactory);
                if (socketImplFactory.isCreatable()) {
                    // Socket.setSocketImplFactory succeeds only once per process and throws
                    // otherwise; the catch below turns any such failure into supported staying
                    // false.
                    Socket.setSocketImplFactory(socketImplFactory);
                    supported = true;
                }
            } catch (Exception e) {
                // reported below as a failure to install
            }
        } else {
            // With no factory in place, a throwaway Socket is created only to learn the class of
            // its SocketImpl, which is handed to the custom factory.
            Field spiField = CrashUtils.Validator.findFieldByType(Socket.class, SocketImpl.class);
            Socket socket = new Socket();
            Object socketImpl = CrashUtils.Validator.getFieldValue(spiField, socket);
            if (socketImpl != null) {
                try {
                    socketImplFactory = new CustomSocketImplFactory(config, logHandler, socketImpl.getClass());
                    if (socketImplFactory.isCreatable()) {
                        Socket.setSocketImplFactory(socketImplFactory);
                        supported = true;
                    }
                } catch (Exception e) {
                    // reported below as a failure to install
                }
            }
        }

        // TLS wrapping depends on the socket factory: if that could not be installed, no HTTPS
        // hooks are set up and stop finds nothing to restore.
        if (supported) {
            installSslSocketFactory();
        } else {
            CrashLogger.error("Error to make CustomSocketFactory.");
        }
    }

    /**
     * Writes the factory into a field named defaultSslSocketFactory through a newly created
     * OkHttpClient. When OkHttp is not on the classpath, the ClassNotFoundException is only
     * logged, and a null factory does nothing.
     */
    private void installOkHttpSslFactory(SSLSocketFactory customFactory) {
        if (customFactory == null) return;

        try {
            Class<?> cls;
            cls = Class.forName("com.squareup.okhttp.OkHttpClient");
            /* Check square.okhttp is loaded */
            if (cls != null) {
                Field sfField = cls.getDeclaredField("defaultSslSocketFactory");
                sfField.setAccessible(true);
                Object client = cls.newInstance();
                sfField.set(client, customFactory);
            }
        } catch (ClassNotFoundException e) {
            CrashLogger.error(e.getMessage());
        } catch (NoSuchFieldException e) {
            CrashLogger.error(e.getMessage());
        } catch (IllegalAccessException e) {
            CrashLogger.error(e.getMessage());
        } catch (InstantiationException e) {
            CrashLogger.error(e.getMessage());
        } catch (NoClassDefFoundError e) {
            CrashLogger.error(e.getMessage());
        }
    }
}
