/*
 * Keeps the device on the kiosk screen. Each handleKioskMode call passes a chain of guards, reads
 * the most recently used foreground package, and hands any package other than this app to
 * restoreApp. restoreApp relaunches KioskActivity unless that package is on the whitelist and
 * still within its per-app timeout. Static fields carry state between calls: the last restart
 * time, the last foreground package and when it changed, a temporary whitelist deadline, and the
 * single status-bar overlay view. startKiosk and stopKiosk set the kiosk preference and add or
 * remove that overlay, and the other methods launch launchers, external apps and document viewers.
 */
package de.norvifen.kiosk.util;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import de.norvifen.kiosk.KioskActivity;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.KioskState;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.ui.FakeLauncherActivity;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class KioskUtil {
	private static final String TAG = LogUtils.makeLogTag(KioskUtil.class);
	
	/**
	 * Foreground process name found on the pre-Lollipop path of getNameOfRunningPackageName, and
	 * appAllowed accepts a whitelist match on it as well as on the reported package. It is never
	 * cleared, so it keeps whatever value was last set.
	 */
	private static String activePackageByAlternativeImpl = "";

	/**
	 * Wall-clock deadline in ms until which handleKioskMode skips all restores. It starts at -1,
	 * and isWhiteListed treats any value of 0 or less as no deadline.
	 */
	private static long whiteListTimeStamp = -1;

	/**
	 * The one overlay added by preventStatusBarExpansion. While it is non-null, further calls
	 * there return at once, until removeStatusbarOverlay sets it back to null.
	 */
	private static StatusBarOverlayView statusbarOverlayView;

	/**
	 * elapsedRealtime of the last restore, set by restoreApp just before it relaunches the kiosk.
	 */
	private static long lastRestart = 0;

	/**
	 * The guards run in this order: kiosk mode on with a code set, screen on, then at least 100 ms
	 * since the last restore, 2250 ms since the screen was last off, and 2100 ms since the grace
	 * time. Only after all of them is the foreground package read.
	 */
	public static void handleKioskMode(Context ctx) {
		if (PrefUtils.isDebugModeShowAllApps()) {
			// realy noisy, only do when debug mode is set
			Log.v(TAG, "Current foreground app: " + getNameOfRunningPackageName(ctx));
		}
		
		// check if kiosk mode is set and we have a code to unlock the app
		if (PrefUtils.isKioskModeActive() == false || PrefUtils.getCode() == null) {
			return;
		}
		
		// do nothing while the screen is off
		if (KioskState.isScreenOn() == false) {
			return;
		}
		
		if (SystemClock.elapsedRealtime() - lastRestart < 100) {
			Log.v(TAG, "skip recreation - last recreation < 100 ms");
			return;
		}
		
		// Example: the screen went off at elapsed 10000 ms and this call runs at 11500 ms. 11500 -
		// 10000 = 1500, which is below 2250, so nothing is restored.
		if (SystemClock.elapsedRealtime() - KioskState.getTimeWhenScreenWasLastOff() < 2250) {
			Log.v(TAG, "skip recreation - manual display standby triggered");
			return;
		}

		if (SystemClock.elapsedRealtime() - KioskState.getGraceTime() < 2100) {
			Log.v(TAG, "skip recreation - manual display standby triggered 2");
			return;
		}

		// all pre-checks done, so handle kiosk mode
		String packageName = getNameOfRunningPackageName(ctx);
		
		// remember when the foreground app changed
		if (packageName != null && !packageName.equals(lastActivePackageName)) {
			lastActivePackageName = packageName;
			lastActivePackageStartTime = System.currentTimeMillis();
		}
		
		// isWhiteListed takes no package, so while its deadline runs every foreground app is left
		// alone.
		if (isWhiteListed()) {
			Log.v(TAG, "whitelisted app!");
			return;
		}
		
		// restoreApp is reached only for a non-null package that is not this app's own.
		if (isInBackground(ctx, packageName)) {
			restoreApp(ctx, packageName);
		}
	}

	/**
	 * On Lollipop and later, it queries daily usage stats for the last 200 s and keeps the package
	 * with the greatest lastTimeUsed. Entries with equal times replace each other in the map, so
	 * the later one in the list wins. Earlier versions take the package of the top task and also
	 * record the first foreground process. It returns null when there are no stats or no tasks.
	 */
	private static String getNameOfRunningPackageName(Context context) 
	{
		String topActivityname = null;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
			long time = System.currentTimeMillis();
			// We get usage stats for the last 200 seconds
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 200*1000, time);
			// Sort the stats by the last time used
			if(stats != null) {
				SortedMap<Long,UsageStats> mySortedMap = new TreeMap<>();
				for (UsageStats usageStats : stats) {
					mySortedMap.put(usageStats.getLastTimeUsed(),usageStats);
				}
				if(mySortedMap != null && !mySortedMap.isEmpty()) {
					topActivityname = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
				}
			}
		} else {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1); 
			
			if (runningTaskInfo != null && runningTaskInfo.size() > 0) {
				topActivityname = runningTaskInfo.get(0).topActivity.getPackageName();
				
				// If no process reports foreground importance, activePackageByAlternativeImpl
				// keeps its previous value.
				for (ActivityManager.RunningAppProcessInfo appInfo : activityManager.getRunningAppProcesses()) {
				    if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				        activePackageByAlternativeImpl = appInfo.processName;
				        break;
				    }
				}
			}
		}
		
	    return topActivityname;
	}

	/**
	 * Linear search of the whitelist from preferences, and a null set allows nothing. ctx is not
	 * read.
	 */
	public static boolean appAllowed(Context ctx, String packageName) {
		Set<String> whitelist = PrefUtils.getAppWhitelist();
		if (whitelist != null) {
			for (String allowedPkg : whitelist) {
				// the foreground process found by the alternative impl can differ from the reported
				// package name, so either of them being whitelisted is enough
				if (allowedPkg.equals(packageName) || allowedPkg.equals(activePackageByAlternativeImpl))
					return true;
			}
		}
		return false;
	}

	private static long lastActivePackageStartTime = 0;
	private static String lastActivePackageName = null;

	/**
	 * A whitelisted app with a positive timeout is still sent back to the kiosk once that many
	 * seconds have passed since lastActivePackageStartTime. In that case the start time is reset
	 * to now.
	 */
	private static void restoreApp(Context ctx, String packageName) {
		boolean allowed = appAllowed(ctx, packageName);
		
		// Check some deeper formations if app is allowed or not
		boolean timedOut = false;
		if (allowed) {
			Integer timeout = PrefUtils.getAppTimeout(packageName);
			// if the app is listed with an timeout and the timeout is realy greater that 0 sec and its timed out
			if (timeout != null) {
				// Example: timeout 30 with a start time of 1,000,000 ms expires once the clock
				// passes 1,030,000 ms. A timeout of 0 or less never expires.
				if (timeout > 0 && lastActivePackageStartTime + (timeout * 1000) < System.currentTimeMillis()) {
					timedOut = true;
					lastActivePackageStartTime = System.currentTimeMillis();
				}
			}
		}
		
		if (allowed && !timedOut) {
			Log.v(TAG, "Whitelisted App in foreground: " + packageName);
			// Do nothing. Return control to user.
		} else {
			Log.v(TAG, "restoreApp from " + packageName);
			// Recording the time before relaunching makes handleKioskMode ignore the calls of the
			// next 100 ms.
			lastRestart = SystemClock.elapsedRealtime();
			restoreKiosk(ctx);
			if(PrefUtils.isDebugModeShowNotAllowedAppName()) {
				showToast(ctx, "Blocked: >" + packageName + "<");
			}
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required when ctx is not an activity, as with the application
	 * context.
	 */
	public static void restoreKiosk(Context ctx) {
		Log.v(TAG, "restoreKiosk");
		Intent i = new Intent(ctx, KioskActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		ctx.startActivity(i);
	}
	
	/**
	 * Posts to the main looper, so the toast is created on a thread with a looper whatever thread
	 * the caller runs on.
	 */
	private static void showToast(final Context ctx, final String text) {
		Handler mHandler = new Handler(Looper.getMainLooper());
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static boolean isWhiteListed() {
		return whiteListTimeStamp > 0 && System.currentTimeMillis() < whiteListTimeStamp;
	}
	
	/**
	 * Overwrites any earlier deadline with now plus timeout ms, even if the earlier one was later.
	 */
	public static void whiteListPackageForSpecificTime(String packageName, long timeout) {
		Log.v(TAG, "whiteListPackageForSpecificTime: " + timeout);
		whiteListTimeStamp = System.currentTimeMillis() + timeout;
	}

	/**
	 * equals is called on this app's own name, so a null packageName gives false, not an
	 * exception.
	 */
	private static boolean isInBackground(Context ctx, String packageName) {
		String myPackageName = ctx.getApplicationContext().getPackageName();
	    return !myPackageName.equals(packageName) && packageName != null;
	}
	
	/**
	 * True only for a non-null URL that is not a data: URI, contains neither listed host string,
	 * and does not start with the configured base page.
	 */
	public static boolean isThirdPartyWebsite(String url) {
		// NOTE: add always new domains to this blacklist - eg. for youtube videos with custom players
		return url != null 	&& !url.startsWith("data:") 
							&& !url.contains("kiosk-host.example") 
							&& !url.contains("kiosk-host-two.example")
							&& !url.startsWith(PrefUtils.getKioskBasePage());
	}
	
	public static String getLauncherPackageName(Context ctx)
	{	
		PackageManager pm = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if(resolveInfo == null) {
			return null;
		}
		
		return resolveInfo.activityInfo.packageName;
	}
	
	/**
	 * Returns false when no home activity resolves; otherwise it compares the resolved package
	 * with this app's own.
	 */
	public static boolean isMyLauncherDefault(Context ctx) {
		String launcher = getLauncherPackageName(ctx);
		if (launcher == null) {
			return false;
		}
		return ctx.getPackageName().equals(launcher);
	}

	/**
	 * Enables FakeLauncherActivity, starts a HOME intent, then sets the component back to its
	 * default state. That reset runs as soon as startActivity returns, not after the user has
	 * chosen.
	 */
	public static void triggerLauncherChooser(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		ComponentName name = new ComponentName(ctx, FakeLauncherActivity.class);
		pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(selector);

		pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * The preference is set first, so handleKioskMode begins enforcing; the overlay is added after
	 * it.
	 */
	public static void startKiosk(Context ctx) {
		PrefUtils.setKioskModeActive(true);
		
		preventStatusBarExpansion(ctx);
	}
	
	/**
	 * Clearing the preference makes handleKioskMode return early before it can pull the kiosk back
	 * over the launcher started at the end.
	 */
	public static void stopKiosk(Context ctx) {
		((AppContext)ctx.getApplicationContext()).sendHeartbeat("StopKiosk");
		
		PrefUtils.setKioskModeActive(false);
		
		removeStatusbarOverlay(ctx);
		
		goToDefaultLauncher(ctx);
	}
	
	/**
	 * Uses the stored launcher package if it is installed, otherwise the first home activity that
	 * does not belong to this app. It does nothing when neither is found.
	 */
	public static void goToDefaultLauncher(Context ctx)
	{
		Log.i(TAG, "goToDefaultLauncher()");
		String defaultLauncherPkg = PrefUtils.getDefaultLauncherPackage();
		// check if package exists
		if (!doesPackageExist(ctx, defaultLauncherPkg)) {
			defaultLauncherPkg = findDefaultLauncher(ctx);
		}
		
		if (defaultLauncherPkg != null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setPackage(defaultLauncherPkg);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}
	
	private static boolean doesPackageExist(Context ctx, String targetPackage){
	    PackageManager pm = ctx.getPackageManager();
	    try {
	        pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Takes the first match in queryIntentActivities order. The contains test also skips any
	 * package whose name merely includes this app's package name.
	 */
	private static String findDefaultLauncher(Context ctx)
	{	
		PackageManager packageManager = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		
		String defaultLauncher = null;
		for (ResolveInfo info : activities) {
			if (info.activityInfo != null 
					&& info.activityInfo.packageName != null
					// skip our own launcher packages
					&& !info.activityInfo.packageName.contains(ctx.getPackageName())) {
				defaultLauncher = info.activityInfo.packageName;
				break;
			}
		}	
		
		Log.v(TAG, "findDefaultLauncher: " + defaultLauncher);
		return defaultLauncher;
	}

	/**
	 * Adds a transparent full-width strip at the top of the screen as a system-error window, which
	 * lets it sit over the status bar. It is not focusable and touches outside it pass through,
	 * while StatusBarOverlayView consumes the touches on it. It is built on the application
	 * context.
	 */
	public static void preventStatusBarExpansion(Context context) {
		Log.v(TAG, "preventStatusBarExpansion");
		// do only once
		if(statusbarOverlayView != null) {
			return;
		}
		
		Context ctx = context.getApplicationContext();

		WindowManager manager = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE));

		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.gravity = Gravity.TOP;
		localLayoutParams.flags = 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				// let touches outside the overlay pass through
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				// Draws over status bar
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Height is 20 scaled pixels: with a scaledDensity of 2.0 this gives (int) 40.0 = 40 px.
		localLayoutParams.height = (int) (20 * context.getResources().getDisplayMetrics().scaledDensity);
		localLayoutParams.format = PixelFormat.TRANSPARENT;

		statusbarOverlayView = new StatusBarOverlayView(ctx);
		statusbarOverlayView.setBackgroundColor(Color.TRANSPARENT);

		// apply params

		manager.addView(statusbarOverlayView, localLayoutParams);
	}
	
	/**
	 * The finally block clears the reference even when removal throws, so
	 * preventStatusBarExpansion can add a fresh overlay later.
	 */
	public static void removeStatusbarOverlay(Context context) {
		if(statusbarOverlayView != null) {
			Context ctx = context.getApplicationContext();
			WindowManager manager = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE));
			try {
				// removeView may throw here; ignore it and drop the overlay reference anyway
				manager.removeView(statusbarOverlayView);
			} catch (Exception e) {
				Log.i(TAG, "catch exception, error during remove ");
			} finally {
				statusbarOverlayView = null;
			}
		}
	}
	
	/**
	 * Childless view group whose only job is taking the touches that land on the overlay strip.
	 */
	public static class StatusBarOverlayView extends ViewGroup {
		private static final String TAG = LogUtils.makeLogTag(KioskUtil.class);

		public StatusBarOverlayView(Context context) {
			super(context);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Do nothing
		}

		/**
		 * Always returns true, so the touch is consumed. When a listener is set, it receives a new
		 * down/up pair at the touch coordinates whatever the original action was.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {

			if(KioskUtil.touchListener != null) {
				
				// The down event's time lies about 200 ms before the up event, so the pair reads
				// as a short tap.
				long time = SystemClock.uptimeMillis() - 200;
				long now = SystemClock.uptimeMillis();
				
				// forward the touch as a synthetic down/up pair
				MotionEvent downEvent = MotionEvent.obtain(time, now - 200, MotionEvent.ACTION_DOWN, event.getX(), event.getY(),	0);
				MotionEvent upEvent = MotionEvent.obtain(time, now, MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
	
				KioskUtil.touchListener.onInterceptedTouchEvent(downEvent);
				KioskUtil.touchListener.onInterceptedTouchEvent(upEvent);
			}

			// Do not allow status bar expansion
			return true;
		}
	}
	
	public static interface InterceptTouchListener {
		void onInterceptedTouchEvent(MotionEvent event);
	}
	
	public static InterceptTouchListener touchListener;

	/**
	 * When PackageUtil returns no start intent, it logs the package and sends an error report with
	 * it to AppContext.
	 */
	public static void gotoExternalApp(Context ctx, String packageName) {
		Intent intent = PackageUtil.getStartIntentForAppByPackage(ctx, packageName);
		if (intent != null) {
			ctx.startActivity(intent);
		} else {
			Log.e(TAG, ErrorCode.E1000.message + " " + packageName);
			((AppContext)ctx.getApplicationContext()).sendError(ErrorCode.E1008, packageName, null);
		}
	}
	
	/**
	 * Opens the 5-second whitelist first, so handleKioskMode leaves the viewer alone while it
	 * starts. A missing type defaults to application/pdf, and with no viewer package for the type
	 * it only logs. A viewer that cannot be started is reported as E1006, and any other exception
	 * as E1007.
	 */
	public static void gotoDocumentViewer(Context ctx, String filename, String type) {
		whiteListPackageForSpecificTime("", 5000);
		
		try {
			File targetFile = new File(filename);
			if (targetFile.exists()) {
				targetFile.setReadable(true, false);
			}
			Uri targetUri = Uri.fromFile(targetFile);
			
			Log.v(TAG, "open document in " + targetUri);
			
			Intent intent = new Intent();
			
			if(type == null || type.isEmpty()) {
				Log.w(TAG, "goToPackage - no content type");
				type = "application/pdf";
			}

			String packageName = PrefUtils.getContentTypePackageName(type);
			
			if(packageName == null || packageName.isEmpty()) {
				Log.e(TAG, "goToPackage - no package name for content type: " + type);
			} else {

				intent.setPackage(packageName);
				
				intent.setDataAndType(targetUri, type);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				ctx.startActivity(intent);
			}

			
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "pdf viewer activity not found: ", e);
			((AppContext)ctx.getApplicationContext()).sendError(ErrorCode.E1006, null, null);
		} catch (Exception e) {
			Log.e(TAG, "pdf viewer can not be launched!", e);
			((AppContext)ctx.getApplicationContext()).sendError(ErrorCode.E1007, null, null);
		}

	}
}
