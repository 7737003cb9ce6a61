/*
 * Device administration receiver whose callbacks only log. Enable, disable and password-change
 * events are left to the base class dispatch.
 */
package de.norvifen.kiosk.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
	public static final String TAG = LogUtils.makeLogTag(MyDeviceAdminReceiver.class);

	public MyDeviceAdminReceiver() {
		super();
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		Log.v(TAG, "onEnabled");
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.v(TAG, "onDisabled");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		Log.v(TAG, "onPasswordChanged");
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Log.v(TAG, "onReceive");
		// Calling the base class is what routes the broadcast to the onEnabled, onDisabled and
		// onPasswordChanged callbacks above, so it must stay.
		super.onReceive(ctxt, intent);
	}
}
