/*
 * Asks the application to release its temporary wake lock each time this receiver fires, whatever
 * the intent carries.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class WakeLockReceiver extends BroadcastReceiver {
	public static final String TAG = LogUtils.makeLogTag(WakeLockReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		AppContext appContext = (AppContext)context.getApplicationContext();
		appContext.releaseTemporaryWakeLock();
	}
}
