/*
 * Does for a Crosswalk XWalkView what CustomWebViewClient does for the platform view. It logs
 * resource traffic, drives the progress bar, reports load completion and errors on the EventBus,
 * remembers the last URL outside the captive portal prefix, and diverts .pdf and .epub links to a
 * DocumentDownloadTriggeredEvent. Completion is signalled by onLoadFinished with failed false and
 * by onReceivedLoadError with failed true, both hiding the bar first. Unlike the platform client
 * it posts no PageLoadStartedEvent or external-site note; CustomUiClient's page-start callback
 * posts those. The response factories and the interception hook only delegate.
 */
package de.norvifen.kiosk.io;

import android.content.Context;
import android.net.http.SslError;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.DocumentDownloadTriggeredEvent;
import de.norvifen.kiosk.event.PageLoadFinishedEvent;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.io.InputStream;
import java.util.Map;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * Eventbus Events raised:
 * - PageLoadFinishedEvent
 * - DocumentDownloadTriggeredEvent
 */
public class CustomXWalkResourceClient extends XWalkResourceClient
{
    private final static String TAG = LogUtils.makeLogTag( CustomXWalkResourceClient.class );

    private Context ctx;

    private long lastRessourceLoaded = 0;

    private ProgressBar progressbar;

    /**
     * Optional listener called at the start of each shouldOverrideUrlLoading call; null skips it.
     */
    private OnPageLoad onpageLoad;

    /**
     * Last overridden URL outside the captive portal prefix; null until one arrives.
     */
    private String latestVisitedUrl;

    public CustomXWalkResourceClient( Context ctx, XWalkView view, ProgressBar progressbar, OnPageLoad onpageLoad )
    {
        super( view );
        this.ctx = ctx;
        this.progressbar = progressbar;
        this.onpageLoad = onpageLoad;
    }

    @Override
    public void onReceivedResponseHeaders( XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response )
    {
        String url = request.getUrl().toString();

        // The log line shows up to 127 characters of the URL along with the response's MIME type,
        // reason phrase and status code.
        if ( url != null && url.length() > 127 )
            Log.v( TAG, String.format( "onReceivedResponseHeaders(%1$s, { Url = %2$s }, { MimeType = %3$s, ReasonPhrase = %4$s, StatusCode = %5$s })", "view", url.substring( 0, 127 ), response.getMimeType(), response.getReasonPhrase(), response.getStatusCode() ) );
        else
            Log.v( TAG, String.format( "onReceivedResponseHeaders(%1$s, { Url = %2$s }, { MimeType = %3$s, ReasonPhrase = %4$s, StatusCode = %5$s })", "view", url, response.getMimeType(), response.getReasonPhrase(), response.getStatusCode() ) );

        // Headers are only logged here; the base class still handles them.
        super.onReceivedResponseHeaders( view, request, response );
    }

    /**
     * Both factory overloads pass their arguments straight to the superclass and add nothing.
     */
    @Override
    public XWalkWebResourceResponse createXWalkWebResourceResponse( String mimeType, String encoding, InputStream data )
    {
        return super.createXWalkWebResourceResponse( mimeType, encoding, data );
    }

    @Override
    public XWalkWebResourceResponse createXWalkWebResourceResponse( String mimeType, String encoding, InputStream data, int statusCode, String reasonPhrase, Map<String, String> responseHeaders )
    {
        return super.createXWalkWebResourceResponse( mimeType, encoding, data, statusCode, reasonPhrase, responseHeaders );
    }

    @Override
    public void onLoadStarted( XWalkView view, String url )
    {
        // Logs the URL, truncated past 127 characters, and adds nothing to the base behaviour.
        if ( url != null && url.length() > 127 )
            Log.v( TAG, String.format( "onLoadStarted(%1$s, %2$s)", "view", url.substring( 0, 127 ) ) );
        else
            Log.v( TAG, String.format( "onLoadStarted(%1$s, %2$s)", "view", url ) );

        super.onLoadStarted( view, url );
    }

    @Override
    public void onLoadFinished( XWalkView view, String url )
    {
        if ( url != null && url.length() > 127 )
            Log.v( TAG, String.format( "onLoadFinished(%1$s, %2$s)", "view", url.substring( 0, 127 ) ) );
        else
            Log.v( TAG, String.format( "onLoadFinished(%1$s, %2$s)", "view", url ) );

        super.onLoadFinished( view,url );

        // The token flag requires a configured internet login URL and a URL under the captive
        // portal prefix.
        boolean accessedLoginTokenPage = false;
        if( PrefUtils.getInternetLoginUrl()!=null && isUrlLoginTokenPage( url ) )
        {
            accessedLoginTokenPage = true;
        }

        // The bar is hidden before the event goes out, whatever progress was last reported.
        if ( progressbar != null )
        {
            progressbar.setVisibility( View.GONE );
        }

        // failed is false on this path; onReceivedLoadError posts the failing variant.
        EventBus.getDefault().post( new PageLoadFinishedEvent( false, accessedLoginTokenPage ) );
    }

    private boolean isUrlLoginTokenPage( String url )
    {
        if ( url != null )
        {
            String processedUrl = replaceProtocols( url );
            String knownUrl = PrefUtils.getCaptivePortalUrl();
            if (knownUrl!=null)
            {
                String knownUrlProcessed = replaceProtocols( knownUrl );
                if ( !knownUrlProcessed.isEmpty() && processedUrl.startsWith( knownUrlProcessed ) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    private String replaceProtocols( String url )
    {
        // Every occurrence of either scheme is removed, not only a leading one, and the result is
        // lowercased.
        return url.replace( "http://", "" ).replace( "https://", "" ).toLowerCase();
    }

    @Override
    public void onProgressChanged( XWalkView view, int progressInPercent )
    {
        Log.v( TAG, "onProgressChanged" );

        super.onProgressChanged( view, progressInPercent );

        if ( progressbar != null )
        {
            Log.v( TAG, "onProgressChanged: " + progressbar.getVisibility() );

            // Progress is written before the preference check, so the bar's value tracks loads
            // even while it stays hidden.
            progressbar.setProgress( progressInPercent );

            if ( PrefUtils.isProgressBarVisible() )
            {
                // For example, 35 makes the bar visible at 35 and 100 hides it; with the
                // preference off, every value hides it.
                if ( progressInPercent < 100 )
                {
                    if ( progressbar.getVisibility() != View.VISIBLE )
                        progressbar.setVisibility( View.VISIBLE );
                }
                else
                {
                    progressbar.setVisibility( View.GONE );
                }
            }
            else
            {
                progressbar.setVisibility( View.GONE );
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading( XWalkView view, String url )
    {
        // The listener fires before any check, even for document links that are then not loaded.
        if(onpageLoad!=null)
            onpageLoad.onPageLoadStarted();

        // URLs under the captive portal prefix leave latestVisitedUrl as it was.
        if ( !isUrlLoginTokenPage( url ) )
        {
            latestVisitedUrl = url;
        }

        // The suffix test is case-sensitive and sees the whole URL, so a.pdf?x=1 loads normally.
        // Returning true stops the view from loading the document itself.
        if ( url.endsWith( ".pdf" ) )
        {
            EventBus.getDefault().post( new DocumentDownloadTriggeredEvent( url, "application/pdf" ) );
            return true;
        }
        else if ( url.endsWith( ".epub" ) )
        {
            EventBus.getDefault().post( new DocumentDownloadTriggeredEvent( url, "application/epub+zip" ) );
            return true;
        }

        // Returning false lets the view load everything else.
        return false;
    }

    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest( XWalkView view, XWalkWebResourceRequest request )
    {
        // Delegates to the superclass and adds no interception of its own.
        return super.shouldInterceptLoadRequest( view, request );
    }

    @Override
    public void onReceivedLoadError( XWalkView view, int errorCode, String description, String failingUrl )
    {
        Log.e( TAG, String.format( "onReceivedLoadError(view, %1$s, %2$s, %3$s)", errorCode, description, failingUrl ) );

        super.onReceivedLoadError( view, errorCode, description, failingUrl );

        // The code is compared against the platform WebViewClient timeout constant; only that code
        // stops the load explicitly.
        if ( errorCode == WebViewClient.ERROR_TIMEOUT )
            view.stopLoading();

        if(progressbar!=null)
            progressbar.setVisibility(View.GONE);

        // Any error code ends in a failed event with no login token flag.
        EventBus.getDefault().post( new PageLoadFinishedEvent( true, false ) );
    }

    @Override
    // report SSL errors
    public void onReceivedSslError( XWalkView view, ValueCallback<Boolean> callback, SslError error )
    {
        // Base handling runs first; afterwards W1000 is sent to the application with the failing
        // URL and null as the third argument.
        super.onReceivedSslError( view, callback, error );

        ( (AppContext) ctx.getApplicationContext() ).sendError( ErrorCode.W1000, error.getUrl(), null );
    }

    /**
     * Logs the value at info level on every read; null until a URL has been recorded.
     */
    public String getLatestVisitedUrl()
    {
        Log.i( TAG, "latest visited website: " + latestVisitedUrl );
        return latestVisitedUrl;
    }

    /**
     * Listener called at the start of each shouldOverrideUrlLoading call.
     */
    public interface OnPageLoad
    {
        void onPageLoadStarted();
    }

}
