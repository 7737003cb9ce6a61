/*
 * Base fragment that restores two settings, a clear-sub-items flag and a MenuItem, from its
 * arguments in onCreate, and logs lifecycle steps with the subclass name. The setters write the
 * same values back into the arguments, so a rebuilt fragment reads them again. Every instance is
 * retained across activity recreation, which lets subclasses keep objects such as views in fields.
 */
package de.norvifen.kiosk.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public abstract class CoreFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(CoreFragment.class);

    public static final String ARGS_CLEARSUBITEMS = "clearsubitems";
    public static final String ARGS_MENUITEM = "menuitem";

    private boolean clearSubItems = false;
    private MenuItem menuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, ">>> on Create: " + getClass().getSimpleName());

        Bundle args = getArguments();
        if (args != null) {
            // Each key is read only if present, so a missing key leaves the field at its default
            // of false or null.
            if (args.containsKey(ARGS_CLEARSUBITEMS)) {
                this.clearSubItems = args.getBoolean(ARGS_CLEARSUBITEMS);
            }

            if (args.containsKey(ARGS_MENUITEM)) {
                this.menuItem = (MenuItem) args.getParcelable(ARGS_MENUITEM);
            }
        }

        // Retained fragments skip onCreate and onDestroy when the activity is recreated, so field
        // values survive.
        this.setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, ">>> on Resume: " + getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, ">>> on Pause: " + getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, ">>> on Destroy: " + getClass().getSimpleName());
    }

    /**
     * The default reaction rebuilds the whole activity; subclasses may reload their content
     * instead.
     */
    public void onLanguageSwitched(Language newLanguage) {
        getActivity().recreate();
    }

    /**
     * Inflates without attaching, as onCreateView requires, since the framework adds the returned
     * view itself.
     */
    public View inflateAndInject(LayoutInflater inflater, ViewGroup container, int resId) {
        final View view = inflater.inflate(resId, container, false);
        Log.i(TAG, ">>> inflate (OnCreateView): " + getClass().getSimpleName());

        return view;
    }

    public boolean clearSubItems() {
        return clearSubItems;
    }

    public void setClearSubItems(boolean clearSubItems) {
        this.clearSubItems = clearSubItems;
        // A fragment without arguments gets a new bundle, so the setter also works on fragments
        // made with a bare constructor.
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        args.putBoolean(ARGS_CLEARSUBITEMS, clearSubItems);
        setArguments(args);
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;

        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }

        // A null item removes the key, so onCreate then leaves menuItem null.
        if(menuItem != null) {
            args.putParcelable(ARGS_MENUITEM, menuItem);
        } else {
            args.remove(ARGS_MENUITEM);
        }

        setArguments(args);
    }

    @Override
    public String toString() {
        return super.toString() +"{" +
                "clearSubItems=" + clearSubItems +
                ", menuItem=" + menuItem +
                '}';
    }
}
