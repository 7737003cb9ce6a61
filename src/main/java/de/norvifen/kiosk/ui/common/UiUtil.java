/*
 * Static UI helpers for the app: fragmentEquals decides whether two fragments show the same
 * content by comparing their type and one key argument, and setTextViewText and productToView
 * build styled text and product-row views. Most of the code is a battery watchdog.
 * registerBatteryCheck returns a receiver that sorts battery levels below 25 percent into four
 * tiers. It opens the matching non-cancelable dialog through private open and close helpers that
 * find dialogs by fixed tags. The receiver keeps the last reported tier and one pending shutdown
 * runnable under a lock, and charging clears both and closes every warning. Callers must hand the
 * returned receiver to unregisterBatteryCheck with the same activity.
 */
package de.norvifen.kiosk.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.annimon.stream.Objects;

import de.norvifen.kiosk.FontManager;
import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.BatteryInfo;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.sync.ProductType;
import de.norvifen.kiosk.ui.CategoryFragment;
import de.norvifen.kiosk.ui.ContentNoneNativeFragment;
import de.norvifen.kiosk.ui.CoreDialog;
import de.norvifen.kiosk.ui.CoreDialogFragment;
import de.norvifen.kiosk.ui.ImageGalleryFragment;
import de.norvifen.kiosk.ui.LocationFragment;
import de.norvifen.kiosk.ui.MessageFragment;
import de.norvifen.kiosk.ui.PDFFragment;
import de.norvifen.kiosk.ui.PurchaseProductFragment;
import de.norvifen.kiosk.ui.QuickFeedbackFragment;
import de.norvifen.kiosk.ui.RatingFragment;
import de.norvifen.kiosk.ui.StartPageFragment;
import de.norvifen.kiosk.ui.TaxiFragment;
import de.norvifen.kiosk.ui.WebsiteFragment;
import de.norvifen.kiosk.util.ChargingUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.text.DecimalFormat;

/**
 * Diverse ui utils
 */
public class UiUtil {
    /**
     * Two log tags: TAG for the helpers and dialogs, WATCHDOG_TAG only for the receiver's
     * per-broadcast trace, so that trace can be filtered on its own.
     */
    private static final String TAG = LogUtils.makeLogTag(UiUtil.class);
    private static final String WATCHDOG_TAG = LogUtils.makeLogTag("BatteryWatchdog");

    private UiUtil() {
        /**
         * Hide constructor
         */
    }

    /**
     * As fragment have no method to compare if they have same content use this method
     *
     * @param compare First fragment
     * @param with    Second fragment
     * @return true if the fragments have equal content
     */
    public static boolean fragmentEquals(final Fragment compare, final Fragment with) {
        // False is returned when either argument is null, when the two types differ, or when the
        // type is not listed below. Each matched type compares one argument: a long id, a URL
        // string, or the id of a parcelled ContentItem.
        if (compare != null && with != null) {
            Bundle bundleA = compare.getArguments();
            Bundle bundleB = with.getArguments();

            if (compare instanceof CategoryFragment && with instanceof CategoryFragment) {
                // Bundle.getLong returns 0 for a missing key, so two category fragments that both
                // lack categoryid count as equal.
                long arg1A = bundleA.getLong("categoryid");
                long arg1B = bundleB.getLong("categoryid");

                return Objects.equals(arg1A, arg1B);
            } else if (compare instanceof ContentNoneNativeFragment && with instanceof ContentNoneNativeFragment) {
                // This type reads the lower-case key "url", while WebsiteFragment below reads
                // "Url"; each branch reads the key under which its own fragment type is compared.
                String url1A = bundleA.getString("url");
                String url1B = bundleB.getString("url");

                return Objects.equals(url1A, url1B);
            } else if (compare instanceof ImageGalleryFragment && with instanceof ImageGalleryFragment) {
                long arg1A = bundleA.getLong("ContentItemId");
                long arg1B = bundleB.getLong("ContentItemId");

                return Objects.equals(arg1A, arg1B);
            } else if (compare instanceof LocationFragment && with instanceof LocationFragment) {
                ContentItem arg1A = bundleA.getParcelable("contentitem");
                ContentItem arg1B = bundleB.getParcelable("contentitem");

                // Both items must be present, so two fragments without a contentitem are not
                // equal, unlike the getLong branches where missing ids both read as 0.
                return arg1A != null && arg1B != null && Objects.equals(arg1A.getId(), arg1B.getId());
            } else if (compare instanceof MessageFragment && with instanceof MessageFragment) {
                // Message fragments have no compared argument, so any two count as equal;
                // StartPageFragment below is handled the same way.
                return true;
            } else if (compare instanceof PDFFragment && with instanceof PDFFragment) {
                ContentItem arg1A = bundleA.getParcelable("contentitem");
                ContentItem arg1B = bundleB.getParcelable("contentitem");

                return arg1A != null && arg1B != null && Objects.equals(arg1A.getId(), arg1B.getId());
            } else if (compare instanceof QuickFeedbackFragment && with instanceof QuickFeedbackFragment) {
                ContentItem arg1A = bundleA.getParcelable("contentitem");
                ContentItem arg1B = bundleB.getParcelable("contentitem");

                return arg1A != null && arg1B != null && Objects.equals(arg1A.getId(), arg1B.getId());
            } else if (compare instanceof RatingFragment && with instanceof RatingFragment) {
                long arg1A = bundleA.getLong("ContentItemId");
                long arg1B = bundleB.getLong("ContentItemId");

                return Objects.equals(arg1A, arg1B);
            } else if (compare instanceof StartPageFragment && with instanceof StartPageFragment) {
                return true;
            } else if (compare instanceof TaxiFragment && with instanceof TaxiFragment) {
                ContentItem arg1A = bundleA.getParcelable("contentitem");
                ContentItem arg1B = bundleB.getParcelable("contentitem");

                return arg1A != null && arg1B != null && Objects.equals(arg1A.getId(), arg1B.getId());
            } else if (compare instanceof WebsiteFragment && with instanceof WebsiteFragment) {
                String url1A = bundleA.getString("Url");
                String url1B = bundleB.getString("Url");

                return Objects.equals(url1A, url1B);
            }
        }
        return false;
    }

    /**
     * check battery level and settings for root and reboot.
     * 10% + root settings > reboot -p
     * 15% > 15 % message
     * 20% > 20 % message
     * 25% > 25 % message
     *
     * @param activity to register broadcasts
     * @return registered receiver
     */
    public static BroadcastReceiver registerBatteryCheck(final Activity activity) {
        Log.i(TAG, "registerBatteryCheck for " + activity);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current status
        // right after registration as well as on each change; ACTION_POWER_CONNECTED adds an event
        // as soon as a charger is plugged in.
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            // The Handler is bound to the looper of the thread that calls registerBatteryCheck, so
            // the delayed shutdown runs there. runnable holds the one pending shutdown;
            // levelReported holds the tier last acted on (10, 15, 20 or 25), or null after a
            // reset.
            private final Handler handler = new Handler();
            private Runnable runnable = null;
            private Integer levelReported = null;
            private final Object lockObject = new Object();

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(WATCHDOG_TAG, "onReceive(" + intent + ")");

                BatteryInfo status;
                // A battery-changed intent carries the status extras itself; for the
                // power-connected intent the status is read through the context instead.
                if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    status = ChargingUtil.getBatteryStatus(intent);
                } else {
                    status = ChargingUtil.getBatteryStatus(context);
                }

                // lockObject guards levelReported and runnable, so checking and setting a tier and
                // posting or removing the shutdown happen as one step.
                synchronized (lockObject) {
                    // Missing status, no battery or charging resets the watchdog: levelReported
                    // returns to null, all four dialogs are dismissed and any pending shutdown is
                    // removed, so the next discharge starts again from the first tier it reaches.
                    if (status == null || !status.isPresent() || status.isCharging()) {
                        levelReported = null;
                        close15Warning(activity);
                        close20Warning(activity);
                        close25Warning(activity);
                        closeCloseWarning(activity);
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                            runnable = null;
                        }
                    } else {
                        // Tiers are tested from the lowest up, so each level lands in exactly one.
                        // For example, 12.0 fails < 10, hits < 15, sets levelReported to 15 and
                        // opens the 15 warning. A later broadcast at 12 or 14 finds 15 already
                        // reported and does nothing. At 25 or above no branch runs and
                        // levelReported is left as it was.
                        if (status.getBatteryLevel() < 10.0D) {
                            // close
                            if (levelReported == null || levelReported != 10) {
                                levelReported = 10;
                                if (AppContext.isRootGiven()) {
                                    openCloseWarning(activity);
                                    // Shutdown is deferred by 60 s (60 * 1000 ms) after the close
                                    // warning appears. If charging starts in that time, the
                                    // charging branch removes this runnable. If the root command
                                    // fails, the 15 warning is shown instead. A shutdown still
                                    // pending from an earlier fall below 10 is removed first, so
                                    // only the one held in runnable can be pending.
                                    if (runnable != null) {
                                        handler.removeCallbacks(runnable);
                                    }
                                    runnable = () -> {
                                        if (!AppContext.executeShellCommand("reboot -p", true, 10)) {
                                            open15Warning(activity);
                                        }
                                    };
                                    handler.postDelayed(runnable, 60 * 1000);
                                } else {
                                    // Without root no shutdown is scheduled and the 15 warning is
                                    // shown instead; because levelReported is now 10, it is not
                                    // reopened while the level stays below 10.
                                    open15Warning(activity);
                                }
                            }
                        } else if (status.getBatteryLevel() < 15.0D) {
                            // 15
                            if (levelReported == null || levelReported != 15) {
                                levelReported = 15;
                                open15Warning(activity);
                            }
                        } else if (status.getBatteryLevel() < 20.0D) {
                            // 20
                            if (levelReported == null || levelReported != 20) {
                                levelReported = 20;
                                open20Warning(activity);
                            }
                        } else if (status.getBatteryLevel() < 25.0D) {
                            // 25
                            if (levelReported == null || levelReported != 25) {
                                levelReported = 25;
                                open25Warning(activity);
                            }
                        }
                    }
                }
                Log.v(WATCHDOG_TAG, "onReceive(" + intent + ") - FIN");
            }
        };
        // The returned receiver must later be passed to unregisterBatteryCheck together with the
        // same activity.
        activity.registerReceiver(broadcastReceiver, filter);
        return broadcastReceiver;
    }

    /**
     * Remove receiver for battery level
     *
     * @param activity for calling activity
     * @param receiver for caller method
     */
    public static void unregisterBatteryCheck(final Activity activity, final BroadcastReceiver receiver) {
        Log.i(TAG, "unregisterBatteryCheck for " + activity);
        // Android throws IllegalArgumentException for a receiver not registered with this
        // activity, so call this once for each registerBatteryCheck.
        activity.unregisterReceiver(receiver);
    }

    /**
     * Open 15 warning
     *
     * @param activity current activity
     */
    private static void open15Warning(Activity activity) {
        Log.v(TAG, "open15Warning");
        try {
            // Each open helper first dismisses the other three battery dialogs, so opening one
            // tier removes whichever other tier's dialog is showing.
            close20Warning(activity);
            close25Warning(activity);
            closeCloseWarning(activity);

            // The tag lookup keeps a second copy of the same dialog from being stacked when this
            // tier is opened again.
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("dialog_battery_15");
            if (fragment == null) {
                DialogFragment dialog = new Battery15DialogFragment();
                dialog.show(activity.getFragmentManager(), "dialog_battery_15");
            }
        } catch (Exception e) {
            // Exceptions from the fragment manager, such as showing a dialog after the activity
            // saved its state, are logged and swallowed so the receiver keeps running.
            Log.e(TAG, "open15Warning", e);
        }
    }

    /**
     * Close 15 warning
     *
     * @param activity current activity
     */
    private static void close15Warning(Activity activity) {
        UiUtil.closeDialogFragment(activity, "dialog_battery_15");
    }

    /**
     * Open 20 warning
     *
     * @param activity current activity
     */
    private static void open20Warning(Activity activity) {
        Log.v(TAG, "open20Warning");
        try {
            // Same sequence as open15Warning with its own tag; each close is independent, so their
            // order has no effect.
            close25Warning(activity);
            close15Warning(activity);
            closeCloseWarning(activity);

            Fragment fragment = activity.getFragmentManager().findFragmentByTag("dialog_battery_20");
            if (fragment == null) {
                DialogFragment dialog = new Battery20DialogFragment();
                dialog.show(activity.getFragmentManager(), "dialog_battery_20");
            }
        } catch (Exception e) {
            Log.e(TAG, "open20Warning", e);
        }
    }

    /**
     * Close 20 warning
     *
     * @param activity current activity
     */
    private static void close20Warning(Activity activity) {
        UiUtil.closeDialogFragment(activity, "dialog_battery_20");
    }

    /**
     * Open 25 warning
     *
     * @param activity current activity
     */
    private static void open25Warning(Activity activity) {
        Log.v(TAG, "open25Warning");
        try {
            close20Warning(activity);
            close15Warning(activity);
            closeCloseWarning(activity);

            // This tag must match the one close25Warning dismisses, or the watchdog could not
            // remove the dialog again.
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("dialog_battery_25");
            if (fragment == null) {
                DialogFragment dialog = new Battery25DialogFragment();
                dialog.show(activity.getFragmentManager(), "dialog_battery_25");
            }
        } catch (Exception e) {
            Log.e(TAG, "open25Warning", e);
        }
    }

    /**
     * Close 25 warning
     *
     * @param activity current activity
     */
    private static void close25Warning(Activity activity) {
        UiUtil.closeDialogFragment(activity, "dialog_battery_25");
    }

    /**
     * Open close warning
     *
     * @param activity current activity
     */
    private static void openCloseWarning(Activity activity) {
        Log.v(TAG, "openCloseWarning");
        try {
            // The close warning is opened only from the root path below 10 percent; the watchdog
            // posts the delayed shutdown right after this returns.
            close15Warning(activity);
            close20Warning(activity);
            close25Warning(activity);

            Fragment fragment = activity.getFragmentManager().findFragmentByTag("dialog_battery_close");
            if (fragment == null) {
                DialogFragment dialog = new BatteryCloseDialogFragment();
                dialog.show(activity.getFragmentManager(), "dialog_battery_close");
            }
        } catch (Exception e) {
            Log.e(TAG, "openCloseWarning", e);
        }
    }

    /**
     * Close close warning
     *
     * @param activity current activity
     */
    private static void closeCloseWarning(Activity activity) {
        UiUtil.closeDialogFragment(activity, "dialog_battery_close");
    }

    /**
     * Close DialogFragment by tag
     *
     * @param activity current activity
     * @param tag      of DialogFragment
     */
    private static void closeDialogFragment(Activity activity, String tag) {
        try {
            // A missing tag is a no-op, and a failed cast or fragment manager error is logged and
            // ignored, so the watchdog can call every close helper unconditionally.
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                Log.v(TAG, "closeDialogFragment: " + tag);
                ((DialogFragment) fragment).dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "closeDialogFragment: " + tag, e);
        }
    }

    /**
     * Sets the text and prepend an icon
     *
     * @param view TextView
     * @param icon String
     * @param text String
     */
    public static void setTextViewText(TextView view, String icon, String text) {
        // make sure that icon ends with a tab
        icon = icon.trim() + "\t";

        // Icon and text must be non-null. Trimming and appending one tab puts the tab inside the
        // icon span: icon " a " becomes "a\t" (length 2) and text "Menu" takes positions 2 to 6.
        // The icon font therefore covers 0–2 and the light font 2–6.
        Spannable spannable = new SpannableString(icon + text);

        // add icon
        spannable.setSpan(
                new CustomTypefaceSpan("sans-serif", FontManager.getTypeface(view.getContext(), "fonts/fontawesome-webfont.ttf")),
                0,
                icon.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // add text
        spannable.setSpan(
                new CustomTypefaceSpan("sans-serif", FontManager.getTypeface(view.getContext(), "fonts/OpenSans-Light.ttf")),
                icon.length(),
                icon.length() + text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // Both spans use SPAN_EXCLUSIVE_EXCLUSIVE, so text later inserted at a span boundary takes
        // neither font.
        view.setText(spannable);
    }

    /**
     * Erzeugt aus Produkt einen darstellbaren View
     *
     * @param activity    Activity to find show functions
     * @param root        Parent
     * @param product     Produkt
     * @param productType ProductType
     * @return View
     */
    public static View productToView(final NativeActivity activity, @Nullable final ViewGroup root, final Product product, final ProductType productType, final Long categoryId, final Long subcategoryId) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with attachToRoot false: root, which may be null, only supplies layout
        // parameters, and the caller must add the returned row itself.
        View v = inflater.inflate(R.layout.product_row, root, false);
        TextView nameView = v.findViewById(R.id.name);
        nameView.setText(product.name);

        // The pattern always gives two decimals and uses the default locale's separator, so a
        // grossPrice of 12.5 shows as "12.50 EUR" or "12,50 EUR".
        DecimalFormat formatter = new DecimalFormat("#.00");

        View priceContainer = v.findViewById(R.id.priceContainer);
        if (product.grossPrice != null) {
            priceContainer.setVisibility(View.VISIBLE);

            TextView priceView = v.findViewById(R.id.price);
            priceView.setText(String.format("%s EUR", formatter.format(product.grossPrice)));
        } else {
            // INVISIBLE rather than GONE keeps the container's space, so rows with and without a
            // price are laid out alike.
            priceContainer.setVisibility(View.INVISIBLE);
        }

        Button purchaseButton = v.findViewById(R.id.button);
        // mutate() gives this row its own drawable state, so recolouring it does not change the
        // button background of other rows that load the same resource.
        GradientDrawable background = ((GradientDrawable) activity.getResources().getDrawable(R.drawable.button).mutate());
        background.setColor(PrefUtils.getAccentColor());
        // A purchasable product uses the type's purchaseCaption or the default purchase text.
        // Otherwise selectCounterOrder takes precedence over request and also turns the button
        // red. With neither flag, or no type, the layout's own text stays.
        if (product.purchase) {
            if (productType != null && productType.purchaseCaption != null) {
                purchaseButton.setText(productType.purchaseCaption);
            } else {
                purchaseButton.setText(R.string.purchase);
            }
        } else {
            if (productType != null) {
                if (productType.selectCounterOrder) {
                    purchaseButton.setText(R.string.countermand);
                    background.setColor(Color.RED);
                } else if (productType.request) {
                    purchaseButton.setText(R.string.request);
                }
            }
        }
        // Background and white text are applied in every case, after the colour may have been
        // switched to red above; the click handler is installed for every product, whatever the
        // caption.
        purchaseButton.setBackground(background);
        purchaseButton.setTextColor(Color.WHITE);
        // Without a known type the form looks the type up from the product itself.
        purchaseButton.setOnClickListener(view -> activity.switchFragment(PurchaseProductFragment.newInstance(product.getId(), productType != null ? productType.getId() : null, categoryId, subcategoryId)));

        return v;
    }

    /**
     * Warning for 15% battery
     */
    public static class Battery15DialogFragment extends CoreDialogFragment {
        /**
         * Show dialog
         *
         * @param savedInstanceState state
         * @return Dialog to show
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.v(TAG, "onCreateDialog 15");
            // The key listener consumes back by returning true and lets other keys through, and
            // cancel and outside touch are off. This warning has no close button, so it stays
            // until the watchdog dismisses it by tag.
            Dialog dialog = new CoreDialog(getActivity());
            dialog.setContentView(R.layout.dialog_battery_15);
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                // only ignore back
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Warning for 20% battery
     */
    public static class Battery20DialogFragment extends CoreDialogFragment {
        /**
         * Show dialog
         *
         * @param savedInstanceState state
         * @return Dialog to show
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.v(TAG, "onCreateDialog 20");
            Dialog dialog = new CoreDialog(getActivity());
            dialog.setContentView(R.layout.dialog_battery_20);
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                // only ignore back
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Unlike the 15 and close warnings, the 20 warning gets a close button. After the user
            // dismisses it, levelReported still reads 20, so it does not return until the level
            // changes tier.
            Button button = dialog.findViewById(R.id.closeButton);
            button.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
            // The label is a single icon-font character, drawn with the typeface set on the line
            // above.
            button.setText("\uf00d");
            button.setOnClickListener(view -> dialog.dismiss());
            return dialog;
        }
    }

    /**
     * Warning for 25% battery
     */
    public static class Battery25DialogFragment extends CoreDialogFragment {
        /**
         * Show dialog
         *
         * @param savedInstanceState state
         * @return Dialog to show
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.v(TAG, "onCreateDialog 25");
            Dialog dialog = new CoreDialog(getActivity());
            dialog.setContentView(R.layout.dialog_battery_25);
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                // only ignore back
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Same close button as the 20 warning; dismissing it by hand does not reset
            // levelReported, so it returns only after a tier change or a charging reset.
            Button button = dialog.findViewById(R.id.closeButton);
            button.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
            button.setText("\uf00d");
            button.setOnClickListener(view -> dialog.dismiss());
            return dialog;
        }
    }

    /**
     * Warning for close
     */
    public static class BatteryCloseDialogFragment extends CoreDialogFragment {
        /**
         * Show dialog
         *
         * @param savedInstanceState state
         * @return Dialog to show
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.v(TAG, "onCreateDialog Close");
            // No close button is wired here. This warning disappears when charging starts or when
            // open15Warning replaces it, and the shutdown posted by the watchdog runs regardless
            // of this dialog.
            Dialog dialog = new CoreDialog(getActivity());
            dialog.setContentView(R.layout.dialog_battery_close);
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                // only ignore back
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
