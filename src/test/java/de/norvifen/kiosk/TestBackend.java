package de.norvifen.kiosk;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import stub.backend.BackendServer;

/**
 * The host's part for the network tests: the stand-in backend (stubs/server) on 443 and 80, and OkHttp's
 * URL stack as the device's framework installs it. Hosts and trust come from the JVM settings in the pom
 * (jdk.net.hosts.file, javax.net.ssl.trustStore).
 */
public final class TestBackend {
    /**
     * Each Robolectric sandbox loads this class anew, but the ports belong to the JVM: the sandbox that
     * starts the server keeps a thread of this name and stops its server when the thread is interrupted.
     */
    private static final String OWNER = "stub-backend-owner";

    private static BackendServer server;
    private static Thread owner;

    private TestBackend() {
    }

    /** Starts the server unless it runs already, and returns it. */
    public static synchronized BackendServer start() {
        try {
            if (server == null) {
                try {
                    URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
                } catch (Error alreadySet) {
                    // another sandbox of this JVM installed it; its factory serves this one too
                }
                server = new BackendServer();
            }
            if (owner == null || !owner.isAlive()) {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals(OWNER)) {
                        thread.interrupt();
                        thread.join();
                    }
                }
                server.start();
                owner = new Thread(() -> {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        server.stop();
                    }
                }, OWNER);
                owner.setDaemon(true);
                owner.start();
            }
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    /** Stops the server, e.g. to test what the app does offline; start() brings it back. */
    public static synchronized void stop() throws InterruptedException {
        if (owner != null) {
            owner.interrupt();
            owner.join();
            owner = null;
        }
    }
}
