// Test replacement for the app's server: starts StubServer once per test JVM, as surefire's RunListener, outside
// Robolectric's sandbox and before Robolectric installs Conscrypt (the JDK's TLS classes must be initialised first).
// The hosts file maps mimetro.example and app.example to 127.0.0.1; the test JVM trusts target/test-tls/trust.p12.
package com.mimetro.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    private static HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    /** Serves every path under /api/ on https://127.0.0.1:443 with target/test-tls/server.p12. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/test-tls/server.p12")) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // initialise JSSE now (with Conscrypt on top, its static init fails)
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        https.createContext("/api/", StubServer::handle);
        // Tests run inside Robolectric's class loader, where StubServer is another copy: its static calls reach
        // this serving copy through the system properties (a JDK type both loaders share).
        System.getProperties().put(StubServer.BRIDGE, StubServer.CONTROL);
        https.start();
        server = https;
    }
}
