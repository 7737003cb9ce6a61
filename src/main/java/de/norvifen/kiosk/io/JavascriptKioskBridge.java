/*
 * Exposes device functions to JavaScript in a web page, with each public method annotated for both
 * the platform WebView and the Crosswalk bridge. Calls arrive with string arguments, which are
 * parsed here and passed on to AudioManager, PrefUtils, LocaleHelper, the EventBus or the
 * application's AppContext. Only the volume, a fixed version number and infrared codes are
 * returned to the page. Volumes are exchanged as percentages of each stream's maximum, and
 * infrared codes as hex strings converted by the two private helpers at the end.
 */
package de.norvifen.kiosk.io;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ShowExternalWebsiteNoteEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xwalk.core.XWalkCookieManager;

public class JavascriptKioskBridge {

    public static final String CLASS_NAME = "KioskUtils";
    private static final String TAG = LogUtils.makeLogTag(JavascriptKioskBridge.class);
    private Context context;

    public JavascriptKioskBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void startApp(String packageName) {
        Log.v(TAG, "open external app: " + packageName);
        KioskUtil.gotoExternalApp(context, packageName);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void playBeep() {
        Log.v(TAG, "playBeep");
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (amanager != null) {
            amanager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        } else {
            Log.e(TAG, "playBeep - audioManager = null");
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int getVersion() {
        Log.v(TAG, "getVersion");
        return 127;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void log(String msg) {
        Log.v(TAG, "log");
        Log.d(TAG, msg);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void showExternalWebsiteNote() {
        Log.v(TAG, "showExternalWebsiteNote");
        EventBus.getDefault().post(new ShowExternalWebsiteNoteEvent(true));
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setLanguage(String locale) {
        Log.v(TAG, "setLanguage " + locale);
        LocaleHelper.setLocale(context, locale);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void goToSleep() {
        Log.v(TAG, "goToSleep");
        ((AppContext) context.getApplicationContext()).goToSleep();
    }

    /**
     * Matching ignores case, so "Alarm" selects STREAM_ALARM; null or an unknown name keeps the
     * STREAM_MUSIC default.
     */
    private int getStream(String stream) {
        int streamID = AudioManager.STREAM_MUSIC;
        if (stream != null) {
            switch (stream.toLowerCase()) {
                case "music":
                    streamID = AudioManager.STREAM_MUSIC;
                    break;
                case "system":
                    streamID = AudioManager.STREAM_SYSTEM;
                    break;
                case "notification":
                    streamID = AudioManager.STREAM_NOTIFICATION;
                    break;
                case "alarm":
                    streamID = AudioManager.STREAM_ALARM;
                    break;
                case "dtmf":
                    streamID = AudioManager.STREAM_DTMF;
                    break;
            }
        }
        return streamID;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public double getVolume(String stream) {
        Log.v(TAG, "getVolume(" + stream + ")");
        double v = 0;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int streamID = getStream(stream);
            double vmax = audioManager.getStreamMaxVolume(streamID);
            double vcur = audioManager.getStreamVolume(streamID);
            // Scales the stream's own step count to 0 to 100; for example, a maximum of 15 and a
            // current level of 6 give 40.0. Without an AudioManager the page gets 0.
            v = 100 / vmax * vcur;
        } else {
            Log.e(TAG, "getVolume - audioManager = null");
        }
        return v;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setVolume(String stream, String volume) {
        Log.v(TAG, "setVolume(" + stream + ", " + volume + ")");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int streamID = getStream(stream);
            int vmax = audioManager.getStreamMaxVolume(streamID);
            double volumeToSet = Double.parseDouble(volume);
            // The inverse scaling is truncated to a whole step: on a 15-step stream "40" gives
            // 6.0, so 6, and "50" gives 7.5, so 7, which means a read after a write can return
            // less than was set. Flags 0 means no volume UI is shown. A null or non-numeric volume
            // makes parseDouble throw.
            audioManager.setStreamVolume(streamID, (int) ((vmax / 100.0) * volumeToSet), 0);
        } else {
            Log.e(TAG, "setVolume - audioManager = null");
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setDoNotDisturb(String minutes) {
        Log.v(TAG, "setDoNotDisturb(" + minutes + ")");
        if (minutes != null) {
            // Stored as an absolute end time: "30" gives the current time plus 1,800,000 ms. A
            // non-numeric value throws NumberFormatException here.
            int delay = Integer.parseInt(minutes);
            PrefUtils.setDoNotDisturb(System.currentTimeMillis() + delay * 60 * 1000);
        }
        else {
            PrefUtils.setDoNotDisturb(null);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setAlarm(String time) {
        Log.v(TAG, "setAlarm(" + time + ")");
        if (time != null) {
            // Only the hour and minute are taken from the parsed date; they are copied onto
            // today's calendar, with the seconds set to zero.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            try {
                Date date = sdf.parse(time);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, date.getHours());
                cal.set(Calendar.MINUTE, date.getMinutes());
                cal.set(Calendar.SECOND, 0);
                // if in the past, use next day
                if (Calendar.getInstance().after(cal)) {
                    // For example, at 14:00 a request for "07:30" moves to 07:30 tomorrow, while
                    // "18:00" stays today.
                    cal.add(Calendar.MINUTE, 60 * 24);
                }
                PrefUtils.setAlarmTime(cal.getTimeInMillis());
            } catch (ParseException e) {
                Log.e(TAG, "setAlarm", e);
            }
        }
        else {
            PrefUtils.setAlarmTime(null);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void clearCookies() {
        Log.v(TAG, "clearCookies");
        // Crosswalk cookies are removed first, then those of the platform CookieManager.
        XWalkCookieManager mCookieManager = new XWalkCookieManager();
        mCookieManager.removeSessionCookie();
        mCookieManager.removeAllCookie();

        CookieManager cookieManager = CookieManager.getInstance();
        Log.v(TAG, "hasCookies: " + cookieManager.hasCookies());
        // From Lollipop on, removal runs asynchronously and the callback only logs; older releases
        // use the synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean cookiesremoved) {
                    Log.i(TAG, "cookies cleared");
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

        // Web storage is cleared as well. Any failure is logged and swallowed, so the cookie
        // removal above still stands.
        try {
            final WebStorage ws = WebStorage.getInstance();
            ws.deleteAllData();
        } catch (Exception e) {
            Log.e(TAG, "clearCookies - WebStorage.deleteAllData");
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void sendIrCode(String hexCode) {
        Log.v(TAG, "sendIrCode: " + hexCode);
        ((AppContext) context.getApplicationContext()).sendIrCode(hexStringToByteArray(hexCode));
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String readIrCode() {
        Log.v(TAG, "readIrCode");
        byte[] irCode = ((AppContext) context.getApplicationContext()).readIrCode();
        // Returns null when no code was read; an empty array also yields null, through
        // bytesToHexString.
        if (irCode != null)
            return bytesToHexString(irCode);
        return null;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff makes the byte unsigned: -1 becomes "ff", and 10 becomes "a",
                // which is padded below to "0a". Every byte therefore takes two lowercase digits.
                String hex = Integer.toHexString(bytes[i] & 0xff);
                if (hex.length() < 2) {
                    result.append(0);
                }
                result.append(hex);
            }
        }
        else {
            return null;
        }
        return result.toString();
    }

    /**
     * Null, empty or odd-length input gives an empty array. So does any pair that is not hex,
     * because one bad pair discards the whole result.
     */
    private static byte[] hexStringToByteArray(String hexString) {
        if (hexString != null)
            if (hexString.length()%2 == 0 && hexString.length() != 0) {
                byte[] result = new byte[hexString.length() / 2];
                for (int i = 0; i < hexString.length(); i += 2) {
                    String hex = "0x" + hexString.charAt(i) + hexString.charAt(i + 1);
                    try {
                        // Integer.decode reads the "0x" prefix as hex; for example "ff" becomes
                        // 255, and byteValue narrows it to -1.
                        result[i / 2] = Integer.decode(hex).byteValue();
                    } catch (NumberFormatException e) {
                        return new byte[]{};
                    }
                }
                return result;
            }
        return new byte[]{};
    }

}
