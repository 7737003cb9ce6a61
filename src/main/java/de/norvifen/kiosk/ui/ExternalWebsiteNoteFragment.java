/*
 * Dialog showing a full-width note at the bottom of the screen that the user cannot cancel with
 * back or an outside tap. It closes through its close button or by itself after a delay. The
 * fragment is retained, so the dialog outlives activity recreation.
 */
package de.norvifen.kiosk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;

public class ExternalWebsiteNoteFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keep the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new CoreDialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_external_website_note);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // Returning true for the back key consumes it, so back never reaches the dialog.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> dialog.dismiss());


        //auto close
        AppContext ctx = (AppContext) getActivity().getApplicationContext();
        // The dismiss is scheduled on the application context with a 5000L delay and runs even
        // when the button closed the dialog first; dismissing a dialog twice does nothing.
        ctx.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 5000L);

        return dialog;
    }
}
