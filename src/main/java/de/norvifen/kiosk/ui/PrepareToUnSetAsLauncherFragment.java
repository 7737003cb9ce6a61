/*
 * Prepares the device to stop using this app as its home launcher. Each time the screen resumes it
 * shows the title, subtitle and next button and clears the kiosk-mode preference. When it pauses
 * it swaps those views for a hint text. Pressing next shows a toast, sets the hint text, opens the
 * system launcher chooser and finishes the host activity. The view fields are bound in
 * onCreateView, so the visibility helpers and click handling depend on that having run first.
 */
package de.norvifen.kiosk.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;

public class PrepareToUnSetAsLauncherFragment extends CoreFragment {

    TextView hint, subtitle, title;
    Button nextBtn;

    /**
     * Reset to 0 by newInstance and onCreate and set to 1 when next is pressed. It is only logged
     * in onResume.
     */
    private int tryCount =0;
    public static PrepareToUnSetAsLauncherFragment newInstance() {

        PrepareToUnSetAsLauncherFragment fragment = new PrepareToUnSetAsLauncherFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.setTryCount(0);

        return fragment;
    }

    public PrepareToUnSetAsLauncherFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance survives configuration changes without onCreate running again, so a
        // rotation does not reset tryCount.
        setRetainInstance(true);

        tryCount = 0;
    }



    /**
     * Uses INVISIBLE rather than GONE, so the hidden views keep their layout space and nothing
     * shifts when the two states swap.
     */
    private void showHint(){
        hint.setVisibility(View.VISIBLE);
        title.setVisibility(View.INVISIBLE);
        subtitle.setVisibility(View.INVISIBLE);
        nextBtn.setVisibility(View.INVISIBLE);
    }

    private void hideHint(){
        hint.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
        subtitle.setVisibility(View.VISIBLE);
        nextBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        hideHint();

        // Runs on every resume, so kiosk mode stays off whenever this screen is in the foreground.
        PrefUtils.setKioskModeActive(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        }

        Log.e("Try-Count", " " + tryCount);
    }

    @Override
    public void onPause() {
        // While another window such as the launcher chooser covers this screen, only the hint is
        // shown. onResume swaps the views back.
        showHint();
        super.onPause();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mainLayout = (RelativeLayout) inflateAndInject(inflater, container, R.layout.prepare_to_unset_as_launcher);

        hint = (TextView) mainLayout.findViewById(R.id.prepare_launcher_help);
        title = (TextView) mainLayout.findViewById(R.id.prepare_launcher_title);
        subtitle = (TextView) mainLayout.findViewById(R.id.prepare_launcher_subtitle);
        nextBtn = (Button) mainLayout.findViewById(R.id.prepare_launcher_next);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClicks(v);
            }
        });


        return mainLayout;
    }

    public void onClicks(View v){
        Toast.makeText(getActivity(), getString(R.string.home_app_unprepare_text), Toast.LENGTH_LONG).show();
        tryCount =1;
        // Sets the hint before the activity finishes, so the text that onPause reveals is this
        // first-step instruction.
        hint.setText(getString(R.string.unprepare_first_step));
        // The chooser is started from the application context because the activity is finished on
        // the next line.
        KioskUtil.triggerLauncherChooser(getActivity().getApplicationContext());
        getActivity().finish();
    }


    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }
}
