/*
 * Grid view that grows as tall as all its rows, for example inside a scrolling parent, by
 * measuring its height in AT_MOST mode with a huge limit.
 */
package de.norvifen.kiosk.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class DynamicHeightGridView extends GridView {

    public DynamicHeightGridView(final Context context) {
        super(context);
    }

    public DynamicHeightGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicHeightGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
        // largest size it can hold.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
