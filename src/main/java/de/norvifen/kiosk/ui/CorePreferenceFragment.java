/*
 * Base preference screen that enables its options menu and, each time it pauses, posts a
 * PrefsChangedEvent with both flags true on the default EventBus so subscribers can react to
 * edited settings.
 */
package de.norvifen.kiosk.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.event.PrefsChangedEvent;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class CorePreferenceFragment extends PreferenceFragment {
    private static final String TAG = LogUtils.makeLogTag(CorePreferenceFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, ">>> on Create: " + getClass().getSimpleName());

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, ">>> on Pause: " + getClass().getSimpleName());

        // Posted on every pause, whether or not a setting changed.
        EventBus.getDefault().post(new PrefsChangedEvent(true, true));
    }
}
