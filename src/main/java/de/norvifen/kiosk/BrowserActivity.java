package de.norvifen.kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.DayDreamEvent;
import de.norvifen.kiosk.event.DocumentDownloadStatusEvent;
import de.norvifen.kiosk.event.DocumentDownloadTriggeredEvent;
import de.norvifen.kiosk.event.GoToWebsiteEvent;
import de.norvifen.kiosk.event.IdleTimeoutEvent;
import de.norvifen.kiosk.event.PageLoadFinishedEvent;
import de.norvifen.kiosk.event.PageLoadStartedEvent;
import de.norvifen.kiosk.event.PrefsChangedEvent;
import de.norvifen.kiosk.event.ShowExternalWebsiteNoteEvent;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.io.CustomUiClient;
import de.norvifen.kiosk.io.CustomWebChromeClient;
import de.norvifen.kiosk.io.CustomWebViewClient;
import de.norvifen.kiosk.io.CustomXWalkResourceClient;
import de.norvifen.kiosk.io.JavascriptKioskBridge;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.ui.ExternalWebsiteNoteFragment;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.WebUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

/**
 * Browser mode: shows the configured start page full screen, in an android WebView or in a
 * Crosswalk view as the browser-engine preference says, with the app's web clients and the
 * JavaScript bridge. With the whitelist active, only the kiosk's own sites and whitelisted domains
 * open. After the idle timeout the guest's session ends: back to the start page, history cleared,
 * cache and cookies cleared as the preferences say. WakeLockUtil's screen off/on broadcasts darken
 * and restore the screen while the display stays on.
 */
public class BrowserActivity extends Activity {

    private static final String TAG = LogUtils.makeLogTag(BrowserActivity.class);

    /**
     * Sent by WakeLockUtil instead of releasing the wake lock when the display is to stay on but
     * dark (PrefUtils.isKeepDisplayOnDarkScreen), and to light it again.
     */
    public static final String ACTION_SCREEN_OFF = "de.betterspace.iq_tab.BrowserActivity.ACTION_SCREEN_OFF";
    public static final String ACTION_SCREEN_ON = "de.betterspace.iq_tab.BrowserActivity.ACTION_SCREEN_ON";

    /**
     * Browser-engine value that selects the android WebView. Any other value, or none, selects
     * Crosswalk, the engine the rest of the app uses.
     */
    private static final String BROWSER_ENGINE_WEBVIEW = "webview";

    private static final String TAG_EXTERNAL_WEBSITE_NOTE = "external_website_note";

    // Exactly one of the two is set, as the browser-engine preference said in onCreate.
    private WebView webView;
    private XWalkView xWalkView;

    private ProgressBar progressBar;
    private TextView urlView;
    private View darkScreen;
    private ProgressDialog downloadProgress;

    private final Handler idleHandler = new Handler();

    private final Runnable idleTimeout = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new IdleTimeoutEvent());
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "screen broadcast: " + intent.getAction());
            setDarkScreen(ACTION_SCREEN_OFF.equals(intent.getAction()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        progressBar = (ProgressBar) findViewById(R.id.browser_progress);
        urlView = (TextView) findViewById(R.id.browser_url);
        darkScreen = findViewById(R.id.dark_screen);

        FrameLayout container = (FrameLayout) findViewById(R.id.browser_container);
        View browserView = BROWSER_ENGINE_WEBVIEW.equalsIgnoreCase(PrefUtils.getBrowserEngine())
                ? createWebView()
                : createXWalkView();
        browserView.setId(R.id.webview);
        container.addView(browserView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        applySettings();

        IntentFilter screenFilter = new IntentFilter(ACTION_SCREEN_OFF);
        screenFilter.addAction(ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);

        // Registered for the whole life of the activity, so events that arrive while another
        // screen covers it (a daydream, the captive portal check) are not lost.
        EventBus.getDefault().register(this);

        loadStartPage();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient(this, progressBar, null) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return refuseIfNotWhitelisted(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(new CustomWebChromeClient(progressBar));
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> onDownloadStart(url, mimeType));
        webView.addJavascriptInterface(new JavascriptKioskBridge(this), JavascriptKioskBridge.CLASS_NAME);
        return webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createXWalkView() {
        xWalkView = new XWalkView(this);
        xWalkView.getSettings().setJavaScriptEnabled(true);
        xWalkView.setResourceClient(new CustomXWalkResourceClient(this, xWalkView, progressBar, null) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                return refuseIfNotWhitelisted(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        xWalkView.setUIClient(new CustomUiClient(this, xWalkView));
        xWalkView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                BrowserActivity.this.onDownloadStart(url, mimetype);
            }
        });
        xWalkView.addJavascriptInterface(new JavascriptKioskBridge(this), JavascriptKioskBridge.CLASS_NAME);
        return xWalkView;
    }

    /**
     * Applies the browser preferences: orientation, screenshots, URL bar, user agent, zoom, cache
     * and form data. Runs again whenever the preferences change.
     */
    private void applySettings() {
        setRequestedOrientation(getRequestedOrientationFromPrefs());

        if (PrefUtils.isScreenShotAllowed()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        urlView.setVisibility(PrefUtils.isShowBrowserUrl() ? View.VISIBLE : View.GONE);

        String userAgent = PrefUtils.getUserAgent();
        boolean zoom = PrefUtils.isZoomGestureAllowed();
        // Clearing the cache after every page load also means not serving pages from it.
        int cacheMode = PrefUtils.isClearCacheAfterPageLoad() ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT;
        boolean saveFormData = !PrefUtils.isClearForms();
        // 0, the value when none is set, leaves the page at its own scale.
        int pageZoom = PrefUtils.getPageZoom();

        if (webView != null) {
            WebSettings settings = webView.getSettings();
            if (userAgent != null && !userAgent.isEmpty()) {
                settings.setUserAgentString(userAgent);
            }
            settings.setSupportZoom(zoom);
            settings.setBuiltInZoomControls(zoom);
            settings.setCacheMode(cacheMode);
            settings.setSaveFormData(saveFormData);
            webView.setInitialScale(pageZoom);
        } else {
            if (userAgent != null && !userAgent.isEmpty()) {
                xWalkView.getSettings().setUserAgentString(userAgent);
            }
            xWalkView.getSettings().setSupportZoom(zoom);
            xWalkView.getSettings().setBuiltInZoomControls(zoom);
            xWalkView.getSettings().setCacheMode(cacheMode);
            xWalkView.getSettings().setSaveFormData(saveFormData);
            xWalkView.setInitialScale(pageZoom);
        }
    }

    /**
     * The orientation preference holds a Configuration orientation: 0 (none set) lets the device
     * decide, 1 is portrait, 2 is landscape. Any other value is reported as E1001.
     */
    private int getRequestedOrientationFromPrefs() {
        int orientation = PrefUtils.getScreenOrientation();
        switch (orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            case Configuration.ORIENTATION_PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Configuration.ORIENTATION_LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            default:
                Log.e(TAG, ErrorCode.E1001.message + ": " + orientation);
                ((AppContext) getApplicationContext()).sendError(ErrorCode.E1001, String.valueOf(orientation), null);
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    private void loadStartPage() {
        String startPage = PrefUtils.getKioskWebsite();
        if (startPage == null || startPage.isEmpty()) {
            Log.e(TAG, "no start page configured");
            return;
        }
        loadUrl(startPage);
    }

    private void loadUrl(String url) {
        Log.i(TAG, "load " + url);
        if (webView != null) {
            webView.loadUrl(url);
        } else {
            xWalkView.loadUrl(url);
        }
    }

    /**
     * With the whitelist active, a page that is neither one of the kiosk's own sites nor on a
     * whitelisted domain is not opened, and a note says so.
     */
    private boolean refuseIfNotWhitelisted(String url) {
        if (!PrefUtils.isWhiteListActive() || !KioskUtil.isThirdPartyWebsite(url) || isWhitelisted(url)) {
            return false;
        }
        Log.i(TAG, "not whitelisted: " + url);
        Toast.makeText(this, R.string.website_not_allowed, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * The whitelist holds domains as entered in the settings, stored with a default protocol
     * ("http://example.com"). The protocol is not compared: a page on the domain or on one of its
     * subdomains matches, e.g. "https://www.example.com/a" matches "http://example.com".
     */
    private static boolean isWhitelisted(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        final String pageHost = host.toLowerCase();
        return Stream.of(PrefUtils.getWhitelistedWebsite())
                .map(website -> Uri.parse(WebUtil.addDefaultProtocolToUrl(website.trim().toLowerCase())).getHost())
                .anyMatch(allowed -> allowed != null && (pageHost.equals(allowed) || pageHost.endsWith("." + allowed)));
    }

    private void onDownloadStart(String url, String mimeType) {
        Log.v(TAG, String.format("onDownloadStart(%1$s, %2$s)", url, mimeType));
        // The two document types the downloader and the viewer handle.
        if (url != null && mimeType != null
                && (mimeType.equalsIgnoreCase("application/pdf") || mimeType.equalsIgnoreCase("application/epub+zip"))) {
            triggerDocumentDownload(url, mimeType.toLowerCase());
        }
    }

    private void triggerDocumentDownload(String url, String contentType) {
        // downloadPdf cancels a running download first.
        ((AppContext) getApplicationContext()).getDocumentDownloader().downloadPdf(url, contentType);

        hideDownloadProgress();
        downloadProgress = new ProgressDialog(this);
        downloadProgress.setTitle(R.string.please_wait);
        downloadProgress.setMessage(getString(R.string.loading_pdf));
        downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgress.setMax(100);
        downloadProgress.setCancelable(false);
        downloadProgress.show();
    }

    private void hideDownloadProgress() {
        if (downloadProgress != null) {
            downloadProgress.dismiss();
            downloadProgress = null;
        }
    }

    /**
     * Ends the guest's session: the start page is loaded again, its history is cleared once it has
     * loaded, and cache and cookies are cleared as the preferences say.
     */
    private void endSession() {
        Log.i(TAG, "session ended: back to the start page");
        if (PrefUtils.isClearCacheAfterSession()) {
            clearCache();
        }
        if (PrefUtils.isClearCookies()) {
            clearCookies();
        }
        PrefUtils.setInMemoryClearHistory(true);
        loadStartPage();
    }

    private void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
        } else {
            xWalkView.clearCache(true);
        }
    }

    private void clearHistory() {
        if (webView != null) {
            webView.clearHistory();
        } else {
            xWalkView.getNavigationHistory().clear();
        }
    }

    private void clearCookies() {
        if (webView != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
            } else {
                cookieManager.removeAllCookie();
            }
        } else {
            new XWalkCookieManager().removeAllCookie();
        }
    }

    /**
     * The dark screen covers the page in black, takes the touches and turns the backlight down;
     * the display itself stays on.
     */
    private void setDarkScreen(boolean dark) {
        darkScreen.setVisibility(dark ? View.VISIBLE : View.GONE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = dark
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
    }

    private void restartIdleTimeout() {
        idleHandler.removeCallbacks(idleTimeout);
        // The preference is in seconds.
        idleHandler.postDelayed(idleTimeout, PrefUtils.getTimeoutInterval() * 1000L);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        restartIdleTimeout();
    }

    public void onEvent(IdleTimeoutEvent event) {
        endSession();
    }

    public void onEvent(PageLoadStartedEvent event) {
        urlView.setText(event.getUrl());
    }

    public void onEvent(PageLoadFinishedEvent event) {
        if (PrefUtils.getInMemoryClearHistory()) {
            PrefUtils.setInMemoryClearHistory(false);
            clearHistory();
        }
        if (PrefUtils.isClearCacheAfterPageLoad()) {
            clearCache();
        }
    }

    // Also posted by the JavaScript bridge, off the main thread.
    public void onEventMainThread(ShowExternalWebsiteNoteEvent event) {
        Fragment note = getFragmentManager().findFragmentByTag(TAG_EXTERNAL_WEBSITE_NOTE);
        if (event.isShowNote()) {
            if (note == null) {
                getFragmentManager().beginTransaction()
                        .add(new ExternalWebsiteNoteFragment(), TAG_EXTERNAL_WEBSITE_NOTE)
                        .commitAllowingStateLoss();
            }
        } else if (note != null) {
            ((DialogFragment) note).dismissAllowingStateLoss();
        }
    }

    public void onEvent(DocumentDownloadTriggeredEvent event) {
        triggerDocumentDownload(event.getUrl(), event.getContentType());
    }

    // The downloader reports progress off the main thread.
    public void onEventMainThread(DocumentDownloadStatusEvent event) {
        switch (event.getStatus()) {
            case RUNNING:
                if (downloadProgress != null) {
                    downloadProgress.setProgress(event.getProgress());
                }
                break;
            case FINISHED:
                hideDownloadProgress();
                KioskUtil.gotoDocumentViewer(this, event.getFile(), event.getContentType());
                break;
            case FAILED:
                hideDownloadProgress();
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
                break;
        }
    }

    // The captive portal page, posted by the internet check off the main thread.
    public void onEventMainThread(GoToWebsiteEvent event) {
        loadUrl(event.getWebsite());
    }

    public void onEvent(DayDreamEvent event) {
        // The event carries the opposite of dreaming: a starting daydream means nobody uses the
        // kiosk, so the session ends as on the idle timeout.
        if (!event.isStopped()) {
            endSession();
        }
    }

    public void onEvent(PrefsChangedEvent event) {
        applySettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        } else {
            xWalkView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        idleHandler.removeCallbacks(idleTimeout);
        if (webView != null) {
            webView.onPause();
        } else {
            xWalkView.pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(screenReceiver);
        idleHandler.removeCallbacks(idleTimeout);
        hideDownloadProgress();
        if (webView != null) {
            webView.destroy();
        } else {
            xWalkView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }
}
