/*
 * Checks internet reachability on one background thread each time this receiver fires. It fetches
 * the configured check URL, counts a first response line that is a valid IPv4 address as online,
 * and treats a redirect with no valid address as a captive portal. Results live in static fields
 * that isConnected and getLastKnownPublicIp read. A change of state since the previous check is
 * broadcast with the status and the last known IP. When offline, it then sends an internet login,
 * opens the captive portal page, or falls back to the general no-internet handling.
 */
package de.norvifen.kiosk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.annimon.stream.Objects;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.WakefulRunnable;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.GoToWebsiteEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckInternetAlarmReceiver extends WakefulBroadcastReceiver {
	public static final String INTERNET_CONNECTION_CHANGED_ACTION = "de.betterspace.service.internet.CONNECTION_CHANGED";
	public static final String EXTRA_INTERNET_CONNECTION_STATUS = "internetConnectionStatus";
	public static final String EXTRA_LAST_KNOWN_PUBLIC_IP = "lastKnownPublicIp";

	private static final String TAG = LogUtils.makeLogTag(CheckInternetAlarmReceiver.class);
	/**
	 * Null until the first check finishes, so the first result never equals it and is always
	 * broadcast as a change.
	 */
	private static Boolean lastState = null;
	private static String lastKnownPublicIp = null;
	private static String ipv4RegEx = "^0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])$";

	/**
	 * A single shared thread runs every check one after another, so checks never overlap and the
	 * static fields are only written from this thread.
	 */
	private static HandlerThread _handlerThread = new HandlerThread("CheckInternetThread");
	static {
		_handlerThread.start();
	}
	private static Handler _handler = new Handler(_handlerThread.getLooper());

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		WakefulRunnable runnable = new WakefulRunnable(context) {
			@Override
			public void runWakeful() {
				boolean currentStatus;
				String currentPublicIp = null;
				boolean captivePortal = false;
				Log.v(TAG, "run");
				HttpURLConnection connection = null;
				try {
					String destUrl = PrefUtils.getCheckInternetUrl();
					URL url = new URL(destUrl);
					connection = (HttpURLConnection) url.openConnection();
					// The 400 ms connect timeout makes an unreachable host fail quickly, while
					// reading the reply may take up to 10 s.
					connection.setConnectTimeout(400);
					connection.setReadTimeout(10 * 1000);
					connection.setDoOutput(false);
					connection.connect();

					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// Only the first line of the response is taken as the public IP.
					currentPublicIp = in.readLine();
					boolean validIp = currentPublicIp != null && currentPublicIp.matches(ipv4RegEx);
					if (currentPublicIp != null && !validIp) {
						Log.e(TAG, "onReceive: invalid ipv4: " + currentPublicIp);
					}

					if (validIp) {
						lastKnownPublicIp = currentPublicIp;
					} else {
						// a redirect to another URL points to a captive portal
						String redirectedUrl = connection.getURL().toString();
						// HttpURLConnection follows same-protocol redirects by default, so getURL
						// gives the final address, and a differing one marks a captive portal.
						if (!destUrl.equals(redirectedUrl)) {
							captivePortal = true;
							Log.v(TAG, "onReceive: Captive Portal - " + redirectedUrl);
						}
					}

					in.close();
					currentStatus = validIp;

				} catch (Exception e) {
					// Any failure, such as a timeout or a malformed URL, counts as offline, and
					// captivePortal keeps whatever value it had before the exception.
					currentStatus = false;
					Log.e(TAG, "onReceive", e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				try {
					if (!Objects.equals(lastState, currentStatus)) {
						Intent internetConnectionChangedIntent = new Intent();
						internetConnectionChangedIntent.setAction(INTERNET_CONNECTION_CHANGED_ACTION);
						internetConnectionChangedIntent.putExtra(EXTRA_INTERNET_CONNECTION_STATUS, currentStatus);
						internetConnectionChangedIntent.putExtra(EXTRA_LAST_KNOWN_PUBLIC_IP, lastKnownPublicIp);
						context.sendBroadcast(internetConnectionChangedIntent);
					}
					// Stored even when nothing changed, so the next run compares against this
					// result.
					lastState = currentStatus;

					if (!currentStatus) {
						String internetLoginUrl = PrefUtils.getInternetLoginUrl();
						String captivePortalUrl = PrefUtils.getCaptivePortalUrl();

						// Fallback order when offline: the login URL first, then the portal page,
						// then general no-internet handling. An offline result without a portal
						// always takes the last branch.
						if (captivePortal && internetLoginUrl != null && !internetLoginUrl.isEmpty()) {
							AppContext appContext = (AppContext) context.getApplicationContext();
							appContext.sendInternetLogin(internetLoginUrl);
						} else if (captivePortal && captivePortalUrl != null && !captivePortalUrl.isEmpty()) {
							EventBus.getDefault().post(new GoToWebsiteEvent(captivePortalUrl));
						} else {
							NetworkUtil.handleNoInternet();
						}
					} else {
						NetworkUtil.resetNoInternet();
					}
				} catch (Exception e) {
					Log.e(TAG, "run", e);
				}
			}
		};
		_handler.post(runnable);
	}

	/**
	 * Returns false until the first check has completed.
	 */
	public static boolean isConnected() {
		return (lastState != null) ? lastState : false;
	}

	public static String getLastKnownPublicIp() {
		return lastKnownPublicIp;
	}
}
