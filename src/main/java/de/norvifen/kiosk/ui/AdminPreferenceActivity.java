/*
 * Shows the admin screen. After the base setup it loads the admin layout, then puts a new
 * ServiceAreaFragment in place through CoreActivity's switchFragment, passing false for that
 * method's flag.
 */
package de.norvifen.kiosk.ui;

import android.os.Bundle;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class AdminPreferenceActivity extends CoreActivity {
    private static final String TAG = LogUtils.makeLogTag(AdminPreferenceActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        setContentView(R.layout.activity_admin);

        switchFragment(ServiceAreaFragment.newInstance(), false);
    }

}
