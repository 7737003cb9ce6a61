/*
 * Shows a page from the kiosk host in a freshly created XWalkView inside this layout, with a
 * loading layout until the page finishes and then either the web view or an error layout with a
 * retry button. loadUrl destroys the prior view and builds the address from BASE_URL, the stored
 * code, the current language and the given path. It attaches a CustomWebViewClient, whose
 * onLoadFinished chooses the outcome from the error code seen during that load and fires the done
 * or error callback. lastUrl is shared with ErrorLayout so that a retry repeats the latest load.
 * Without a network connection only a no-network layout is shown.
 */
package de.norvifen.kiosk.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.io.JavascriptKioskBridge;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.NetworkUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

@SuppressWarnings( {"deprecation"} )
public class EmbeddedOldXWalk extends LinearLayout {

    private static final String TAG = LogUtils.makeLogTag( EmbeddedOldXWalk.class );

    // Prefix of every address built in loadUrl, and the test in onLoadFinished for whether a
    // finished page belongs to this component.
    private final String BASE_URL = "https://view.kiosk-host.example";

    // The url as passed to loadUrl, before BASE_URL, code, language and noframe are added; the
    // retry button reloads from it.
    private String lastUrl;

    private List<String> lastJavascriptCommands;

    // The web view of the latest load.
    private XWalkView webView;

    public EmbeddedOldXWalk( Context context, @Nullable AttributeSet attrs )
    {
        super( context, attrs );
        setGravity( Gravity.CENTER );
    }


    @SuppressLint( "SetJavaScriptEnabled" )
    public void loadUrl( String url, final Callback done, final Callback error )
    {
        Log.v( TAG, "load: " + url );

        // backup the given url
        lastUrl = url;
        // The previous load ends here: its web view is destroyed.
        if ( webView != null ) {
            webView.onDestroy();
        }
        // Clears the old web view or the loading, error or no-network layout, so only the layout
        // for this load is shown.
        removeAllViews();

        if ( NetworkUtil.isConnected() ) {

            EmbeddedOldWebView.LoadingLayout loading = new EmbeddedOldWebView.LoadingLayout( getContext() );
            addView( loading );
            // Appends noframe as a further query parameter when the url already has one:
            // "menu?id=3" becomes "menu?id=3&noframe=true", while "menu" becomes
            // "menu?noframe=true".
            String separator = url.contains( "?" ) ? "&" : "?";
            // With a stored code of abc and language de, "menu" yields BASE_URL +
            // "/abc/de/menu?noframe=true".
            String constructedUrl = String.format( "%s/%s/%s/%s", BASE_URL, PrefUtils.getCode(), LocaleHelper.getLanguage( getContext() ), url + separator + "noframe=true" );

            webView = new XWalkView( getContext() );
            webView.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

            webView.setBackgroundColor( Color.TRANSPARENT );

            webView.setZOrderOnTop( true );
            webView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
            webView.getSettings().setJavaScriptEnabled( true );

            // The client gets this load's done and error callbacks and a new error code of 0, so
            // errors from earlier loads never carry over.
            webView.setResourceClient( new CustomWebViewClient( getContext().getApplicationContext(), webView, done, error ) );
            webView.setUIClient( new XWalkUIClient( webView ) {

                @Override
                public boolean onJsAlert( XWalkView view, String url, String message, XWalkJavascriptResult result )
                {
                    System.out.println( "onJsAlert\t" + "url=" + url + "\t" + "message=" + message + "\t" + "result=" + result );
                    return false;
                }
            } );

            Log.i( TAG, "Loading url: " + constructedUrl );
            // Makes JavascriptKioskBridge reachable from the page's scripts as KioskUtils; it is
            // added before loadUrl so that it exists for the page this call loads.
            webView.addJavascriptInterface( new JavascriptKioskBridge( getContext() ), "KioskUtils" );
            webView.loadUrl( constructedUrl );
        } else {
            // Neither done nor error is called in this branch, and the previous web view stays
            // destroyed with nothing loading.
            addView( new NetworkUtil.NoNetworkLayout( getContext() ) );
        }

    }


    // Records load errors for one load, and when that load's page finishes, replaces the loading
    // layout with the result and calls the matching callback.
    private class CustomWebViewClient extends XWalkResourceClient {

        /**
         * 0 means no error has been seen yet; onReceivedLoadError overwrites it, so only the last
         * error's code is kept.
         */
        private int errorCode = 0;
        private Context ctx;
        private Callback error;
        private Callback done;


        public CustomWebViewClient( Context context, XWalkView view, Callback done, Callback error )
        {
            super( view );
            this.ctx = context;
            this.done = done;
            this.error = error;
        }

        @Override
        public void onReceivedResponseHeaders( XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response )
        {
            Log.v( TAG,
                    String.format( "onReceivedResponseHeaders(%1$s, { Url = %2$s }, { MimeType = %3$s, ReasonPhrase = %4$s, StatusCode = %5$s })",
                            "view", request.getUrl(), response.getMimeType(), response.getReasonPhrase(), response.getStatusCode() ) );
            super.onReceivedResponseHeaders( view, request, response );
        }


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
        public void onLoadFinished( XWalkView view, String url )
        {
            // Log lines keep at most the first 127 characters of the url, so a 300-character url
            // is logged as its first 127.
            if ( url != null && url.length() > 127 ) {
                Log.v( TAG, String.format( "onLoadFinished(%1$s, %2$s)", "view", url.substring( 0, 127 ) ) );
            } else {
                Log.v( TAG, String.format( "onLoadFinished(%1$s, %2$s)", "view", url ) );
            }

            // Finishes for URLs outside BASE_URL, or of an earlier load's view, leave the current
            // child, usually the loading layout, in place.
            if ( url.startsWith( BASE_URL ) && view == webView ) {
                removeAllViews();
                // A nonzero code was stored by onReceivedLoadError earlier in this same load.
                if ( this.errorCode == 0 ) {
                    addView( view );
                    if ( done != null ) {
                        done.perform();
                    }
                } else {
                    // The error layout's retry button carries the same done and error callbacks
                    // into the next load.
                    addView( new ErrorLayout( EmbeddedOldXWalk.this.getContext(), done, error ) );
                    if ( error != null ) {
                        error.perform();
                    }
                }
            }
            super.onLoadFinished( view, url );
        }


        @Override
        public boolean shouldOverrideUrlLoading( XWalkView view, String url )
        {
            return super.shouldOverrideUrlLoading( view, url );
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest( XWalkView view, XWalkWebResourceRequest request )
        {
            return super.shouldInterceptLoadRequest( view, request );
        }

        @Override
        public void onReceivedLoadError( XWalkView view, int errorCode, String description, String failingUrl )
        {
            Log.e( TAG, String.format( "onReceivedLoadError(view, %1$s, %2$s, %3$s)", errorCode, description, failingUrl ) );
            super.onReceivedLoadError( view, errorCode, description, failingUrl );
            this.errorCode = errorCode;
        }

        /**
         * Answering false through the callback refuses the certificate for this load; the report
         * goes through the application context, which must be an AppContext or the cast throws
         * ClassCastException.
         */
        @Override
        public void onReceivedSslError( XWalkView view, ValueCallback<Boolean> callback, SslError error )
        {
            /* reject invalid certificates and report them */
            callback.onReceiveValue( false );
            ( (AppContext) ctx.getApplicationContext() ).sendError( ErrorCode.W1000, error.getUrl(), null );
        }
    }


    // Shown in place of the web view after a failed load: white error text above a retry button in
    // the accent color.
    private class ErrorLayout extends LinearLayout {

        public ErrorLayout( Context context, final Callback done, final Callback error )
        {
            super( context );
            setOrientation( VERTICAL );
            TextView errorText = new TextView( context );
            errorText.setText( R.string.loading_content_error );
            errorText.setTextColor( Color.WHITE );
            addView( errorText );

            Button retry = new Button( context );
            retry.setText( R.string.retry );
            retry.setTextColor( Color.WHITE );
            retry.setBackgroundColor( PrefUtils.getAccentColor() );

            // Reads lastUrl at click time, so if another loadUrl ran in the meantime, the retry
            // repeats that newer url.
            retry.setOnClickListener( v -> EmbeddedOldXWalk.this.loadUrl( lastUrl, done, error ) );

            addView( retry );
        }
    }


    // Hook for loadUrl's outcome: done runs after the current view finishes with no error
    // recorded, error after it finishes with one; neither runs without a network.
    public interface Callback {

        void perform();
    }

}
