/*
 * Empty activity with only the Activity defaults and no behavior of its own.
 */
package de.norvifen.kiosk.ui;

import android.app.Activity;

public class FakeLauncherActivity extends Activity {
}
