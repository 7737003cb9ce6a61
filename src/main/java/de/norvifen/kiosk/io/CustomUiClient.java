/*
 * Hooks into an XWalkView's UI callbacks to announce each page load on the default EventBus and to
 * track whether navigation crosses between the kiosk's own site and a third-party one.
 * onPageLoadStarted logs the URL and defers to the base class. It then posts a
 * PageLoadStartedEvent and compares KioskUtil.isThirdPartyWebsite with the remembered
 * lastWebsiteExternal flag, so a ShowExternalWebsiteNoteEvent goes out only when the side changes.
 * The remaining overrides only delegate to the superclass.
 */
package de.norvifen.kiosk.io;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.event.PageLoadStartedEvent;
import de.norvifen.kiosk.event.ShowExternalWebsiteNoteEvent;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class CustomUiClient extends XWalkUIClient
{
    private static final String TAG = LogUtils.makeLogTag( CustomUiClient.class );

    private Context ctx;

    /**
     * Side of the last started URL. It starts false, so a first internal page posts nothing while
     * a first external one posts true.
     */
    private boolean lastWebsiteExternal = false;

    public CustomUiClient( Context ctx, XWalkView view )
    {
        super( view );
        this.ctx = ctx;
    }

    @Override
    public void onPageLoadStarted( XWalkView view, String url )
    {
        // Long URLs are cut to their first 127 characters in the log; a null URL takes the else
        // branch and is logged as null.
        if ( url != null && url.length() > 127 )
            Log.v( TAG, String.format( "onPageLoadStarted(%1$s, %2$s)", "view", url.substring( 0, 127 ) ) );
        else
            Log.v( TAG, String.format( "onPageLoadStarted(%1$s, %2$s)", "view", url ) );

        super.onPageLoadStarted( view, url );

        EventBus.getDefault().post( new PageLoadStartedEvent( url ) );

        // A null URL still yields a PageLoadStartedEvent but leaves the external flag untouched.
        if ( url != null )
        {
            if ( KioskUtil.isThirdPartyWebsite( url ) )
            {
                // Notes go out only on a change of side. For example, external, external, internal
                // posts true once and then false once.
                if ( !lastWebsiteExternal )
                {
                    EventBus.getDefault().post( new ShowExternalWebsiteNoteEvent( true ) );
                    lastWebsiteExternal = true;
                }
            }
            else
            {
                if ( lastWebsiteExternal )
                {
                    EventBus.getDefault().post( new ShowExternalWebsiteNoteEvent( false ) );
                    lastWebsiteExternal = false;
                }
            }
        }
    }

    @Override
    public void onPageLoadStopped( XWalkView view, String url, LoadStatus status )
    {
        super.onPageLoadStopped( view, url, status );
    }

    @Override
    public void openFileChooser( XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture )
    {
        super.openFileChooser( view, uploadFile, acceptType, capture );
    }
}
