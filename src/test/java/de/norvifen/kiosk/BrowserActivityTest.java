package de.norvifen.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.ConfigResponseEvent;
import de.norvifen.kiosk.io.JavascriptKioskBridge;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.WakeLockUtil;
import de.norvifen.kiosk.util.WebUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendServer;

/**
 * Browser mode (J33-J36) on a device configured with the code TEST1 from the stand-in backend. Robolectric's
 * WebView loads no pages: the tests call the view's clients as the WebView does while a page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** The seed's StartPageUrl, a page of the stand-in's view host. */
    private static final String START_PAGE = "https://view.kiosk.example/TEST1/de/Start";
    private static final String NOTE = "external_website_note";

    /** EventBus calls public methods of public classes only. */
    public static class ConfigEvents {
        final BlockingQueue<ConfigResponseEvent> received = new LinkedBlockingQueue<>();

        public void onEvent(ConfigResponseEvent event) {
            received.add(event);
        }
    }

    private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private BackendServer server;
    private ActivityController<BrowserActivity> controller;

    @Before
    public void configure() throws Exception {
        // Each test has a new application with its own preferences, as a new process has; PrefUtils keeps the
        // ones it opened first for the life of the process, which here is the JVM of all tests.
        ReflectionHelpers.setStaticField(PrefUtils.class, "_sharedPreferences", null);
        server = TestBackend.start();
        server.reset();
        ConfigEvents events = new ConfigEvents();
        EventBus.getDefault().register(events);
        app.loadConfiguration("TEST1");
        ConfigResponseEvent event = events.received.poll(20, TimeUnit.SECONDS);
        EventBus.getDefault().unregister(events);
        assertTrue(event != null && event.isSuccess());
    }

    @After
    public void closeBrowser() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** J33: start page, whitelist, idle timeout back to the start page, dark screen. */
    @Test
    public void browserKiosk() {
        // The admin switches the whitelist on (xml/pref_1) and adds a domain (Settings1Fragment stores it so).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_general_use_whitelist", true).commit();
        PrefUtils.setWhitelistedWebsite(WebUtil.addDefaultProtocolToUrl("allowed.example"));
        BrowserActivity activity = start();
        WebView page = page(activity);
        ShadowWebView shadow = shadowOf(page);
        WebViewClient client = shadow.getWebViewClient();
        assertEquals(START_PAGE, shadow.getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(page, "https://other.example/"));
        assertEquals(activity.getString(R.string.website_not_allowed), ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.allowed.example/offers"));
        assertFalse(client.shouldOverrideUrlLoading(page, "https://view.kiosk.example/TEST1/de/Info"));

        // A guest opens a page, then leaves the kiosk alone. (Shorter than the seed's 120 s: the configuration
        // reload every 60 s would rewrite the preferences on its own thread.)
        PrefUtils.setTimeoutInterval(5);
        page.loadUrl("https://www.allowed.example/offers");
        activity.onUserInteraction();
        main.idleFor(Duration.ofSeconds(4));
        assertEquals("https://www.allowed.example/offers", shadow.getLastLoadedUrl());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(START_PAGE, shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearCacheCalled());
        client.onPageFinished(page, START_PAGE);
        assertTrue(shadow.wasClearHistoryCalled());

        // The planned standby with a display kept on darkens the screen; the wake-up lights it again.
        PrefUtils.setKeepDisplayOnDarkScreen(true);
        PrefUtils.setScreenOffTime(0);
        PrefUtils.setScreenOnTime(0);
        View dark = activity.findViewById(R.id.dark_screen);
        WakeLockUtil.doStandby(app);
        main.idle();
        assertEquals(View.VISIBLE, dark.getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, activity.getWindow().getAttributes().screenBrightness, 0f);
        WakeLockUtil.doWakeup(app);
        main.idle();
        assertEquals(View.GONE, dark.getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    /** J34, with both engines: the external-website note comes and goes, a PDF link starts a download. */
    @Test
    public void webClients() {
        // null: the seed names no engine, which gives Crosswalk
        for (String engine : new String[] {null, "webview"}) {
            PrefUtils.setBrowserEngine(engine);
            BrowserActivity activity = start();
            WebView page = page(activity);
            WebViewClient client = shadowOf(page).getWebViewClient();

            client.onPageStarted(page, "https://www.example.org/", null);
            main.idle();
            DialogFragment note = (DialogFragment) activity.getFragmentManager().findFragmentByTag(NOTE);
            assertTrue(engine, note.getDialog().isShowing());
            client.onPageStarted(page, START_PAGE, null);
            main.idle();
            assertNull(engine, activity.getFragmentManager().findFragmentByTag(NOTE));

            String pdf = "https://view.kiosk.example/TEST1/de/Hausordnung.pdf";
            assertTrue(engine, client.shouldOverrideUrlLoading(page, pdf));
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(engine, progress.isShowing());
            waitFor(() -> server.requests().stream().anyMatch(r -> r.path().equals("/TEST1/de/Hausordnung.pdf")));
            waitFor(() -> !progress.isShowing());
            controller.pause().stop().destroy();
            controller = null;
            server.reset();
        }
    }

    /** J33 with the WebView engine: camera and microphone only for the start page's own origin. */
    @Test
    public void mediaAccessOnlyForTheStartPage() {
        PrefUtils.setBrowserEngine("webview");
        WebChromeClient chrome = shadowOf(page(start())).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        for (String origin : new String[] {"https://view.kiosk.example/", "https://other.example/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[] {RESOURCE_VIDEO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answers.add("grant");
                }

                public void deny() {
                    answers.add("deny");
                }
            });
        }
        assertEquals(Arrays.asList("grant", "deny"), answers);
    }

    /** J35: the document is fetched and handed to the configured viewer with its type; a failure is told. */
    @Test
    public void documentDownload() throws Exception {
        BrowserActivity activity = start();
        // The page links a document the server sends as a PDF: the WebView hands it to the download listener.
        shadowOf(page(activity)).getDownloadListener().onDownloadStart(
                "https://view.kiosk-api.example/api/getdocumentdata?code=TEST1&documenthash=doc-rules",
                "Mozilla/5.0", "attachment", "application/pdf", 0);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.pdfviewer", viewer.getPackage());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(new String(Files.readAllBytes(Paths.get(viewer.getData().getPath()))).startsWith("%PDF-1.4"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(page(activity)).getDownloadListener().onDownloadStart(
                "https://unknown.example/guide.pdf", "Mozilla/5.0", "attachment", "application/pdf", 0);
        waitFor(() -> activity.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** J36: each method of the bridge, called as a page calls it (off the main thread where it matters). */
    @Test
    public void javascriptBridge() throws Exception {
        BrowserActivity activity = start();
        JavascriptKioskBridge js = (JavascriptKioskBridge) shadowOf(page(activity)).getJavascriptInterface("KioskUtils");

        ComponentName guestApp = new ComponentName("org.example.guestapp", "org.example.guestapp.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(guestApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(guestApp, launcher);
        js.startApp("org.example.guestapp");
        assertEquals(guestApp, shadowOf(app).getNextStartedActivity().getComponent());

        js.playBeep();
        assertEquals(127, js.getVersion());
        js.log("page says hello");
        waitFor(() -> Log.readAll().contains("page says hello"));

        Thread bridgeThread = new Thread(js::showExternalWebsiteNote);
        bridgeThread.start();
        bridgeThread.join();
        main.idle();
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag(NOTE)).getDialog().isShowing());

        js.setLanguage("de");
        assertEquals("de", LocaleHelper.getLanguage(app));
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        js.setVolume("alarm", "50");
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(50, js.getVolume("alarm"), 100.0 / max);

        long now = System.currentTimeMillis();
        js.setDoNotDisturb("30");
        assertEquals(now + 30 * 60 * 1000, PrefUtils.getDoNotDisturb(), 5000);
        js.setDoNotDisturb(null);
        assertNull(PrefUtils.getDoNotDisturb());

        CookieManager.getInstance().setCookie(START_PAGE, "guest=101");
        assertTrue(CookieManager.getInstance().hasCookies());
        js.clearCookies();
        assertFalse(CookieManager.getInstance().hasCookies());

        js.sendIrCode("26004800491a0d35");
        assertTrue(js.readIrCode().startsWith("26004800491a0d35"));

        // With the display kept on, sleeping means the dark screen.
        PrefUtils.setKeepDisplayOnDarkScreen(true);
        js.goToSleep();
        main.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dark_screen).getVisibility());
    }

    private BrowserActivity start() {
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        return controller.get();
    }

    /** The WebView that shows the page: the view itself, or the one inside the Crosswalk stand-in. */
    private static WebView page(Activity activity) {
        View view = activity.findViewById(R.id.webview);
        return view instanceof WebView ? (WebView) view : (WebView) ((ViewGroup) view).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            main.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
