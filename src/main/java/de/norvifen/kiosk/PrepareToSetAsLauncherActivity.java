/*
 * Guides the user to pick this app as home app, tracking progress in tryCount. A click sets it to
 * 1 and opens the launcher chooser. On Lollipop and later, the next resume with a count of 1 shows
 * the second-step hint, opens the chooser again and sets the count to 2. A later resume with this
 * app as default resets the count to 0 if it is above 1, or at any count before Lollipop. Each
 * resume turns kiosk mode off and restores the title view, and each pause switches to the hint
 * view.
 */
package de.norvifen.kiosk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * This activity is launched when this app is not the default Launcher
 * and guides the user through choosing it.
 */

public class PrepareToSetAsLauncherActivity extends Activity {

	private final static String TAG = LogUtils.makeLogTag(PrepareToSetAsLauncherActivity.class);

	private int tryCount = 0;
	TextView hint, subtitle, title;
	Button nextBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		tryCount = 0;
		setContentView(R.layout.prepare_to_set_as_launcher);
		hint = findViewById(R.id.prepare_launcher_help);
		title = findViewById(R.id.prepare_launcher_title);
		subtitle = findViewById(R.id.prepare_launcher_subtitle);
		nextBtn = findViewById(R.id.prepare_launcher_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClicks(v);
						
					}
		});
		

	}
	
	private void showHint() {
		hint.setVisibility(TextView.VISIBLE);
		title.setVisibility(TextView.INVISIBLE);
		subtitle.setVisibility(TextView.INVISIBLE);
		nextBtn.setVisibility(TextView.INVISIBLE);
		
	}
	
	private void hideHint() {
		hint.setVisibility(TextView.INVISIBLE);
		title.setVisibility(TextView.VISIBLE);
		subtitle.setVisibility(TextView.VISIBLE);
		nextBtn.setVisibility(TextView.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Kiosk mode is switched off on every return to this screen.
		PrefUtils.setKioskModeActive(false);
		hideHint();

		Log.e("Try-Count", " "+ tryCount);
		
		// KITKAT_WATCH is API 20, so this is true only below Lollipop.
		boolean beforeLollipop = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
		
		// return skips the reset check, so the hint stays visible while the chooser is open a
		// second time.
		if(tryCount == 1 && !beforeLollipop) {			
			showHint();
			hint.setText(getString(R.string.prepare_second_step));
    		KioskUtil.triggerLauncherChooser(getApplicationContext());
    		tryCount = 2;
    		return;
		}
		
		// The count returns to 0 only after the second round, except before Lollipop where one
		// round is enough.
		if(KioskUtil.isMyLauncherDefault(getApplicationContext()) && (tryCount > 1 || beforeLollipop)) {
			tryCount = 0;
		}
	}

	@Override
	public void onPause() {
		// The hint is shown before pausing, so it is the view present when the user comes back.
		showHint();
		super.onPause();
		
	}
	
	public void onClicks(View view) {
		Toast.makeText(this, getString(R.string.home_app_prepare_text), Toast.LENGTH_LONG).show();
    	// A count of 1 tells the next onResume to run the second step.
    	tryCount = 1;
		hint.setText(getString(R.string.prepare_first_step));
		KioskUtil.triggerLauncherChooser(getApplicationContext());
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
	}
}
