package de.norvifen.kiosk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;

import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Alarm clock screen, started by AlarmClockReceiver at the time a page set through the JavaScript
 * bridge (setAlarm). It wakes the screen, shows the time and loops the device's alarm sound on the
 * alarm stream, at the volume that stream is set to, until the guest dismisses it. Dismissing
 * clears the stored alarm time.
 */
public class AlarmClockActivity extends Activity {

    private final static String TAG = LogUtils.makeLogTag(AlarmClockActivity.class);
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmclock);
        findViewById(R.id.alarm_clock_dismiss).setOnClickListener(v -> dismiss());

        // ACQUIRE_CAUSES_WAKEUP turns the screen on.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "kiosk:alarm_clock");
        wakeLock.acquire();

        // A failure to play the sound is only logged; the screen still shows the alarm.
        MediaPlayer player = new MediaPlayer();
        try {
            // The stream type has to be set before prepare() to apply.
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.prepare();
            player.setLooping(true);
            player.start();
            mediaPlayer = player;
        } catch (Exception e) {
            Log.e(TAG, "alarm sound", e);
            player.release();
        }
    }

    private void dismiss() {
        Log.i(TAG, "alarm dismissed");
        PrefUtils.setAlarmTime(null);
        finish();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }
}
