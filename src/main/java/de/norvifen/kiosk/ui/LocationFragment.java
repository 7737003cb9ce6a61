/*
 * Builds the screen from the map layout for one content item. When the device is offline it
 * returns a centered no-network notice instead of the inflated layout. When it is online it wires
 * a taxi button that opens TaxiFragment for the same content item and fills a spinner with four
 * travel modes. The content item is stored by newInstance in the arguments and read back in
 * onCreate, so it is set before onCreateView runs. Any exception during setup is logged and the
 * inflated view is returned anyway.
 */
package de.norvifen.kiosk.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.annimon.stream.Stream;

import de.norvifen.kiosk.FontManager;
import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.ui.common.UiUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.NetworkUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationFragment extends CoreFragment {

    private Spinner typeSpinner;

    private ContentItem contentItem;

    private static final String TAG = LogUtils.makeLogTag(LocationFragment.class);

    private TextView infoTextView;

    public static final String ARGS_CONTENTITEM = "contentitem";

    public static LocationFragment newInstance(ContentItem contentItem) {
        LocationFragment fragment = new LocationFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGS_CONTENTITEM, contentItem);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the fragment was created without newInstance; the taxi button would then pass
        // null on.
        contentItem = getArguments().getParcelable(ARGS_CONTENTITEM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateAndInject(inflater, container, R.layout.map);

        try {
            // Connectivity is checked only when the view is built, so going online later takes
            // effect only when the view is created again.
            if (!NetworkUtil.isConnected()) {
                final LinearLayout noNetLayout = new LinearLayout(getActivity());
                noNetLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                noNetLayout.setOrientation(LinearLayout.HORIZONTAL);
                noNetLayout.setGravity(Gravity.CENTER);

                noNetLayout.addView(new NetworkUtil.NoNetworkLayout(getActivity()));

                // The inflated layout is dropped in this case, and typeSpinner and infoTextView
                // stay null.
                return noNetLayout;
            } else {
                Button taxiButton = (Button) view.findViewById(R.id.taxiButton);

                // Use custom font
                Typeface font = FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf");
                // The custom icon font lets the button show the glyph that UiUtil places before
                // the label below.
                taxiButton.setTypeface(font);  taxiButton.setBackgroundColor(PrefUtils.getAccentColor());

                UiUtil.setTextViewText(taxiButton, "\uf1ba", getString(R.string.taxi));

                taxiButton.setOnClickListener(v -> {
                    NativeActivity activity = (NativeActivity) getActivity();
                    activity.switchFragment(TaxiFragment.newInstance(contentItem), true);
                });

                this.typeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);

                // Each label becomes a one-entry map under the key "name", which SimpleAdapter
                // binds to text1; car, foot, bicycle and transit take positions 0 to 3.
                List<Map<String, String>> groupData = Stream.of(getString(R.string.by_car), getString(R.string.by_foot), getString(R.string.by_bicycle), getString(R.string.by_transit))
                        .map(item -> {
                            Map<String, String> type = new HashMap<>();
                            type.put("name", item);

                            return type;
                        }).toList();
                SimpleAdapter typeAdapter = new SimpleAdapter(
                        getActivity(),
                        groupData,
                        android.R.layout.simple_spinner_item,
                        new String[]{"name"},
                        new int[]{android.R.id.text1});
                this.typeSpinner.setAdapter(typeAdapter);
                this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                infoTextView = (TextView) view.findViewById(R.id.infoTextView);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
