/*
 * Shows a kiosk service screen with device, battery, Wi-Fi, internet and configuration details,
 * plus buttons for Wi-Fi settings, loading a configuration by code, requesting permissions, and
 * closing or restarting the app. Views are looked up once in onCreateView and kept in fields, and
 * broadcast receivers refresh them later: setWifiInfo, setPower and setDate each rewrite their own
 * group of views. The network and power receivers live from onCreate to onDestroy on the
 * application context, while the minute-tick receiver and the EventBus subscription live only from
 * onResume to onPause. The nested dialog fragment lists the stored network events, merges repeats,
 * and rebuilds the list on each Wi-Fi broadcast.
 */
package de.norvifen.kiosk.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.BatteryInfo;
import de.norvifen.kiosk.app.NetworkEvent;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.receiver.CheckInternetAlarmReceiver;
import de.norvifen.kiosk.util.ChargingUtil;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the service area; its view fields stay null until onCreateView has run.
 */
public class ServiceAreaFragment extends CoreFragment {
    private static final String TAG = LogUtils.makeLogTag(ServiceAreaFragment.class);
    /**
     * Listens for the app's internet and Wi-Fi broadcasts; registered in onCreate and removed in
     * onDestroy.
     */
    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored; only the two actions added to the filter in onCreate
            // can arrive here.
            switch (intent.getAction()) {
                case "de.betterspace.service.internet.CONNECTION_CHANGED":
                    boolean connected = intent.getBooleanExtra("internetConnectionStatus", false);
                    String lastKnownPublicIp = intent.getStringExtra("lastKnownPublicIp");
                    internetConnectionTextView.setText(connected ? R.string.connected : R.string.not_reachable);
                    // A missing public IP appends only the tab, so the status text stands alone.
                    internetConnectionTextView.append(String.format("\t%s", lastKnownPublicIp == null ? "" : lastKnownPublicIp));
                    break;
                // The Wi-Fi broadcast carries no extras that are used; setWifiInfo reads the
                // latest state from the application instead.
                case "de.betterspace.service.wifi.CONNECTION_CHANGED":
                    ServiceAreaFragment.this.setWifiInfo();
                    break;
            }
        }
    };
    /**
     * Refreshes the date line on each minute tick; it is registered only while the fragment is
     * resumed.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent){
            ServiceAreaFragment.this.setDate();
        }
    };
    private TextView batteryStateTextView;
    private TextView batteryHealthTextView;
    private TextView dateTextView;
    private TextView connectionTextView;
    private TextView frequencyTextView;
    private TextView ssidTextView;
    private TextView ipTextView;
    private TextView netmaskTextView;
    private TextView leaseTimeTextView;
    private TextView rssiTextView;
    private TextView speedTextView;
    private TextView lastSyncTextView;
    private TextView internetConnectionTextView;
    private EditText codeEditText;
    /**
     * Refreshes the battery views on plug, unplug and battery-level broadcasts.
     */
    private BroadcastReceiver powerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPower();
        }
    };

    /**
     * Creates the fragment with an empty argument bundle, because a new fragment has none yet, and
     * sets the sub-item clearing flag.
     */
    public static ServiceAreaFragment newInstance() {
        ServiceAreaFragment fragment = new ServiceAreaFragment();
        Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        fragment.setArguments(arguments);
        fragment.setClearSubItems(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        // The application context is used so that registration and removal in onDestroy go through
        // the same context.
        Context context = getActivity().getApplicationContext();

        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction("de.betterspace.service.internet.CONNECTION_CHANGED");
        netFilter.addAction("de.betterspace.service.wifi.CONNECTION_CHANGED");
        context.registerReceiver(netReceiver, netFilter);

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver gets the current battery
        // state soon after it is registered, not only on the next change.
        context.registerReceiver(powerBroadcastReceiver, batteryFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getActivity().getApplicationContext();
        // Both receivers must be removed here to balance onCreate; a second removal of the same
        // receiver would throw.
        context.unregisterReceiver(netReceiver);
        context.unregisterReceiver(powerBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ACTION_TIME_TICK fires once per minute and can only be received by a receiver registered
        // in code, not one declared in the manifest.
        getActivity().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Registering here makes onEvent receive ConfigResponseEvent posts only while the fragment
        // is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume exactly; removing a receiver that was never registered throws.
        getActivity().unregisterReceiver(timeReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Inflates the layout, fills the fixed values once, keeps the views that later updates
     * rewrite, and wires the buttons. The whole body is inside one try block, so an exception is
     * logged and the rest of the setup is skipped; the returned view may then be null or only
     * partly filled.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View view = null;
        try {
            view = inflateAndInject(inflater, container, R.layout.service_area);
            final AppContext appContext = (AppContext) getActivity().getApplicationContext();

            ((TextView) view.findViewById(R.id.iqTabSoftwareTextView)).setText(String.format("Name: %s\tCode: %d", "1.4.31", 127));
            ((TextView) view.findViewById(R.id.iqTabTextView)).setText(String.format("%s\t%s", Build.MODEL, Build.DISPLAY));
            codeEditText = (EditText) view.findViewById(R.id.codeEditText);
            // The code field starts with the stored code, and onEvent writes it back after a
            // successful load.
            codeEditText.setText(PrefUtils.getCode());

            TextView uptimeTextView = (TextView) view.findViewById(R.id.uptimeTextView);
            // Uptime is taken from elapsedRealtime, which counts time since boot including deep
            // sleep.
            long milliseconds = SystemClock.elapsedRealtime();
            long deltaSeconds = (long) (milliseconds / 1000.0);
            long deltaDays = deltaSeconds / 86400L;
            long deltaHours = (deltaSeconds / 3600L) % 24;
            long deltaMinutes = (deltaSeconds / 60L) % 60;
            // Example: 90061000 ms gives 90061 s, that is 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1
            // minute and 1 second. The uptime is set only once here and is not refreshed
            // afterwards.
            long deltaSecondsOnly = (deltaSeconds ) % 60;

            uptimeTextView.setText(String.format("%d %s %d %s %d %s %d %s", deltaDays, getString(R.string.days), deltaHours, getString(R.string.hours), deltaMinutes, getString(R.string.minutes), deltaSecondsOnly, getString(R.string.seconds)));

            batteryStateTextView = (TextView) view.findViewById(R.id.batteryStateTextView);
            batteryHealthTextView = (TextView) view.findViewById(R.id.batteryHealthTextView);

            ((TextView) view.findViewById(R.id.siteName)).setText(PrefUtils.getSiteName());
            ((TextView) view.findViewById(R.id.roomName)).setText(PrefUtils.getRoomName());
            ((TextView) view.findViewById(R.id.macAddressTextView)).setText(AppContext.getHardwareAddress("wlan0"));
            connectionTextView = (TextView) view.findViewById(R.id.connectionTextView);

            View frequencyRow = view.findViewById(R.id.frequencyRow);
            // WifiInfo.getFrequency exists only from Lollipop on, so the row is hidden on older
            // versions and setWifiInfo skips the frequency there.
            frequencyRow.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? View.VISIBLE : View.GONE);
            frequencyTextView = (TextView) view.findViewById(R.id.frequencyTextView);

            ssidTextView = (TextView) view.findViewById(R.id.ssidTextView);
            ipTextView = (TextView) view.findViewById(R.id.ipTextView);
            netmaskTextView = (TextView) view.findViewById(R.id.netmaskTextView);
            leaseTimeTextView = (TextView) view.findViewById(R.id.leaseTimeTextView);
            rssiTextView = (TextView) view.findViewById(R.id.rssiTextView);
            speedTextView = (TextView) view.findViewById(R.id.speedTextView);

            Button wifiSettingsButton = (Button) view.findViewById(R.id.wifiSettingsButton);
            // The kiosk mode is stopped first so that the system Wi-Fi settings screen can be
            // opened and used.
            wifiSettingsButton.setOnClickListener(v -> {
                KioskUtil.stopKiosk(getActivity());
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            });

            Button eventsButton = (Button) view.findViewById(R.id.eventsButton);
            // Opens the nested dialog below, which lists the Wi-Fi event history.
            eventsButton.setOnClickListener(v -> new NetworkEventDialogFragment().show(getFragmentManager(), "dialog_networkevents"));

            internetConnectionTextView = (TextView) view.findViewById(R.id.internetConnectionTextView);
            String lastPublicIp = CheckInternetAlarmReceiver.getLastKnownPublicIp();
            // With no known public IP, a fixed "not yet available" text is shown in place of the
            // connection state.
            if (lastPublicIp == null || lastPublicIp.isEmpty()) {
                internetConnectionTextView.setText("Noch nicht verfügbar");
            }
            else {
                // The state and the IP come from static values of CheckInternetAlarmReceiver;
                // later changes arrive through netReceiver.
                internetConnectionTextView.setText(CheckInternetAlarmReceiver.isConnected() ? R.string.connected : R.string.not_reachable);
                internetConnectionTextView.append(String.format(" (%s)", lastPublicIp == null ? getString(R.string.unknown) : lastPublicIp));
            }

            dateTextView = (TextView) view.findViewById(R.id.dateTextView);
            // setDate needs dateTextView to be set first, or it does nothing.
            setDate();

            Button loadConfigButton = (Button) view.findViewById(R.id.loadConfigButton);
            loadConfigButton.setOnClickListener(v -> {
                String loadCode = codeEditText.getText().toString().trim();
                // An empty or whitespace-only code is rejected with a hint, and nothing is sent.
                if (loadCode.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.init_config_subtitle), Toast.LENGTH_LONG).show();
                    return;
                }

                // The answer is handled by onEvent only if it is posted while the fragment is
                // resumed.
                appContext.loadConfiguration(loadCode);
            });

            Button requestPermissionsButton = (Button) view.findViewById(R.id.requestPermissionsButton);
            requestPermissionsButton.setOnClickListener(v -> requestPermissions());

            Button closeAppButton = (Button) view.findViewById(R.id.closeAppButton);
            closeAppButton.setOnClickListener(v -> KioskUtil.stopKiosk(getActivity()));

            Button restartAppButton = (Button) view.findViewById(R.id.restartAppButton);
            // The application context is captured before the lambda, so the button calls restart
            // on the same object as the other buttons.
            restartAppButton.setOnClickListener(v -> appContext.restart());

            // Wi-Fi views are filled at the end, after all the fields that setWifiInfo writes have
            // been assigned.
            setWifiInfo();
        } catch (Exception ex){
            Log.e(TAG, "onCreateView", ex);
        }

        return view;
    }

    /**
     * Asks at runtime, from Marshmallow on, for each permission the manifest requests that is not
     * yet granted. Signature-level permissions are left out because a runtime dialog cannot grant
     * them. Permissions the system does not know are skipped silently. Below Marshmallow nothing
     * happens, because install-time grants apply there. When no permission is missing, no request
     * is made.
     */
    public void requestPermissions() {
        Log.v(TAG, "requestPermissions");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> requiredPermissions = new ArrayList<>();

                PackageManager pm = getContext().getPackageManager();
                String packageName = getContext().getPackageName();
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

                if (packageInfo.requestedPermissions != null) {
                    for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                        String permission = packageInfo.requestedPermissions[i];

                        try {
                            // A permission is kept only if it is not granted and its protection
                            // level lacks the signature bit. Example: a dangerous permission such
                            // as CAMERA that is not granted is kept, while a signature permission
                            // that is not granted is dropped.
                            if (!(pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED)
                                    && !((pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_SIGNATURE) == PermissionInfo.PROTECTION_SIGNATURE)) {
                                requiredPermissions.add(permission);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }

                if (requiredPermissions.size() > 0) {
                    // Request code 0 is used; this class does not handle the permission result.
                    ActivityCompat.requestPermissions(getActivity(), requiredPermissions.toArray(new String[] {}), 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "requestPermissions", e);
        }
        Log.v(TAG, "requestPermissions - FIN");
    }

    /**
     * EventBus calls this for each ConfigResponseEvent while the fragment is registered. On
     * success it confirms with a toast, stores that configuration is finished and shows the stored
     * code again. On failure it shows the event's own message, or a generic error text when there
     * is none.
     */
    public void onEvent(ConfigResponseEvent event) {
        if (event.isSuccess()) {
            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_LONG).show();
            PrefUtils.setConfigurationFinished(true);
            // Setting the EditText is posted to the UI thread because EventBus delivers the event
            // on the thread that posted it.
            getActivity().runOnUiThread(() -> codeEditText.setText(PrefUtils.getCode()));
        } else if (event.getErrorMessage() != null) {
            Toast.makeText(getActivity(), event.getErrorMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_config), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the weekday and the date in pattern "EEEE, dd.MM.yyyy" using the default locale. The
     * null check lets the time tick call this safely before the view exists.
     */
    private void setDate(){
        if (dateTextView != null){
            long millis = System.currentTimeMillis();
            String date = new SimpleDateFormat("EEEE, dd.MM.yyyy").format(millis);

            dateTextView.setText(date);
        }
    }

    /**
     * Reads the battery status through ChargingUtil and shows the level as a whole percentage and
     * a health text. When no status is returned, the views keep their old text.
     */
    private void setPower() {
        BatteryInfo batteryInfo = ChargingUtil.getBatteryStatus(getActivity());

        if (batteryInfo != null) {
            // "%1$.0f%%" rounds the level to no decimals and adds a percent sign, for example 87.6
            // becomes "88%".
            batteryStateTextView.setText(String.format("%1$.0f%%", batteryInfo.getBatteryLevel()));
            // Any health value not listed below, including BATTERY_HEALTH_UNKNOWN, shows the
            // "unknown" text.
            int health = R.string.unknown;
            switch (batteryInfo.getHealth()) {
                case BatteryManager.BATTERY_HEALTH_GOOD: health = R.string.battery_health_good; break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:  health = R.string.battery_health_overheat; break;
                case BatteryManager.BATTERY_HEALTH_DEAD:  health = R.string.battery_health_dead; break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: health = R.string.battery_health_over_voltage; break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: health = R.string.battery_health_unspecified_failure; break;
                case BatteryManager.BATTERY_HEALTH_COLD: health = R.string.battery_health_cold; break;
            }
            batteryHealthTextView.setText(health);
        }
    }

    /**
     * Fills the Wi-Fi views from the application's newest network event and from the newest
     * CONNECTED event, then fills the netmask and lease time from the system's DHCP info. The DHCP
     * part runs even when the application object is missing.
     */
    private void setWifiInfo() {
        AppContext appContext = (AppContext) getActivity().getApplication();
        if (appContext != null) {
            NetworkEvent lastEvent = appContext.getLastNetworkEvent();
            NetworkEvent lastConnectedEvent = appContext.getLastNetworkEvent(NetworkInfo.State.CONNECTED);
            // All event-based fields are reset to "unknown" first, so values from an older event
            // never stay on screen when the new event lacks them.
            connectionTextView.setText(R.string.unknown);
            frequencyTextView.setText(R.string.unknown);
            ssidTextView.setText(R.string.unknown);
            ipTextView.setText(R.string.unknown);
            rssiTextView.setText(R.string.unknown);
            speedTextView.setText(R.string.unknown);

            if (lastEvent != null) {
                WifiInfo wifiInfo = lastEvent.wifiInfo;
                // A disconnected event may carry no WifiInfo; the last connected event's info is
                // then shown instead, so SSID and IP reflect the last known link.
                if (wifiInfo == null && lastConnectedEvent != null) {
                    wifiInfo = lastConnectedEvent.wifiInfo;
                }

                switch (lastEvent.networkInfo.getState()) {
                    case UNKNOWN:
                        connectionTextView.setText(R.string.unknown);
                        break;
                    case CONNECTED:
                        connectionTextView.setText(R.string.connected);
                        break;
                    case CONNECTING:
                        connectionTextView.setText(R.string.connecting);
                        break;
                    case SUSPENDED:
                        connectionTextView.setText(R.string.suspended);
                        break;
                    case DISCONNECTING:
                        connectionTextView.setText(R.string.disconnecting);
                        break;
                    case DISCONNECTED:
                        connectionTextView.setText(R.string.disconnected);
                        break;
                }
                // The time of the newest event is appended after the state text, so the line reads
                // as the state since that moment.
                connectionTextView.append(String.format(" seit %s", lastEvent.dateTime.toString("dd.MM.yyyy HH:mm")));
                // When not connected, a second line gives the time of the last connection, or
                // "nie" when the app never saw one.
                if (lastEvent.networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                    connectionTextView.append(String.format("\nLetzte Verbindung: %s", lastConnectedEvent != null ? lastConnectedEvent.dateTime.toString("dd.MM.yyyy HH:mm") : "nie"));
                }

                if (wifiInfo != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int frequency = wifiInfo.getFrequency();
                        int channel;
                        // Channel from frequency: 2484 MHz is channel 14. Below it, 2412 MHz gives
                        // (2412 - 2407) / 5 = 1. Above it, 5 GHz values use frequency / 5 - 1000,
                        // for example 5180 MHz gives 1036 - 1000 = 36.
                        if (frequency == 2484) {
                            channel = 14;
                        } else if (frequency < 2484) {
                            channel = (frequency - 2407) / 5;
                        } else {
                            channel = frequency / 5 - 1000;
                        }
                        // A negative frequency or channel is shown as "unknown"; otherwise the
                        // text is, for example, "2412 MHz (1)".
                        frequencyTextView.setText(frequency > -1 ? String.format("%d %s (%s)", frequency, "MHz", channel > -1 ? String.format("%d", channel) : getString(R.string.unknown)) : getString(R.string.unknown));
                    }
                    ssidTextView.setText(String.format("%s (%s)", wifiInfo.getSSID(), wifiInfo.getBSSID()));
                    int ipAddress = wifiInfo.getIpAddress();
                    ipTextView.setText(String.format("%d.%d.%d.%d", ipAddress & 0xFF, ipAddress >> 8 & 0xFF, ipAddress >> 16 & 0xFF, ipAddress >> 24 & 0xFF));
                    int rssi = wifiInfo.getRssi();
                    // Values of -127 or below are treated as no signal reading, and the "unknown"
                    // text set earlier stays.
                    if (rssi > -127) {
                        rssiTextView.setText(String.format("%d", rssi));
                    }
                    int linkSpeed = wifiInfo.getLinkSpeed();
                    // A negative link speed means no value, so the "unknown" text stays.
                    if (linkSpeed > -1) {
                        speedTextView.setText(String.format("%d %s", linkSpeed, WifiInfo.LINK_SPEED_UNITS));
                    }
                }
            }
        }

        // The application context is used for WIFI_SERVICE; the DHCP info read from it does not
        // depend on the stored network events.
        WifiManager wifi = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netmask = wifi.getDhcpInfo().netmask;
        if (netmask != 0) {
            int hostAmount = (int) (Math.pow(2.0D, (int) (32L - Math.round(Math.log(netmask) / Math.log(2.0D)))) - 2.0D);
            netmaskTextView.setText(String.format("%d.%d.%d.%d (%d)", netmask & 0xFF, netmask >> 8 & 0xFF, netmask >> 16 & 0xFF, netmask >> 24 & 0xFF, hostAmount));
        }
        else {
            netmaskTextView.setText(R.string.unknown);
        }
        // The lease duration is shown in seconds as reported, even when no lease is known.
        leaseTimeTextView.setText(String.format("%d s", wifi.getDhcpInfo().leaseDuration));
    }

    /**
     * Dialog that lists the Wi-Fi event history, newest first, and rebuilds the list whenever a
     * Wi-Fi change broadcast arrives while it exists.
     */
    public static class NetworkEventDialogFragment extends CoreDialogFragment {
        /**
         * Registered in onCreate and removed in onDestroy on the application context; it reacts
         * only to the Wi-Fi change action.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "de.betterspace.service.wifi.CONNECTION_CHANGED":
                        NetworkEventDialogFragment.this.setEvents();
                        break;
                }
            }
        };
        private TableLayout eventTable;
        private LayoutInflater layoutInflater;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The inflater is kept in a field because setEvents inflates one row per shown event.
            layoutInflater = LayoutInflater.from(getActivity().getBaseContext());

            Context context = getActivity().getApplicationContext();

            IntentFilter connectionFilter = new IntentFilter();
            connectionFilter.addAction("de.betterspace.service.wifi.CONNECTION_CHANGED");
            context.registerReceiver(receiver, connectionFilter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Context context = getActivity().getApplicationContext();
            context.unregisterReceiver(receiver);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CoreDialog networkEventDialog = new CoreDialog(getActivity());
            networkEventDialog.setTitle("Wifi Historie");
            networkEventDialog.setContentView(R.layout.dialog_networkevents);

            eventTable = (TableLayout) networkEventDialog.findViewById(R.id.eventTable);

            // eventTable must be assigned before setEvents runs, since setEvents clears it and
            // adds rows to it.
            setEvents();

            return networkEventDialog;
        }

        /**
         * Sorts the stored events oldest first, builds one row per run of equal detailed states,
         * then adds the rows in reverse so the newest appears at the top. Example: CONNECTED at
         * 10:00, CONNECTED at 10:05, then DISCONNECTED at 10:10 gives rows for 10:00 and 10:10,
         * and the table shows 10:10 first. Each row shows the SSID from the newest WifiInfo seen
         * so far.
         */
        private void setEvents() {
            AppContext appContext = ((AppContext) getActivity().getApplication());

            // The table is emptied first, so each broadcast rebuilds the list instead of adding
            // duplicate rows.
            eventTable.removeAllViews();

            // A sorted copy is made, so the application's own event collection is left as it was.
            List<NetworkEvent> events = ImmutableList.sortedCopyOf((left, right) -> left.dateTime.compareTo(right.dateTime), appContext.getNetworkEvents());
            List<TableRow> rows = new ArrayList<>();
            WifiInfo lastWifiInfo = null;
            NetworkEvent lastEvent = null;

            for (NetworkEvent event : events) {
                // lastWifiInfo is carried forward, so an event without WifiInfo still shows the
                // SSID of the last event that had one.
                if (event.wifiInfo != null) {
                    lastWifiInfo = event.wifiInfo;
                }

                // Aufeinanderfolgende Ereignisse mit gleichem Status zusammenfassen
                if (lastEvent != null && lastEvent.networkInfo != null && event.networkInfo != null && lastEvent.networkInfo.getDetailedState() == event.networkInfo.getDetailedState()) {
                    // lastEvent also moves on for merged events, so each event is compared with
                    // the one right before it, and a run keeps the row of its first event.
                    lastEvent = event;
                    continue;
                }

                // The row is inflated with the table as parent but not attached, so its layout
                // parameters apply; it is added later in reverse order.
                TableRow eventRow = (TableRow) layoutInflater.inflate(R.layout.dialog_networkevents_row, eventTable, false);
                ((TextView) eventRow.findViewById(R.id.dateTimeTextView)).setText(event.dateTime.toString("dd.MM.yyyy HH:mm"));

                TextView eventTimeTextView = (TextView) eventRow.findViewById(R.id.eventTimeTextView);
                // Events without NetworkInfo still get a row, but only with their date and time.
                if (event.networkInfo != null) {
                    StringBuilder stringBuilder = new StringBuilder();

                    switch (event.networkInfo.getState()) {
                        case CONNECTED:
                            stringBuilder.append(getString(R.string.connected));
                            if (lastWifiInfo != null) {
                                stringBuilder.append(getString(R.string.connected_with, lastWifiInfo.getSSID()));
                            }
                            break;
                        case CONNECTING:
                            stringBuilder.append(getString(R.string.connecting));
                            // Only these detailed states get an extra label; any other CONNECTING
                            // substate shows the plain text.
                            switch (event.networkInfo.getDetailedState()) {
                                case AUTHENTICATING:
                                    stringBuilder.append(" (Authentifizierung)");
                                    break;
                                case OBTAINING_IPADDR:
                                    stringBuilder.append(" (Erhalte IP-Adresse)");
                                    break;
                                case VERIFYING_POOR_LINK:
                                    stringBuilder.append(" (Prüfe schlechte Verbindung)");
                                    break;
                                case CAPTIVE_PORTAL_CHECK:
                                    stringBuilder.append(" (Captive Portal Prüfung)");
                                    break;
                            }
                            break;
                        case SUSPENDED:
                            stringBuilder.append(getString(R.string.suspended));
                            break;
                        case DISCONNECTING:
                            stringBuilder.append(getString(R.string.disconnecting));
                            // These detailed states are labelled under DISCONNECTING; any other
                            // substate shows the plain text.
                            switch (event.networkInfo.getDetailedState()) {
                                case IDLE:
                                    stringBuilder.append(" (Warten)");
                                    break;
                                case SCANNING:
                                    stringBuilder.append(" (Scannen)");
                                    break;
                                case FAILED:
                                    stringBuilder.append(" (Fehlgeschlagen)");
                                    break;
                                case BLOCKED:
                                    stringBuilder.append(" (Geblockt)");
                                    break;
                            }
                            break;
                        case DISCONNECTED:
                            stringBuilder.append(getString(R.string.disconnected));
                            // The SSID named here is the last one seen up to this event, not
                            // necessarily the network that was left.
                            if (lastWifiInfo != null) {
                                stringBuilder.append(getString(R.string.disconnected_from, lastWifiInfo.getSSID()));
                            }
                            break;
                        case UNKNOWN:
                            stringBuilder.append(getString(R.string.unknown));
                            break;
                    }

                    eventTimeTextView.setText(stringBuilder.toString());
                }

                rows.add(eventRow);
                lastEvent = event;
            }

            // Rows were collected oldest first, so adding them from the end puts the newest event
            // at the top of the table.
            for (int i = rows.size() - 1; i >= 0; i--) {
                eventTable.addView(rows.get(i));
            }
        }
    }

}
