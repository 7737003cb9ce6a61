/*
 * Dialog that, each time its window loses focus, broadcasts the system intent asking open system
 * dialogs and panels to close, logging both steps; the constructors only pass through to Dialog.
 */
package de.norvifen.kiosk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class CoreDialog extends Dialog {
    private static final String TAG = LogUtils.makeLogTag(CoreDialog.class);

    public CoreDialog(@NonNull Context context) {
        super(context);
    }

    public CoreDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected CoreDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Only losing focus sends the broadcast; regaining focus is just logged after the normal
        // handling in super.
        if (!hasFocus) {
            Log.v(TAG, "onWindowFocusChanged - send ACTION_CLOSE_SYSTEM_DIALOGS");
            Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            getContext().sendBroadcast(closeDialog);
        }
    }
}
