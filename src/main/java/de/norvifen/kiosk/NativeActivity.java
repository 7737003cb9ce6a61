package de.norvifen.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.annimon.stream.Stream;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ShowExternalWebsiteNoteEvent;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.ui.AdminPreferenceActivity;
import de.norvifen.kiosk.ui.CategoryFragment;
import de.norvifen.kiosk.ui.ConferenceDirectionFragment;
import de.norvifen.kiosk.ui.ConferenceHeaderFragment;
import de.norvifen.kiosk.ui.ConferenceRoomFragment;
import de.norvifen.kiosk.ui.ContentItemFragment;
import de.norvifen.kiosk.ui.ContentNoneNativeFragment;
import de.norvifen.kiosk.ui.CoreActivity;
import de.norvifen.kiosk.ui.EcardFragment;
import de.norvifen.kiosk.ui.ExternalWebsiteNoteFragment;
import de.norvifen.kiosk.ui.GreetingCardCameraFragment;
import de.norvifen.kiosk.ui.ImageGalleryFragment;
import de.norvifen.kiosk.ui.LocationFragment;
import de.norvifen.kiosk.ui.MainMenuFragment;
import de.norvifen.kiosk.ui.PDFFragment;
import de.norvifen.kiosk.ui.PreferenceActivity;
import de.norvifen.kiosk.ui.QuickFeedbackFragment;
import de.norvifen.kiosk.ui.RatingFragment;
import de.norvifen.kiosk.ui.StartPageFragment;
import de.norvifen.kiosk.ui.TabHeaderFragment;
import de.norvifen.kiosk.ui.TaxiFragment;
import de.norvifen.kiosk.ui.WebsiteFragment;
import de.norvifen.kiosk.ui.common.UiUtil;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.PinUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Native-mode shell: the header bar, the content container and the bottom menu, with a progress
 * view over them. Menu items and content items open the screen of their type in the container.
 * A hosted page is loaded first and shown once its first page has finished loading.
 */
public class NativeActivity extends CoreActivity {
    private static final String TAG = LogUtils.makeLogTag(NativeActivity.class);

    private static final String TAG_EXTERNAL_WEBSITE_NOTE = "external_website_note";

    /**
     * The display type (configuration DisplayTypeId) of a conference display, which shows the
     * site's conference schedules instead of the guest screens. The value is inferred from the
     * server's data; the code names none.
     */
    private static final int DISPLAY_TYPE_CONFERENCE = 3;

    private View progressView;

    /**
     * Registered between onResume and onPause, so the battery dialogs are only shown while this
     * activity is in front.
     */
    private BroadcastReceiver batteryReceiver;

    /**
     * The hosted page whose first load is running. A later switch cancels it.
     */
    private ContentNoneNativeFragment pendingPage = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        setContentView(R.layout.activity_native);

        progressView = findViewById(R.id.progress);

        // The fragments retain their instances, so on re-creation the fragment manager has
        // already put them back.
        if (savedInstanceState == null && PrefUtils.getDisplayTypeId() == DISPLAY_TYPE_CONFERENCE) {
            getFragmentManager().beginTransaction()
                    .add(R.id.header_container, new ConferenceHeaderFragment())
                    .add(R.id.mainmenu_container, ConferenceRoomFragment.newInstance())
                    .commit();

            switchFragment(ConferenceDirectionFragment.newInstance());
        } else if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.header_container, new TabHeaderFragment())
                    .add(R.id.mainmenu_container, new MainMenuFragment())
                    .commit();

            switchFragment(createStartPageFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        batteryReceiver = UiUtil.registerBatteryCheck(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        UiUtil.unregisterBatteryCheck(this, batteryReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void switchFragment(Fragment fragment) {
        switchFragment(fragment, true);
    }

    /**
     * Callable from any thread; the switch itself runs on the UI thread.
     */
    @Override
    public void switchFragment(final Fragment fragment, final boolean addToBackStack) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> switchFragment(fragment, addToBackStack));
            return;
        }

        if (pendingPage != null) {
            pendingPage.cancelLoading();
            pendingPage = null;
            hideProgressBar();
        }

        // The screen already shown is not stacked a second time.
        if (getCurrentFragment().map(current -> UiUtil.fragmentEquals(current, fragment)).orElse(false)) {
            Log.v(TAG, "switchFragment: already shown " + fragment.getClass().getSimpleName());
            return;
        }

        if (fragment instanceof ContentNoneNativeFragment) {
            loadHostedPage((ContentNoneNativeFragment) fragment, addToBackStack);
        } else {
            super.switchFragment(fragment, addToBackStack);
        }
    }

    /**
     * The page creates its web view in load; it is switched in once the first page has loaded.
     * On an error it is dropped and the current screen stays.
     */
    private void loadHostedPage(final ContentNoneNativeFragment page, final boolean addToBackStack) {
        pendingPage = page;
        showProgressBar();

        page.load(this, () -> {
            if (pendingPage != page) {
                return;
            }
            pendingPage = null;
            hideProgressBar();
            if (!isActivityFinishing()) {
                super.switchFragment(page, addToBackStack);
            }
        }, () -> {
            if (pendingPage != page) {
                return;
            }
            pendingPage = null;
            page.cancelLoading();
            hideProgressBar();
            Toast.makeText(this, R.string.loading_content_error, Toast.LENGTH_LONG).show();
        });
    }

    public StartPageFragment createStartPageFragment() {
        return StartPageFragment.newInstance();
    }

    public void gotoMenuItem(long menuItemId) {
        MenuItem menuItem = Stream.of(getAppContext().getMenuItems())
                .filter(item -> item.getId() == menuItemId)
                .findFirst()
                .orElse(null);

        if (menuItem == null || menuItem.menuItemType == null) {
            Log.w(TAG, "gotoMenuItem: no menu item or type for id " + menuItemId);
            return;
        }
        Log.v(TAG, "gotoMenuItem: " + menuItem);

        switch (menuItem.menuItemType) {
            case RATING:
                if (menuItem.contentItemId != null) {
                    switchFragment(RatingFragment.newInstance(menuItem.contentItemId));
                }
                break;
            case MAP:
                switchFragment(LocationFragment.newInstance(findContentItem(menuItem.contentItemId)));
                break;
            case ECARD:
                switchFragment(EcardFragment.newInstance(menuItem.getId()));
                break;
            case TAXI:
                switchFragment(TaxiFragment.newInstance(findContentItem(menuItem.contentItemId)));
                break;
            case WEBSITE:
                if (menuItem.website != null) {
                    switchFragment(WebsiteFragment.newInstance(menuItem.website));
                }
                break;
            case CONTENT:
                // A single content item is opened directly, otherwise its category.
                ContentItem contentItem = findContentItem(menuItem.contentItemId);
                if (contentItem != null) {
                    gotoContentItem(contentItem);
                } else if (menuItem.categoryId != null) {
                    switchFragment(CategoryFragment.newInstance(menuItem.categoryId));
                }
                break;
            case APP:
                KioskUtil.gotoExternalApp(this, menuItem.appName);
                break;
            case START:
                switchFragment(createStartPageFragment());
                break;
            case MENU:
                if (menuItem.targetMenuItemId != null && menuItem.targetMenuItemId != menuItemId) {
                    gotoMenuItem(menuItem.targetMenuItemId);
                }
                break;
            default:
                Log.w(TAG, "gotoMenuItem: no screen for " + menuItem.menuItemType);
                break;
        }
    }

    public void gotoContentItem(ContentItem item) {
        Log.v(TAG, "gotoContentItem: " + item.getId() + " " + item.contentType);

        // Items without a type are shown like DEFAULT ones.
        switch (item.contentType != null ? item.contentType : ContentItem.ContentType.DEFAULT) {
            case WEBSITE:
                switchFragment(item.website != null
                        ? WebsiteFragment.newInstance(item.website)
                        : ContentItemFragment.newInstance(item));
                break;
            case PDF:
                switchFragment(PDFFragment.newInstance(item));
                break;
            case RATING:
                switchFragment(RatingFragment.newInstance(item.getId()));
                break;
            case TAXI:
                switchFragment(TaxiFragment.newInstance(item));
                break;
            case GREETING_CARD:
                switchFragment(GreetingCardCameraFragment.newInstance());
                break;
            case APP:
                KioskUtil.gotoExternalApp(this, item.appName);
                break;
            case IMAGE_GALLERY:
                switchFragment(ImageGalleryFragment.newInstance(item.getId()));
                break;
            case QUICK_FEEDBACK:
                switchFragment(QuickFeedbackFragment.newInstance(item));
                break;
            case MAP:
                switchFragment(LocationFragment.newInstance(item));
                break;
            default:
                // DEFAULT, PRODUCT and QR_CODE, and the types without a screen of their own, show
                // the item's details.
                switchFragment(ContentItemFragment.newInstance(item));
                break;
        }
    }

    private ContentItem findContentItem(Long contentItemId) {
        if (contentItemId == null) {
            return null;
        }
        return Stream.of(getAppContext().getContentItems())
                .filter(item -> item.getId() == contentItemId)
                .findFirst()
                .orElse(null);
    }

    public void showProgressBar() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Asks for the PIN; a valid one opens the settings or the service area, whichever button was
     * pressed.
     */
    public void openPinDialog() {
        final EditText pinText = new EditText(this);
        pinText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        new AlertDialog.Builder(this)
                .setTitle(R.string.pin_dialog_title)
                .setView(pinText)
                .setPositiveButton(R.string.pin_dialog_settings,
                        (dialog, which) -> openIfPinValid(pinText, PreferenceActivity.class))
                .setNeutralButton(R.string.pin_dialog_service_area,
                        (dialog, which) -> openIfPinValid(pinText, AdminPreferenceActivity.class))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openIfPinValid(EditText pinText, Class<? extends Activity> activityClass) {
        if (PinUtil.isValid(this, pinText.getText().toString())) {
            startActivity(new Intent(this, activityClass));
        } else {
            Toast.makeText(this, R.string.pin_dialog_wrong, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears what is known of the current guest's visit and goes back to the start page in the
     * site's default language.
     */
    public void resetGuest() {
        Log.i(TAG, "resetGuest");
        PrefUtils.setVisitApartmentUuid(null);
        PrefUtils.setVisitApartmentName(null);
        PrefUtils.setVisitEmail(null);
        PrefUtils.setVisitFirstName(null);
        PrefUtils.setVisitLastName(null);
        PrefUtils.setVisitSalutationName(null);
        PrefUtils.setVisitSiteUuid(null);
        PrefUtils.setVisitWelcomeMessageRead(false);

        switchFragment(createStartPageFragment());

        final long defaultLanguageId = PrefUtils.getDefaultLanguageId();
        if (defaultLanguageId != PrefUtils.getLanguageId()) {
            Stream.of(getAppContext().getLanguages())
                    .filter(language -> language.getId() == defaultLanguageId)
                    .findFirst()
                    .ifPresent(this::switchLanguage);
        }
    }

    /**
     * Switches the resources and the stored language, then relabels the header's flag and the
     * current screen. The lists of menu items, content and products reload through the change
     * notifications of PrefUtils.setLanguageId.
     */
    public void switchLanguage(Language language) {
        Log.i(TAG, "switchLanguage " + language.code);
        if (language.code != null) {
            LocaleHelper.setLocale(this, language.code);
        }
        PrefUtils.setLanguageId(language.getId());

        Fragment header = getFragmentManager().findFragmentById(R.id.header_container);
        if (header instanceof TabHeaderFragment) {
            ((TabHeaderFragment) header).setLanguageImage();
        }

        getCurrentFragment().ifPresent(fragment -> fragment.onLanguageSwitched(language));
    }

    /**
     * Posted by the web clients and, off the UI thread, by the JavaScript bridge. Leaving the
     * third-party site closes the note.
     */
    public void onEventMainThread(ShowExternalWebsiteNoteEvent event) {
        Fragment note = getFragmentManager().findFragmentByTag(TAG_EXTERNAL_WEBSITE_NOTE);
        if (event.isShowNote()) {
            if (note == null) {
                new ExternalWebsiteNoteFragment().show(getFragmentManager(), TAG_EXTERNAL_WEBSITE_NOTE);
            }
        } else if (note != null) {
            ((DialogFragment) note).dismiss();
        }
    }

    private AppContext getAppContext() {
        return (AppContext) getApplicationContext();
    }
}
