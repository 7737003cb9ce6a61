/*
 * Lays out the views that an adapter of MenuItems produces as a grid: horizontal LinearLayout rows
 * of columnCount items each, stacked vertically and centered. setAdapter registers a
 * DataSetObserver, and each change it reports rebuilds all rows on the main thread. onLayout
 * resizes every cell to an equal share of the width whenever that width changes. lastWidth is
 * shared by the rebuild and layout paths so that a given width is applied only once.
 */
package de.norvifen.kiosk.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.norvifen.kiosk.sync.MenuItem;

public class MenuItemLayout extends LinearLayout {

    private BetterListAdapter<MenuItem> adapter = null;
    /**
     * Items per row: 10 by default, or taken from a columnCount attribute or setColumnCount. A new
     * value applies at the next rebuild or width change, not at once.
     */
    private int columnCount = 10;
    /**
     * Width the cells were last sized for; 0 until the first sizing.
     */
    private int lastWidth = 0;

    public MenuItemLayout(Context context) {
        this(context, null);
    }

    public MenuItemLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuItemLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            // Attributes are matched by name, so an attribute columnCount with value 3 gives three
            // columns.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String attrName = attrs.getAttributeName(i);
                switch (attrName) {
                    case "columnCount":
                        columnCount = attrs.getAttributeIntValue(i, 10);
                        break;
                }
            }
        }

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = getWidth();

        // resizeViews calls setLayoutParams, which requests another layout; comparing widths stops
        // that cycle from repeating.
        if (lastWidth != width) {
            lastWidth = width;
            resizeViews(width);
        }
    }

    private void resizeViews(int width) {
        // Each cell gets an equal share: width 1000 with 3 columns gives 333 (the fraction is
        // dropped), less the left and right margins, so margins of 8 and 8 leave 317. With one
        // column or fewer, the full width is used.
        if (getColumnCount() > 1)
            width = (int) ((double) width / (double) getColumnCount());

        for (int lc = 0; lc < this.getChildCount(); lc++) {
            // child is a row
            if (this.getChildAt(lc) instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) this.getChildAt(lc);
                for (int c = 0; c < row.getChildCount(); c++) {
                    View col = row.getChildAt(c);
                    ViewGroup.LayoutParams params = col.getLayoutParams();
                    if (params != null) {
                        int w = width;
                        if (params instanceof MarginLayoutParams) {
                            MarginLayoutParams marginParams = (MarginLayoutParams) params;
                            w = width - marginParams.leftMargin - marginParams.rightMargin;
                        }
                        params.width = w;
                        col.setLayoutParams(params);
                    } else {
                        col.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    // The minimum width is the whole share, with margins not subtracted.
                    col.setMinimumWidth(width);
                }
            }
        }
    }

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    };

    /**
     * Posts the rebuild to the main looper so that the views change on the UI thread whichever
     * thread calls this; synchronized covers only the posting.
     */
    private synchronized void onDataChanged() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            removeAllViews();

            if (adapter != null) {
                LinearLayout row = new LinearLayout(getContext());
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                for (int i = 0; i < adapter.getCount(); i++) {
                    // No convertView is passed, so every item view is created anew; inside the
                    // lambda, this is the layout itself.
                    View child = adapter.getView(i, null, this);
                    if (child != null) {
                        row.addView(child);
                        // Closes a row after every columnCount items and after the last item: 7
                        // items in 3 columns give rows of 3, 3 and 1.
                        if ((i + 1) % columnCount == 0 || i == (adapter.getCount() - 1)) {
                            addView(row);
                            row = new LinearLayout(getContext());
                            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }
                }

                // Before the first measure the width is 0, and onLayout does the sizing once a
                // width exists.
                int width = getMeasuredWidth();

                if (width != 0) {
                    lastWidth = width;
                    resizeViews(width);
                }
            }
        });
    }

    public void setAdapter(BetterListAdapter<MenuItem> adapter) {
        // Detaches from the previous adapter so its changes stop rebuilding this layout. The rows
        // the new adapter already holds are built as on a change.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        onDataChanged();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
}
