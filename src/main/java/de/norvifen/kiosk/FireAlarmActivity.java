/*
 * Shows a full-screen alarm: unless the launching intent carries stop=true, onCreate takes a wake
 * lock, starts a black-red flashing background and loops an asset sound on the alarm stream at
 * maximum volume. The alarm ends when a later intent with stop=true reaches the running instance,
 * or when the activity is paused after its window has had focus. onDestroy then cancels the
 * flashing, stops and releases the player and drops the wake lock. animateBetweenColors is static
 * and returns its AnimatorSet so that the activity can cancel the loop.
 */
package de.norvifen.kiosk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class FireAlarmActivity extends Activity {

    private final static String TAG = LogUtils.makeLogTag(FireAlarmActivity.class);
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    private AnimatorSet flashing;
    private boolean hadFocus = false;

    /**
     * Fades the background from colorFrom to colorTo and back, repeating until the returned set is
     * cancelled. duration applies to each half, so 1000 gives a 2000 ms black-red-black cycle.
     */
    public static AnimatorSet animateBetweenColors(final View viewToAnimateItBackground, final int colorFrom, final int colorTo, final int duration) {
        // ArgbEvaluator blends each color channel separately, so the frames pass through shades
        // between the two colors instead of switching hard.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Each listener keeps one ColorDrawable, recolors it every frame and sets it as the
            // background again.
            ColorDrawable colorDrawable = new ColorDrawable(colorFrom);

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                colorDrawable.setColor(value);
                viewToAnimateItBackground.setBackgroundDrawable(colorDrawable);
            }

        });

        // This second half runs the same blend in reverse, which brings the view back to
        // colorFrom.
        ValueAnimator colorAnimBack = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
        colorAnimBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            ColorDrawable colorDrawable = new ColorDrawable(colorFrom);

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                colorDrawable.setColor(value);
                viewToAnimateItBackground.setBackgroundDrawable(colorDrawable);
            }

        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(colorAnim, colorAnimBack);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            private boolean mCanceled;


            @Override
            public void onAnimationStart(Animator animation) {
                // The flag is reset on each start, so a cancel from an earlier run cannot stop the
                // next repeat.
                mCanceled = false;
            }

            // Cancelling also leads to onAnimationEnd(); in that case
            // no further repeat is started.
            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    // The loop comes from restarting the set when it ends, because no repeat count
                    // is set. With setDuration(1000), each pass lasts 1000 ms for the forward half
                    // plus 1000 ms for the reverse half.
                    animation.start();
                }
            }
        });
        animatorSet.setDuration(duration);
        // The set is already running when it is returned, so the caller only has to keep it in
        // order to cancel it.
        animatorSet.start();
        return animatorSet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean stop = false;
        // Reading the extra is guarded, so a missing intent or an intent without extras means "not
        // stop".
        if(intent != null && intent.getExtras() != null){
            stop = intent.getBooleanExtra("stop", false);
        }
        if(stop){
            // A stop intent that creates a new instance closes it before any view, sound or wake
            // lock is set up.
            finish();
        }else {
            setContentView(R.layout.activity_firealarm);
            setWakeLock();

            flashing = animateBetweenColors(findViewById(R.id.frame), Color.BLACK, Color.RED, 1000);
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // The alarm stream is forced to its maximum. Flags 0 means no volume panel is shown.
            audio.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);

            try {
                mediaPlayer = new MediaPlayer();
                // The stream type has to be set before prepare() for MediaPlayer to use it.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                AssetFileDescriptor afd = getAssets().openFd("firealarm.wav");
                // openFd returns the package file descriptor together with the asset's offset and
                // length, and setDataSource needs all three to read just that asset.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            } catch (Exception e) {
                // A failure here is only logged, so the flashing and the wake lock keep going
                // without sound.
                Log.e(TAG, "alarm", e);
            }
        }
    }

    /**
     * The wake lock is created once. Releasing it before acquiring keeps a single hold even if
     * this is called again. ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
     */
    public void setWakeLock() {
        if(wakeLock == null){
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "iq_tab:fire_alarm");
        }
        if(wakeLock.isHeld())
            wakeLock.release();
        wakeLock.acquire();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        boolean stop = false;
        if(intent != null && intent.getExtras() != null){
           stop = intent.getBooleanExtra("stop", false);
        }
        // A stop intent that reaches an instance already running ends the alarm, and onDestroy
        // then cleans up.
        if(stop){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        if(flashing!=null){
            flashing.cancel();
        }
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // isHeld is checked because releasing a wake lock that is not held throws.
        if(wakeLock!=null && wakeLock.isHeld()){
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The flag is set on any focus change, whether gained or lost, so a pause before the
        // window first gets focus does not close the alarm.
        hadFocus = true;
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
        if(hadFocus){
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }
}
