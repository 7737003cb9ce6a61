package de.norvifen.kiosk.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.provider.CacheDataProvider;
import stub.backend.BackendServer;

/**
 * Shared setup of the tests that need a synced cache: the device configured with the code TEST1 as
 * the activation screen does it, and the content sync run as the sync manager runs it, against the
 * stand-in backend (stubs/server/seed.json).
 */
public final class TestSync {

	private TestSync() {
	}

	/** Receives the end of the configuration load; EventBus needs a public class. */
	public static class ConfigListener {
		volatile ConfigResponseEvent event;

		public void onEvent(ConfigResponseEvent event) {
			this.event = event;
		}
	}

	/**
	 * Loads the configuration for TEST1 and returns the app's account, which the load in native mode
	 * adds.
	 */
	public static Account configure(AppContext app) {
		return configure(app, "TEST1");
	}

	/** As configure(app), with another code of the stand-in server (stubs/server/seed.json). */
	public static Account configure(AppContext app, String code) {
		ConfigListener listener = new ConfigListener();
		EventBus.getDefault().register(listener);
		app.loadConfiguration(code);
		await(() -> listener.event != null);
		EventBus.getDefault().unregister(listener);
		assertTrue(listener.event.getErrorMessage(), listener.event.isSuccess());
		return AccountManager.get(app).getAccountsByType(Authenticator.ACCOUNT_TYPE)[0];
	}

	/**
	 * Binds DataSyncService and starts a sync on its adapter binder as the sync manager does (the
	 * adapter takes syncs from the system only), then waits until the adapter reports the end and
	 * the server has seen no request for a while (the translations and files are fetched after the
	 * end, without being waited for).
	 */
	public static SyncResult sync(Account account, BackendServer server) throws Exception {
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(DataSyncService.class)
				.create().get().onBind(new Intent("android.content.SyncAdapter")));
		AtomicReference<SyncResult> result = new AtomicReference<>();
		// The adapter takes sync requests only from the system.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult syncResult) {
				result.set(syncResult);
			}
		}, CacheDataProvider.AUTHORITY, account, new Bundle());
		ShadowBinder.setCallingUid(Process.myUid());
		await(() -> result.get() != null);
		int[] seen = { -1 };
		long[] since = { 0 };
		await(() -> {
			int count = server.requests().size();
			if (count != seen[0]) {
				seen[0] = count;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 1500;
		});
		return result.get();
	}

	/** Runs the main looper until the condition holds, for at most a minute. */
	public static void await(Supplier<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.get()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
