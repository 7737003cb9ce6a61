package de.norvifen.kiosk.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

/**
 * Hands the Authenticator of the app's account to the account manager, which binds this service
 * through the android.accounts.AccountAuthenticator action.
 */
public class AuthenticatorService extends Service {

	private static final String TAG = LogUtils.makeLogTag(AuthenticatorService.class);

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
