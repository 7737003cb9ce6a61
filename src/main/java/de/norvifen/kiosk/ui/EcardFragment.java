/*
 * Shows the Ecard page in an EmbeddedOldXWalk view from its layout, optionally for one main menu
 * item. onCreate reads the item id from the arguments. onCreateView shows the progress bar of
 * NativeActivity and starts the load, and both callbacks passed to loadUrl hide the bar again, as
 * does onPause.
 */
package de.norvifen.kiosk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.ui.common.EmbeddedOldXWalk;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class EcardFragment extends CoreFragment {
    private static final String TAG = LogUtils.makeLogTag(EcardFragment.class);

    public static final String ARGS_MENUITEMID = "menuitemid";

    /**
     * Null when no id was given; a boxed Long keeps a missing id apart from an id of 0.
     */
    private Long menuItemId = null;

    public static EcardFragment newInstance() {
        return new EcardFragment();
    }

    public static EcardFragment newInstance(long menuItemId) {
        EcardFragment f = new EcardFragment();

        Bundle args = new Bundle();
        args.putLong(ARGS_MENUITEMID, menuItemId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Only the second newInstance sets the key, so the first leaves menuItemId null.
        if (args != null && args.containsKey(ARGS_MENUITEMID)) {
            menuItemId = args.getLong(ARGS_MENUITEMID);
        }

        Log.v(TAG, "onCreate() - MenuItemId: " + menuItemId );
    }

    @Override
    public void onPause() {
        // Hides the bar even when the load is still running as the screen leaves.
        super.onPause();
        ((NativeActivity) getActivity()).hideProgressBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflateAndInject(inflater, container, R.layout.ecard);

        final NativeActivity ecardActivity = (NativeActivity) getActivity();
        ecardActivity.showProgressBar();
        EmbeddedOldXWalk webView = (EmbeddedOldXWalk) view.findViewById(R.id.webview);
        // For id 42 the relative address is Ecard?mainMenuItemId=42; with no id it is just Ecard.
        webView.loadUrl("Ecard" + (menuItemId != null ? "?mainMenuItemId=" + menuItemId : ""),
            () -> ecardActivity.hideProgressBar(),
            () -> ecardActivity.hideProgressBar());

        return view;
    }
}
