/*
 * Shows the terms screen and, on acceptance, gets the permissions the kiosk needs before handing
 * off to KioskActivity. Accept posts its work through AppContext. With root, it grants a fixed set
 * of missing permissions through AppContext.grantPermission; otherwise requestPermissions asks the
 * user at runtime for each requested permission that is not signature-level. Every path that goes
 * on ends the same way: mark the terms accepted, call prepareAfterTermsAccepted, start
 * KioskActivity and finish this screen. Reject only finishes, and each resume clears the
 * kiosk-mode flag.
 */
package de.norvifen.kiosk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class TermsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = LogUtils.makeLogTag(TermsActivity.class);
    private View termsPanel;
    private Button acceptButton;
    private Button rejectButton;
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        termsPanel = findViewById(R.id.terms_panel);
        acceptButton = (Button) findViewById(R.id.acceptButton);
        rejectButton = (Button) findViewById(R.id.declineButton);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);

        acceptButton.setOnClickListener(v -> { acceptButton.setEnabled(false); ((AppContext) getApplicationContext()).post(new Runnable() {
            @Override
            public void run() {
                // Without root, control passes to requestPermissions, which never touches the
                // buttons, so Accept stays disabled from the tap.
                boolean isRootGiven = AppContext.isRootGiven();
                if (isRootGiven) {
                    showProgressIndicator();
                    String packageName = getPackageName();
                    AppContext context = ((AppContext) getApplicationContext());

                    // PACKAGE_USAGE_STATS is checked only on API 23 (M) and later; each grant here
                    // is attempted only for a permission not yet held, so a repeated run grants
                    // nothing twice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.PACKAGE_USAGE_STATS) != PackageManager.PERMISSION_GRANTED) {
                            context.grantPermission(packageName, Manifest.permission.PACKAGE_USAGE_STATS);
                        }
                    }

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                        context.grantPermission(packageName, Manifest.permission.WRITE_SECURE_SETTINGS);
                    }

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_CONFIGURATION) != PackageManager.PERMISSION_GRANTED) {
                        context.grantPermission(packageName, Manifest.permission.CHANGE_CONFIGURATION);
                    }

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        context.grantPermission(packageName, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        context.grantPermission(packageName, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        context.grantPermission(packageName, Manifest.permission.GET_ACCOUNTS);
                    }

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        context.grantPermission(packageName, Manifest.permission.READ_PHONE_STATE);
                    }

                    // grantPermission's outcome is not read back; the flow goes on to the kiosk
                    // whether or not each grant took effect.
                    hideProgressIndicator();

                    // Same ending as the no-request and permission-result paths: persist
                    // acceptance, prepare the app, open KioskActivity, and finish so Back does not
                    // return to the terms.
                    PrefUtils.setTermsAccepted(true);
                    ((AppContext) getApplicationContext()).prepareAfterTermsAccepted();
                    Intent newActivity = new Intent(TermsActivity.this, KioskActivity.class);
                    startActivity(newActivity);
                    finish();
                } else {
                    requestPermissions();
                }
            }
        }); });

        // Declining only closes this screen and leaves the accepted flag untouched.
        rejectButton.setOnClickListener(v -> finish());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kiosk mode is marked inactive every time this screen comes to the front.
        PrefUtils.setKioskModeActive(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same wrapping as in SelectWifiActivity: locale first, then ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    /**
     * Both buttons stay disabled while the grant work runs; the accept tap has already disabled
     * Accept, so a second tap cannot post the work twice. hideProgressIndicator re-enables them
     * but leaves termsPanel hidden.
     */
    final void showProgressIndicator() {
        runOnUiThread(() -> {
            termsPanel.setVisibility(View.GONE);
            acceptButton.setEnabled(false);
            rejectButton.setEnabled(false);
            progressbar.setVisibility(View.VISIBLE);
        });
    }

    final void hideProgressIndicator() {
        runOnUiThread(() -> {
            acceptButton.setEnabled(true);
            rejectButton.setEnabled(true);
            progressbar.setVisibility(View.GONE);
        });
    }

    /**
     * Collects each permission in the app's requested list that is not yet granted and not
     * signature-protected, then either shows the runtime request with request code 0 or, when none
     * remain, goes straight on to the kiosk.
     */
    public void requestPermissions() {
        Log.v(TAG, "requestPermissions");

        ArrayList<String> permissionsToRequest = new ArrayList<>();

        try {
            PackageManager pm = getPackageManager();
            String app = getPackageName();

            PackageInfo packageInfo = pm.getPackageInfo(app, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    String permission = packageInfo.requestedPermissions[i];

                    try {
                        if (pm.checkPermission(permission, app) != PackageManager.PERMISSION_GRANTED) {
                            // A permission the device does not define throws
                            // NameNotFoundException, which skips just that entry; any other
                            // failure ends the loop, and the permissions collected so far are
                            // still requested.
                            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                            // protectionLevel mixes the base level with flag bits, so the test
                            // masks the signature bit: dangerous (1) gives 1 & 2 = 0 and is
                            // requested, while signature (2), signatureOrSystem (3) or 0x22 all
                            // give 2 and are skipped.
                            int permissionFlags = permissionInfo.protectionLevel;

                            // signature permissions cannot be requested at runtime
                            if ((permissionFlags & PermissionInfo.PROTECTION_SIGNATURE) != PermissionInfo.PROTECTION_SIGNATURE) {
                                permissionsToRequest.add(permission);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "requestPermissions", e);
        }

        if (permissionsToRequest.size() > 0) {
            // toArray(new String[0]) sizes the array to the list; the user's answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 0);
        } else { // already allowed
            PrefUtils.setTermsAccepted(true);
            ((AppContext) getApplicationContext()).prepareAfterTermsAccepted();
            Intent newActivity = new Intent(this, KioskActivity.class);
            startActivity(newActivity);
            finish();
        }
        Log.v(TAG, "requestPermissions - FIN");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Goes on whatever the user chose: requestCode and grantResults are not read, so denied
        // permissions do not stop the move to KioskActivity.
        PrefUtils.setTermsAccepted(true);
        ((AppContext) getApplicationContext()).prepareAfterTermsAccepted();
        Intent newActivity = new Intent(this, KioskActivity.class);
        startActivity(newActivity);
        finish();
    }
}
