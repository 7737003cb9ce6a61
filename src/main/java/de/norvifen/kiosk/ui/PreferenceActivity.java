/*
 * Hosts the kiosk preference screens, opening on PreferencesFragment. On every onPause it
 * schedules a new heartbeat alarm and an updated wake-up and sleep plan through the application's
 * post. Back navigation closes the activity from the root screen.
 */
package de.norvifen.kiosk.ui;

import android.os.Bundle;

import com.annimon.stream.Optional;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.receiver.HeartBeatAlarmReceiver;

public class PreferenceActivity extends CoreActivity {

    /**
     * Initializes the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference);

        switchFragment(PreferencesFragment.newInstance(), true);
    }

    @Override
    public void onPause() {
        // Both plans are rebuilt on every pause, so settings changed on any screen take effect
        // when the activity is left.
        updateHeartBeatPlan();
        updateWakeUpAndSleepPlan();
        super.onPause();
    }

    private void updateHeartBeatPlan() {
        final AppContext app = (AppContext) getApplication();
        app.post(() -> HeartBeatAlarmReceiver.setNewAlarm(app));
    }

    private void updateWakeUpAndSleepPlan() {
        final AppContext app = (AppContext) getApplication();
        app.post(() -> {
            app.updateWakeUpAndSleepPlan();
        });
    }

    public void gotoPref() {
        switchFragment(new Settings1Fragment(), true);
    }

    public void gotoExit() {
        switchFragment(PrepareToUnSetAsLauncherFragment.newInstance(), false);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        Optional<CoreFragment> currentFragment = getCurrentFragment();
        // On the root preferences screen, back closes the activity; elsewhere it pops one back
        // stack entry, finishing when the stack is empty.
        if (currentFragment.isPresent() && currentFragment.get() instanceof PreferencesFragment) {
            finish();
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else {
            finish();
        }
    }
}
