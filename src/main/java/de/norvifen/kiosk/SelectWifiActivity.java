/*
 * Lets the user give the app a Wi-Fi network in one of three ways: scanning a WIFI: QR code,
 * opening the system Wi-Fi settings, or typing SSID, password and security into a manual panel. QR
 * and manual input both go through the saveWifi overloads. These map the security label, wrap the
 * values in one WifiConfiguration and store it through PrefUtils while a progress bar shows for
 * ten seconds. A connectivity receiver is registered in onCreate and removed in onDestroy, and it
 * finishes the activity as soon as the active network reports connected.
 */
package de.norvifen.kiosk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.norvifen.kiosk.app.WifiConfiguration;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class SelectWifiActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(SelectWifiActivity.class);

    private Button cancelButton;
    private EditText ssidInput;
    private EditText passwordInput;
    private Spinner securityInput;
    private IntentIntegrator qrScan;
    private View buttonPanel;
    private View manualPanel;
    private ListView scanResultPanel;
    private ProgressBar progressbar;

    /**
     * Created in registerNetworkConnectedReceiver and unregistered in onDestroy, which sets it
     * back to null so the receiver is not unregistered twice.
     */
    private BroadcastReceiver networkConnectedReceiver;
    private BroadcastReceiver wifiScanReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectwifi);

        // The receiver only calls finish(), so it does not depend on the views looked up below and
        // can be registered first.
        registerNetworkConnectedReceiver();

        qrScan = new IntentIntegrator(this);

        this.progressbar = (ProgressBar) findViewById(R.id.progressbar);

        buttonPanel = findViewById(R.id.buttons);
        manualPanel = findViewById(R.id.manual_panel);
        scanResultPanel = (ListView) findViewById(R.id.wifi_scan_results);
        securityInput = (Spinner) findViewById(R.id.security_input);

        // The selected spinner string is passed to saveWifi unchanged, so any entry of
        // wifi_security_types other than WPA or nopass reaches WifiConfiguration exactly as
        // spelled in the array.
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.wifi_security_types, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        securityInput.setAdapter(spinnerArrayAdapter);

        ssidInput = (EditText) findViewById(R.id.ssid_input);
        passwordInput = (EditText) findViewById(R.id.password_input);

        findViewById(R.id.scan_qrcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrScan.initiateScan();
            }
        });

        findViewById(R.id.scan_wifi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No in-app scan happens here; the connectivity receiver stays registered while
                // the settings screen is on top, so a connection made there still finishes this
                // activity.
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
            }
        });

        findViewById(R.id.manual_wifi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual mode swaps the choice buttons for the entry panel and shows Cancel;
                // Cancel reverses this and also hides the scan-result list.
                buttonPanel.setVisibility(View.GONE);

                manualPanel.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        });

        // cancelButton is assigned after the manual button's listener is created; that listener
        // reads the field only when clicked, so this order works.
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualPanel.setVisibility(View.GONE);
                scanResultPanel.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);

                buttonPanel.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.save_manual_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panels switch back only when saveWifi accepted the input; an empty SSID
                // leaves the form open with its text intact.
                if (saveWifi()) {
                    manualPanel.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);

                    buttonPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        Log.v(TAG, "onCreate - FIN");
    }

    /**
     * Returns false without saving when the SSID field is empty; an empty password is accepted,
     * and security stays null if the spinner has no selection.
     */
    private boolean saveWifi() {
        String security = null;
        Object value = securityInput.getSelectedItem();
        if (value != null) {
            security = (String) value;
        }
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        if ((ssid != null) && !ssid.isEmpty()) {
            saveWifi(security, ssid, password);
            return true;
        }

        return false;
    }

    /**
     * Compares labels case-insensitively: WPA or wpa becomes WPA_PSK, nopass becomes NONE, and
     * anything else, for example WEP or null, is stored as given.
     */
    private void saveWifi(String security, String ssid, String password) {
        WifiConfiguration newItem = new WifiConfiguration();
        newItem.setSsid(ssid);
        newItem.setPassword(password);
        if (security != null && security.toLowerCase().equals("wpa")) {
            newItem.setSecurityType("WPA_PSK");
        } else if (security != null && security.toLowerCase().equals("nopass")) {
            newItem.setSecurityType("NONE");
        } else {
            newItem.setSecurityType(security);
        }
        saveWifi(newItem);
    }

    /**
     * Stores the network as a list holding only this entry, passing false as the second argument,
     * then shows the progress bar.
     */
    private void saveWifi(WifiConfiguration newWifi) {
        List<WifiConfiguration> items = new ArrayList<>();
        items.add(newWifi);

        PrefUtils.setWifiConfigurations(items, false);

        showProgressIndicator();
        // show progress for 10s
        CountDownTimer progressTimer = new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.v(TAG, "progressTimer - hideProgressIndicator");
                hideProgressIndicator();
            }
        };
        progressTimer.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause()");

        super.onPause();

        // Hiding here keeps a pending ten-second indicator from staying visible when the screen
        // loses focus; the timer's later hide then changes nothing.
        hideProgressIndicator();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        super.onDestroy();

        // The null checks let onDestroy run even when a receiver was never registered.
        if (networkConnectedReceiver != null) {
            unregisterReceiver(networkConnectedReceiver);
            networkConnectedReceiver = null;
        }

        if (wifiScanReceiver != null) {
            unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper's locale-adjusted context is what ViewPump wraps, so inflated views see
        // both the chosen locale and ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    // Get the results:
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's, and those
        // go to super; a null getContents means the scan ended without a code, and nothing is
        // done.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String scanResult = result.getContents();
            if (scanResult != null) {
                // the password is masked before logging
                android.util.Log.v(TAG, "QR-Code: " + scanResult.replaceAll("(?i)(p:)[^;]*", "$1***"));

                // Only codes starting with WIFI: in any case are parsed, and substring(5) drops
                // that prefix. Example: WIFI:S:Cafe;T:WPA;P:secret;; gives the tokens S:Cafe,
                // T:WPA and P:secret, because split drops trailing empty strings, so ssid is Cafe,
                // security WPA and password secret.
                if (scanResult.toLowerCase().startsWith("wifi:")) {
                    String security = null;
                    String ssid = null;
                    String password = null;

                    String wifiParameter = scanResult.substring(5);
                    String[] parameterTokens = wifiParameter.split(";");
                    for (int t = 0; t < parameterTokens.length; t++) {
                        String token = parameterTokens[t];
                        Log.v(TAG, "WIFI-Parameter: " + (token.toLowerCase().startsWith("p:") ? "p:***" : token));

                        // Keys match case-insensitively but values keep their case; a repeated key
                        // keeps its last value, and other keys such as H: are ignored.
                        if (token.toLowerCase().startsWith("p:")) {
                            password = token.substring(2);
                        } else if (token.toLowerCase().startsWith("t:")) {
                            security = token.substring(2);
                        } else if (token.toLowerCase().startsWith("s:")) {
                            ssid = token.substring(2);
                        }
                    }

                    // A code without a non-empty S: value is dropped without feedback; a missing
                    // P: leaves password null.
                    if ((ssid != null) && !ssid.isEmpty()) {
                        saveWifi(security, ssid, password);
                    }

                } else {
                    Log.e(TAG, "no wifi code");
                    Toast.makeText(this, "no wifi code", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Both indicator helpers go through runOnUiThread, so the timer and the lifecycle callbacks
     * can call them the same way.
     */
    private void showProgressIndicator() {
        runOnUiThread(() -> progressbar.setVisibility(View.VISIBLE));
    }

    private void hideProgressIndicator() {
        runOnUiThread(() -> progressbar.setVisibility(View.GONE));
    }

    private void registerNetworkConnectedReceiver() {
        Log.v(TAG, "registerNetworkConnectedReceiver()");

        IntentFilter connectionIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        this.networkConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "onReceive(" + intent + ")");

                // Any connected active network finishes the activity, whether or not it is the one
                // just saved; a disconnect or null network info leaves it open.
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    NetworkInfo connInfo = connManager.getActiveNetworkInfo();
                    if (connInfo != null && connInfo.isConnected()) {
                        finish();
                    }
                }
            }
        };
        registerReceiver(networkConnectedReceiver, connectionIntentFilter);
    }
}
