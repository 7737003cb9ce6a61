/*
 * Shows the content items of one category as a grid of tiles. newInstance puts the category id in
 * the argument bundle; onCreate reads it back, builds the adapter and registers with the app-wide
 * content item list. Each change that list reports reaches contentChanged, which filters it to
 * this category and swaps the result into the adapter. onCreateView binds the grid and sends taps
 * to NativeActivity, and onDestroy unregisters.
 */
package de.norvifen.kiosk.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.ui.common.BetterListAdapter;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.util.List;

public class CategoryFragment extends CoreFragment implements CursorSyncedList.ContentChangedListener<ContentItem> {
    public static final String ARGS_CATEGORY_ID = "categoryid";

    private static final String TAG = LogUtils.makeLogTag(CategoryFragment.class);

    private BetterListAdapter<ContentItem> contentItemsAdapter;
    private long categoryId;

    public static CategoryFragment newInstance(long categoryId) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    public CategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance; a fragment made with the bare constructor has
        // null arguments and fails here.
        categoryId = getArguments().getLong(ARGS_CATEGORY_ID);

        Log.v(TAG, "onCreate() - CategoryId: " + categoryId);

        final Context baseContext = getActivity().getBaseContext();

        contentItemsAdapter = new BetterListAdapter<ContentItem>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A null convertView means no recycled tile is available, so one is inflated and
                // its views are cached in a ViewHolder on its tag; recycled tiles reuse that
                // holder.
                if (convertView == null) {
                    convertView = LayoutInflater.from(baseContext).inflate(R.layout.contentitem_tile, parent, false);

                    ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);

                    convertView.setTag(holder);
                }
                ContentItem item = getItem(position);

                final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.name.setText(item.name);
                if (item.imageFile != null) {
                    // The image view's tag remembers which file it last showed, so a recycled tile
                    // already showing the same file is not reloaded.
                    if (!Objects.equals(viewHolder.image.getTag(), item.imageFile)) {

                        viewHolder.image.setImageURI("file://" + item.imageFile);
                        viewHolder.image.setTag(item.imageFile);
                    }
                } else {
                    // Clears the tag along with the image, so a later item with a file is not
                    // skipped by the comparison above.
                    viewHolder.image.setImageResource(android.R.color.transparent);
                    viewHolder.image.setTag(null);
                }

                return convertView;
            }

            class ViewHolder {
                TextView name;
                SimpleDraweeView image;
            }
        };

        ((AppContext) getActivity().getApplicationContext()).getContentItems().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((AppContext) getActivity().getApplicationContext()).getContentItems().removeListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflateAndInject(layoutInflater, parent, R.layout.category);

        try {
            GridView grid = (GridView) rootView.findViewById(R.id.grid);
            grid.setAdapter(contentItemsAdapter);

            // The clicked position indexes the adapter's current list, which is the filtered list
            // from the last contentChanged.
            grid.setOnItemClickListener((adapterView, view, position, id) -> {
                ContentItem item = contentItemsAdapter.getItem(position);
                ((NativeActivity) getActivity()).gotoContentItem(item);

            });
        } catch (Exception e) {
            // A failure while wiring the grid is only logged; the inflated view is still returned,
            // possibly without adapter or click handling.
            Log.e(TAG, "onCreateView()", e);
        }
        return rootView;
    }

    @Override
    public void contentChanged(CursorSyncedList<ContentItem> contentItems) {
        // Keeps only items whose categoryId equals this fragment's id; Objects.equals returns
        // false rather than throwing if an item's categoryId is null.
        List<ContentItem> list = Stream.of(contentItems).filter(i -> Objects.equals(i.categoryId, categoryId)).toList();
        contentItemsAdapter.swapList(list);
    }
}
