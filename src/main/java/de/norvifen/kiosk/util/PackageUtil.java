/*
 * Looks up a package's launch intent and finds a home-screen package other than this app's, both
 * through PackageManager queries.
 */
package de.norvifen.kiosk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;

import java.util.List;

public class PackageUtil {
	private PackageUtil() {}

	/**
	 * Null when the package has no launchable activity or is not installed.
	 */
	@Nullable
	public static Intent getStartIntentForAppByPackage(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		return pm.getLaunchIntentForPackage(packageName);
	}

	/**
	 * Returns null when the query is empty or every match is this app; for matches [this app, A,
	 * B] it returns B.
	 */
	public static String getPackageOfDefaultLauncher(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		String defaultLauncherPackageName = null;
		// the last home activity that does not belong to this app wins
		List<ResolveInfo> launcherPackageResolvers = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo launcherPackageResolver:launcherPackageResolvers){
			if(!context.getPackageName().equals(launcherPackageResolver.activityInfo.packageName)) {
				defaultLauncherPackageName = launcherPackageResolver.activityInfo.packageName;
			}
		}
		return defaultLauncherPackageName;
	}
}
