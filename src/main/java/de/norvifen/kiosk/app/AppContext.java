/*
 * Sets up the process in onCreate in a fixed order: preferences and logging, the crash handler,
 * two Looper threads, static helpers, the cache-backed content lists, wake locks, receivers and
 * alarms, then the self-repeating kiosk check and configuration reload. Configuration loads,
 * heartbeats, reports and the portal login are queued on the network thread and run one after
 * another. A loaded configuration is copied into PrefUtils and then re-plans the heartbeat,
 * restart, wake-up and standby alarms. Heartbeats are stored in the cache table first and deleted
 * only once the server accepted them. Root helpers find su, cache whether it grants uid 0, and run
 * commands with a polling timeout.
 */
package de.norvifen.kiosk.app;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.annimon.stream.Objects;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.BrowserActivity;
import de.norvifen.kiosk.KioskActivity;
import de.norvifen.kiosk.api.ApiHelper;
import de.norvifen.kiosk.api.ApiRequest;
import de.norvifen.kiosk.database.DatabaseAccessUtil;
import de.norvifen.kiosk.database.DatabaseUtil;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.event.PrefsChangedEvent;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.io.DocumentDownloader;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.GsonProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import de.norvifen.kiosk.receiver.AlarmClockReceiver;
import de.norvifen.kiosk.receiver.AlarmReceiver;
import de.norvifen.kiosk.receiver.CheckInternetAlarmReceiver;
import de.norvifen.kiosk.receiver.DayDreamStateReceiver;
import de.norvifen.kiosk.receiver.HeartBeatAlarmControlReceiver;
import de.norvifen.kiosk.receiver.HeartBeatAlarmReceiver;
import de.norvifen.kiosk.receiver.RestartAlarmReceiver;
import de.norvifen.kiosk.receiver.ScreenStateReceiver;
import de.norvifen.kiosk.receiver.WakeLockReceiver;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.DataSyncService;
import de.norvifen.kiosk.sync.Heartbeat;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.sync.ProductType;
import de.norvifen.kiosk.sync.UserProfile;
import de.norvifen.kiosk.sync.Visit;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.util.ChargingUtil;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.NetworkUtil;
import de.norvifen.kiosk.util.PackageUtil;
import de.norvifen.kiosk.util.WakeLockUtil;

import et.song.jni.io.ETIO;
import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;

import io.github.inflationx.viewpump.ViewPump;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.LocalDateTime;

/**
 * The application: sets up the static helpers, the content lists over the local cache, the
 * receivers and alarms the app relies on, and holds the process-wide state (wake locks, network
 * events, heartbeat time, launcher-start flag). Work handed in through post runs on one background
 * Looper thread; requests to the backend and the report URLs run one at a time on a second one.
 */
public class AppContext extends Application {
    private static final String TAG = LogUtils.makeLogTag(AppContext.class);

    /**
     * Period of the kiosk check in ms. ScreenStateReceiver lets the device sleep for 1.5 of it
     * after a planned standby, which is KioskUtil's 2250 ms pause after the screen went off.
     */
    public static final long REGULAR_TIMEOUT = 1500;

    /**
     * Broadcast after every recorded Wi-Fi state change; ServiceAreaFragment listens for it.
     */
    private static final String WIFI_CONNECTION_CHANGED_ACTION = "de.betterspace.service.wifi.CONNECTION_CHANGED";

    /**
     * These three are handed unchanged to Log.init in onCreate: the file name, a buffer of 1024 ×
     * 1024 = 1,048,576 bytes, and the level.
     */
    private static final String LOG_FILE_NAME = "kiosk.log";
    private static final int LOG_BUFFER_SIZE = 1024 * 1024;
    private static final int LOG_LEVEL = 4;

    /**
     * Only the newest events are kept, so a device that runs for months does not grow the list.
     */
    private static final int MAX_NETWORK_EVENTS = 100;

    /**
     * One minute: acquireTemporaryWakeLock arms the WakeLockReceiver alarm this far ahead of the
     * moment it takes the lock.
     */
    private static final long TEMPORARY_WAKE_LOCK_TIMEOUT = DateUtils.MINUTE_IN_MILLIS;
    /**
     * Repeat period of the CheckInternetAlarmReceiver alarm that scheduleAlarms sets up once at
     * start.
     */
    private static final long CHECK_INTERNET_INTERVAL = DateUtils.MINUTE_IN_MILLIS;
    /**
     * AsyncIrCodeReadTask waits 200 ms and then polls for up to 10 s.
     */
    private static final long IR_READ_TIMEOUT = 15 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Milliseconds for the HttpURLConnection calls in sendInternetLogin and postJson: 10 s to
     * connect, 30 s to wait for data.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Both daily standby alarms target AlarmReceiver and differ only in an extra, which
     * PendingIntent matching ignores; with one shared request code the second getBroadcast would
     * replace the first, so each gets its own.
     */
    private static final int REQUEST_CODE_WAKEUP = 1;
    private static final int REQUEST_CODE_STANDBY = 2;

    /**
     * The places where a rooted device keeps its su binary.
     */
    private static final String[] SU_PATHS = new String[] {
            "/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"
    };

    /**
     * Set as the first step of onCreate; getInstance returns null before that.
     */
    private static AppContext instance;

    /**
     * Null until the first check; the result is kept for the life of the process.
     */
    private static volatile Boolean rootGiven = null;

    /**
     * _handler runs post, postDelayed, the kiosk check loop and the configuration reload;
     * _networkHandler queues every backend and report call, so a configuration load, a heartbeat
     * upload and a report never run at the same time.
     */
    private HandlerThread _handlerThread;
    private Handler _handler;
    private HandlerThread _networkThread;
    private Handler _networkHandler;

    private DatabaseUtil databaseUtil;
    private DocumentDownloader documentDownloader;

    /**
     * Built once in createContentLists and handed out by the getters; each list follows one table
     * of CacheDataProvider.
     */
    private CursorSyncedList<ContentItem> contentItems;
    private CursorSyncedList<MenuItem> menuItems;
    private CursorSyncedList<Language> languages;
    private CursorSyncedList<Product> products;
    private CursorSyncedList<ProductType> productTypes;

    /**
     * wakeLock keeps the screen on for kiosk use, temporaryWakeLock only for the first minute
     * after start, internetWakeLock keeps the CPU awake while the connection is gone.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock temporaryWakeLock;
    private PowerManager.WakeLock internetWakeLock;

    /**
     * Guarded by synchronizing on the list itself: the Wi-Fi receiver appends on the main thread
     * while the getters copy or scan it from any thread.
     */
    private final List<NetworkEvent> networkEvents = new ArrayList<>();

    /**
     * Volatile because the setter and the readers may run on different threads.
     */
    private volatile long lastHeartbeatTime = 0;
    /**
     * The pending heartbeat alarm, as HeartBeatAlarmReceiver armed it last.
     */
    private volatile PendingIntent heartBeatAlarm;
    /**
     * Counts heartbeats within this process: incrementAndGet makes the first one 1, then 2, 3 and
     * so on, and a new process starts again at 1.
     */
    private final AtomicLong heartbeatSequence = new AtomicLong(0);

    /**
     * Volatile so a flag set on one thread is seen by readers on another.
     */
    private volatile boolean launcherStarted = false;

    /**
     * Shared by sendIrCode and readIrCode so only one of them uses the IR module at a time.
     */
    private final Object irLock = new Object();

    /**
     * Started once from onCreate on _handler and then repeats every REGULAR_TIMEOUT (1500 ms) on
     * its own.
     */
    private final Runnable kioskModeCheck = new Runnable() {
        @Override
        public void run() {
            try {
                KioskUtil.handleKioskMode(AppContext.this);
            } catch (Exception e) {
                Log.e(TAG, "handleKioskMode", e);
            }
            // The re-post comes after the catch, so an exception in handleKioskMode is logged and
            // the loop still goes on; nothing else schedules this runnable.
            _handler.postDelayed(this, REGULAR_TIMEOUT);
        }
    };

    /**
     * Reloads only when auto update is on and a code is stored, but always schedules the next run,
     * so switching the setting on later takes effect without a restart.
     */
    private final Runnable configurationReload = new Runnable() {
        @Override
        public void run() {
            String code = PrefUtils.getCode();
            if (PrefUtils.isAutoConfigUpdateActive() && code != null && !code.isEmpty()) {
                Log.v(TAG, "configuration reload");
                loadConfiguration(code);
            }
            scheduleConfigurationReload();
        }
    };

    /**
     * Records every Wi-Fi state change as a NetworkEvent and tells the service area about it.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A broadcast without network info has nothing to record: no event is stored and no
            // service-area broadcast goes out.
            if (networkInfo == null) {
                return;
            }
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            // When the state is CONNECTED but the extra carries no Wi-Fi info, the current
            // connection is read from WifiManager so the event still has the network details; for
            // other states a null wifiInfo is recorded as it is.
            if (wifiInfo == null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiInfo = wifiManager.getConnectionInfo();
                }
            }
            NetworkEvent event = NetworkEvent.create(networkInfo, wifiInfo, LocalDateTime.now());
            Log.v(TAG, "network event: " + event);
            synchronized (networkEvents) {
                networkEvents.add(event);
                // Dropping index 0 removes the oldest: the 101st add removes the first event, so
                // the list stays at the newest 100.
                while (networkEvents.size() > MAX_NETWORK_EVENTS) {
                    networkEvents.remove(0);
                }
            }
            // Sent after the lock is released, so a listener reading getNetworkEvents in response
            // does not wait on the receiver.
            sendBroadcast(new Intent(WIFI_CONNECTION_CHANGED_ACTION));
        }
    };

    @Override
    public void onCreate() {
        // The order below matters: Log writes through PrefUtils, the handlers must exist before
        // scheduleConfigurationReload and the kiosk check post to them, and the content lists
        // exist before any screen asks for them.
        super.onCreate();
        instance = this;

        // PrefUtils first: Log writes its ring-buffer position through it.
        PrefUtils.init(this);
        Log.init(this, LOG_FILE_NAME, LOG_BUFFER_SIZE, LOG_LEVEL);
        Log.i(TAG, "onCreate");

        // Replaces the process-wide handler for uncaught exceptions, used for every thread that
        // has none of its own.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

        // Both loopers start here, before registerReceivers, scheduleAlarms and
        // scheduleConfigurationReload, which reach _handler through this class.
        _handlerThread = new HandlerThread("AppContextThread");
        _handlerThread.start();
        _handler = new Handler(_handlerThread.getLooper());
        _networkThread = new HandlerThread("NetworkThread");
        _networkThread.start();
        _networkHandler = new Handler(_networkThread.getLooper());

        // The static helpers receive the context before the lists, receivers and alarms set up
        // below.
        ApiRequest.init(this);
        NetworkUtil.init(this);
        DatabaseAccessUtil.init(this);

        // The Java image pipeline: the native memory chunks need Fresco's .so files.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
        // A ViewPump with no interceptors added.
        ViewPump.init(ViewPump.builder().build());

        // Created once here and shared through getDatabaseUtil and getDocumentDownloader.
        databaseUtil = new DatabaseUtil(this);
        documentDownloader = new DocumentDownloader(this);

        createContentLists();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference counted: acquire and release may come from several places in any order.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG + " screen");
        wakeLock.setReferenceCounted(false);
        temporaryWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG + " temporary");
        temporaryWakeLock.setReferenceCounted(false);
        // PARTIAL_WAKE_LOCK keeps only the CPU running; the screen may still go off while it is
        // held.
        internetWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + " internet");
        internetWakeLock.setReferenceCounted(false);

        registerReceivers();
        scheduleAlarms();

        // The first kiosk check runs as soon as the looper takes it; each run re-posts itself.
        _handler.post(kioskModeCheck);
        scheduleConfigurationReload();
        // From here on PrefsChangedEvent reaches onEvent; this EventBus finds subscriber methods
        // by the name onEvent.
        EventBus.getDefault().register(this);

        // Sets the wake locks from the stored settings first; the temporary lock then keeps the
        // screen on for one minute whatever those settings say.
        WakeLockUtil.refreshWakeLockState(this);
        acquireTemporaryWakeLock();
    }

    public static AppContext getInstance() {
        return instance;
    }

    // #region setup

    private void createContentLists() {
        // Each list queries its provider URI with the projection of its model class and no
        // selection, sorted by the sequence column where one is given; the lambda turns one cursor
        // row into one object.
        contentItems = CursorSyncedList.create(getContentResolver(), CacheDataProvider.URI_CONTENTITEM,
                MicroOrmProvider.get().getProjection(ContentItem.class), null, null, "sequence",
                cursor -> {
                    ContentItem item = MicroOrmProvider.get().fromCursor(cursor, ContentItem.class);
                    // The file names are provider columns outside the model projection, so they
                    // are read by name after the ORM has mapped the row.
                    item.imageFile = cursor.getString(cursor.getColumnIndex(CacheDataProvider.COLUMN_IMAGE_FILENAME));
                    item.documentFile = cursor.getString(cursor.getColumnIndex(CacheDataProvider.COLUMN_DOCUMENT_FILENAME));
                    return item;
                });
        menuItems = CursorSyncedList.create(getContentResolver(), CacheDataProvider.URI_MENUITEM,
                MicroOrmProvider.get().getProjection(MenuItem.class), null, null, "sequence",
                cursor -> {
                    MenuItem item = MicroOrmProvider.get().fromCursor(cursor, MenuItem.class);
                    item.imageFile = cursor.getString(cursor.getColumnIndex(CacheDataProvider.COLUMN_IMAGE_FILENAME));
                    return item;
                });
        // No sort order: languages come in the order the provider returns them.
        languages = CursorSyncedList.create(getContentResolver(), CacheDataProvider.URI_LANGUAGE,
                MicroOrmProvider.get().getProjection(Language.class), null, null, null,
                cursor -> MicroOrmProvider.get().fromCursor(cursor, Language.class));
        // One row per assignment of a product; contentid and messageid come from the assignment.
        products = CursorSyncedList.create(getContentResolver(), CacheDataProvider.URI_PRODUCT,
                MicroOrmProvider.get().getProjection(Product.class), null, null, "sequence",
                cursor -> {
                    Product product = MicroOrmProvider.get().fromCursor(cursor, Product.class);
                    // getNullableLong keeps an absent column or SQL NULL as null instead of 0, so
                    // a product row without an assignment id has null here.
                    product.contentId = getNullableLong(cursor, "contentid");
                    product.messageId = getNullableLong(cursor, "messageid");
                    return product;
                });
        productTypes = CursorSyncedList.create(getContentResolver(), CacheDataProvider.URI_PRODUCTTYPE,
                MicroOrmProvider.get().getProjection(ProductType.class), null, null, null,
                cursor -> MicroOrmProvider.get().fromCursor(cursor, ProductType.class));
    }

    /**
     * Null when the cursor lacks the column (index -1) or the value is NULL; for NULL, getLong on
     * a SQLite cursor would give 0.
     */
    private static Long getNullableLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * Screen and daydream broadcasts reach only receivers registered in code.
     */
    private void registerReceivers() {
        // Two receivers cover both directions of each change: screen on and off, and daydream
        // started and stopped.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenStateReceiver(), screenFilter);

        IntentFilter dayDreamFilter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        dayDreamFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(new DayDreamStateReceiver(), dayDreamFilter);

        // The receiver is the field above, so the same instance records every Wi-Fi state change
        // for the life of the process.
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Run once from onCreate; fetchConfiguration later re-plans only the heartbeat, restart and
     * standby alarms, not the two repeating ones here.
     */
    private void scheduleAlarms() {
        // Arms the first heartbeat alarm through HeartBeatAlarmReceiver.
        HeartBeatAlarmReceiver.setNewAlarm(this);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The watchdog re-arms the heartbeat chain when it has broken.
            PendingIntent controlIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, HeartBeatAlarmControlReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // Inexact repeating: the system may shift and batch the 15-minute ticks to save power;
            // the first one comes 15 minutes after start.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, controlIntent);

            // The first check runs at once: web screens wait for it (NetworkUtil.isConnected).
            PendingIntent checkInternetIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, CheckInternetAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // The start time of now makes the first check fire at once, then every minute; from
            // KitKat on the system may still deliver repeating alarms inexactly.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    CHECK_INTERNET_INTERVAL, checkInternetIntent);
        } else {
            Log.e(TAG, "scheduleAlarms - alarmManager = null");
        }

        // Both plans read their times from PrefUtils, so they use whatever configuration was
        // stored before this start.
        updateRestartPlan();
        updateWakeUpAndSleepPlan();

        // An alarm time already past is not set again, or it would ring on every start.
        Long alarmTime = PrefUtils.getAlarmTime();
        if (alarmTime != null && alarmTime > System.currentTimeMillis()) {
            setAlarmClock(alarmTime);
        }
    }

    /**
     * Keeps the screen on for a short time after the start, so the kiosk comes up visibly;
     * WakeLockReceiver releases it.
     */
    private void acquireTemporaryWakeLock() {
        // The lock is taken before the alarm is armed, so the screen turns on at once;
        // FLAG_UPDATE_CURRENT with request code 0 replaces a release alarm left from an earlier
        // call.
        temporaryWakeLock.acquire();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent releaseIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, WakeLockReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TEMPORARY_WAKE_LOCK_TIMEOUT, releaseIntent);
        } else {
            Log.e(TAG, "acquireTemporaryWakeLock - alarmManager = null");
        }
    }

    private void scheduleConfigurationReload() {
        // Removing the queued run first keeps exactly one reload pending, however often this is
        // called: from onCreate, after each reload, after a settings change and after each
        // successful configuration.
        _handler.removeCallbacks(configurationReload);
        // The preference is in seconds, like the heartbeat interval.
        _handler.postDelayed(configurationReload, PrefUtils.getConfigurationInterval() * DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * CorePreferenceFragment posts this when the settings screen is left.
     */
    public void onEvent(PrefsChangedEvent event) {
        if (event.isConfigIntervalChanged()) {
            scheduleConfigurationReload();
        }
    }

    /**
     * Called right after the terms were accepted and the permissions granted, before the kiosk
     * starts. Records the launcher the device had, so leaving the kiosk can return to it, and
     * applies the display settings now that writing the system settings may be allowed.
     */
    public void prepareAfterTermsAccepted() {
        Log.v(TAG, "prepareAfterTermsAccepted");
        // Only when none is stored yet, so a launcher recorded earlier or set by the configuration
        // is kept.
        if (PrefUtils.getDefaultLauncherPackage() == null) {
            PrefUtils.setDefaultLauncher(PackageUtil.getPackageOfDefaultLauncher(this));
        }
        // Refreshed again here because the display settings could not be written before the
        // permissions were granted.
        WakeLockUtil.refreshWakeLockState(this);
    }
    // #endregion

    // #region threads
    public boolean post(Runnable runnable) {
        // False when the looper is quitting, in which case the runnable never runs.
        return _handler.post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // The delay counts from now in uptime, so time spent in deep sleep does not count towards
        // it.
        return _handler.postDelayed(runnable, delayMillis);
    }
    // #endregion

    // #region content
    public DatabaseUtil getDatabaseUtil() {
        return databaseUtil;
    }

    public DocumentDownloader getDocumentDownloader() {
        return documentDownloader;
    }

    public CursorSyncedList<ContentItem> getContentItems() {
        return contentItems;
    }

    public CursorSyncedList<MenuItem> getMenuItems() {
        return menuItems;
    }

    public CursorSyncedList<Language> getLanguages() {
        return languages;
    }

    public CursorSyncedList<Product> getProducts() {
        return products;
    }

    public CursorSyncedList<ProductType> getProductTypes() {
        return productTypes;
    }
    // #endregion

    // #region configuration
    /**
     * Stores the code, logs in with it and applies the configuration the server has for it. Every
     * call ends with exactly one ConfigResponseEvent, posted on the network thread. An empty code
     * reloads the stored one. On failure the code stored before is kept.
     */
    public void loadConfiguration(final String code) {
        Log.v(TAG, "loadConfiguration");
        // The whole load runs on the network thread, so it waits behind earlier heartbeats and
        // reports and never blocks the caller.
        _networkHandler.post(() -> {
            ConfigResponseEvent event;
            try {
                event = fetchConfiguration(code);
            } catch (Exception e) {
                Log.e(TAG, "loadConfiguration", e);
                event = new ConfigResponseEvent(false, e.getMessage());
            }
            Log.i(TAG, "loadConfiguration - success: " + event.isSuccess());
            EventBus.getDefault().post(event);
        });
    }

    private ConfigResponseEvent fetchConfiguration(String code) {
        String previousCode = PrefUtils.getCode();
        // Trimmed first: " ABC " is used as "ABC", and a code of only spaces counts as empty and
        // falls back to the stored one.
        String newCode = code != null ? code.trim() : "";
        if (newCode.isEmpty()) {
            newCode = previousCode;
        }
        // Neither a new nor a stored code: nothing is sent, nothing is stored, and the event
        // reports failure without a message.
        if (newCode == null || newCode.isEmpty()) {
            Log.w(TAG, "loadConfiguration - no code");
            return new ConfigResponseEvent(false, null);
        }

        // ApiRequest logs in with the stored code, so it is stored first and the old token dropped.
        PrefUtils.setCode(newCode);
        ApiRequest.resetToken();

        // perform hands any request error to this callback; blockingGet then waits on the network
        // thread for the list of results.
        final AtomicReference<Throwable> error = new AtomicReference<>();
        List<DeviceConfiguration> configurations = ApiRequest.getConfiguration().build()
                .perform(error::set).toList().blockingGet();

        // Three cases count as failure: a request error, no configuration at all, or a null first
        // entry.
        if (error.get() != null || configurations.isEmpty() || configurations.get(0) == null) {
            // Rolls back only when the code changed; reloading the stored code left nothing to
            // undo.
            if (!Objects.equals(previousCode, newCode)) {
                PrefUtils.setCode(previousCode);
                ApiRequest.resetToken();
            }
            // A request error is only logged, while an empty answer for a reachable server is
            // reported as E1002 with the code as detail.
            if (error.get() != null) {
                Log.e(TAG, "loadConfiguration", error.get());
                return new ConfigResponseEvent(false, null);
            }
            sendError(ErrorCode.E1002, newCode, null);
            return new ConfigResponseEvent(false, null);
        }

        // When the server returns several configurations only the first is used.
        DeviceConfiguration configuration = configurations.get(0);
        Log.v(TAG, "loadConfiguration: " + configuration);
        // applyConfiguration may store a code sent by the server in place of the one entered.
        applyConfiguration(configuration);

        // Profile and visit are optional: an empty result leaves the stored ones as they were, but
        // an exception here fails the event although the configuration is already stored.
        List<UserProfile> userProfiles = ApiHelper.getCurrentUserProfile().toList().blockingGet();
        if (!userProfiles.isEmpty()) {
            PrefUtils.setUserProfile(userProfiles.get(0));
        }
        List<Visit> visits = ApiHelper.getCurrentVisit().toList().blockingGet();
        if (!visits.isEmpty()) {
            applyVisit(visits.get(0));
        }

        // The intervals, times and display settings may have changed.
        HeartBeatAlarmReceiver.setNewAlarm(this);
        updateRestartPlan();
        updateWakeUpAndSleepPlan();
        WakeLockUtil.refreshWakeLockState(this);
        // Rescheduled so the possibly new interval counts from now.
        scheduleConfigurationReload();
        // The native screens show the synced cache; outside native mode the sync does nothing.
        if (PrefUtils.isNative()) {
            DataSyncService.requestSync(this);
        }

        return new ConfigResponseEvent(true, null);
    }

    private void applyConfiguration(DeviceConfiguration config) {
        // The server code replaces the entered one only when it is non-empty.
        if (config.getCode() != null && !config.getCode().isEmpty()) {
            PrefUtils.setCode(config.getCode());
        }
        // Each value goes to PrefUtils as received; only the code, the launcher and the time zone
        // are skipped when the server sends null or an empty string.
        PrefUtils.setDisplayTypeId(config.getDisplayTypeId());
        PrefUtils.setDefaultLanguageId(config.getDefaultLanguageId());
        PrefUtils.setLatitude(config.getLatitude());
        PrefUtils.setLongitude(config.getLongitude());
        PrefUtils.setSiteName(config.getSiteName());
        PrefUtils.setRoomName(config.getRoomName());
        PrefUtils.setShowRoomName(config.showRoomName);
        PrefUtils.setIsScreenshotAllowed(config.isAllowScreenshot());
        PrefUtils.setVolumeChangeAllowed(config.isAllowVolumeChange());
        PrefUtils.setScreenOrientation(config.getScreenOrientation());
        PrefUtils.setUrlError(config.getErrorLogUrl());
        PrefUtils.setUrlMonitoring(config.getHeartbeatUrl());
        PrefUtils.setUrlSync(config.getConfigurationUrl());
        PrefUtils.setExitPassword(config.getExitPassword());

        PrefUtils.setSipDomain(config.getSipDomain());
        PrefUtils.setSipRealm(config.getSipRealm());
        PrefUtils.setSipUsername(config.getSipUsername());
        PrefUtils.setSipPassword(config.getSipPassword());
        PrefUtils.setSipNumber(config.getSipNumber());
        PrefUtils.setSipAuthUsername(config.getSipAuthUsername());
        PrefUtils.setSipTransportProtocol(config.getSipTransportProtocol());
        PrefUtils.setSipSrtp(config.getSipSrtp());
        PrefUtils.setSipInternalCallInformation(config.getSipInternalCallInformation());
        PrefUtils.setSipExternalCallInformation(config.getSipExternalCallInformation());
        PrefUtils.setSipKeepAlive(config.getSipKeepAlive());
        PrefUtils.setSipTranslations(config.getSipTranslations());

        PrefUtils.setScreenOnTime(config.getScreenOnTime());
        PrefUtils.setScreenOffTime(config.getScreenOffTime());
        PrefUtils.setTimeoutInterval(config.getInactivityTime());
        // Without a launcher from the server, the one recorded on the device stays.
        if (config.getLauncher() != null && !config.getLauncher().isEmpty()) {
            PrefUtils.setDefaultLauncher(config.getLauncher());
        }
        PrefUtils.setHeartBeatInterval(config.getHeartbeatInterval());
        PrefUtils.setConfigurationInterval(config.getConfigurationInterval());
        PrefUtils.setStartOnBoot(config.isStartOnBoot());
        PrefUtils.setKioskWebsite(config.getStartPageUrl());
        PrefUtils.setRestartTime(config.getRestartTime());
        PrefUtils.setReboot(config.getReboot());
        PrefUtils.setHeadsetPackageName(config.getHeadsetPlugPackage());
        PrefUtils.setInternetLoginUrl(config.getInternetLoginUrl());
        PrefUtils.setCaptivePortalUrl(config.getCaptivePortalUrl());
        PrefUtils.setCheckInternetUrl(config.getCheckInternetUrl());

        PrefUtils.setDisplayAlwaysOn(config.isPreventScreenOff());
        PrefUtils.setKeepDisplayOnDependingOnPower(config.isPreventScreenOffDependsOnPower());
        PrefUtils.setKeepDisplayOnDarkScreen(config.isKeepScreenOnDarkScreen());
        PrefUtils.setScreenTimeout(config.getScreenTimeout());
        PrefUtils.setScreenBrightness(config.getScreenBrightness());
        PrefUtils.setIsProgressBarVisible(config.isShowProgressBar());
        PrefUtils.setUserAgent(config.getBrowserUserAgent());
        PrefUtils.setBrowserEngine(config.getBrowserEngine());
        PrefUtils.setAudioConfiguration(config.getAudioInfo());
        // Null when the server sends no end date.
        PrefUtils.setDoNotDisturb(config.getDoNotDisturbEndDate() != null ? config.getDoNotDisturbEndDate().getTime() : null);

        PrefUtils.setBackgroundColor1(config.getBackgroundColor1());
        PrefUtils.setBackgroundColor2(config.getBackgroundColor2());
        PrefUtils.setAccentColor(config.getAccentColor());
        PrefUtils.setThemeCode(config.themeCode);
        PrefUtils.setStartPageTilesPerRow(config.startPageTilesPerRow);
        PrefUtils.setThemeIsDark(config.themeIsDark);
        PrefUtils.setRoundedCorners(config.roundedCorners);

        PrefUtils.setHideSystemNavigation(config.isHideSystemNavigation());
        PrefUtils.setHideSystemNavigationOnWebsites(config.isHideSystemNavigationOnWebsites());
        PrefUtils.setShowBrowserUrl(config.isShowBrowserUrl());
        PrefUtils.setNative(config.isNative());
        PrefUtils.setDayDream(config.isDayDream());
        PrefUtils.setDayDreamDependsOnPower(config.isDayDreamDependsOnPower());
        PrefUtils.setLogoDocumentUuid(config.getLogoDocumentUuid());
        PrefUtils.setTest(config.isTest());
        PrefUtils.setReconnectWifi(config.isReconnectWifi());

        PrefUtils.setPhoneSpeedDialConfigurations(config.getPhoneSpeedDialConfigurations());
        // The flag for deleting extra Wi-Fi networks travels with the list to PrefUtils.
        PrefUtils.setWifiConfigurations(config.getWifiConfigurations(), config.isDeleteAdditionalWifiConfigurations());
        PrefUtils.setAppAuthorizationConfigurations(config.getAppAuthorizationConfigurations());
        if (config.getContentTypeConfigurations() != null) {
            // One preference per content type; types missing from this list keep whatever package
            // was stored for them before.
            for (ContentTypeConfiguration contentType : config.getContentTypeConfigurations()) {
                PrefUtils.setContentTypePackageName(contentType.getContentType(), contentType.getPackageName());
            }
        }
        if (config.getAppConfigurations() != null) {
            // One timeout per package; packages missing from the list keep their stored timeout.
            for (ApplicationConfiguration app : config.getAppConfigurations()) {
                PrefUtils.setAppTimeout(app.getPackageName(), app.getTimeout());
            }
        }

        // The device clock follows the site's time zone; setting it needs a system permission.
        if (config.getTimeZoneId() != null && !config.getTimeZoneId().isEmpty()) {
            // setTimeZone also throws for an unknown id; the failure is only logged, and every
            // other setting was already stored above.
            try {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.setTimeZone(config.getTimeZoneId());
            } catch (Exception e) {
                Log.e(TAG, "setTimeZone " + config.getTimeZoneId(), e);
            }
        }
    }

    /**
     * Called only with the first visit the server returned; every field is copied, null ones
     * included.
     */
    private void applyVisit(Visit visit) {
        Log.v(TAG, "applyVisit: " + visit);
        PrefUtils.setVisitApartmentUuid(visit.apartmentUuid);
        PrefUtils.setVisitApartmentName(visit.apartmentName);
        PrefUtils.setVisitEmail(visit.email);
        PrefUtils.setVisitFirstName(visit.firstName);
        PrefUtils.setVisitLastName(visit.lastName);
        PrefUtils.setVisitSalutationName(visit.salutationName);
        PrefUtils.setVisitSiteUuid(visit.siteUuid);
        PrefUtils.setVisitWelcomeMessageRead(visit.welcomeMessageRead);
    }
    // #endregion

    // #region heartbeat
    /**
     * Keeps a heartbeat of the current device state in the heartbeat table, then posts every
     * stored one and deletes those the server accepted. Heartbeats that could not be sent stay for
     * the next call.
     */
    public void sendHeartbeat(final String reason) {
        Log.v(TAG, "sendHeartbeat: " + reason);
        // The time is taken on the caller's thread, so the heartbeat records when it was asked
        // for, not when the network queue reached it.
        final LocalDateTime date = LocalDateTime.now();
        _networkHandler.post(() -> {
            try {
                Heartbeat heartbeat = createHeartbeat(reason, date);
                ContentValues values = MicroOrmProvider.get().toContentValues(heartbeat);
                // The table numbers the rows itself; an _id of 0 would replace the last one.
                values.remove("_id");
                // The row is stored before any upload, so a failed post leaves it for the next
                // call.
                getContentResolver().insert(CacheDataProvider.URI_HEARTBEAT, values);

                // Runs on the same network thread right after the insert, so the new heartbeat
                // goes out together with any rows earlier failures left.
                postStoredHeartbeats();
            } catch (Exception e) {
                Log.e(TAG, "sendHeartbeat", e);
            }
        });
    }

    private Heartbeat createHeartbeat(String reason, LocalDateTime date) {
        Heartbeat heartbeat = new Heartbeat();
        heartbeat.setDate(date);
        heartbeat.setReason(reason);
        // 1, 2, 3 and so on within this process; a restart starts again at 1.
        heartbeat.setSequence(heartbeatSequence.incrementAndGet());
        // Milliseconds since boot, deep sleep included.
        heartbeat.setUptime(SystemClock.elapsedRealtime());
        heartbeat.setScreenOn(KioskState.isScreenOn());
        heartbeat.setOffline(!NetworkUtil.isConnected());

        BatteryInfo batteryInfo = ChargingUtil.getBatteryStatus(this);
        if (batteryInfo != null) {
            heartbeat.setBatteryLevel(batteryInfo.getBatteryLevel());
            heartbeat.setBatteryCharging(batteryInfo.isCharging());
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        // A network id of -1 means no configured network is connected; the Wi-Fi fields then stay
        // unset.
        if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
            heartbeat.setWifiSsid(wifiInfo.getSSID());
            heartbeat.setWifiBssid(wifiInfo.getBSSID());
            // The RSSI in dBm, as ScanResult.level reports it.
            heartbeat.setWifiSignalLevel((double) wifiInfo.getRssi());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // WifiInfo.getFrequency exists only from Lollipop on; older devices send no
                // frequency.
                heartbeat.setWifiFrequency(wifiInfo.getFrequency());
            }
            heartbeat.setNetworkAddress(formatIpAddress(wifiInfo.getIpAddress()));
        }
        return heartbeat;
    }

    private void postStoredHeartbeats() {
        // Without a code nothing is posted; the rows stay and go out with the first heartbeat
        // after a code is stored.
        if (PrefUtils.getCode() == null) {
            Log.v(TAG, "postStoredHeartbeats - no code, heartbeats stay stored");
            return;
        }

        List<Heartbeat> heartbeats = new ArrayList<>();
        // Sorted by _id, so the list is oldest first.
        Cursor cursor = getContentResolver().query(CacheDataProvider.URI_HEARTBEAT,
                MicroOrmProvider.get().getProjection(Heartbeat.class), null, null, "_id");
        if (cursor != null) {
            heartbeats.addAll(MicroOrmProvider.get().listFromCursor(cursor, Heartbeat.class));
            cursor.close();
        }
        if (heartbeats.isEmpty()) {
            return;
        }

        final AtomicReference<Throwable> error = new AtomicReference<>();
        List<JsonObject> results = ApiHelper.createHeartbeats(heartbeats, error::set).toList().blockingGet();
        // A request error keeps every row for the next call.
        if (error.get() != null) {
            Log.w(TAG, "postStoredHeartbeats - kept " + heartbeats.size() + ": " + error.get());
            return;
        }
        // No error but no result also counts as failure: E1004 is reported and the rows stay.
        if (results.isEmpty()) {
            Log.e(TAG, ErrorCode.E1004.message);
            sendError(ErrorCode.E1004, null, null);
            return;
        }

        // The delete covers exactly the ids read above: ids 4, 5 and 7 give "_id IN (?,?,?)" with
        // the args "4", "5", "7".
        String[] ids = new String[heartbeats.size()];
        String[] placeholders = new String[heartbeats.size()];
        for (int i = 0; i < heartbeats.size(); i++) {
            ids[i] = String.valueOf(heartbeats.get(i).getId());
            placeholders[i] = "?";
        }
        int deleted = getContentResolver().delete(CacheDataProvider.URI_HEARTBEAT,
                "_id IN (" + TextUtils.join(",", placeholders) + ")", ids);
        Log.v(TAG, "postStoredHeartbeats - sent and deleted: " + deleted);
    }

    public void setHeartBeatAlarm(PendingIntent alarmIntent) {
        heartBeatAlarm = alarmIntent;
    }

    public void setLastHeartbeatTime(long time) {
        lastHeartbeatTime = time;
    }

    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }
    // #endregion

    // #region reports
    /**
     * Posts the error with its detail and stack trace to the error URL of the configuration.
     */
    public void sendError(final ErrorCode errorCode, final String detail, final Throwable throwable) {
        // Logged at once on the caller's thread; the upload waits in the network queue.
        Log.e(TAG, "sendError: " + errorCode + " " + errorCode.message + " (" + detail + ")", throwable);
        final LocalDateTime date = LocalDateTime.now();
        _networkHandler.post(() -> {
            // Each report holds the code and date from createReport plus the error name, its
            // message, the detail and the trace.
            JsonObject report = createReport(date);
            report.addProperty("ErrorCode", errorCode.name());
            report.addProperty("Message", errorCode.message);
            report.addProperty("Detail", detail);
            // Without a throwable the property is JSON null.
            report.addProperty("StackTrace", throwable != null ? android.util.Log.getStackTraceString(throwable) : null);
            postJson(PrefUtils.getUrlError(), report);
        });
    }

    /**
     * Posts the app's log buffer to the error URL of the configuration.
     */
    public void sendLogCat() {
        Log.v(TAG, "sendLogCat");
        final LocalDateTime date = LocalDateTime.now();
        _networkHandler.post(() -> {
            JsonObject report = createReport(date);
            // The whole log buffer goes in as one string property.
            report.addProperty("LogCat", Log.readAll());
            postJson(PrefUtils.getUrlError(), report);
        });
    }

    /**
     * Posts audio, Wi-Fi and memory state to the monitoring URL of the configuration.
     */
    public void sendSystemInfo() {
        Log.v(TAG, "sendSystemInfo");
        final LocalDateTime date = LocalDateTime.now();
        _networkHandler.post(() -> {
            JsonObject report = createReport(date);
            // Each part is serialised by the shared Gson instance into a nested JSON object.
            report.add("AudioInfo", GsonProvider.get().toJsonTree(readAudioInfo()));
            report.add("WifiState", GsonProvider.get().toJsonTree(readWifiState()));
            report.add("MemoryInfo", GsonProvider.get().toJsonTree(readMemoryInfo()));
            postJson(PrefUtils.getUrlMonitoring(), report);
        });
    }

    /**
     * The date is the one the caller captured, serialised by the shared Gson instance as a
     * LocalDateTime.
     */
    private JsonObject createReport(LocalDateTime date) {
        JsonObject report = new JsonObject();
        report.addProperty("Code", PrefUtils.getCode());
        report.add("Date", GsonProvider.get().toJsonTree(date, LocalDateTime.class));
        return report;
    }

    private AudioInfo readAudioInfo() {
        AudioInfo audioInfo = new AudioInfo();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Each field is left unset when AudioManager is not available.
            audioInfo.setWiredHeadsetOn(audioManager.isWiredHeadsetOn());
            audioInfo.setMusicActive(audioManager.isMusicActive());
            audioInfo.setMicrophoneMute(audioManager.isMicrophoneMute());
            audioInfo.setSpeakerphoneOn(audioManager.isSpeakerphoneOn());
            audioInfo.setMusicVolume(getVolume(audioManager, AudioManager.STREAM_MUSIC));
            audioInfo.setNotificationVolume(getVolume(audioManager, AudioManager.STREAM_NOTIFICATION));
            audioInfo.setAlarmVolume(getVolume(audioManager, AudioManager.STREAM_ALARM));
            audioInfo.setSystemVolume(getVolume(audioManager, AudioManager.STREAM_SYSTEM));
            audioInfo.setVoiceCallVolume(getVolume(audioManager, AudioManager.STREAM_VOICE_CALL));
            audioInfo.setRingVolume(getVolume(audioManager, AudioManager.STREAM_RING));
            audioInfo.setDtmfVolume(getVolume(audioManager, AudioManager.STREAM_DTMF));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // STREAM_ACCESSIBILITY exists only from Android O on.
                audioInfo.setAccessibilityVolume(getVolume(audioManager, AudioManager.STREAM_ACCESSIBILITY));
            }
        }
        return audioInfo;
    }

    /**
     * Percent of the stream's maximum, the scale the configuration sets volumes in.
     */
    private static Double getVolume(AudioManager audioManager, int stream) {
        // Volume 5 of max 15 gives 100.0 × 5 / 15 ≈ 33.3; the 100.0 makes the division floating
        // point, and a stream with max 0 gives null instead of dividing by zero.
        int max = audioManager.getStreamMaxVolume(stream);
        return max > 0 ? 100.0 * audioManager.getStreamVolume(stream) / max : null;
    }

    private WifiState readWifiState() {
        WifiState wifiState = new WifiState();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        // Unlike createHeartbeat, this fills the fields even when no network is connected.
        if (wifiInfo != null) {
            wifiState.bssid = wifiInfo.getBSSID();
            wifiState.ssid = wifiInfo.getSSID();
            // The raw int as WifiInfo gives it, not the dotted form formatIpAddress builds.
            wifiState.ipAddress = wifiInfo.getIpAddress();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wifiState.frequency = wifiInfo.getFrequency();
            }
            wifiState.signalLevel = wifiInfo.getRssi();
        }
        return wifiState;
    }

    private static MemoryInfo readMemoryInfo() {
        Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
        // Debug.getMemoryInfo fills the struct for this process; the values are in kB.
        Debug.getMemoryInfo(debugInfo);
        MemoryInfo memoryInfo = new MemoryInfo();
        memoryInfo.setDalvikPss(debugInfo.dalvikPss);
        memoryInfo.setDalvikPrivateDirty(debugInfo.dalvikPrivateDirty);
        memoryInfo.setDalvikSharedDirty(debugInfo.dalvikSharedDirty);
        memoryInfo.setNativePss(debugInfo.nativePss);
        memoryInfo.setNativePrivateDirty(debugInfo.nativePrivateDirty);
        memoryInfo.setNativeSharedDirty(debugInfo.nativeSharedDirty);
        memoryInfo.setOtherPss(debugInfo.otherPss);
        memoryInfo.setOtherPrivateDirty(debugInfo.otherPrivateDirty);
        memoryInfo.setOtherSharedDirty(debugInfo.otherSharedDirty);
        return memoryInfo;
    }

    /**
     * Writes the memory use of the process (in kB) to the log.
     */
    public void logMemory() {
        try {
            // The same snapshot sendSystemInfo reports, here only written to the log; a failure is
            // logged and nothing is thrown.
            MemoryInfo memoryInfo = readMemoryInfo();
            Log.i(TAG, String.format("memory: dalvik pss %d dirty %d/%d, native pss %d dirty %d/%d, other pss %d dirty %d/%d",
                    memoryInfo.getDalvikPss(), memoryInfo.getDalvikPrivateDirty(), memoryInfo.getDalvikSharedDirty(),
                    memoryInfo.getNativePss(), memoryInfo.getNativePrivateDirty(), memoryInfo.getNativeSharedDirty(),
                    memoryInfo.getOtherPss(), memoryInfo.getOtherPrivateDirty(), memoryInfo.getOtherSharedDirty()));
        } catch (Exception e) {
            Log.e(TAG, "logMemory", e);
        }
    }

    /**
     * Logs in at a captive portal by calling the configured internet-login URL.
     */
    public void sendInternetLogin(final String url) {
        Log.v(TAG, "sendInternetLogin: " + url);
        // Runs on the network thread as a plain GET, the default method.
        _networkHandler.post(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // Redirects within one protocol are followed, so connection.getURL() shows where
                // the request ended.
                connection.setInstanceFollowRedirects(true);
                // getResponseCode sends the request and waits for the answer; the body is never
                // read, and only the status and final URL are logged.
                int status = connection.getResponseCode();
                Log.i(TAG, "sendInternetLogin - status " + status + " at " + connection.getURL());
            } catch (Exception e) {
                Log.e(TAG, "sendInternetLogin", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Runs on the network thread. A missing URL (no configuration yet) sends nothing.
     */
    private void postJson(String url, JsonObject body) {
        // An empty URL is treated like a missing one.
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "postJson - no url configured");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is written as UTF-8, matching the charset in this header.
            connection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Reading the status completes the exchange; any status is only logged, so an error
            // status ends the attempt like a success.
            int status = connection.getResponseCode();
            Log.v(TAG, "postJson - status " + status + " from " + url);
        } catch (Exception e) {
            Log.e(TAG, "postJson " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    // #endregion

    // #region wake locks
    public void acquireWakeLock() {
        Log.v(TAG, "acquireWakeLock");
        // Without a timeout the lock stays until releaseWakeLock or goToSleep; since it is not
        // reference counted, one release ends any number of acquires.
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        Log.v(TAG, "releaseWakeLock");
        // Releasing only a held lock lets callers invoke this any number of times.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public boolean isWakeLockHeld() {
        return wakeLock.isHeld();
    }

    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public void releaseTemporaryWakeLock() {
        Log.v(TAG, "releaseTemporaryWakeLock");
        if (temporaryWakeLock.isHeld()) {
            temporaryWakeLock.release();
        }
    }

    /**
     * Keeps the CPU and Wi-Fi running while the internet is gone, so the checks go on.
     */
    public void acquireInternetWakeLock() {
        // Checked first so repeated calls log once and acquire once.
        if (!internetWakeLock.isHeld()) {
            Log.v(TAG, "acquireInternetWakeLock");
            internetWakeLock.acquire();
        }
    }

    public void releaseInternetWakeLock() {
        if (internetWakeLock.isHeld()) {
            Log.v(TAG, "releaseInternetWakeLock");
            internetWakeLock.release();
        }
    }

    /**
     * Lets the screen go dark: as a planned standby, without the auto-sleep setting that
     * WakeLockUtil.doStandby asks for.
     */
    public void goToSleep() {
        Log.i(TAG, "goToSleep");
        releaseTemporaryWakeLock();
        // With KeepDisplayOnDarkScreen the wake lock stays and BrowserActivity is told to darken
        // the screen; otherwise the lock goes and the screen may turn off after the short extra
        // time ON_AFTER_RELEASE gives.
        if (PrefUtils.isKeepDisplayOnDarkScreen()) {
            sendBroadcast(new Intent(BrowserActivity.ACTION_SCREEN_OFF));
        } else {
            releaseWakeLock();
            KioskState.resetGraceTime();
        }
    }
    // #endregion

    // #region alarms
    /**
     * Plans the next wake-up and standby at the configured seconds of the day. A time that is not
     * set cancels its alarm. AlarmReceiver runs this again after each one.
     */
    public void updateWakeUpAndSleepPlan() {
        Log.v(TAG, "updateWakeUpAndSleepPlan");
        // When auto-on is off, null is passed and the wake-up alarm is cancelled.
        Intent wakeupIntent = new Intent(this, AlarmReceiver.class).putExtra("standbyMode", "wakeup");
        setDailyAlarm(PendingIntent.getBroadcast(this, REQUEST_CODE_WAKEUP, wakeupIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                PrefUtils.isDisplayAutoOn() ? PrefUtils.getDisplayAutoOnTime() : null);

        // The same for standby: with auto-sleep off, the standby alarm is cancelled.
        Intent standbyIntent = new Intent(this, AlarmReceiver.class).putExtra("standbyMode", "standby");
        setDailyAlarm(PendingIntent.getBroadcast(this, REQUEST_CODE_STANDBY, standbyIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                PrefUtils.isDisplayAutoSleep() ? PrefUtils.getDisplayAutoOffTime() : null);
    }

    private void updateRestartPlan() {
        // Request code 0 like the other broadcasts here, but the receiver class differs, so this
        // stays a separate PendingIntent; a null restart time cancels the restart.
        setDailyAlarm(PendingIntent.getBroadcast(this, 0, new Intent(this, RestartAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT),
                PrefUtils.getRestartTime());
    }

    /**
     * Null cancels the alarm clock.
     */
    public void setAlarmClock(Long time) {
        Log.v(TAG, "setAlarmClock: " + time);
        // Every call replaces the one alarm-clock alarm, since the same intent and request code
        // give the same PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmClockReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        setExactAlarm(alarmIntent, time);
    }

    /**
     * Sets the alarm to the next time the day reaches secondsOfDay, or cancels it for null or a
     * negative value.
     */
    private void setDailyAlarm(PendingIntent alarmIntent, Integer secondsOfDay) {
        Long time = null;
        if (secondsOfDay != null && secondsOfDay >= 0) {
            // Calendar.getInstance uses the device time zone, so the alarm follows the wall clock
            // that applyConfiguration may have set.
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // For 25,200 s (07:00) at 08:30, midnight plus 25,200 s is 07:00 today, not after now,
            // so a day is added and the alarm is 07:00 tomorrow; at 06:30 it stays today.
            calendar.add(Calendar.SECOND, secondsOfDay);
            // <= also moves a time equal to now to tomorrow, so the alarm never fires at the very
            // moment it is set.
            if (calendar.getTimeInMillis() <= now) {
                // DAY_OF_YEAR rolls into the next year, so 31 December plus one day becomes 1
                // January.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            time = calendar.getTimeInMillis();
        }
        setExactAlarm(alarmIntent, time);
    }

    private void setExactAlarm(PendingIntent alarmIntent, Long time) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "setExactAlarm - alarmManager = null");
            return;
        }
        // Cancelling first means a null time only cancels, and any new time replaces the old
        // alarm.
        alarmManager.cancel(alarmIntent);
        if (time == null) {
            return;
        }
        // setExactAndAllowWhileIdle (API 23) fires in Doze too; from KitKat set became inexact, so
        // setExact is used there; before KitKat set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }
    }
    // #endregion

    // #region device
    /**
     * Starts the app anew: KioskActivity through an alarm, then the process ends.
     */
    public void restart() {
        Log.i(TAG, "restart");
        // The flags start a fresh task with KioskActivity at its root.
        Intent intent = new Intent(this, KioskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Plain RTC, no wakeup; the alarm outlives the process, so KioskActivity starts about 750
        // ms after the kill below; FLAG_CANCEL_CURRENT dropped any earlier pending start.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 750, pendingIntent);
        Process.killProcess(Process.myPid());
    }

    /**
     * The planned restart: the device reboots when the configuration asks for it and root is
     * given, otherwise the app restarts.
     */
    public void restartOrReboot() {
        // isReboot is checked first, so without a configured reboot su is never asked.
        if (PrefUtils.isReboot() && isRootGiven()) {
            reboot();
        } else {
            restart();
        }
    }

    public void reboot() {
        Log.i(TAG, "reboot");
        // The su reboot is tried first; if root is missing or the command fails,
        // PowerManager.reboot is tried and its exception is logged.
        if (isRootGiven() && executeShellCommand("reboot", true, 10)) {
            return;
        }
        try {
            // Only allowed for system apps.
            ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
        } catch (Exception e) {
            Log.e(TAG, "reboot", e);
        }
    }

    /**
     * Grants a permission through the package manager as root.
     */
    public void grantPermission(String packageName, String permission) {
        // Runs even without root: executeShellCommand then finds no su and returns false.
        boolean granted = executeShellCommand("pm grant " + packageName + " " + permission, true, 10);
        // Usage access is an app operation; isUsagePermissionSet reads the operation's mode.
        if (android.Manifest.permission.PACKAGE_USAGE_STATS.equals(permission)) {
            // The appops call is the left operand of ||, so it always runs, and granted stays true
            // if either command succeeded.
            granted = executeShellCommand("appops set " + packageName + " GET_USAGE_STATS allow", true, 10) || granted;
        }
        Log.i(TAG, "grantPermission " + permission + ": " + granted);
    }

    /**
     * Usage access, which KioskUtil needs to find the app in the foreground.
     */
    public boolean isUsagePermissionSet() {
        // Before Lollipop there is no usage access to grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT means the operation follows the permission, so the permission grant
        // decides; an explicit mode decides on its own.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public boolean wasLauncherStarted() {
        return launcherStarted;
    }

    public void setLauncherStarted(boolean launcherStarted) {
        this.launcherStarted = launcherStarted;
    }

    /**
     * Sends a learned IR code through the IR module. Returns once the code is written.
     */
    public void sendIrCode(byte[] code) {
        // Null and empty codes return before the lock is taken.
        if (code == null || code.length == 0) {
            Log.w(TAG, "sendIrCode - no code");
            return;
        }
        synchronized (irLock) {
            ITg tg = null;
            try {
                tg = new ETIO();
                // The open result arrives through this callback; a negative value is only logged
                // and the write is still tried.
                tg.open(new IFinish() {
                    public void OpenCallbk(int result) {
                        if (result < 0) Log.e(TAG, "sendIrCode - open: " + result);
                    }
                });
                // The count of bytes written is only logged, not checked against the code length.
                int written = tg.write(code, code.length);
                Log.v(TAG, "sendIrCode - written: " + written);
            } catch (Exception e) {
                Log.e(TAG, "sendIrCode", e);
            } finally {
                // Closed in every case, even after a failed open or write; a failing close is
                // logged too.
                if (tg != null) {
                    try {
                        tg.close();
                    } catch (Exception e) {
                        Log.e(TAG, "sendIrCode - close", e);
                    }
                }
            }
        }
    }

    /**
     * Learns one IR code and returns it, or null when none arrived. Blocks the calling thread, so
     * it must not be the main thread.
     */
    public byte[] readIrCode() {
        // Holding irLock while waiting means sendIrCode blocks until this read returns, for up to
        // 15 s.
        synchronized (irLock) {
            try {
                // On the thread pool, so this thread only waits; a timeout, interruption or
                // failure of the task is logged and gives null.
                return new AsyncIrCodeReadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        .get(IR_READ_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.e(TAG, "readIrCode", e);
                return null;
            }
        }
    }
    // #endregion

    // #region network
    /**
     * The recorded Wi-Fi state changes, oldest first.
     */
    public List<NetworkEvent> getNetworkEvents() {
        synchronized (networkEvents) {
            // A copy, so callers can iterate while the receiver keeps adding.
            return new ArrayList<>(networkEvents);
        }
    }

    public NetworkEvent getLastNetworkEvent() {
        synchronized (networkEvents) {
            // Null before the first recorded Wi-Fi broadcast.
            return networkEvents.isEmpty() ? null : networkEvents.get(networkEvents.size() - 1);
        }
    }

    public NetworkEvent getLastNetworkEvent(NetworkInfo.State state) {
        synchronized (networkEvents) {
            // Scans newest to oldest, so the latest event in that state wins; null when none of
            // the kept events is in it.
            for (int i = networkEvents.size() - 1; i >= 0; i--) {
                if (networkEvents.get(i).networkInfo.getState() == state) {
                    return networkEvents.get(i);
                }
            }
            return null;
        }
    }

    /**
     * The MAC address of the interface, e.g. "wlan0", as "AA:BB:CC:DD:EE:FF", or null when the
     * interface or its address is not available.
     */
    public static String getHardwareAddress(String interfaceName) {
        try {
            // An unknown interface name gives null here and so a null result.
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] address = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (address == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // With a byte argument %02X prints two unsigned hex digits, so (byte) 0xAB becomes
                // "AB" and not a negative number.
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            Log.e(TAG, "getHardwareAddress " + interfaceName, e);
            return null;
        }
    }

    private static String formatIpAddress(int ipAddress) {
        return String.format("%d.%d.%d.%d", ipAddress & 0xFF, ipAddress >> 8 & 0xFF, ipAddress >> 16 & 0xFF, ipAddress >> 24 & 0xFF);
    }
    // #endregion

    // #region root
    /**
     * True when the device has su and it grants uid 0. Checked once; the su call may wait for the
     * user to allow it, so the first call should not come from the main thread.
     */
    public static boolean isRootGiven() {
        // Output such as "uid=0(root) gid=0(root)" means root; a missing su, a refusal or a
        // timeout gives false, which is cached too, so a later grant needs a new process.
        if (rootGiven == null) {
            boolean given = false;
            String su = findSu();
            if (su != null) {
                String output = runCommand(new String[] { su, "-c", "id" }, 10);
                given = output != null && output.contains("uid=0");
            }
            Log.i(TAG, "isRootGiven: " + given);
            rootGiven = given;
        }
        return rootGiven;
    }

    /**
     * Runs the command through sh, or through su when asRoot, and waits at most timeoutSeconds.
     * True when it ended with exit code 0.
     */
    public static boolean executeShellCommand(String command, boolean asRoot, int timeoutSeconds) {
        Log.v(TAG, "executeShellCommand: " + command + " root: " + asRoot);
        // sh is resolved through the PATH; su is taken from the first existing path in SU_PATHS.
        String shell = asRoot ? findSu() : "sh";
        if (shell == null) {
            Log.w(TAG, "executeShellCommand - no su");
            return false;
        }
        // The output is dropped; only success, a non-null result, counts.
        return runCommand(new String[] { shell, "-c", command }, timeoutSeconds) != null;
    }

    private static String findSu() {
        // The first existing path in list order wins.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Returns the output of the command when it ended with exit code 0 within the time, else null.
     */
    private static String runCommand(String[] command, int timeoutSeconds) {
        java.lang.Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing stdin at once tells the command that no input will come.
            process.getOutputStream().close();
            // Comparing by difference keeps the deadline check right even when nanoTime wraps
            // around.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
            Integer exitValue = null;
            while (exitValue == null) {
                try {
                    // exitValue throws IllegalThreadStateException while the process runs; polling
                    // every 100 ms, a 10 s timeout allows about 100 polls.
                    exitValue = process.exitValue();
                } catch (IllegalThreadStateException running) {
                    if (System.nanoTime() - deadline > 0) {
                        Log.w(TAG, "runCommand - timeout: " + Arrays.toString(command));
                        // On timeout null is returned and the finally block destroys the process.
                        return null;
                    }
                    Thread.sleep(100);
                }
            }
            StringBuilder output = new StringBuilder();
            // Read only after exit; stderr is merged into this stream by redirectErrorStream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            reader.close();
            Log.v(TAG, "runCommand - exit " + exitValue + ": " + output);
            // A non-zero exit gives null even when there was output.
            return exitValue == 0 ? output.toString() : null;
        } catch (Exception e) {
            Log.e(TAG, "runCommand " + Arrays.toString(command), e);
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
    // #endregion
}
