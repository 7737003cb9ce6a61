/*
 * Base activity that swaps fragments in the container view and walks the back stack.
 * switchFragment replaces the container content, optionally stacks it, and runs the transaction at
 * once, so getCurrentFragment sees the new fragment as soon as the call returns.
 */
package de.norvifen.kiosk.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.annimon.stream.Optional;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public abstract class CoreActivity extends FragmentActivity {
    private static final String TAG = LogUtils.makeLogTag(CoreActivity.class);

    public void switchFragment(Fragment fragment, boolean addToBackStack) {
        Log.i(TAG, " <> Switch Fragment to " + fragment.getClass().getSimpleName());

        // A StartPageFragment first pops every stacked entry, since a null name with the inclusive
        // flag clears the whole stack.
        if (fragment instanceof StartPageFragment) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // The nanosecond clock gives each transaction a distinct tag, used both as the fragment
        // tag and as the back-stack name.
        final String tag = "" + System.nanoTime();

        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();

        // Makes the switch synchronous instead of waiting for the next main-loop pass.
        getFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    protected Optional<CoreFragment> getCurrentFragment() {
        return Optional.ofNullable(getFragmentManager().findFragmentById(R.id.container))
                .filter(f -> f instanceof CoreFragment)
                .map(f -> (CoreFragment) f);
    }

    public void goBack() {
        // The bottom entry is never popped here, so at least one stacked screen remains.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    protected boolean isActivityFinishing() {
        // isDestroyed exists only from API 17, so older versions fall back to isFinishing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isFinishing()) {
                return true;
            }
        } else if (isDestroyed()) {
            return true;
        }
        return false;
    }
}
