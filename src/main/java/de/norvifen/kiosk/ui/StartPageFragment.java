/*
 * Builds the kiosk start page: a welcome image, a welcome text and a grid of start-menu tiles, all
 * fed from the application's shared menu item list. A listener on that list splits each update
 * into the first welcome item with an image, shown in the image container or hiding it when
 * absent, and the start-menu items handed to the grid adapter. The listener is attached in
 * onCreateView and detached in onDestroy; tile clicks ask the hosting activity to open the chosen
 * item by id.
 */
package de.norvifen.kiosk.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.ui.common.BetterListAdapter;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.util.List;

public class StartPageFragment extends CoreFragment {

    private static final String TAG = LogUtils.makeLogTag(StartPageFragment.class);

    private TextView welcomeTextView;
    private SimpleDraweeView welcomeDraweeView;
    private View imageContainer;
    private BetterListAdapter<MenuItem> menuItemAdapter;

    /**
     * Called with the whole list on each change; the image container's visibility and image source
     * are changed only inside posts to the main looper, so they run on the UI thread.
     */
    private final CursorSyncedList.ContentChangedListener<MenuItem> menuItemListener = new CursorSyncedList.ContentChangedListener<MenuItem>() {

        @Override
        public void contentChanged(CursorSyncedList<MenuItem> list) {
            // Only the first matching item counts: a WELCOME item without an image file is
            // skipped, and if none has one the container is hidden.
            Stream.of(list)
                    .filter(item -> Objects.equals(item.menuType, MenuItem.MenuType.WELCOME))
                    .filter(item -> item.imageFile != null)
                    .findFirst()
                    .ifPresentOrElse(item -> new Handler(Looper.getMainLooper()).post(() -> {
                        imageContainer.setVisibility(View.VISIBLE);
                        welcomeDraweeView.setImageURI("file://" + item.imageFile);
                    }), () -> new Handler(Looper.getMainLooper()).post(() -> {
                        imageContainer.setVisibility(View.GONE);
                    }));

            // Keeps the list's order, so tiles appear in the order of the STARTMENU items in the
            // synced list.
            final List<MenuItem> startMenuItems = Stream.of(list)
                    .filter(item -> Objects.equals(item.menuType, MenuItem.MenuType.STARTMENU))
                    .toList();

            menuItemAdapter.swapList(startMenuItems);
        }
    };

    public static StartPageFragment newInstance() {
        StartPageFragment fragment = new StartPageFragment();
        // A freshly constructed fragment has no arguments yet, so this attaches an empty Bundle.
        Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        fragment.setArguments(arguments);
        fragment.setClearSubItems(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        final Context baseContext = getActivity().getBaseContext();
        menuItemAdapter = new BetterListAdapter<MenuItem>() {
            class ViewHolder {
                TextView name;
                SimpleDraweeView image;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(baseContext);
                    convertView = inflater.inflate(R.layout.menuitem_tile, parent, false);

                    ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);

                    convertView.setTag(holder);
                }

                final MenuItem item = getItem(position);
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.name.setText(item.name);
                if (item.imageFile != null) {
                    // The tag remembers which file a recycled view already shows, so the same path
                    // is not loaded again; e.g. a view holding "a.png" rebinding to "a.png" keeps
                    // its image, while "b.png" triggers a new load.
                    if (!Objects.equals(holder.image.getTag(), item.imageFile)) {
                        holder.image.setImageURI("file://" + item.imageFile);
                        holder.image.setTag(item.imageFile);
                    }
                } else {
                    // Clearing the tag with the image ensures that a later item with any file path
                    // reloads its image in this recycled view.
                    holder.image.setImageResource(android.R.color.transparent);
                    holder.image.setTag(null);
                }

                return convertView;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflateAndInject(inflater, container, R.layout.startpage);

        try {
            imageContainer = root.findViewById(R.id.imageContainer);
            welcomeDraweeView = (SimpleDraweeView) root.findViewById(R.id.image);
            welcomeTextView = (TextView) root.findViewById(R.id.welcome);
            GridView gv = (GridView) root.findViewById(R.id.grid);

            // The same preference value sets both the column count and, inside a LinearLayout, the
            // grid's layout weight; with 3 tiles per row the grid gets 3 columns and weight 3.
            ViewGroup.LayoutParams params = gv.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).weight = PrefUtils.getStartPageTilesPerRow();
            }
            gv.setNumColumns(PrefUtils.getStartPageTilesPerRow());

            gv.setAdapter(menuItemAdapter);
            gv.setOnItemClickListener((parent, view, position, id) -> {
                MenuItem selected = menuItemAdapter.getItem(position);
                ((NativeActivity) getActivity()).gotoMenuItem(selected.getId());
            });
            ((AppContext) getActivity().getApplicationContext()).getMenuItems().addListener(menuItemListener);

        } catch (Exception e) {
            // Any failure while wiring the views is only logged, and the inflated root is still
            // returned, so the page can appear without its grid listener.
            Log.e(TAG, "onCreateView()", e);
        }


        return root;
    }

    @Override
    public void onLanguageSwitched(Language targetLanguage) {
        // Sets the text again from its resource id so it is looked up anew after the language
        // switch.
        welcomeTextView.setText(R.string.welcome);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppContext) getActivity().getApplicationContext()).getMenuItems().removeListener(menuItemListener);
    }
}
