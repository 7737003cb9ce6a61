/*
 * Draws the conference header: the site name as title, and today's date, which is refreshed while
 * the fragment is resumed. onResume writes the date at once and registers a receiver for the
 * system's minute tick, and each tick rewrites the date. onPause unregisters that receiver, so
 * every resume must be matched by a pause.
 */
package de.norvifen.kiosk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LogUtils;

import java.text.SimpleDateFormat;

public class ConferenceHeaderFragment extends CoreFragment {
    private static final String TAG = LogUtils.makeLogTag(ConferenceHeaderFragment.class);

    private TextView date;

    public ConferenceHeaderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflateAndInject(layoutInflater, parent, R.layout.conference_header);

        TextView t = (TextView) rootView.findViewById(R.id.title);
        t.setText(PrefUtils.getSiteName());

        date = (TextView) rootView.findViewById(R.id.date);
        final TextView clock = (TextView) rootView.findViewById(R.id.clock);

        return rootView;
    }

    @Override
    public void onResume() {

        // Set here so the date is correct at once instead of after the next tick, for example when
        // the day changed while the fragment was paused.
        setDate();
        getActivity().registerReceiver(timeBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(timeBroadcastReceiver);
        super.onPause();
    }

    private BroadcastReceiver timeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setDate();
        }
    };

    /**
     * Formats the current time as the full weekday name, then two-digit day, two-digit month and
     * four-digit year. It uses the default locale, so the weekday appears in the device's
     * language.
     */
    private void setDate() {
        long now = System.currentTimeMillis();
        String datePattern = "EEEE, dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        String dateString = sdf.format(now);
        date.setText(dateString);
    }
}
