package de.norvifen.kiosk.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

/**
 * Hands the binder of the DataSyncAdapter to the system's sync manager, which binds this service
 * through the android.content.SyncAdapter action to sync the cache on the app's account.
 */
public class DataSyncService extends Service {

	private static final String TAG = LogUtils.makeLogTag(DataSyncService.class);

	private static final Object syncAdapterLock = new Object();
	/**
	 * One adapter per application: the sync manager binds the service anew for each sync, and
	 * each adapter starts request queues of its own that are never stopped.
	 */
	private static DataSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		synchronized (syncAdapterLock) {
			// The adapter casts its context to AppContext, so it is built on the application.
			if (syncAdapter == null) {
				syncAdapter = new DataSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

	/**
	 * Asks the sync manager for a sync of the cache now, and keeps a periodic sync at the
	 * configuration interval (seconds; the system applies its own minimum). Both run on the
	 * app's account, which is added first if needed.
	 */
	public static void requestSync(Context context) {
		Account account = Authenticator.getAccount(context);
		ContentResolver.setIsSyncable(account, CacheDataProvider.AUTHORITY, 1);
		// Periodic syncs run only on accounts that sync automatically.
		ContentResolver.setSyncAutomatically(account, CacheDataProvider.AUTHORITY, true);
		ContentResolver.addPeriodicSync(account, CacheDataProvider.AUTHORITY, Bundle.EMPTY, PrefUtils.getConfigurationInterval());

		Bundle extras = new Bundle();
		// Run now, whatever the sync settings and backoff.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		Log.v(TAG, "requestSync");
		ContentResolver.requestSync(account, CacheDataProvider.AUTHORITY, extras);
	}
}
