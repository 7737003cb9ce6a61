/*
 * Reacts to screen on and off broadcasts by recording the screen state and, in kiosk mode, working
 * against the screen going dark. All work is posted through the application rather than run inside
 * onReceive. On screen off it either starts or keeps a daydream, depending on settings and
 * charging. Otherwise, with auto kick-on, it pulses the screen wake lock to wake the device,
 * unless a grace period is letting the device sleep.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.BatteryInfo;
import de.norvifen.kiosk.app.KioskState;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.ChargingUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

@SuppressWarnings("WeakerAccess")
public class ScreenStateReceiver extends BroadcastReceiver {
    public static final String TAG = LogUtils.makeLogTag(ScreenStateReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.v(TAG, "onReceive");

        AppContext appContext = (AppContext)context.getApplicationContext();

        appContext.post(() -> {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                KioskState.setScreenState(appContext,false, true);

                if (PrefUtils.isKioskModeActive() && PrefUtils.isDayDream()) {

                    // When dreaming depends on power, it happens only while charging or with no
                    // battery present. An unreadable battery status leaves dreaming off.
                    boolean doDreaming = !PrefUtils.isDayDreamDependsOnPower();
                    if (!doDreaming) {
                        // check if is charging
                        BatteryInfo batteryStatus = ChargingUtil.getBatteryStatus(appContext);
                        if (batteryStatus != null) {
                            doDreaming = batteryStatus.isCharging() || !batteryStatus.isPresent();
                        }
                    }

                    if (doDreaming) {
                        if (!KioskState.isDayDreaming()) {
                            Log.v(TAG, "not dreaming");
                            // Try to wake up the device
                            wakeUpDevice(appContext);
                            // start Day-Dream
                            startDreaming(context);
                        } else {
                            Log.v(TAG, "dreaming");
                            // Try to wake up the device
                            wakeUpDevice(appContext);
                        }
                    }
                } else if (PrefUtils.isKioskModeActive() && PrefUtils.isDisplayAutoKickOn()) {
                    // within 1.5 * REGULAR_TIMEOUT after the grace time the device may go to sleep
                    if (KioskState.getGraceTime() == 0 || SystemClock.elapsedRealtime() - KioskState.getGraceTime() >= 1.5 * AppContext.REGULAR_TIMEOUT) {
						// Kicking the screen on requires the always-on display setting; without it
						// the event is only logged.
						if (PrefUtils.isDisplayAlwaysOn()) {
							// Try to wake up the device
							wakeUpDevice(appContext);
						} else {
							Log.e(TAG, "Auto Kick-On enabled but Screen-Always-On is disabled. Ignore screen off event!");
						}
                    } else {
                        Log.w(TAG, "Grace Period, Device is going to sleep. Do not restore state!");
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                KioskState.setScreenState(appContext,true, true);
            }
        });
    }

    private void wakeUpDevice(AppContext appContext) {
        Log.v(TAG, "wakeUpDevice");
        // Kick the wake lock
        PowerManager.WakeLock screenWakeLock = appContext.getWakeLock();
        // Both branches perform one acquire while keeping the lock's held state: a held lock is
        // released and re-acquired, and a free lock is acquired and released at once.
        if (screenWakeLock.isHeld()) {
            screenWakeLock.release();
            screenWakeLock.acquire();
        } else {
            screenWakeLock.acquire();
            screenWakeLock.release();
        }
    }

    public static void startDreaming(Context context) {
        Log.v(TAG, "startDreaming");
        try {
            Intent daydreamIntent = new Intent(Intent.ACTION_MAIN);
            // Launches the system UI component that starts the daydream directly. Failures such as
            // a missing component are logged instead of thrown.
            daydreamIntent.setClassName("com.android.systemui", "com.android.systemui.Somnambulator");
            daydreamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(daydreamIntent);
        } catch (Exception e) {
            Log.e(TAG, "startDreaming", e);
        }
    }

}
