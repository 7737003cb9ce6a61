/*
 * Runs one internet check against the local test backend and verifies the broadcast it sends. A
 * receiver registered on the application collects the connection-changed intents. The check is
 * started by calling onReceive directly, and because it finishes on another thread, the test polls
 * with TestDevice.await before asserting the status extra, the public IP and the static connected
 * flag.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.norvifen.kiosk.TestBackend;
import de.norvifen.kiosk.TestDevice;
import de.norvifen.kiosk.TestProcess;
import de.norvifen.kiosk.app.AppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The internet check against the stand-in's check URL (http on port 80).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInternetAlarmReceiverTest {

    @After
    public void tearDown() throws InterruptedException {
        // Waits for the check's background work so it cannot run on into the next test.
        TestProcess.awaitAsyncTasks();
    }

    // J47
    @Test
    public void checkReadsPublicIpAndBroadcastsTheChange() throws Exception {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        TestBackend.start();
        // Copy-on-write because the broadcast may be added on another thread while the test polls
        // the list.
        List<Intent> received = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(CheckInternetAlarmReceiver.INTERNET_CONNECTION_CHANGED_ACTION));

        new CheckInternetAlarmReceiver().onReceive(app, new Intent());
        assertTrue(TestDevice.await(() -> !received.isEmpty(), 20));
        // Exactly one broadcast is expected for this single check.
        assertEquals(1, received.size());
        Intent change = received.get(0);
        assertTrue(change.getBooleanExtra(CheckInternetAlarmReceiver.EXTRA_INTERNET_CONNECTION_STATUS, false));
        // The backend runs locally, hence the loopback address as the reported public IP.
        assertEquals("127.0.0.1", change.getStringExtra(CheckInternetAlarmReceiver.EXTRA_LAST_KNOWN_PUBLIC_IP));
        assertTrue(CheckInternetAlarmReceiver.isConnected());
    }
}
