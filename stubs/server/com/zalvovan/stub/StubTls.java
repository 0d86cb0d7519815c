/*
 * Stand-in for the platform servers' TLS certificate: a self-signed certificate for 127.0.0.1, made at run time by the
 * JDK's keytool in a temporary PKCS12 store (no fixed key ships). PlatformServer serves HTTPS with it; trust() makes the
 * HTTPS connections of this process trust it (the host stand-in and the tests call it).
 */
package com.zalvovan.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubTls {
  private static SSLContext context;

  private StubTls() {
  }

  /** Server and client side at once: the key for serving, the certificate as the one trusted. */
  public static synchronized SSLContext context() throws Exception {
    if (context == null) {
      File store = File.createTempFile("stub-tls", ".p12");
      store.delete();
      store.deleteOnExit();
      String pass = PlatformServer.newToken();
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
          "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", pass,
          "-keypass", pass).redirectErrorStream(true).start();
      keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
      if (keytool.waitFor() != 0) {
        throw new IOException("keytool failed");
      }
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(store)) {
        keyStore.load(in, pass.toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
      keys.init(keyStore, pass.toCharArray());
      TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
      trust.init(keyStore);
      SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
      tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
      context = tls;
    }
    return context;
  }

  /** HTTPS connections opened from now on trust the stand-in's certificate. */
  public static void trust() throws Exception {
    HttpsURLConnection.setDefaultSSLSocketFactory(context().getSocketFactory());
  }
}
