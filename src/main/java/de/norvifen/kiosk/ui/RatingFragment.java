/*
 * Rating form for one content item, whose id is passed in the arguments. onCreateView shows the
 * form as a web page loaded into an embedded web view, with the id as a query parameter. The class
 * also holds loader callbacks that map seven loader ids to CursorLoaders over cached lookup tables
 * (travel duration, companion, travel type, child count, age, country, rating item group). Each
 * finished cursor is handed to the adapter field for that id. A SpinnerAdapter renders a single
 * named column of such a cursor in both the closed and the dropdown view.
 */
package de.norvifen.kiosk.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import de.norvifen.kiosk.sync.RatingItem;
import de.norvifen.kiosk.sync.RatingItemGroup;
import de.norvifen.kiosk.ui.common.BetterCursorAdapter;
import de.norvifen.kiosk.ui.common.EmbeddedOldWebView;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class RatingFragment extends CoreFragment {

    public static final String ARGS_CONTENT_ITEM_ID = "ContentItemId";
    private static final String TAG = LogUtils.makeLogTag(RatingFragment.class);

    private Long contentItemId = null;
    private SpinnerAdapter travelDurationTypesAdapter;
    private SpinnerAdapter travelCompanionTypesAdapter;
    private SpinnerAdapter travelTypesAdapter;
    private SpinnerAdapter childCountTypesAdapter;
    private SpinnerAdapter ageTypeAdapter;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText cityEditText;
    private EditText displayEditText;
    private EditText emailEditText;
    private TextView recommendationYesTextView;
    private TextView recommendationNoTextView;
    private EditText titleEditText;
    private EditText commentEditText;
    private SimpleCursorAdapter countryAdapter;
    private BetterCursorAdapter ratingItemGroupAdapter;

    /**
     * Each id selects one lookup table in both onCreateLoader and onLoadFinished, so the two
     * switches must list the same ids, and the ids must stay distinct within one LoaderManager.
     */
    private static final int LOADER_ID_TRAVEL_DURATION_TYPE = 1;
    private static final int LOADER_ID_TRAVEL_COMPANION_TYPE = 2;
    private static final int LOADER_ID_TRAVEL_TYPE = 3;
    private static final int LOADER_ID_CHILD_COUNT_TYPE = 4;
    private static final int LOADER_ID_AGE_TYPE = 5;
    private static final int LOADER_ID_COUNTRY = 6;
    private static final int LOADER_ID_RATINGITEMGROUP = 7;

    private String travelDurationTypeUuid = null;
    private String travelCompanionTypeUuid = null;
    private String travelTypeUuid = null;
    private String childCountTypeUuid = null;
    private Map<RatingItem, Object> ratings = new HashMap<>();
    private boolean isRecommendable = false;
    private String ageUuid = null;
    private String countryCode = null;
    private boolean subscribe_newsletter = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always stores this key, so the value is the id passed there; it must be
        // non-null there because putLong unboxes it.
        contentItemId = getArguments().getLong(ARGS_CONTENT_ITEM_ID);
        Log.v(TAG, "onCreate() - ContentItemId: " + contentItemId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflateAndInject(inflater, container, R.layout.rating);
        EmbeddedOldWebView webView = (EmbeddedOldWebView) v.findViewById(R.id.webview);
        // The id is appended as the geoContentId query parameter, e.g. id 42 loads
        // "Rating/Edit?geoContentId=42".
        webView.loadUrl("Rating/Edit?geoContentId=" + contentItemId);
        return v;
    }

    public static RatingFragment newInstance(Long contentItemId) {
        RatingFragment fragment = new RatingFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_CONTENT_ITEM_ID, contentItemId);
        fragment.setArguments(args);
        return fragment;
    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Every query includes _id, which cursor adapters require, plus a key column (uuid, or
            // code for countries) and name. Child counts sort by childrenfrom then childrento,
            // ages by agefrom then ageto, and countries are limited to enabled=1 and sorted by
            // name.
            switch (id) {
                case LOADER_ID_TRAVEL_COMPANION_TYPE:
                    return new CursorLoader(getActivity(), CacheDataProvider.URI_TRAVELCOMPANIONTYPE, new String[]{"_id", "uuid", "name"}, null, null, null);
                case LOADER_ID_TRAVEL_DURATION_TYPE:
                    return new CursorLoader(getActivity(), CacheDataProvider.URI_TRAVELDURATIONTYPE, new String[]{"_id", "uuid", "name"}, null, null, null);
                case LOADER_ID_TRAVEL_TYPE:
                    return new CursorLoader(getActivity(), CacheDataProvider.URI_TRAVELTYPE, new String[]{"_id", "uuid", "name"}, null, null, null);
                case LOADER_ID_CHILD_COUNT_TYPE:
                    return new CursorLoader(getActivity(), CacheDataProvider.URI_CHILDCOUNTTYPE, new String[]{"_id", "uuid", "name"}, null, null, "childrenfrom, childrento");
                case LOADER_ID_AGE_TYPE:
                    return new CursorLoader(getActivity(), CacheDataProvider.URI_AGETYPE, new String[]{"_id", "uuid", "name"}, null, null, "agefrom, ageto");
                case LOADER_ID_COUNTRY:
                    return new CursorLoader(getActivity(), CacheDataProvider.URI_COUNTRY, new String[]{"_id", "code", "name"}, "enabled=?", new String[]{"1"}, "name");
                case LOADER_ID_RATINGITEMGROUP:
                    // Rating item groups use the column projection derived from RatingItemGroup by
                    // the ORM and are ordered by sequence.
                    return new CursorLoader(getActivity(), CacheDataProvider.URI_RATINGITEMGROUP, MicroOrmProvider.get().getProjection(RatingItemGroup.class), null, null, "sequence");
            }
            // An id not listed above yields no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor hands the new cursor to the adapter and does not close the previous one;
            // the loader owns and closes its cursors.
            switch (loader.getId()) {
                case LOADER_ID_TRAVEL_COMPANION_TYPE:
                    travelCompanionTypesAdapter.swapCursor(cursor);
                    break;
                case LOADER_ID_TRAVEL_DURATION_TYPE:
                    travelDurationTypesAdapter.swapCursor(cursor);
                    break;
                case LOADER_ID_TRAVEL_TYPE:
                    travelTypesAdapter.swapCursor(cursor);
                    break;
                case LOADER_ID_CHILD_COUNT_TYPE:
                    childCountTypesAdapter.swapCursor(cursor);
                    break;
                case LOADER_ID_AGE_TYPE:
                    ageTypeAdapter.swapCursor(cursor);
                    break;
                case LOADER_ID_COUNTRY:
                    countryAdapter.swapCursor(cursor);
                    break;
                case LOADER_ID_RATINGITEMGROUP:
                    ratingItemGroupAdapter.swapCursor(cursor);
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private class SpinnerAdapter extends SimpleCursorAdapter {
        private String columnName;

        public SpinnerAdapter(Context context, Cursor c, String columnName) {
            // Empty from/to arrays mean the base class binds no columns itself; the overrides
            // below set the text from columnName. Flags 0 register no content observer.
            super(context, android.R.layout.simple_spinner_item, c, new String[]{}, new int[]{}, 0);
            this.columnName = columnName;
            setDropDownViewResource(R.layout.rating_spinner_dropdown_item);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Besides binding the text, each call sets the spinner's background drawable on the
            // parent and shows the selected item in white.
            parent.setBackground(getResources().getDrawable(R.drawable.spinner));
            TextView view = (TextView)v.findViewById(android.R.id.text1);
            view.setTextColor(Color.WHITE);
            // getItem returns the adapter's cursor already moved to position, so the column is
            // read from that row.
            Cursor c = (Cursor) getItem(position);
            view.setText(c.getString(c.getColumnIndex(columnName)));
            return v;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            // The dropdown layout is looked up by the app's own text1 id, so
            // rating_spinner_dropdown_item has to contain a TextView with that id.
            TextView view = (TextView)v.findViewById(R.id.text1);
            Cursor c = (Cursor) getItem(position);
            view.setText(c.getString(c.getColumnIndex(columnName)));
            return v;
        }
    }
}
