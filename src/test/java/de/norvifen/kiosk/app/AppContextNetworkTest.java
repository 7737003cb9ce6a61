package de.norvifen.kiosk.app;


import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.TestBackend;
import de.norvifen.kiosk.TestDevice;
import de.norvifen.kiosk.TestProcess;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.pref.PrefUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * AppContext's backend jobs against the stand-in backend: configuration, heartbeats, reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AppContextNetworkTest {

    /** EventBus calls public methods of public classes only. */
    public static class ConfigEvents {
        /**
         * Hands events from whichever thread posts them to the test thread, which waits in
         * nextEvent.
         */
        final BlockingQueue<ConfigResponseEvent> received = new LinkedBlockingQueue<>();

        public void onEvent(ConfigResponseEvent event) {
            received.add(event);
        }
    }

    private final ConfigEvents events = new ConfigEvents();
    private AppContext app;
    private BackendServer server;

    @Before
    public void setUp() {
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        server = TestBackend.start();
        server.reset();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() throws InterruptedException {
        TestProcess.awaitAsyncTasks();
        EventBus.getDefault().unregister(events);
        // Brings the server back for the next test; when its owner thread is still alive, start()
        // only returns the running server.
        TestBackend.start();
    }

    // J06
    @Test
    public void loadConfigurationFillsPreferences() throws Exception {
        // An unknown code reports failure and stores nothing, so the code and site name stay null.
        app.loadConfiguration("UNKNOWN");
        assertFalse(nextEvent().isSuccess());
        assertNull(PrefUtils.getCode());
        assertNull(PrefUtils.getSiteName());

        app.loadConfiguration("TEST1");
        assertTrue(nextEvent().isSuccess());
        assertEquals("TEST1", PrefUtils.getCode());
        assertEquals("Hotel am Park", PrefUtils.getSiteName());
        assertEquals("101", PrefUtils.getRoomName());
        assertEquals(1, PrefUtils.getDefaultLanguageId());
        // The interval and the URLs below come from the configuration the server returns for this
        // code.
        assertEquals(300, PrefUtils.getHeartBeatInterval());
        assertEquals("https://api.kiosk-service.example/reports/errors", PrefUtils.getUrlError());
        assertEquals("http://checkip.kioskvendor.example", PrefUtils.getCheckInternetUrl());
        assertTrue(PrefUtils.isNative());
    }

    // J41
    @Test
    public void heartbeatIsSentOrStaysQueued() throws Exception {
        // configure clears the server's record, so sentReasons starts empty and lists only this
        // test's heartbeats.
        configure();
        app.sendHeartbeat("first");
        assertTrue(TestDevice.await(() -> TestProcess.sentReasons(server).equals(List.of("first")) && TestProcess.queuedReasons(app).isEmpty(), 20));

        // With the server down, the next heartbeat cannot be sent and stays in the cache queue.
        TestBackend.stop();
        app.sendHeartbeat("offline");
        // runs on the same network thread after the heartbeat, so its event marks the heartbeat done
        app.loadConfiguration(PrefUtils.getCode());
        assertFalse(nextEvent().isSuccess());
        assertEquals(List.of("offline"), TestProcess.queuedReasons(app));

        // After the restart, sending "online" also delivers the queued "offline" first, so the
        // server holds all three in order and the queue ends empty.
        TestBackend.start();
        app.sendHeartbeat("online");
        assertTrue(TestDevice.await(() -> TestProcess.sentReasons(server).equals(List.of("first", "offline", "online"))
                && TestProcess.queuedReasons(app).isEmpty(), 20));
    }

    // J43
    @Test
    public void reportsReachTheConfiguredUrls() throws Exception {
        configure();
        app.sendError(ErrorCode.E1007, "detail", new IllegalStateException("boom"));
        app.sendLogCat();
        assertTrue(TestDevice.await(() -> find(server.stored("errors"), "E1007") != null
                && !server.stored("logs").isEmpty(), 20));

        JsonObject error = find(server.stored("errors"), "E1007");
        assertEquals("TEST1", error.get("Code").getAsString());
        assertEquals("detail", error.get("Detail").getAsString());
        assertTrue(error.get("StackTrace").getAsString().contains("boom"));
        assertFalse(server.stored("logs").get(0).get("LogCat").getAsString().isEmpty());
        // Any request under /reports/ must be the error report on the configured host; the logcat
        // upload stored under "logs" therefore arrives on another path.
        for (BackendServer.Exchange exchange : server.requests()) {
            if (exchange.path().startsWith("/reports/")) {
                assertEquals("/reports/errors", exchange.path());
                assertEquals("api.kiosk-service.example", exchange.host());
            }
        }
    }

    private void configure() throws InterruptedException {
        // Clears the server's record after activation so later assertions see only the test's own
        // requests.
        app.loadConfiguration("TEST1");
        assertTrue(nextEvent().isSuccess());
        server.reset();
    }

    private ConfigResponseEvent nextEvent() throws InterruptedException {
        // Waits up to 30 seconds; a missing event fails the test here rather than in the caller.
        ConfigResponseEvent event = events.received.poll(30, TimeUnit.SECONDS);
        assertTrue("no ConfigResponseEvent", event != null);
        return event;
    }
    private static JsonObject find(List<JsonObject> errors, String code) {
        // Returns the first stored report whose ErrorCode matches, or null when none does yet,
        // which the await condition above polls for.
        for (JsonObject error : errors) {
            if (code.equals(error.get("ErrorCode").getAsString())) {
                return error;
            }
        }
        return null;
    }
}
