/*
 * Shows the documents of one content item as a grid of image tiles and, on tap, opens a dialog
 * where the user can swipe through all of them. A CursorLoader queries documents whose
 * contentitemid matches the id passed to newInstance, sorted by sequence, and hands the cursor to
 * the grid adapter. Each tile resolves its image file from the row's documenthash. On tap, the
 * handler walks the adapter's cursor from the first row to fill a ViewFlipper with one image per
 * row, shows the tapped one, and maps horizontal flings to next and previous. The fragment needs
 * its arguments, so it has to be created through newInstance.
 */
package de.norvifen.kiosk.ui;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.annimon.stream.Objects;
import com.annimon.stream.Optional;
import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.database.DatabaseAccessUtil;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import de.norvifen.kiosk.sync.ContentItemDocument;
import de.norvifen.kiosk.ui.common.BetterCursorAdapter;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class ImageGalleryFragment extends CoreFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private long contentItemId;

    /**
     * A fling counts as a swipe only when it moves more than 120 px horizontally at a horizontal
     * speed above 200 px per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public static final String ARGS_GEO_CONTENT_ID = "ContentItemId";
    private static final int LOADER_ID_CONTENT_ITEMS = 1;

    private static final String TAG = LogUtils.makeLogTag(ImageGalleryFragment.class);

    private BetterCursorAdapter greetingCardAdapter;

    public static ImageGalleryFragment newInstance(long contentItemId) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_GEO_CONTENT_ID, contentItemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the arguments set in newInstance; getLong yields 0 when the key is absent.
        contentItemId = getArguments().getLong(ARGS_GEO_CONTENT_ID);
        Log.v(TAG, "onCreate() - ContentItemId: " + contentItemId);

        this.greetingCardAdapter = new BetterCursorAdapter(getActivity(), R.layout.greetingcard_tile, null) {
            @Override
            public void populateView(View view, Context context, Cursor c) {
                SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.image);

                // The chain ends in null when the hash column is null, when no image is found for
                // the hash, or when that image has no file.
                String imgPath = Optional.ofNullable(c.getString(c.getColumnIndex("documenthash")))
                        .map(documentHash -> DatabaseAccessUtil.getImage(documentHash))
                        .flatMap(image -> image.getFile())
                        .map(file -> file.getAbsolutePath()).orElse(null);

                if (imgPath != null) {

                    // The tag holds the path the view already shows, so a recycled tile showing
                    // the same file is not reloaded; for example, scrolling back to a tile with
                    // path /a.jpg keeps its image as it is.
                    if (!Objects.equals(imageView.getTag(), imgPath)) {
                        imageView.setImageURI("file://" + imgPath);
                        imageView.setTag(imgPath);
                    }
                } else {
                    // Clearing the tag makes sure the next real path is loaded rather than
                    // skipped.
                    imageView.setImageResource(android.R.color.transparent);
                    imageView.setTag(null);
                }
            }
        };

        LoaderManager manager = getLoaderManager();
        // initLoader reuses an existing loader with this id when the fragment is recreated instead
        // of starting a new query; results arrive in onLoadFinished.
        manager.initLoader(LOADER_ID_CONTENT_ITEMS, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateAndInject(inflater, container, R.layout.greetingcard_select);

        GridView grid = (GridView) root.findViewById(R.id.grid);
        grid.setAdapter(greetingCardAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter returns its own cursor moved to the tapped row; the loop below moves
            // that same cursor through every row.
            Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
            final ContentItemDocument clickedDocument = MicroOrmProvider.get().fromCursor(cursor, ContentItemDocument.class);

            final GestureDetector gestureDetector;
            final ViewFlipper viewFlipper = (ViewFlipper) inflater.inflate(R.layout.dialog_image_gallery, null);
            Context context = viewFlipper.getContext();

            // The do-while needs at least one row, which holds here because a row was just tapped.
            cursor.moveToFirst();

            do {
                ContentItemDocument document = MicroOrmProvider.get().fromCursor(cursor, ContentItemDocument.class);

                SimpleDraweeView imageView = new SimpleDraweeView(context);
                // Each page has a fixed size of 800 by 600 px.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        800, 600));

                String uri = Optional.ofNullable(document.getDocumentHash())
                        .map(documentHash -> DatabaseAccessUtil.getImage(documentHash))
                        .flatMap(image -> image.getFile())
                        .map(file -> file.getAbsolutePath()).orElse(null);

                if (uri != null) {
                    imageView.setImageURI("file://" + uri);
                }
                viewFlipper.addView(imageView);

                // Matching by id finds the tapped row, whose page is the child just added, so the
                // dialog opens on it.
                if (clickedDocument.getId() == document.getId()) {
                    viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 1);
                }
            } while (cursor.moveToNext());

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    try {
                        // right to left swipe
                        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_left));
                            viewFlipper.showNext();

                            return true;
                        }
                        // left to right swipe
                        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_left));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
                            viewFlipper.showPrevious();

                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        return false;
                    }

                    return false;
                }
            });
            // Returning true claims every touch, from the first down event on, so the detector
            // gets the whole gesture it needs to recognize a fling.
            viewFlipper.setOnTouchListener((v, event) -> {
                gestureDetector.onTouchEvent(event);
                return true;
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(viewFlipper);
            AlertDialog dialog = builder.create();
            dialog.show();
        });

        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_CONTENT_ITEMS:
                // Only documents of this content item are selected, through a bound argument, and
                // they come sorted by sequence, which also sets the order of the dialog's pages.
                return new CursorLoader(getActivity(), CacheDataProvider.URI_CONTENTITEM_DOCUMENT, MicroOrmProvider.get().getProjection(ContentItemDocument.class),
                        "contentitemid=?", new String[]{String.valueOf(contentItemId)}, "sequence");
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_ID_CONTENT_ITEMS) {
            // Runs on every result the loader delivers, replacing the rows shown in the grid.
            greetingCardAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_CONTENT_ITEMS) {
            // On reset the adapter lets go of the cursor, which the loader is about to close.
            greetingCardAdapter.swapCursor(null);
        }
    }
}
