/*
 * Cursor adapter that binds SimpleCursorAdapter's from/to column mapping and then passes each row
 * to the populateView hook, which subclasses override for the rest of the binding. It takes
 * ownership of cursors: swapping in a new cursor closes the old one, and finalization logs a
 * cursor that is still open.
 */
package de.norvifen.kiosk.ui.common;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class BetterCursorAdapter extends SimpleCursorAdapter {

    private static final String TAG = LogUtils.makeLogTag(BetterCursorAdapter.class);

    public BetterCursorAdapter(Context context, int layout, Cursor c) {
        this(context, layout, c, new String[0], new int[0]);
        Log.v(TAG, "BetterCursorAdapter()");
    }

    public BetterCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // Flags 0 means the adapter registers no content observer and does no automatic requery,
        // so fresh data must come through swapCursor or changeCursor.
        super(context, layout, c, from, to, 0);
        Log.v(TAG, "BetterCursorAdapter()");
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        populateView(view, context, cursor);
    }

    @CallSuper
    @Override
    public Cursor swapCursor(Cursor c) {
        Log.v(TAG, "swapCursor");
        Cursor oldCursor = super.swapCursor(c);
        // The returned cursor is already closed, so callers must not read from it.
        if (oldCursor != null && !oldCursor.isClosed()) oldCursor.close();
        return oldCursor;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.v(TAG, "finalize");
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) Log.v(TAG, "finalize: cursor is not closed");
        super.finalize();
    }

    @UiThread
    public void populateView(View view, Context context, Cursor cursor) {
    }
}
