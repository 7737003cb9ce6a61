/*
 * Lists the conference schedule from the cache content provider, one row per session. A
 * BetterCursorAdapter fills the name and room through its column-to-view mapping. In populateView
 * it then adds the time span and the session image, reading those columns by position.
 */
package de.norvifen.kiosk.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.annimon.stream.Objects;
import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.ui.common.BetterCursorAdapter;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import org.joda.time.LocalDateTime;

public class ConferenceDirectionFragment extends CoreFragment {
    private static final String TAG = LogUtils.makeLogTag(ConferenceDirectionFragment.class);

    public static ConferenceDirectionFragment newInstance() {
        ConferenceDirectionFragment fragment = new ConferenceDirectionFragment();
        fragment.setClearSubItems(true);
        // On a fresh fragment getArguments is normally null, so an empty Bundle is set and later
        // reads of getArguments do not see null.
        fragment.setArguments(fragment.getArguments() != null ? fragment.getArguments() : new Bundle());
        return fragment;
    }

    public ConferenceDirectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflateAndInject(layoutInflater, parent, R.layout.conference_direction);

        try {
            Uri uri = Uri.parse("content://de.norvifen.kiosk.provider.cache/conferenceschedule");
            // populateView reads by position, so ConferenceImageFile must stay at index 4, and
            // StartDate and EndDate at 5 and 6.
            String[] projection = new String[]{"_id", "ConferenceName", "ConferenceRoomName", "ConferenceHost", "ConferenceImageFile", "StartDate", "EndDate"};
            // Sessions are ordered by start, then end, then _id, so equal times keep a stable
            // order.
            String sortOrder = "ConferenceSchedule.StartDate, ConferenceSchedule.EndDate, ConferenceSchedule._id";
            Cursor c = getActivity().getContentResolver().query(uri, projection, null, null, sortOrder);

            // The from and to arrays pair ConferenceName with R.id.name and ConferenceRoomName
            // with R.id.room.
            BetterCursorAdapter adapter = new BetterCursorAdapter(getActivity(), R.layout.conferenceschedule_item, c, new String[]{"ConferenceName", "ConferenceRoomName"}, new int[]{R.id.name, R.id.room}) {

                @Override
                public void populateView(View rowView, Context context, Cursor cursor) {

                    // %tR gives 24-hour hours and minutes. A start at 9:00 and an end at 10:30
                    // show as "09:00 - 10:30". The millis are read in Joda's zone, as the cache
                    // (MicroOrmProvider) wrote them.
                    String time = String.format("%1$tR - %2$tR", new LocalDateTime(cursor.getLong(5)).toDate(), new LocalDateTime(cursor.getLong(6)).toDate());
                    TextView tv = (TextView) rowView.findViewById(R.id.time);
                    tv.setText(time);

                    tv = (TextView) rowView.findViewById(R.id.room);
                    TextView tvd = (TextView) rowView.findViewById(R.id.direction);

                    SimpleDraweeView img = (SimpleDraweeView) rowView.findViewById(R.id.image);

                    final String imageFile = cursor.getString(4);

                    // The tag records the file already loaded into this recycled row, so the image
                    // is reloaded only when the file changes; a missing file clears both image and
                    // tag.
                    if (imageFile != null) {
                        if (!Objects.equals(img.getTag(), imageFile)) {
                            img.setImageURI("file://" + imageFile);
                            img.setTag(imageFile);
                        }
                    } else {
                        img.setImageResource(android.R.color.transparent);
                        img.setTag(null);
                    }

                }
            };

            ListView list = (ListView) rootView.findViewById(R.id.list);
            list.setAdapter(adapter);

        } catch (Exception e) {
            // Any failure, such as a failed query, is logged, and the inflated view is returned
            // with no adapter on the list.
            Log.e(TAG, "onCreateView()", e);
        }

        return rootView;
    }
}
