package de.norvifen.kiosk.ui;

import android.app.DialogFragment;
import android.os.Bundle;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

/**
 * Base class for the app's dialog fragments. Subclasses build their dialog in onCreateDialog and
 * must stay public with a no-argument constructor, because the framework re-creates them.
 */
public class CoreDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(CoreDialogFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, ">>> on Create: " + getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, ">>> on Destroy: " + getClass().getSimpleName());
    }
}
