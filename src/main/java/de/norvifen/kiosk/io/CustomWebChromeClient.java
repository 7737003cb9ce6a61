/*
 * Drives a progress bar from WebView load progress, answers page permission requests, and holds
 * the fullscreen custom view and its callback between show and hide. onProgressChanged updates the
 * bar only when preferences allow it, and hides it at 100 percent or when the preference is off.
 * onShowCustomView stores the view and callback. onHideCustomView clears both, notifying the
 * callback once before handing on to the superclass.
 */
package de.norvifen.kiosk.io;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class CustomWebChromeClient extends WebChromeClient
{
    private final static String TAG = LogUtils.makeLogTag( CustomWebChromeClient.class );

    /**
     * Set by onShowCustomView and cleared by onHideCustomView; null while no custom view is shown.
     */
    private View _customView;
    private WebChromeClient.CustomViewCallback _customViewCallback;
    /**
     * May be null, in which case a progress update does nothing beyond logging.
     */
    private ProgressBar progressbar;

    public CustomWebChromeClient( ProgressBar progressbar )
    {
        this.progressbar = progressbar;
    }

    @Override
    public void onProgressChanged( WebView view, int newProgress )
    {
        Log.v( TAG, "onProgressChanged" );

        super.onProgressChanged( view, newProgress );

        if ( progressbar != null )
        {
            Log.v( TAG, "onProgressChanged: " + progressbar.getVisibility() );

            // Here setProgress runs only while the preference is on. For example, 40 shows the bar
            // at 40 and 100 hides it; with the preference off, every value hides it.
            if ( PrefUtils.isProgressBarVisible() )
            {
                progressbar.setProgress( newProgress );

                if ( newProgress < 100 )
                {
                    // Visibility is changed only when it differs, so repeated progress steps below
                    // 100 do not set it again.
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

        Log.v( TAG, "onProgressChanged - FIN" );
    }

    @Override
    public void onPermissionRequest( PermissionRequest request )
    {
        // On older platforms the request is neither granted nor denied.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            // Granted only to the origin of the kiosk's start page (scheme, host and port); other
            // pages are denied.
            Uri start = Uri.parse( String.valueOf( PrefUtils.getKioskWebsite() ) );
            Uri origin = request.getOrigin();
            if ( origin != null && start.getHost() != null && start.getHost().equalsIgnoreCase( origin.getHost() )
                    && String.valueOf( start.getScheme() ).equalsIgnoreCase( origin.getScheme() ) && start.getPort() == origin.getPort() )
                request.grant( request.getResources() );
            else
                request.deny();
        }
    }

    @Override
    public void onShowCustomView( View view, WebChromeClient.CustomViewCallback callback )
    {
        Log.v( TAG, "onShowCustomView" );

        _customView = view;
        _customViewCallback = callback;

        super.onShowCustomView( view, callback );
    }

    @Override
    public void onHideCustomView()
    {
        Log.v( TAG, "onHideCustomView" );

        // Only the stored reference is dropped; this class does not detach the view itself.
        if ( _customView != null )
            _customView = null;

        // The callback is notified once and then cleared, so a second hide without a new show
        // skips it.
        if ( _customViewCallback != null )
        {
            _customViewCallback.onCustomViewHidden();
            _customViewCallback = null;
        }

        super.onHideCustomView();
    }
}
