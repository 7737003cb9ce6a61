/*
 * Tracks whether the kiosk has internet over Wi-Fi and escalates recovery while it does not. init
 * stores the application context once and registers a receiver whose broadcast sets
 * isInternetReachable, which isConnected combines with a live Wi-Fi check. While offline, callers
 * invoke handleNoInternet repeatedly: it holds an internet wake lock, remembers when the outage
 * began and, at most every three minutes, runs one of two recovery strategies. resetNoInternet
 * clears that state once connectivity returns.
 */
package de.norvifen.kiosk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NetworkUtil {
	private static final String TAG = LogUtils.makeLogTag(NetworkUtil.class);

	private static AppContext context = null;
	private static String ipv4RegEx = "^0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.0*([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])$";
	private static boolean isInternetReachable = false;
	/**
	 * Millisecond timestamps for the outage handling; zero means unset, which makes each time
	 * comparison below pass at once.
	 */
	private static long lastActionTime = 0;
	private static long noInternetSince = 0;
	private static long lastWifiRestart = 0;
	private static long lastWifiReassociate = 0;

	private NetworkUtil() {}

	/**
	 * Needs init first, since context is dereferenced unchecked. True only when Wi-Fi is
	 * connected, reports a non-empty SSID and the last broadcast said internet was reachable;
	 * mobile data never counts.
	 */
	public static boolean isConnected() {

		boolean connected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isWifi = wifiInfo.isConnected();
		if( isWifi ){
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if(connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
				connected = isInternetReachable;
			}
		}
		return connected;
	}

	/**
	 * Blocking probe with a 400 ms connect and 10 s read timeout; any exception, including an HTTP
	 * error status that makes getInputStream throw, yields false.
	 */
	public static boolean isNetReachable(){

		boolean netReachable = false;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(PrefUtils.getCheckInternetUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(400);
			connection.setReadTimeout(10 * 1000);
			connection.setDoOutput(false);
			connection.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// the net counts as reachable only if the first response line is an IPv4 address
			String inputLine = in.readLine();
			if(inputLine != null) {
				netReachable = inputLine.matches(ipv4RegEx);
				if(!netReachable)Log.e(TAG, "isNetReachable: invalid ipv4: " + inputLine);
			}
			in.close();
		} catch (Exception e) {
			netReachable = false;
		} finally {
			if(connection != null) connection.disconnect();
		}
		return netReachable;
	}

	/**
	 * Repeated calls return early, so only one receiver is ever registered; a broadcast without
	 * the extra sets reachability to false.
	 */
	public static void init(final AppContext context) {
		if(NetworkUtil.context != null) return;
		NetworkUtil.context = context;

		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				isInternetReachable = intent.getBooleanExtra("internetConnectionStatus", false);
			}
		}, new IntentFilter("de.betterspace.service.internet.CONNECTION_CHANGED"));
	}

	private static void checkInit() {
		if(context == null) throw new RuntimeException(NetworkUtil.class.getSimpleName() + " has never been initialized, please call " + NetworkUtil.class.getSimpleName() + "::init on creation of the application");
	}

	public static void handleNoInternet() {
		Log.v(TAG, "handleNoInternet");
		// Does nothing before init. The outage start is set only on the first call after a reset,
		// so it measures the whole outage.
		if(context == null) return;
		context.acquireInternetWakeLock();
		long now = System.currentTimeMillis();
		if(noInternetSince == 0) {
			noInternetSince = now;
		}

		if(!PrefUtils.isReconnectWifi()) {
			Log.v(TAG, "handleNoInternet - no reconnect");
			return;
		}

		// With lastActionTime at 1,000,000 ms, calls before 1,180,000 ms only log; after a reset
		// it is zero, so the first call acts at once.
		if((lastActionTime + (3 * 60 * 1000)) < now) {
			lastActionTime = System.currentTimeMillis();
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null) {
				// Switching Wi-Fi back on is this pass's only action; escalation waits for a later
				// pass.
				if(!wifiManager.isWifiEnabled()) {
					Log.v(TAG, "handleNoInternet - wifi was off - enable Wifi");
					try {
						wifiManager.setWifiEnabled(true);
						wifiManager.reassociate();
					} catch(Exception e) {
						Log.e(TAG, "handleNoInternet - enable Wifi", e);
					}

					List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
					if(wifiConfigs != null) {
						for(WifiConfiguration wifiConfiguration : wifiConfigs) {
							Log.v(TAG, "handleNoInternet - wifiConfig: " + wifiConfiguration);
							if(wifiConfiguration.status == WifiConfiguration.Status.DISABLED) {
								boolean enableNetwork = wifiManager.enableNetwork(wifiConfiguration.networkId, false);
								Log.v(TAG, "handleNoInternet - enableNetwork: " + enableNetwork);
							}
						}
					}
					return;
				}

				// The false argument re-enables each disabled saved network without disabling the
				// others.
				List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
				if(wifiConfigs != null) {
					for(WifiConfiguration wifiConfiguration : wifiConfigs) {
						Log.v(TAG, "handleNoInternet - wifiConfig: " + wifiConfiguration);
						if(wifiConfiguration.status == WifiConfiguration.Status.DISABLED) {
							boolean enableNetwork = wifiManager.enableNetwork(wifiConfiguration.networkId, false);
							Log.v(TAG, "handleNoInternet - enableNetwork: " + enableNetwork);
						}
					}
				}

				NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if(networkInfo == null) {
					Log.e(TAG, "handleNoInternet - no networkInfo");
				} else {
					Log.v(TAG, "handleNoInternet - networkInfo: " + networkInfo);
				}

				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo == null) {
					Log.e(TAG, "handleNoInternet - no wifiInfo");
				} else {
					Log.v(TAG, "handleNoInternet - wifiInfo: " + wifiInfo);
				}

				if(PrefUtils.isTest()) {
					handleNoInternetNew(now, wifiManager, networkInfo, wifiInfo);
				} else {
					handleNoInternetOld(now, wifiManager);
				}
			}
		} else {
			Log.v(TAG, "handleNoInternet - too soon");
		}
	}

	/**
	 * Picks one step per call, most drastic first: reboot, Wi-Fi off/on at most every 30 minutes,
	 * reassociate at most every 5, else a scan. Example: 40 minutes offline with the last restart
	 * 35 minutes ago restarts Wi-Fi; with a restart 10 minutes ago it reassociates or scans.
	 */
	private static void handleNoInternetOld(final long now, final WifiManager wifiManager) {
		// elapsedRealtime is time since boot, so within 24 hours of a boot a long outage keeps
		// falling to the lower steps.
		if(((noInternetSince + (60 * 60 * 1000)) < now) && (SystemClock.elapsedRealtime() > (24 * 60 * 60 * 1000))) {
			Log.v(TAG, "handleNoInternet - reboot");
			context.reboot();
		} else if(((noInternetSince + (30 * 60 * 1000)) < now) && ((lastWifiRestart + (30 * 60 * 1000)) < now)) {
			lastWifiRestart = now;
			Log.v(TAG, "handleNoInternet - restart wifi");
			try {
				wifiManager.setWifiEnabled(false);
				wifiManager.setWifiEnabled(true);
				wifiManager.reassociate();
			} catch(Exception e) {
				Log.e(TAG, "handleNoInternet - restart wifi", e);
			}
		} else if(((noInternetSince + (5 * 60 * 1000)) < now) && ((lastWifiReassociate + (5 * 60 * 1000)) < now)) {
			lastWifiReassociate = now;
			try {
				boolean wifiReassociate = wifiManager.reassociate();
				Log.v(TAG, "handleNoInternet - reassociate wifi: " + wifiReassociate);
			} catch(Exception e) {
				Log.e(TAG, "handleNoInternet - reassociate wifi", e);
			}
		} else {
			try {
				boolean scan = wifiManager.startScan();
				Log.v(TAG, "handleNoInternet - scan wifi: " + scan);
			} catch(Exception e) {
				Log.e(TAG, "handleNoInternet - scan wifi", e);
			}
		}
	}

	/**
	 * Blocks the caller for about 37 seconds of sleeps plus probes, escalating only while
	 * isNetReachable fails: reconnect or reassociate, disconnect and reconnect, Wi-Fi off/on, then
	 * the older strategy's reboot rule.
	 */
	private static void handleNoInternetNew(final long now, final WifiManager wifiManager, final NetworkInfo networkInfo, final WifiInfo wifiInfo) {
		if(wifiInfo == null) {
			try {
				boolean wifiReconnect = wifiManager.reconnect();
				Log.v(TAG, "handleNoInternet - reconnect wifi: " + wifiReconnect);
				Thread.sleep(10 * 1000);
			} catch(Exception e) {
				Log.e(TAG, "handleNoInternet - reconnect wifi", e);
			}
		} else {
			try {
				boolean wifiReassociate = wifiManager.reassociate();
				Log.v(TAG, "handleNoInternet - reassociate wifi: " + wifiReassociate);
				Thread.sleep(10 * 1000);
			} catch(Exception e) {
				Log.e(TAG, "handleNoInternet - reassociate wifi", e);
			}
		}
		if(!isNetReachable()) {
			try {
				wifiManager.disconnect();
				Thread.sleep(5 * 1000);
				boolean wifiReconnect = wifiManager.reconnect();
				Log.v(TAG, "handleNoInternet - reconnect wifi: " + wifiReconnect);
				Thread.sleep(10 * 1000);
			} catch(Exception e) {
				Log.e(TAG, "handleNoInternet - reconnect wifi", e);
			}
			if (!isNetReachable()) {
				Log.v(TAG, "handleNoInternet - restart wifi");
				try {
					wifiManager.setWifiEnabled(false);
					Thread.sleep(2 * 1000);
					wifiManager.setWifiEnabled(true);
					wifiManager.reassociate();
					Thread.sleep(10 * 1000);
				} catch(Exception e) {
					Log.e(TAG, "handleNoInternet - restart wifi", e);
				}
				if (!isNetReachable()) {
					if(((noInternetSince + (60 * 60 * 1000)) < now) && (SystemClock.elapsedRealtime() > (24 * 60 * 60 * 1000))) {
						Log.v(TAG, "handleNoInternet - reboot");
						context.reboot();
					}
				}
			}
		}
	}

	/**
	 * Callable before init; zeroed timers let the next outage act at once.
	 */
	public static void resetNoInternet() {
		if(context != null) {
			context.releaseInternetWakeLock();
		}
		lastActionTime = 0;
		noInternetSince = 0;
		lastWifiRestart = 0;
		lastWifiReassociate = 0;
	}

	/**
	 * Vertical layout holding one white-text TextView with the no-Wi-Fi error string.
	 */
	public static class NoNetworkLayout extends LinearLayout {
		public NoNetworkLayout(Context context) {
			super(context);
			setOrientation(VERTICAL);
			TextView networkError = new TextView(context);
			networkError.setText(R.string.error_no_wifi_webview);
			networkError.setTextColor(Color.WHITE);
			addView(networkError);
		}
	}
}
