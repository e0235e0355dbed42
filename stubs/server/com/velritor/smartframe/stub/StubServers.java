// Starts the backend stand-ins in this JVM, all on 127.0.0.1: the API (http :80, https :443 with
// the build's test key store), the upload service (:8888) and DNS (:53/udp).
package com.velritor.smartframe.stub;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    private static final String KEEPER = "smartframe-stub-servers";
    private static ApiStub api;
    private static Thread keeper;

    private StubServers() {
    }

    /** The API stand-in's state (starts the servers if needed). */
    public static synchronized ApiStub api() {
        start();
        return api;
    }

    /**
     * Starts all stand-ins once. A copy of this class in another class loader (another Robolectric
     * sandbox) that holds the ports is told to let them go first; this copy keeps its own state.
     */
    public static synchronized void start() {
        if (keeper != null && keeper.isAlive()) return;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals(KEEPER)) continue;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (api == null) api = new ApiStub();
        // The servers are made on a daemon thread, so their own threads are daemons too; it holds
        // them until it is interrupted.
        CountDownLatch ready = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        keeper = daemon(() -> {
            List<Runnable> stops = new ArrayList<>();
            try {
                open(stops);
            } catch (Exception e) {
                failure[0] = e;
            }
            ready.countDown();
            try {
                if (failure[0] == null) new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                // another copy takes over
            }
            for (int i = stops.size() - 1; i >= 0; i--) stops.get(i).run();
        }, KEEPER);
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new IllegalStateException("stand-in servers did not start", failure[0]);
    }

    private static void open(List<Runnable> stops) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        stops.add(pool::shutdownNow);
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        http.createContext("/", api);
        http.setExecutor(pool);
        http.start();
        stops.add(() -> http.stop(0));
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null) {
            // the same PKCS12 file is the trust store of the client side and the key store here
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The JDK builds its TLS tables once per JVM with the first EC provider; Robolectric's
            // Conscrypt, put first, can't build them, so they are built here without it.
            Provider first = Security.getProviders()[0];
            if (!first.getName().startsWith("SUN")) Security.removeProvider(first.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                if (Security.getProvider(first.getName()) == null) Security.insertProviderAt(first, 1);
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", api);
            https.setExecutor(pool);
            https.start();
            stops.add(() -> https.stop(0));
        }
        UploadStub upload = new UploadStub(api, 8888);
        stops.add(() -> {
            try {
                upload.close();
            } catch (java.io.IOException e) {
                // already closed
            }
        });
        DnsStub dns = new DnsStub(53);
        stops.add(dns::close);
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
