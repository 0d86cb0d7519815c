/*
 * Stand-in for the platform servers' TLS certificate: a self-signed certificate for 127.0.0.1, made at run time by the
 * JDK's keytool in a PKCS12 store under target/ (no key ships). PlatformServer serves HTTPS with it; trust() makes the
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
  /** Guards a store that holds only this throw-away test key. */
  private static final String PASS = "stub-tls";
  private static SSLContext context;

  private StubTls() {
  }

  /**
   * Server and client side at once: the key for serving, the certificate as the one trusted. The store is made once a day
   * in target/ (keytool takes seconds) and read by every later run.
   */
  public static synchronized SSLContext context() throws Exception {
    if (context == null) {
      File store = new File("target", "stub-tls.p12");
      if (!store.exists() || store.lastModified() < System.currentTimeMillis() - 24 * 3600 * 1000L) {
        store.getAbsoluteFile().getParentFile().mkdirs();
        File made = File.createTempFile("stub-tls", ".p12", store.getAbsoluteFile().getParentFile());
        made.delete();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", made.getPath(),
            "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0 || !made.renameTo(store)) {
          throw new IOException("keytool failed");
        }
      }
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(store)) {
        keyStore.load(in, PASS.toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, PASS.toCharArray());
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(keyStore);
      SSLContext tls = SSLContext.getInstance("TLS");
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
