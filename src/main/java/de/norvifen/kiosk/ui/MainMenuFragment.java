/*
 * Shows the top-level bottom-menu entries as buttons in a grid and opens the chosen entry in the
 * host activity. The adapter is built in onCreate and attached to the grid in onCreateView. From
 * then on it is fed by a listener on the app-wide menu item list, which filters that list and
 * swaps the result into the adapter. The listener is registered when the view is created and
 * removed in onDestroy.
 */
package de.norvifen.kiosk.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.annimon.stream.Stream;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.ui.common.BetterListAdapter;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.ui.common.MenuItemLayout;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.util.List;

public class MainMenuFragment extends CoreFragment {
    private static final String TAG = LogUtils.makeLogTag(MainMenuFragment.class);

    private MenuItemLayout gridLayout;

    private BetterListAdapter<MenuItem> menuItemAdapter;
    /**
     * Keeps only items of type BOTTOM that have no parentId, so sub-entries never appear; for
     * example, a list of five items of which two are BOTTOM roots yields a two-button grid.
     */
    private final CursorSyncedList.ContentChangedListener<MenuItem> menuItemListener = new CursorSyncedList.ContentChangedListener<MenuItem>() {
        @Override
        public void contentChanged(CursorSyncedList<MenuItem> list) {
            // The swap is posted to the main looper so the adapter always changes on the UI
            // thread, whichever thread reports the change.
            new Handler(Looper.getMainLooper()).post(() -> {
                final List<MenuItem> filteredMenuItems = Stream.of(list)
                        .filter(menuItem -> menuItem.menuType == MenuItem.MenuType.BOTTOM)
                        .filter(menuItem -> menuItem.parentId == null)
                        .toList();
                menuItemAdapter.swapList(filteredMenuItems);
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getActivity().getBaseContext();
        // Reuses convertView when the grid passes one, keeping its two TextViews in a ViewHolder
        // tag so findViewById runs only once per inflated button.
        menuItemAdapter = new BetterListAdapter<MenuItem>() {
            class ViewHolder {
                TextView icon;
                TextView name;
            }
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.mainmenu_button, parent, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.icon = convertView.findViewById(R.id.icon);
                    viewHolder.name = convertView.findViewById(R.id.name);

                    convertView.setTag(viewHolder);
                }

                final MenuItem menuItem = getItem(position);

                final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.icon.setText(menuItem.icon);
                viewHolder.name.setText(menuItem.name);

                // The click listener is set on every bind, so a recycled button always opens the
                // item it currently shows; the log prints null when the item has no menuItemType.
                convertView.setOnClickListener(v -> {
                    Log.v(TAG, String.format("onItemClick: %1$d", menuItem.menuItemType != null ? menuItem.menuItemType.getId() : null));
                    ((NativeActivity) getActivity()).gotoMenuItem(menuItem.getId());
                });

                return convertView;
            }
        };
    } // onCreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppContext)getActivity().getApplicationContext()).getMenuItems().removeListener(menuItemListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflateAndInject(inflater, container, R.layout.mainmenu);

        // Any failure while wiring the grid or registering the listener is logged, and the
        // inflated view is still returned.
        try {
            gridLayout = view.findViewById(R.id.mainmenu);
            gridLayout.setAdapter(menuItemAdapter);

            ((AppContext)getActivity().getApplicationContext()).getMenuItems().addListener(menuItemListener);
        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
        }

        return view;
    }
}
