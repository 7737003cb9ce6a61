/*
 * Shows the conference schedule from the cache provider as tiles, one per session. The adapter
 * fills each tile's name text through its column mapping, and populateView sets the session image
 * by reading the cursor by position.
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

import com.annimon.stream.Objects;
import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.ui.common.BetterCursorAdapter;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class ConferenceRoomFragment extends CoreFragment {

    private static final String TAG = LogUtils.makeLogTag(ConferenceRoomFragment.class);

    public static ConferenceRoomFragment newInstance() {
        ConferenceRoomFragment fragment = new ConferenceRoomFragment();
        // A new fragment normally has no arguments yet, so an empty Bundle is set and later
        // getArguments calls do not return null.
        fragment.setArguments(fragment.getArguments() != null ? fragment.getArguments() : new Bundle());
        fragment.setClearSubItems(true);

        return fragment;
    }

    public ConferenceRoomFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflateAndInject(layoutInflater, parent, R.layout.conference_room);

        try {
            Uri uri = CacheDataProvider.URI_CONFERENCESCHEDULE;
            // populateView reads the image file at index 2, so "ConferenceImageFile" must stay
            // third in this array.
            String[] projection = new String[]{"_id", "name", "ConferenceImageFile"};
            String selection = null;
            // Ordered by start, with _id breaking ties so equal starts keep a fixed order.
            String sortOrder = "ConferenceSchedule.StartDate, ConferenceSchedule._id";
            Cursor c = getActivity().getContentResolver().query(uri, projection, selection, null, sortOrder);

            // The from and to arrays bind the name column to R.id.name, so that column must stay
            // in the projection.
            BetterCursorAdapter adapter = new BetterCursorAdapter(getActivity(), R.layout.menuitem_tile, c, new String[]{"name"}, new int[]{R.id.name}) {

                @Override
                public void populateView(View rowView, Context context, Cursor cursor) {

                    SimpleDraweeView img = (SimpleDraweeView) rowView.findViewById(R.id.image);

                    final String imageFile = cursor.getString(2);

                    // The image's tag holds the file already shown, so a recycled tile loads the
                    // image only when the file differs; a null file clears both image and tag so
                    // the next file is not skipped.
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
            // Errors while querying or binding are only logged; the inflated view is still
            // returned, with an empty list if the adapter was never set.
            Log.e(TAG, "onCreateView()", e);
        }

        return rootView;
    }
}
