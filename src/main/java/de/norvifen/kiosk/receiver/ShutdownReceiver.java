/*
 * On a shutdown broadcast, sends one heartbeat per intent extra naming its key and value, or a
 * plain "Shutdown" heartbeat when there are no extras.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class ShutdownReceiver extends BroadcastReceiver {
	public static final String TAG = LogUtils.makeLogTag(ShutdownReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive: " + intent);

        AppContext appContext = ((AppContext) context.getApplicationContext());

        Bundle extras = intent.getExtras();
        // For example, two extras produce two "Shutdown: key = value" heartbeats, in the order the
        // key set yields them.
        if (extras != null && extras.keySet().size() > 0) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log.v(TAG, "onReceive - extra: " + key + " = " + value);
                appContext.sendHeartbeat("Shutdown: " + key + " = " + value);
            }
        } else {
            appContext.sendHeartbeat("Shutdown");
        }
	}
}
