/*
 * Alarm target that asks the application to restart or reboot each time it fires, ignoring the
 * intent.
 */
package de.norvifen.kiosk.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class RestartAlarmReceiver extends WakefulBroadcastReceiver {
	public static final String TAG = LogUtils.makeLogTag(RestartAlarmReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		AppContext appContext = (AppContext)context.getApplicationContext();
		appContext.restartOrReboot();
	}
}
