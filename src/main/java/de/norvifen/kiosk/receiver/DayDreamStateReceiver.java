/*
 * Follows daydream start and stop broadcasts, stores the dreaming state in KioskState and posts a
 * DayDreamEvent on the default EventBus.
 */
package de.norvifen.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.KioskState;
import de.norvifen.kiosk.event.DayDreamEvent;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class DayDreamStateReceiver extends BroadcastReceiver {
    public static final String TAG = LogUtils.makeLogTag(DayDreamStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive");

        if (intent.getAction().equals(Intent.ACTION_DREAMING_STARTED)) {
            KioskState.setDayDreamState(true);
            // The event flag is the inverse of the dreaming state: false when dreaming starts,
            // true when it stops. Other actions change nothing.
            EventBus.getDefault().post(new DayDreamEvent(false));
        } else if (intent.getAction().equals(Intent.ACTION_DREAMING_STOPPED)) {
            KioskState.setDayDreamState(false);
            EventBus.getDefault().post(new DayDreamEvent(true));
        }
    }
}
