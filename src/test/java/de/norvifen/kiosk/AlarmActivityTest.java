/*
 * Tests two alarm screens under Robolectric. The fire alarm activity is built directly. The alarm
 * clock is reached through the page bridge: it stores a time and schedules an AlarmManager alarm
 * aimed at a receiver, and the receiver then starts the ringing activity. A hook registered before
 * each test records every MediaPlayer that gets created, so the shared helpers can check the first
 * sound and its wake lock. Both tests advance the main looper's clock by hand to drive animations
 * and queued work.
 */
package de.norvifen.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.io.JavascriptKioskBridge;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.receiver.AlarmClockReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The fire alarm (J48) and the alarm clock a page sets (J49).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    /**
     * Filled by the create listener. assertSounding demands exactly one entry, so a screen that
     * creates a second player fails the test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Robolectric plays no media: any source counts as a sound of 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // This must be registered before any activity is built, or the screen's player would never
        // reach the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** J48: the alarm sounds at full volume and flashes; only the stop extra ends it. */
    @Test
    public void fireAlarm() throws Exception {
        // Frames only as the clock is moved on: by default Robolectric runs them at once, ending in a never-ending
        // idle() with an animation that repeats forever.
        ShadowChoreographer.setPaused(true);
        ActivityController<FireAlarmActivity> controller = Robolectric.buildActivity(FireAlarmActivity.class).setup();
        FireAlarmActivity activity = controller.get();
        // a sender outside the app starts it
        assertTrue(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).exported);
        assertSounding();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        View frame = activity.findViewById(R.id.frame);
        // Within 2.5 s the frame turns red and black again.
        List<Integer> reds = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // The loop runs 25 steps of 100 ms, which covers 2.5 s of clock and should span at
            // least one red-to-black cycle.
            main.idleFor(Duration.ofMillis(100));
            reds.add(Color.red(((ColorDrawable) frame.getBackground()).getColor()));
        }
        // indexOf gives the first maximum. Only readings from that point on are searched for the
        // dark phase.
        int peak = reds.indexOf(Collections.max(reds));
        // Red must peak above 0xe0 and later fall below 0x30. For example, 240 at step 8 followed
        // by 10 at step 20 passes. A frame stuck on one colour fails.
        assertTrue(reds.get(peak) > 0xe0 && Collections.min(reds.subList(peak, reds.size())) < 0x30);

        // An intent without the stop extra must leave the alarm running.
        controller.newIntent(new Intent());
        assertFalse(activity.isFinishing());
        controller.newIntent(new Intent().putExtra("stop", true));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEnded();
        // the flashing ends with the screen
        int color = ((ColorDrawable) frame.getBackground()).getColor();
        // If the animation were still running, 500 ms of clock would change the background colour.
        main.idleFor(Duration.ofMillis(500));
        assertEquals(color, ((ColorDrawable) frame.getBackground()).getColor());
    }

    /** J49: setAlarm from a page schedules the receiver, which shows the ringing alarm clock until dismissed. */
    @Test
    public void alarmClock() {
        // Read before setAlarm, so the window checked below starts no later than the stored time's
        // calculation.
        long now = System.currentTimeMillis();
        new JavascriptKioskBridge(app).setAlarm("07:30");
        long alarmTime = PrefUtils.getAlarmTime();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. For example, called at 08:00, the alarm lands on
        // the next day's 07:30, 23.5 h ahead.
        assertTrue(alarmTime > now && alarmTime <= now + 24 * 60 * 60 * 1000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is picked by its receiver rather than by position, so any other scheduled
        // alarms do not matter.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmClock(alarms).orElseThrow(() -> new AssertionError("no alarm"));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(alarmTime, alarm.triggerAtTime);
        // Delivers the alarm's pending intent. The idle that follows lets the receiver run and
        // start the activity.
        alarms.fireAlarm(alarm);
        main.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClockActivity.class.getName(), started.getComponent().getClassName());
        // A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Built with the receiver's own intent, so the activity sees exactly what the receiver
        // sent.
        ActivityController<AlarmClockActivity> controller = Robolectric.buildActivity(AlarmClockActivity.class, started).setup();
        AlarmClockActivity activity = controller.get();
        assertSounding();
        activity.findViewById(R.id.alarm_clock_dismiss).performClick();
        assertTrue(activity.isFinishing());
        // Dismissing both clears the stored time and cancels the scheduled alarm.
        assertNull(PrefUtils.getAlarmTime());
        assertFalse(alarmClock(alarms).isPresent());
        controller.pause().stop().destroy();
        assertEnded();
    }

    private void assertSounding() {
        assertEquals(1, players.size());
        MediaPlayer sound = players.get(0);
        assertTrue(sound.isPlaying());
        assertTrue(sound.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(sound).getTheAudioStreamType());
        // The latest wake lock must be held while the sound plays.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void assertEnded() {
        // Checks the shadow's playing state of the same single player, and that the latest wake
        // lock has been released.
        assertFalse(shadowOf(players.get(0)).isReallyPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Scheduled alarms without a pending intent are skipped. The first one whose saved intent
     * targets AlarmClockReceiver is returned, or empty if there is none.
     */
    private static Optional<ShadowAlarmManager.ScheduledAlarm> alarmClock(ShadowAlarmManager alarms) {
        return alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && AlarmClockReceiver.class.getName()
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst();
    }
}
