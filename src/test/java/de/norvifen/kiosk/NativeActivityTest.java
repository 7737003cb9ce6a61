package de.norvifen.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextClock;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xwalk.core.XWalkView;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.receiver.CheckInternetAlarmReceiver;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.sync.TestSync;
import de.norvifen.kiosk.ui.CategoryFragment;
import de.norvifen.kiosk.ui.ContentItemFragment;
import de.norvifen.kiosk.ui.ContentNoneNativeFragment;
import de.norvifen.kiosk.ui.MessageFragment;
import de.norvifen.kiosk.ui.PreferenceActivity;
import de.norvifen.kiosk.ui.StartPageFragment;
import de.norvifen.kiosk.ui.WebsiteFragment;
import de.norvifen.kiosk.ui.common.BetterListAdapter;
import de.norvifen.kiosk.ui.common.MenuItemLayout;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.NetworkUtil;
import stub.backend.BackendServer;

/**
 * The native-mode shell (J16-J22, J32) on a cache filled by a sync from the stand-in backend, used
 * as a guest uses it: taps on tiles, menu buttons, header items and links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class NativeActivityTest {

    private AppContext app;
    private NativeActivity activity;

    @Before
    public void startOnSyncedCache() throws Exception {
        BackendServer server = TestBackend.start();
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        TestSync.sync(TestSync.configure(app), server);
        battery(80, false);
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        TestSync.await(() -> names(activity.findViewById(R.id.mainmenu)).size() == 3);
    }

    // J16, J17
    @Test
    public void startPageAndMenusOpenTheScreensOfTheirTypes() {
        View page = current().getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.imageContainer).getVisibility());
        assertTrue(((SimpleDraweeView) page.findViewById(R.id.image)).hasController());
        awaitEquals(Arrays.asList("Hotel info", "Restaurant"), () -> names(page.findViewById(R.id.grid)));
        assertEquals(Arrays.asList("Home", "Breakfast", "City guide"), names(activity.findViewById(R.id.mainmenu)));

        // A start tile of a category opens the category's grid.
        tapItem(page.findViewById(R.id.grid), "Hotel info");
        assertEquals(10, current().getArguments().getLong(CategoryFragment.ARGS_CATEGORY_ID));
        // A bottom button of one content item opens the item itself.
        tap(activity.findViewById(R.id.mainmenu), "Breakfast");
        assertTrue(current() instanceof ContentItemFragment);
        assertEquals(101, current().getArguments().getLong(ContentItemFragment.ARGS_CONTENTITEM_ID));
        // The start button goes back to the start page, the root of a cleared back stack.
        tap(activity.findViewById(R.id.mainmenu), "Home");
        assertTrue(current() instanceof StartPageFragment);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    // J18
    @Test
    public void headerShowsTheSiteAndLeadsToMessagesLanguagesServiceAndSettings() throws Exception {
        View header = activity.findViewById(R.id.header_container);
        assertEquals("Hotel am Park - Room 101", text(header, R.id.header_title));
        assertTrue(header.findViewById(R.id.clock) instanceof TextClock);
        assertEquals(new SimpleDateFormat("EEEE, dd.MM.yyyy").format(System.currentTimeMillis()), text(header, R.id.date));
        assertEquals("80%", text(header, R.id.power));

        // Messages exist, so the icon shows and opens them.
        TestSync.await(() -> header.findViewById(R.id.messagesContainer).getVisibility() == View.VISIBLE);
        header.findViewById(R.id.messagesContainer).performClick();
        assertTrue(current() instanceof MessageFragment);

        // Guest reset: the visit is forgotten, the start page shows in the site's language (German).
        assertEquals("Anna", PrefUtils.getVisitFirstName());
        popupItem(header.findViewById(R.id.hamburgerMenuContainer), "Reset guest");
        assertNull(PrefUtils.getVisitFirstName());
        assertTrue(current() instanceof StartPageFragment);
        assertEquals(1, PrefUtils.getLanguageId());
        View page = current().getView();
        awaitEquals(Arrays.asList("Hotelinfo", "Restaurant"), () -> names(page.findViewById(R.id.grid)));

        // The language popup offers the other language by its own name and relabels the screen in place.
        popupItem(header.findViewById(R.id.languageItemContainer), "English");
        assertEquals("en", LocaleHelper.getLanguage(activity));
        assertEquals(2, PrefUtils.getLanguageId());
        awaitEquals(Arrays.asList("Hotel info", "Restaurant"), () -> names(page.findViewById(R.id.grid)));
        assertTrue(current().getView() == page);

        // A long press on the date asks for the PIN; a wrong one keeps the guest out.
        enterPin(header, "1234");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        enterPin(header, "0000");
        assertEquals(PreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // J19, J20
    @Test
    public void categoryGridAndContentItemShowTheItemWithAllItsParts() throws Exception {
        tapItem(current().getView().findViewById(R.id.grid), "Restaurant");
        AdapterView<?> grid = current().getView().findViewById(R.id.grid);
        awaitEquals(Arrays.asList("Breakfast", "Room service"), () -> names(grid));
        tapItem(grid, "Breakfast");

        View item = current().getView();
        assertEquals("Breakfast", text(item, R.id.title));
        ViewGroup documents = item.findViewById(R.id.documents);
        awaitEquals(Arrays.asList("Breakfast menu"), () -> texts(documents));
        awaitEquals(Arrays.asList("Orange juice"), () -> names(item.findViewById(R.id.products)));
        assertEquals("Parkstraße 1\n10115 Berlin\nPhone: +49 30 1234567\nE-mail: fruehstueck@hotel-am-park.example",
                text(item, R.id.contact_content));
        awaitEquals("01.01. - 31.12.\nMon-Fri: 07:00-10:00\nSat: 08:00-11:00\nSun: closed", () -> text(item, R.id.opening_hours_content));

        // The QR code dialog holds the item's contact card.
        item.findViewById(R.id.qr_code_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String vcard = decodeQr(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image)).getDrawable()).getBitmap());
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("Parkstraße 1") && vcard.contains("10115 Berlin")
                && vcard.contains("+49 30 1234567"));
        dialog.dismiss();

        // A link in the text opens the web page.
        TextView text = (TextView) ((ViewGroup) item.findViewById(R.id.text)).getChildAt(0);
        awaitEquals("Daily from 7 to 10 am in the winter garden.", () -> text(text).trim());
        Spanned spanned = (Spanned) text.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        assertTrue(current() instanceof WebsiteFragment);
        assertEquals("https://view.kiosk-host.example/TEST1/en/Wintergarten", current().getArguments().getString(WebsiteFragment.ARGS_URL));

        // Back shows the item again; once it is left, a language switch relists its products without it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof ContentItemFragment);
        tap(activity.findViewById(R.id.mainmenu), "Home");
        popupItem(activity.findViewById(R.id.languageItemContainer), "Deutsch");
        View page = current().getView();
        awaitEquals(Arrays.asList("Hotelinfo", "Restaurant"), () -> names(page.findViewById(R.id.grid)));
    }

    // J17: the bottom menu's adapter, already holding its buttons, fills a menu layout it is set on.
    @Test
    @SuppressWarnings("unchecked")
    public void menuLayoutShowsTheButtonsItsAdapterAlreadyHolds() throws Exception {
        MenuItemLayout menu = new MenuItemLayout(activity);
        Fragment mainMenu = activity.getFragmentManager().findFragmentById(R.id.mainmenu_container);
        menu.setAdapter((BetterListAdapter<MenuItem>) field(mainMenu, "menuItemAdapter"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Home", "Breakfast", "City guide"), names(menu));
    }

    // J18: the language list's sync hands the popup its rows on a worker thread; a tap on the row
    // shown before the notification picks that row's language.
    @Test
    public void languageRowTappedWhileAWorkerSwapsTheRowsPicksTheRowShown() throws Exception {
        activity.findViewById(R.id.languageItemContainer).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        TestDevice.await(() -> list.getCount() == 1, 30);
        @SuppressWarnings("unchecked")
        BetterListAdapter<Language> adapter = (BetterListAdapter<Language>) list.getAdapter();
        Thread worker = new Thread(() -> adapter.swapList(Collections.emptyList()));
        worker.start();
        worker.join();
        list.performItemClick(list.getChildAt(0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PrefUtils.getLanguageId());
    }

    // J21, J22
    @Test
    public void webLinkLoadsThePageAndHostedPagesCarryCodeAndLanguage() throws Exception {
        connectWifi();
        tap(activity.findViewById(R.id.mainmenu), "City guide");
        WebView web = webView(current().getView().findViewById(R.id.webview));
        assertEquals("https://view.kiosk-host.example/TEST1/de/Guide", shadowOf(web).getLastLoadedUrl());

        // The page's PDF link is downloaded and handed to the configured viewer.
        shadowOf(web).getDownloadListener().onDownloadStart(
                "https://view.kiosk-api.example/api/getdocumentdata?code=TEST1&documenthash=doc-rules",
                "", "", "application/pdf", 0);
        Intent[] viewer = new Intent[1];
        TestSync.await(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.example.pdfviewer", viewer[0].getPackage());
        assertEquals("application/pdf", viewer[0].getType());
        assertTrue(new String(Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath())).startsWith("%PDF"));

        // A hosted page loads behind the progress view and is shown once its page has loaded.
        popupItem(activity.findViewById(R.id.hamburgerMenuContainer), "Service mode");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(current() instanceof WebsiteFragment);
        // Until then the page is off the view tree; the engine's part is played on its web view.
        ContentNoneNativeFragment page = (ContentNoneNativeFragment) field(activity, "pendingPage");
        WebView hosted = webView((XWalkView) field(page, "webView"));
        assertEquals("https://view.kiosk.example/TEST1/en/Service/SignIn?noframe=true", shadowOf(hosted).getLastLoadedUrl());
        shadowOf(hosted).getWebViewClient().onPageFinished(hosted, shadowOf(hosted).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(current() == page);
    }

    // J32
    @Test
    public void lowBatteryWarnsAt25And20And15PerCent() {
        battery(24, false);
        awaitEquals(Arrays.asList("dialog_battery_25"), this::dialogs);
        battery(19, false);
        awaitEquals(Arrays.asList("dialog_battery_20"), this::dialogs);
        battery(14, false);
        awaitEquals(Arrays.asList("dialog_battery_15"), this::dialogs);
        battery(14, true);
        awaitEquals(Arrays.asList(), this::dialogs);
    }

    // J32: on a rooted device a level below 10 % shuts it down a minute later; a level that falls
    // below 10 % twice leaves one shutdown, which charging then cancels.
    @Test
    public void chargingCancelsTheShutdownAfterTheLevelFellBelow10Twice() throws Exception {
        Field su = AppContext.class.getDeclaredField("SU_PATHS");
        su.setAccessible(true);
        for (String path : (String[]) su.get(null)) {
            assertFalse(path, new File(path).exists()); // no command may reach the host's shell
        }
        TestProcess.set(AppContext.class, "rootGiven", true);
        TestProcess.ConfigEvents reload = new TestProcess.ConfigEvents();
        EventBus.getDefault().register(reload);
        try {
            battery(9, false);
            battery(12, false);
            battery(9, false);
            battery(9, true);
            // A shutdown that ran would fail here (no su) and show the 15 % warning instead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(Arrays.asList(), dialogs());
            // The minute reloads the configuration too; its answer comes in this test, not the next.
            reload.received.poll(30, TimeUnit.SECONDS);
        } finally {
            EventBus.getDefault().unregister(reload);
            TestProcess.set(AppContext.class, "rootGiven", null);
        }
    }

    /** Runs the main looper until actual gives expected, for at most 30 seconds. */
    private static <T> void awaitEquals(T expected, Supplier<T> actual) {
        TestDevice.await(() -> expected.equals(actual.get()), 30);
        assertEquals(expected, actual.get());
    }

    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private List<String> dialogs() {
        List<String> shown = new ArrayList<>();
        for (String tag : Arrays.asList("dialog_battery_close", "dialog_battery_15", "dialog_battery_20", "dialog_battery_25")) {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
            if (dialog != null && dialog.isAdded()) {
                shown.add(tag);
            }
        }
        return shown;
    }

    private void battery(int level, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the R.id.name views of a grid's or menu's children, in order. */
    private static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        collectNames(root, names);
        return names;
    }

    private static void collectNames(View view, List<String> names) {
        if (view.getId() == R.id.name && view instanceof TextView) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectNames(group.getChildAt(i), names);
            }
        }
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(text(group.getChildAt(i)));
        }
        return texts;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the grid tile named name. */
    private static void tapItem(AdapterView<?> grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(text(tile, R.id.name))) {
                grid.performItemClick(tile, grid.getFirstVisiblePosition() + i, grid.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** Taps the bottom menu button named name. */
    private static void tap(ViewGroup menu, String name) {
        for (int row = 0; row < menu.getChildCount(); row++) {
            ViewGroup buttons = (ViewGroup) menu.getChildAt(row);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                if (name.equals(text(buttons.getChildAt(i), R.id.name))) {
                    buttons.getChildAt(i).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** Opens the header popup of anchor and taps its entry shown as label. */
    private void popupItem(View anchor, String label) {
        anchor.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        TestDevice.await(() -> labels(list).contains(label), 30);
        assertTrue(labels(list).toString(), labels(list).contains(label));
        int position = labels(list).indexOf(label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return labels;
    }

    /** Holds a finger on the date until the PIN dialog opens, then enters pin and asks for the settings. */
    private void enterPin(View header, String pin) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View date = header.findViewById(R.id.dateContainer);
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        TestSync.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter the PIN", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wi-Fi is on and connected, and the app's internet check has found the internet. */
    private void connectWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Hotel am Park");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        new CheckInternetAlarmReceiver().onReceive(app, new Intent());
        TestSync.await(NetworkUtil::isConnected);
    }

    /** The WebView that the stand-in XWalkView hands its pages to. */
    private static WebView webView(View xwalk) {
        return (WebView) ((ViewGroup) xwalk).getChildAt(0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
