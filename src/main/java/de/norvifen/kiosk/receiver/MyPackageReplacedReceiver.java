/*
 * After the app package is replaced, sends an "Update" heartbeat followed by system information
 * through the application.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.norvifen.kiosk.app.AppContext;

public class MyPackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppContext appContext = (AppContext) context.getApplicationContext();
		appContext.sendHeartbeat("Update");
		appContext.sendSystemInfo();
	}
}
