/*
 * Watches a platform WebView's navigation and turns it into EventBus posts, progress-bar changes
 * and error reports. onPageStarted announces each load and posts an external-website note only
 * when the URL crosses between the kiosk site and a third-party one. onPageFinished and
 * onReceivedError both hide the bar and post a PageLoadFinishedEvent, with failed false or true
 * respectively. shouldOverrideUrlLoading notifies the OnPageLoad listener and remembers the last
 * URL outside the captive portal prefix. It also diverts .pdf and .epub links to a
 * DocumentDownloadTriggeredEvent instead of loading them. SSL errors are reported to the
 * application as W1000.
 */
package de.norvifen.kiosk.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.DocumentDownloadTriggeredEvent;
import de.norvifen.kiosk.event.PageLoadFinishedEvent;
import de.norvifen.kiosk.event.PageLoadStartedEvent;
import de.norvifen.kiosk.event.ShowExternalWebsiteNoteEvent;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

/**
 * Eventbus Events raised:
 * - PageLoadStartedEvent
 * - ShowExternalWebsiteNoteEvent
 * - PageLoadFinishedEvent
 * - DocumentDownloadTriggeredEvent
 */
public class CustomWebViewClient extends WebViewClient {
    private final static String TAG = LogUtils.makeLogTag( CustomWebViewClient.class );

    private ProgressBar progressBar;
    private Context ctx;
    private OnPageLoad onpageLoad;

    private long lastRessourceLoaded = 0;

    /**
     * Last URL passed to shouldOverrideUrlLoading that did not match the captive portal prefix;
     * null until the first such call.
     */
    private String latestVisitedUrl;

    /**
     * Side of the previously started page. It starts false, so a first internal page posts no
     * note.
     */
    private boolean lastWebsiteExternal = false;

    public CustomWebViewClient( Context ctx, ProgressBar progressbar, OnPageLoad onpageLoad ) {
        this.ctx = ctx;
        this.onpageLoad = onpageLoad;
        this.progressBar = progressbar;
    }

    @Override
    public void onPageStarted( WebView view, String url, Bitmap favicon ) {
        // The log shows at most 127 characters of a long URL.
        if ( url != null && url.length() > 127 ) {
            Log.v( TAG, String.format( "onPageStarted(%1$s, %2$s)", "view", url.substring( 0, 127 ) ) );
        }
        else {
            Log.v( TAG, String.format( "onPageStarted(%1$s, %2$s)", "view", url ) );
        }

        super.onPageStarted( view, url, favicon );

        // Posted for every start, including a null URL, before the external check runs.
        EventBus.getDefault().post( new PageLoadStartedEvent( url ) );

        if ( url != null ) {
            // A note goes out only on a change of side: internal, external, external, internal
            // posts true once and then false once.
            if ( KioskUtil.isThirdPartyWebsite( url ) ) {
                if ( !lastWebsiteExternal ) {
                    EventBus.getDefault().post( new ShowExternalWebsiteNoteEvent( true ) );
                    lastWebsiteExternal = true;
                }
            }
            else {
                if ( lastWebsiteExternal ) {
                    EventBus.getDefault().post( new ShowExternalWebsiteNoteEvent( false ) );
                    lastWebsiteExternal = false;
                }
            }
        }
    }

    @Override
    public void onPageFinished( WebView view, String url ) {
        if ( url != null && url.length() > 127 ) {
            Log.v( TAG, String.format( "onPageFinished(%1$s, %2$s)", "view", url.substring( 0, 127 ) ) );
        }
        else {
            Log.v( TAG, String.format( "onPageFinished(%1$s, %2$s)", "view", url ) );
        }

        super.onPageFinished( view, url );

        boolean accessedLoginTokenPage = false;
        // The token flag needs two separate preferences: a configured internet login URL and a
        // match against the captive portal prefix.
        if ( PrefUtils.getInternetLoginUrl() != null && isUrlLoginTokenPage( url ) ) {
            accessedLoginTokenPage = true;
        }

        // The bar is hidden on finish, whatever progress was reported before.
        if ( progressBar != null ) {
            progressBar.setVisibility( View.GONE );
        }

        // failed is always false on this path; onReceivedError posts the failing variant.
        EventBus.getDefault().post( new PageLoadFinishedEvent( false, accessedLoginTokenPage ) );
    }

    private boolean isUrlLoginTokenPage( String url ) {
        if ( url != null ) {
            String processedUrl = replaceProtocols( url );
            String knownUrl = PrefUtils.getCaptivePortalUrl();
            if ( knownUrl != null ) {
                String knownUrlProcessed = replaceProtocols( knownUrl );
                if ( !knownUrlProcessed.isEmpty() && processedUrl.startsWith( knownUrlProcessed ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private String replaceProtocols( String url ) {
        // replace removes every occurrence, not just a leading one, so a scheme appearing later in
        // the URL, such as inside a query parameter, is stripped as well.
        return url.replace( "http://", "" ).replace( "https://", "" ).toLowerCase();
    }

    @Override
    public boolean shouldOverrideUrlLoading( WebView view, String url ) {
        // The listener is told before any URL check, so it fires even for document links that are
        // then not loaded.
        if( onpageLoad!=null ) {
            onpageLoad.onPageLoadStarted();
        }

        // URLs under the captive portal prefix leave latestVisitedUrl unchanged.
        if ( !isUrlLoginTokenPage( url ) ) {
            latestVisitedUrl = url;
        }

        // The suffix test is case-sensitive and sees the whole URL, so a.PDF or a.pdf?x=1 loads
        // normally. Returning true keeps the WebView from loading the document itself.
        if ( url.endsWith( ".pdf" ) ) {
            EventBus.getDefault().post( new DocumentDownloadTriggeredEvent( url, "application/pdf" ) );
            return true;
        }
        else if ( url.endsWith( ".epub" ) ) {
            EventBus.getDefault().post( new DocumentDownloadTriggeredEvent( url, "application/epub+zip" ) );
            return true;
        }

        // Returning false lets the WebView load every other URL itself.
        return false;
    }

    @Override
    public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
        Log.e( TAG, String.format( "onReceivedError(view, %1$s, %2$s, %3$s)", errorCode, description, failingUrl ) );

        super.onReceivedError( view, errorCode, description, failingUrl );

        // Only a timeout stops the load explicitly; other error codes are left to the WebView.
        if ( errorCode == WebViewClient.ERROR_TIMEOUT )
            view.stopLoading();

        if ( progressBar != null )
            progressBar.setVisibility( View.GONE );

        // Posted as failed with no login token flag, whichever error code arrived.
        EventBus.getDefault().post( new PageLoadFinishedEvent( true, false ) );
    }

    @Override
    public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ) {
        // The base implementation cancels the load; afterwards the W1000 code goes to the
        // application context with the failing URL and null as the third argument.
        super.onReceivedSslError( view, handler, error );
        ( (AppContext) ctx.getApplicationContext() ).sendError( ErrorCode.W1000, error.getUrl(), null );
    }

    /**
     * Logs at info level on each read; returns null until a navigation has been overridden.
     */
    public String getLatestVisitedUrl() {
        Log.i( TAG, "latest visited website: " + latestVisitedUrl );
        return latestVisitedUrl;
    }

    /**
     * Listener told at the start of each shouldOverrideUrlLoading call; the client accepts null
     * and then skips it.
     */
    public interface OnPageLoad {
        void onPageLoadStarted();
    }
}
