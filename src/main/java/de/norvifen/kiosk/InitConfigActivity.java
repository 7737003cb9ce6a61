/*
 * Asks for a code and requests the configuration with it. Each onResume registers with EventBus
 * and then either opens Wi-Fi selection, when no code is stored and there is no network, or sends
 * a request right away with the field's current text. onClicks posts the request through
 * AppContext, guarded by pendingRequest. The answer arrives as a ConfigResponseEvent in onEvent.
 * On success onEvent marks configuration as finished, opens KioskActivity and closes this screen;
 * on failure it shows the error.
 */
package de.norvifen.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class InitConfigActivity extends Activity {


    private final static String TAG = LogUtils.makeLogTag(InitConfigActivity.class);
    EditText code;
    ProgressBar progressbar;
    /**
     * Blocks a second request while one is in flight. It is cleared when a ConfigResponseEvent
     * arrives, and on resume, since an answer that came while paused never reached this screen.
     */
    boolean pendingRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_config);
        this.code = (EditText) this.findViewById(R.id.init_config_edit);
        this.progressbar = (ProgressBar) this.findViewById(R.id.init_config_progressbar);
        Button next = (Button) this.findViewById(R.id.init_config_next);
        // The button passes its view, while onResume calls with null; onClicks does not use the
        // view.
        next.setOnClickListener(view -> onClicks(view));
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        // Every register here is matched by the unregister in onPause, since greenrobot EventBus
        // rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
        pendingRequest = false;
        if(PrefUtils.getCode() == null && !isConnected()){
            startActivity(new Intent(this, SelectWifiActivity.class));
        }else {
            // When a code is stored or a network is up, a request is sent at once with whatever
            // the field holds, which may be empty.
            onClicks(null);
        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onClicks(View view) {
        Log.v(TAG, "onClicks");
        AppContext appContext = (AppContext) getApplicationContext();
        appContext.post(new Runnable() {
            @Override
            public void run() {
                // A tap while a request is pending does nothing. Only onEvent or onResume clear
                // the flag.
                if(pendingRequest)
                    return;
                pendingRequest = true;
                appContext.loadConfiguration(code.getText().toString());
                // The progress view is changed through runOnUiThread, which works whichever thread
                // runs the posted task.
                showProgressIndicator();
            }
        });

    }

    /**
     * greenrobot EventBus 2 finds subscriber methods by the name onEvent and the event type of the
     * parameter.
     */
    public void onEvent(ConfigResponseEvent event) {
        Log.v(TAG, "onEvent" + event);
        pendingRequest = false;
        hideProgressIndicator();
        if(event.isSuccess()){
            PrefUtils.setConfigurationFinished(true);
            Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, KioskActivity.class));
            // finish() keeps this screen out of the back stack once configuration has succeeded.
            finish();
        }else{
            // A message from the server side is shown when present; otherwise the generic
            // error_config text is shown.
            if(event.getErrorMessage() != null){
                Toast.makeText(this, event.getErrorMessage(), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this, getString(R.string.error_config), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showProgressIndicator(){
        runOnUiThread(() -> {
            code.setEnabled(false);
            progressbar.setVisibility(View.VISIBLE);
        });
    }

    private void hideProgressIndicator(){
        runOnUiThread(() -> {
            code.setEnabled(true);
            progressbar.setVisibility(View.GONE);
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    private boolean isConnected() {
        // Returns false when the service is missing or there is no active network.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }
}
