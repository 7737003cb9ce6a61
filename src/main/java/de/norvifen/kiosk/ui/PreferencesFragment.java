/*
 * Lets an operator enter a configuration code and reload the kiosk configuration. The reload
 * button trims the code, asks the application to load it and shows a progress bar. The result
 * arrives as a ConfigResponseEvent on the EventBus, which hides the bar and reports success or the
 * error. The fragment is registered with the bus only between onResume and onPause.
 */
package de.norvifen.kiosk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.pref.PrefUtils;

public class PreferencesFragment extends CoreFragment {

    private EditText editText;
    ProgressBar progressbar;

    public static PreferencesFragment newInstance() {
        PreferencesFragment myFragment = new PreferencesFragment();
        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained across configuration changes, so the fragment instance survives activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause limits event delivery to the time
        // the fragment is in the foreground.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * This callback is called when the Fragment is about to be displayed to the user.
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RelativeLayout root = (RelativeLayout) inflateAndInject(inflater, container, R.layout.preferences);

        // Set up the action for the code button
        Button reloadConfigButton = root.findViewById(R.id.reload_config);
        editText = root.findViewById(R.id.pref_title_code_value);
        // Prefilled with the stored code, so a reload can be started without retyping.
        editText.setText(PrefUtils.getCode());
        progressbar = root.findViewById(R.id.init_config_pref_progressbar);

        reloadConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editText.getText().toString().trim();

                // A blank or whitespace-only code shows the init_config_subtitle text instead of
                // starting a load.
                if (code.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.init_config_subtitle), Toast.LENGTH_LONG).show();
                } else {
                    ((AppContext)getActivity().getApplicationContext()).loadConfiguration(code);
                    showProgressIndicator();
                }
            }
        });

        View extendedSettingsButton = root.findViewById(R.id.extended_settings);
        extendedSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //goto pref
                gotoPref(v);
            }
        });

        return root;
    }

    // This method will be called when a ConfigResponseEvent is posted
    public void onEvent(ConfigResponseEvent event){
        // Picked up through the EventBus onEvent naming convention. Success marks configuration as
        // finished; a failure shows the event's message, or a generic error text when it has none.
        hideProgressIndicator();
        if (event.isSuccess()) {
            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_LONG).show();
            PrefUtils.setConfigurationFinished(true);
        }
        else if (event.getErrorMessage() != null) {
            Toast.makeText(getActivity(), event.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.error_config), Toast.LENGTH_LONG).show();
        }
    }

    public void gotoPref(View v) {
        ((PreferenceActivity) getActivity()).gotoPref();
    }

    private void showProgressIndicator() {
        progressbar.setVisibility(View.VISIBLE);
    }

    private void hideProgressIndicator() {
        // Posted to the UI thread, since EventBus delivers onEvent on the thread that posted the
        // event.
        getActivity().runOnUiThread(() -> progressbar.setVisibility(View.GONE));
    }
}
