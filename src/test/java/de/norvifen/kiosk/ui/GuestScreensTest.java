/*
 * Drives the native guest screens through Robolectric the way a guest would use them, against a
 * cache filled by a real configuration load and sync through TestSync. Each test first calls
 * start, which activates the device with a code, syncs, and builds NativeActivity. The tests then
 * navigate with open, tap and tapProduct, and read results through current, names and text. Work
 * on the main looper is pumped either by idle or by TestSync.await, which also polls for
 * asynchronous results. Orders, feedback, message reads and uploads are checked on the server's
 * stored records, and web page loads are checked through ShadowLoadingWebView.
 */
package de.norvifen.kiosk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xwalk.core.XWalkView;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.TestBackend;
import de.norvifen.kiosk.TestProcess;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.receiver.CheckInternetAlarmReceiver;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.sync.TestSync;
import de.norvifen.kiosk.ui.common.EmbeddedOldWebView;
import de.norvifen.kiosk.ui.common.EmbeddedOldXWalk;
import de.norvifen.kiosk.util.NetworkUtil;
import stub.backend.BackendServer;

/**
 * The guest screens of native mode (J23-J31) on a cache synced from the stand-in backend, opened
 * as a guest opens them: start tile, category tile, product button, header icon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en", shadows = GuestScreensTest.ShadowLoadingWebView.class)
public class GuestScreensTest {

    /**
     * Robolectric's WebView, remembering the last one that was given a page: the embedded web
     * views keep theirs out of the view tree until its page has loaded.
     */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        /**
         * Static so that helpers such as pageLoaded can reach the most recent web view without a
         * handle; it is never cleared in setUp, so a test reads it only after a load of its own.
         */
        static WebView last;
        /**
         * Counts every loadUrl call across all web views; tests zero it before a time window and
         * then count the loads, such as retries, that happen inside it.
         */
        static int loads;

        /**
         * The real WebView this shadow stands behind, so the static field can hold the view itself
         * rather than its shadow.
         */
        @RealObject
        private WebView self;

        /**
         * Calls super first so that getLastLoadedUrl on this shadow already returns the address
         * when a test reads it through last.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            last = self;
            loads++;
        }
    }

    /**
     * Set only by start, so current, open and every screen helper need start to have run first.
     */
    private AppContext app;
    private BackendServer server;
    private NativeActivity activity;

    /**
     * Runs before each test, so every test begins with an empty process state and an empty server
     * record.
     */
    @Before
    public void freshApp() {
        server = TestBackend.start();
        // Clears what the server stored for earlier tests, so server.stored lists only this test's
        // orders, feedbacks, reads and uploads, and isEmpty checks hold.
        server.reset();
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestProcess.fresh(app);
        // A sticky broadcast stays in place, so any receiver that registers later for
        // ACTION_BATTERY_CHANGED gets this state at once: level 80 of scale 100, discharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    // J26
    @Test
    public void orderFormChecksMandatoryFieldsAndThanksWithTheServersTotals() throws Exception {
        start("TEST1");
        open("Restaurant", "Room service");
        // Both products of the item, though the coffee is offered with the breakfast and a message too.
        ViewGroup products = current().getView().findViewById(R.id.products);
        // The product list fills asynchronously; the exact list also shows the coffee appears
        // once, although it is also assigned to other items.
        TestSync.await(() -> names(products, R.id.name).equals(Arrays.asList("Coffee", "Massage")));
        tapProduct("Massage");
        View form = current().getView();

        // The spa product needs a date.
        form.findViewById(R.id.purchaseButton).performClick();
        // The toast, together with no stored order, shows the date check runs before any request
        // is sent.
        assertEquals("Date is required", ShadowToast.getTextOfLatestToast());
        assertTrue(server.stored("guestorders").isEmpty());

        form.findViewById(R.id.dateEditText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May; this gives the 2030-05-02 expected
        // in the order below.
        picker.updateDate(2030, 4, 2);
        // Only the positive button commits the picked date to the form's date field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) form.findViewById(R.id.timeSpinner)).setSelection(37);
        ((Spinner) form.findViewById(R.id.amountSpinner)).setSelection(1);
        ((EditText) form.findViewById(R.id.commentEditText)).setText("Hot stones");
        // Lets posted selection callbacks of the spinners and the text field reach the form before
        // the purchase reads them.
        idle();
        form.findViewById(R.id.purchaseButton).performClick();
        // The order is sent asynchronously, and the thank-you screen replaces the form only after
        // the server answers.
        TestSync.await(() -> current() instanceof PurchaseProductThankYouFragment);

        JsonObject order = server.stored("guestorders").get(0);
        assertEquals("Hot stones", order.get("Comment").getAsString());
        JsonObject position = order.getAsJsonArray("Positions").get(0).getAsJsonObject();
        assertEquals("prod-massage", position.get("ProductUuid").getAsString());
        assertEquals(2, position.get("Amount").getAsInt());
        // The date comes from the picker, and the 09:15 comes from the time spinner's selection;
        // the thank-you screen below shows the same moment as 02.05.2030 09:15.
        assertEquals("2030-05-02T09:15:00", position.get("Date").getAsString());
        View thanks = current().getView();
        assertEquals("Massage", text(thanks, R.id.name));
        assertEquals("2", text(thanks, R.id.textView5));
        assertEquals("02.05.2030 09:15", text(thanks, R.id.textView4));
        // The price text is built from the totals in the server's confirmation, not computed on
        // the device.
        assertEquals("90.00 EUR incl. VAT", text(thanks, R.id.textView3));
    }

    // J26: a product with no amount left, then no confirmation types at all.
    @Test
    public void orderFormRefusesWhatItCannotOrder() throws Exception {
        start("TEST1");
        ContentValues soldOut = new ContentValues();
        soldOut.put("amount", 0);
        // Writes through the provider, as a sync would, so the app's product list hears of the
        // change.
        app.getContentResolver().update(CacheDataProvider.URI_PRODUCT, soldOut, "_id=501", null);
        // The app's product list reloads asynchronously, so the test waits until it shows amount 0
        // before the form reads it.
        TestSync.await(() -> app.getProducts().stream().anyMatch(p -> p.getId() == 501 && p.amount != null && p.amount == 0));
        open("Restaurant", "Room service");
        tapProduct("Coffee");
        current().getView().findViewById(R.id.purchaseButton).performClick();
        // A product with no amount left is refused with the generic error toast rather than a
        // field message.
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());

        // Deleting every confirmation type leaves the form with nothing to choose for how to
        // confirm.
        app.getContentResolver().delete(CacheDataProvider.URI_CONFIRMATONTYPE, null, null);
        open("Restaurant", "Room service");
        tapProduct("Massage");
        current().getView().findViewById(R.id.dateEditText).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        current().getView().findViewById(R.id.purchaseButton).performClick();
        assertEquals("Confirmation via is required", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server.
        assertTrue(server.stored("guestorders").isEmpty());
    }

    // J26: a confirmation without a price or a count still leads back to the item.
    @Test
    public void thanksScreenLeadsBackWhateverTheConfirmationLacks() throws Exception {
        start("TEST1");
        open("Restaurant", "Room service");
        // The shown item's id is passed to the thank-you screen, which needs it to lead back.
        long item = current().getArguments().getLong(ContentItemFragment.ARGS_CONTENTITEM_ID);
        Product massage = app.getProducts().stream().filter(p -> p.getId() == 502).findFirst().get();
        // A minimal order body: one position with a product uuid and an amount, and nothing else.
        String order = "{\"Positions\":[{\"ProductUuid\":\"prod-massage\",\"Amount\":\"1\"}]}";
        // Two confirmations: one with a count but a null total, and one with no fields at all; the
        // back button must work for both.
        for (String confirmation : Arrays.asList("{\"PositionCount\":1,\"SumGrossPrice\":null}", "{}")) {
            // Opens the thank-you screen directly, so the confirmation text can be chosen without
            // placing an order.
            activity.switchFragment(PurchaseProductThankYouFragment.newInstance(massage, order, confirmation, item, null));
            idle();
            current().getView().findViewById(R.id.backButton).performClick();
            idle();
            // The confirmation is passed as the assertion message, so a failure names the case
            // that broke.
            assertTrue(confirmation, current() instanceof ContentItemFragment);
        }
    }

    // J26: a sync removes the content item shown.
    @Test
    public void contentItemRemovedBySyncStaysAsShown() throws Exception {
        start("TEST1");
        open("Restaurant", "Room service");
        AtomicInteger changes = new AtomicInteger();
        // Counts every notification of the content item list from this point on.
        app.getContentItems().addListener(list -> changes.incrementAndGet());
        app.getContentResolver().delete(CacheDataProvider.URI_CONTENTITEM, "_id=102", null);
        // Waits until the listener has fired more than once, so that the list has been reloaded
        // after the delete.
        TestSync.await(() -> changes.get() > 1);
        idle();
        // The item's screen keeps the title it was opened with, even though the row is no longer
        // in the cache.
        assertEquals("Room service", text(current().getView(), R.id.title));
    }

    // J26: a product whose type is not in the cache (yet) still opens its order form on a tap.
    @Test
    public void productWithoutItsTypeOpensTheOrderForm() throws Exception {
        start("TEST1");
        app.getContentResolver().delete(CacheDataProvider.URI_PRODUCTTYPE, null, null);
        // Waits until the app's product type list has reloaded empty, so the screen opens with no
        // types known.
        TestSync.await(() -> app.getProductTypes().isEmpty());
        open("Restaurant", "Room service");
        ViewGroup products = current().getView().findViewById(R.id.products);
        TestSync.await(() -> names(products, R.id.name).contains("Massage"));
        // Picks the row by arithmetic on the name order: each product takes two children of the
        // list, and the button sits in the second. For Massage at name index 1, that is child 3.
        products.getChildAt(names(products, R.id.name).indexOf("Massage") * 2 + 1).findViewById(R.id.button).performClick();
        idle();
        assertTrue(current() instanceof PurchaseProductFragment);
        // The product id handed to the form is the one the test reads as the massage elsewhere.
        assertEquals(502, current().getArguments().getLong(PurchaseProductFragment.ARGS_PRODUCT_ID));
    }

    // J27
    @Test
    public void messagesListNewestFirstAndOpeningOneMarksItRead() throws Exception {
        start("TEST1");
        View header = activity.findViewById(R.id.header_container);
        // The messages icon in the header becomes visible only once there are messages to show.
        TestSync.await(() -> header.findViewById(R.id.messagesContainer).getVisibility() == View.VISIBLE);
        header.findViewById(R.id.messagesContainer).performClick();
        AdapterView<?> list = current().getView().findViewById(R.id.menu);
        // Newest first, so Breakfast is listed above Welcome.
        TestSync.await(() -> names(list, R.id.title).equals(Arrays.asList("Breakfast", "Welcome")));

        tap(list, "Welcome", R.id.title);
        assertEquals("Welcome", text(current().getView(), R.id.message_title));
        // The cache marks the message read as soon as it opens, before the server hears of it.
        assertEquals(1, read("msg-1"));
        // The read is reported to the server asynchronously, keyed by the message uuid.
        TestSync.await(() -> server.stored("messagereads").stream()
                .anyMatch(r -> r.get("Uuid").getAsString().equals("msg-1") && r.get("Read").getAsBoolean()));
    }

    // J28
    @Test
    public void quickFeedbackNeedsARatingAndSendsItWithTheComment() throws Exception {
        start("TEST1");
        open("Hotel info", "Your opinion");
        View form = current().getView();

        form.findViewById(R.id.send).performClick();
        // Sending without a rating is refused with a toast, and the form stays.
        assertEquals("Rating is required", ShadowToast.getTextOfLatestToast());

        // Choosing this view gives the rating of 2 that the stored feedback is checked for below.
        form.findViewById(R.id.feedback2).performClick();
        ((EditText) form.findViewById(R.id.comment)).setText("Lovely garden");
        form.findViewById(R.id.send).performClick();
        // A successful send returns to the start page, with the thank-you toast.
        TestSync.await(() -> current() instanceof StartPageFragment);
        assertEquals("Thank you for your rating!", ShadowToast.getTextOfLatestToast());
        JsonObject feedback = server.stored("quickfeedbacks").get(0);
        assertEquals(2, feedback.get("Rating").getAsInt());
        assertEquals("Lovely garden", feedback.get("Comment").getAsString());
    }

    // J29, J30
    @Test
    public void ratingAndEcardPagesLoadAndTheSelfieBecomesAnEcard() throws Exception {
        start("TEST1");
        // Marks the device as online before any embedded page is opened.
        connectWifi();

        open("Hotel info", "Rate us");
        ViewGroup rating = current().getView().findViewById(R.id.webview);
        // While its page loads, the embedded web view is kept out of the tree, and a loading
        // layout holds its place.
        assertTrue(rating.getChildAt(0) instanceof EmbeddedOldWebView.LoadingLayout);
        assertEquals("https://view.kiosk-host.example/TEST1/en/Rating/Edit?geoContentId=106&noframe=true", pageLoaded());
        // After the finish callback, the loaded web view itself replaces the loading layout.
        assertEquals(ShadowLoadingWebView.last, rating.getChildAt(0));

        // The e-card menu item.
        activity.gotoMenuItem(7);
        idle();
        assertTrue(current() instanceof EcardFragment);
        // The progress indicator stays visible until the page reports it has finished.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals("https://view.kiosk-host.example/TEST1/en/Ecard?mainMenuItemId=7&noframe=true", pageLoaded());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // The e-card page is shown in an XWalkView rather than directly in the tree.
        assertTrue(((ViewGroup) current().getView().findViewById(R.id.webview)).getChildAt(0) instanceof XWalkView);

        // The greeting card: a selfie from the front camera, uploaded, then its e-card page.
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Without this camera info, no front camera is found; the test without a front camera
        // depends on that.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        open("Hotel info", "Greeting card");
        SurfaceView preview = (SurfaceView) ((ViewGroup) current().getView().findViewById(R.id.preview)).getChildAt(0);
        // The fake surface holder never calls its callbacks itself, so the test tells the screen
        // its preview surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        current().getView().findViewById(R.id.takePhotoButton).performClick();
        // The next button appears only after a photo has been taken.
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.nextButton).getVisibility());
        current().getView().findViewById(R.id.nextButton).performClick();
        // The upload and the loading of the destination page both happen asynchronously after the
        // tap on next.
        TestSync.await(() -> !server.stored("uploads").isEmpty() && ShadowLoadingWebView.last != null
                && shadowOf(ShadowLoadingWebView.last).getLastLoadedUrl().contains("Ecard/Destination"));
        // The server's document code for the upload is the one the destination address must carry.
        String documentCode = server.stored("uploads").get(0).get("DocumentCode").getAsString();
        // The upload is JSON: no raw line break inside its base64 string.
        assertFalse(server.requests().stream().filter(r -> r.path().endsWith("/document/upload")).findFirst().get()
                .body().contains("\n"));
        // The destination page is loaded from a different host than the rating and e-card pages,
        // with the uploaded document's code in its query.
        assertEquals("https://view.kiosk.example/TEST1/en/Ecard/Destination?documentCode=" + documentCode + "&noframe=true",
                pageLoaded());
        // After the selfie flow, the current screen is a ContentNoneNativeFragment.
        assertTrue(current() instanceof ContentNoneNativeFragment);
    }

    // J29, J30: an embedded page shows only its latest load; a failed image leaves the page up.
    @Test
    public void embeddedPagesKeepOnlyTheirLatestLoad() throws Exception {
        start("TEST1");
        connectWifi();

        open("Hotel info", "Rate us");
        EmbeddedOldWebView rating = current().getView().findViewById(R.id.webview);
        WebView first = ShadowLoadingWebView.last;
        // The proxy answers false to every call, so isForMainFrame is false and the error reads as
        // one for an image, not for the page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        shadowOf(first).getWebViewClient().onReceivedError(first, image, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        pageLoaded();
        // Despite the failed image, the finished page shows its web view rather than the loading
        // layout.
        assertEquals(first, rating.getChildAt(0));

        // Loaded twice before a page is back: the earlier view is gone for good, and one retry follows.
        rating.loadUrl("Rating/Edit?geoContentId=106");
        WebView second = ShadowLoadingWebView.last;
        rating.loadUrl("Rating/Edit?geoContentId=106");
        // The second load destroys the web view of the first one at once.
        assertTrue(shadowOf(second).wasDestroyCalled());
        // The destroyed view still reports a finish, but it must not enter the screen.
        shadowOf(second).getWebViewClient().onPageFinished(second, shadowOf(second).getLastLoadedUrl());
        // The loading layout is still shown, because the newer load has not finished.
        assertTrue(rating.getChildAt(0) instanceof EmbeddedOldWebView.LoadingLayout);
        ShadowLoadingWebView.loads = 0;
        // Five seconds of looper time yield exactly one more load, which is the single retry for
        // the abandoned page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, ShadowLoadingWebView.loads);
        // Leaving the screen ends the retries.
        activity.findViewById(R.id.header_title).performClick();
        ShadowLoadingWebView.loads = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds pass with no load, so leaving the screen stopped the retry.
        assertEquals(0, ShadowLoadingWebView.loads);

        // The e-card page loaded again: the earlier view neither finishes into the screen nor lives on.
        activity.gotoMenuItem(7);
        idle();
        EmbeddedOldXWalk ecard = current().getView().findViewById(R.id.webview);
        WebView firstCard = ShadowLoadingWebView.last;
        // The same replacement rule holds for the XWalk embedding: a second load destroys the
        // earlier web view.
        ecard.loadUrl("Ecard?mainMenuItemId=7", null, null);
        assertTrue(shadowOf(firstCard).wasDestroyCalled());
        shadowOf(firstCard).getWebViewClient().onPageFinished(firstCard, shadowOf(firstCard).getLastLoadedUrl());
        assertTrue(ecard.getChildAt(0) instanceof EmbeddedOldWebView.LoadingLayout);
        pageLoaded();
        // Here the loaded web view sits inside a wrapper, so the screen's first child is the web
        // view's parent rather than the web view itself.
        assertEquals(ShadowLoadingWebView.last.getParent(), ecard.getChildAt(0));
    }

    // J30 on a device without a front camera: the screen stays, and no photo is taken.
    @Test
    public void greetingCardWithoutFrontCameraKeepsItsScreen() throws Exception {
        start("TEST1");
        open("Hotel info", "Greeting card");
        SurfaceView preview = (SurfaceView) ((ViewGroup) current().getView().findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        current().getView().findViewById(R.id.takePhotoButton).performClick();
        // With no camera info registered, taking a photo yields nothing, and the next button stays
        // hidden.
        assertEquals(View.GONE, current().getView().findViewById(R.id.nextButton).getVisibility());
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(preview.getHolder());
        }
        // Tearing down the surface does not move the app off the camera screen.
        assertTrue(current() instanceof GreetingCardCameraFragment);
    }

    // J23, J24, J25
    @Test
    public void documentGalleryLocationAndTaxiShowTheirItem() throws Exception {
        start("TEST1");
        connectWifi();

        open("Hotel info", "House rules");
        assertTrue(current() instanceof PDFFragment);
        ContentItem document = current().getArguments().getParcelable(PDFFragment.ARGS_CONTENTITEM);
        // The content item handed to the PDF screen points to a downloaded file whose bytes begin
        // with the PDF header.
        assertTrue(new String(Files.readAllBytes(new File(document.documentFile).toPath())).startsWith("%PDF"));
        // For the document, the progress indicator is already hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        open("Hotel info", "Gallery");
        AdapterView<?> grid = current().getView().findViewById(R.id.grid);
        TestSync.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Each grid image's tag holds the path of its downloaded file.
            assertTrue(new File(((String) grid.getAdapter().getView(i, null, grid).findViewById(R.id.image).getTag())).isFile());
        }
        // Tapping the second image opens the viewer dialog at that image.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        ViewFlipper pages = (ViewFlipper) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The dialog flips through every gallery image: two pages, with the tapped one, index 1,
        // shown.
        assertEquals(2, pages.getChildCount());
        assertEquals(1, pages.getDisplayedChild());
        // Dismissing the dialog keeps later dialog lookups from finding this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        open("Hotel info", "City museum");
        assertTrue(current() instanceof LocationFragment);
        current().getView().findViewById(R.id.taxiButton).performClick();
        idle();
        assertTrue(current() instanceof TaxiFragment);
        // The taxi page runs in an XWalkView whose first child is the WebView that received the
        // address.
        String taxi = shadowOf((WebView) ((XWalkView) current().getView().findViewById(R.id.webview)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(taxi, taxi.startsWith("https://data.bettertaxi.de/widget/booking?locale=de&"));
        // The destination is the location's address, joined by commas, and its coordinates.
        assertTrue(taxi, taxi.endsWith("&to_address=Museumsweg+5,%2010117,%20Berlin,%20Deutschland&end_lat=52.517&end_lon=13.397"));

        // A place with coordinates whose street and postal code are missing.
        ContentItem place = new ContentItem();
        place.city = "Berlin";
        place.latitude = 52.5;
        place.longitude = 13.4;
        activity.switchFragment(TaxiFragment.newInstance(place));
        idle();
        taxi = shadowOf((WebView) ((XWalkView) current().getView().findViewById(R.id.webview)).getChildAt(0)).getLastLoadedUrl();
        // A missing street and a missing postal code leave empty fields, so the address begins
        // with ", , " before the city.
        assertTrue(taxi, taxi != null && taxi.endsWith("&to_address=,%20,%20Berlin,%20Deutschland&end_lat=52.5&end_lon=13.4"));
    }

    // J31
    @Test
    public void conferenceDisplayShowsTheSyncedSchedules() throws Exception {
        // With this code, the conference display is what the native screens open on.
        start("CONF1");

        assertTrue(current() instanceof ConferenceDirectionFragment);
        View header = activity.findViewById(R.id.header_container);
        assertEquals("Hotel am Park", text(header, R.id.title));
        AdapterView<?> schedules = current().getView().findViewById(R.id.list);
        // The schedule list shows one row per synced schedule entry.
        assertEquals(Arrays.asList("Frühjahrstagung", "Frühjahrstagung"), names(schedules, R.id.name));
        assertEquals(Arrays.asList("Saal Berlin", "Saal Potsdam"), names(schedules, R.id.room));
        assertEquals(Arrays.asList("09:00 - 10:30", "11:00 - 12:30"), names(schedules, R.id.time));
        AdapterView<?> rooms = activity.findViewById(R.id.mainmenu_container).findViewById(R.id.list);
        // The main menu container holds its own list, with the conference's entries.
        assertEquals(Arrays.asList("Eröffnung", "Workshops"), names(rooms, R.id.name));
        // A schedule row and a room tile show the conference's image from the cache.
        for (AdapterView<?> list : Arrays.asList(schedules, rooms)) {
            String image = (String) list.getAdapter().getView(0, null, list).findViewById(R.id.image).getTag();
            // The tag holds the path of the cached image file, and the file must exist.
            assertTrue(image, image != null && new File(image).isFile());
        }
    }

    /** The device activated with the code and synced, then the native screens started. */
    private void start(String code) throws Exception {
        // The sync must finish before the activity is built, so that its screens read a filled
        // cache.
        TestSync.sync(TestSync.configure(app, code), server);
        // setup runs the activity through create, start and resume, so its first screen is in
        // place.
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        idle();
    }

    private Fragment current() {
        // The screens are swapped in the container view, so the fragment there is the one shown.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the header title for the start page, its tile, then the item's tile in the category it opens. */
    private void open(String tile, String item) {
        // The header title leads to the start page from any screen, so open works wherever the
        // test currently is.
        activity.findViewById(R.id.header_title).performClick();
        idle();
        tap(current().getView().findViewById(R.id.grid), tile, R.id.name);
        tap(current().getView().findViewById(R.id.grid), item, R.id.name);
    }

    /** Taps the order button of the product in the content item shown. */
    private void tapProduct(String product) {
        // The products are listed as child views of a plain view group, not in an adapter view, so
        // tap cannot be used here.
        ViewGroup products = current().getView().findViewById(R.id.products);
        TestSync.await(() -> names(products, R.id.name).contains(product));
        for (int i = 0; i < products.getChildCount(); i++) {
            View row = products.getChildAt(i);
            TextView name = row.findViewById(R.id.name);
            if (name != null && name.getText().toString().equals(product)) {
                // Clicks the button of every row whose name matches, not only the first.
                row.findViewById(R.id.button).performClick();
            }
        }
        idle();
        // Returns once the order form shows the product's name.
        TestSync.await(() -> text(current().getView(), R.id.name).equals(product));
    }

    /** Taps the row of an adapter view whose view with the id shows the text, once it is there. */
    private static void tap(AdapterView<?> list, String label, int id) {
        // Rows come from the adapter asynchronously, so this waits until the label can be found.
        TestSync.await(() -> list.getAdapter() != null && names(list, id).contains(label));
        int position = names(list, id).indexOf(label);
        // A fresh row view from the adapter stands in for the clicked one; listeners receive only
        // the position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The texts of the views with the id in the rows of an adapter view or in a view group. */
    private static List<String> names(View root, int id) {
        List<String> names = new ArrayList<>();
        // For an adapter view, every row the adapter holds is built through getView, including
        // rows not laid out on screen.
        if (root instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                names.add(text(list.getAdapter().getView(i, null, list), id));
            }
        } else {
            // For a plain view group, only children with a view of that id contribute, so rows
            // such as the product buttons are skipped.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View name = ((ViewGroup) root).getChildAt(i).findViewById(id);
                if (name != null) {
                    names.add(((TextView) name).getText().toString());
                }
            }
        }
        return names;
    }

    private static String text(View root, int id) {
        // Throws when the id is missing or is not a TextView, which fails the calling test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page given to the last web view finishes loading; returns its address. */
    private static String pageLoaded() {
        // Works only after some load in this test; it acts on the web view given a page most
        // recently.
        WebView web = ShadowLoadingWebView.last;
        String url = shadowOf(web).getLastLoadedUrl();
        // Robolectric never finishes loads on its own, so the test calls the client's callback
        // with the address that was loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
        return url;
    }

    private int read(String uuid) {
        // The column is qualified with its table because the provider's message query joins other
        // tables in, such as the file table.
        try (Cursor c = app.getContentResolver().query(CacheDataProvider.URI_MESSAGE, new String[] { "read" },
                "message.uuid=?", new String[] { uuid }, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** Wi-Fi is on and connected, and the app's internet check has found the internet. */
    private void connectWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity reports Wi-Fi as connected and available.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Hotel am Park");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Runs the app's internet check at once, instead of waiting for its alarm.
        new CheckInternetAlarmReceiver().onReceive(app, new Intent());
        // The check reports its result asynchronously, so the test waits for the app's own
        // connection flag.
        TestSync.await(NetworkUtil::isConnected);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; unlike idleFor, it does not advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
