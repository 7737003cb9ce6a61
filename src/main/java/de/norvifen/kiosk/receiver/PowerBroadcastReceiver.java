/*
 * On each power broadcast it sends a "Power" heartbeat. For charger connect or disconnect it also
 * refreshes the wake lock state, and any other action only gets the heartbeat.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.WakeLockUtil;

public class PowerBroadcastReceiver extends BroadcastReceiver
{
    public static final String TAG = LogUtils.makeLogTag(PowerBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v(TAG, "onReceive");

        AppContext appContext = (AppContext)context.getApplicationContext();
        // The heartbeat is sent before the action check, so every action delivered here produces
        // one.
        appContext.sendHeartbeat("Power");

        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            Log.i(TAG, "changed power state: CONNECTED");
            WakeLockUtil.refreshWakeLockState(appContext);
        } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            Log.i(TAG, "changed power state: DISCONNECTED");
            WakeLockUtil.refreshWakeLockState(appContext);
        }

    }
}
