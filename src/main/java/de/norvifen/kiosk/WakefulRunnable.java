package de.norvifen.kiosk;

import android.content.Context;
import android.os.PowerManager;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.util.LogUtils;

/**
 * This is an extension to {@link Runnable} that is used to wrap runnables (i.e. timers) that need
 * the system to stay awake until they complete.
 */
public abstract class WakefulRunnable implements Runnable {
	private static final String TAG = LogUtils.makeLogTag(AppContext.class);

	protected PowerManager.WakeLock wakeLock;


	/**
	 * Construct a wakeful runnable.
	 *
	 * @param context The context to use to get the power manager.
	 */
	public WakefulRunnable(Context context) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may turn off. The tag is
		// built from the AppContext class.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	}

	/**
	 * Implement when extended. This will be executed inside of this runnable and the wake lock
	 * will be held until runWakeful completes.
	 */
	public abstract void runWakeful();

	@Override
	public void run() {
		// Wake locks are reference-counted by default. Each acquire is paired with the release
		// below, so the same instance can run repeatedly.
		wakeLock.acquire();
		runWakeful();
		wakeLock.release();
	}
}
