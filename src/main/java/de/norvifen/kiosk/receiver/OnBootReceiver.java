/*
 * Sends system information through the application whenever this receiver fires, without looking
 * at the intent.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class OnBootReceiver extends BroadcastReceiver {
	private static final String TAG = LogUtils.makeLogTag(OnBootReceiver.class);

	public OnBootReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		// The cast requires the application object to be an AppContext; any other class makes it
		// throw.
		AppContext appContext = (AppContext)context.getApplicationContext();
		appContext.sendSystemInfo();
	}
}
