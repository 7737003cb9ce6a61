/*
 * Decides how an in-app link is shown and displays web pages. newInstance gives null or http(s)
 * addresses to a web view fragment and resolves "Category" and "GeoContent" links that carry ids
 * to native fragments. Any other link goes to a non-native fallback fragment. The web view
 * fragment loads its URL when online; otherwise it hides the view and adds a no-network view. PDF
 * downloads from the page or the event bus go to the app-wide downloader, and status events
 * received between onResume and onPause drive a progress dialog and the document viewer.
 */
package de.norvifen.kiosk.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Objects;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.DocumentDownloadStatusEvent;
import de.norvifen.kiosk.event.DocumentDownloadTriggeredEvent;
import de.norvifen.kiosk.io.CustomXWalkResourceClient;
import de.norvifen.kiosk.io.DocumentDownloader;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.NetworkUtil;

import java.util.Collections;
import java.util.Map;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

public class WebsiteFragment extends CoreFragment {

    private static final String TAG = LogUtils.makeLogTag(WebsiteFragment.class);

    /**
     * Argument key for the address; the stored value is null when newInstance got null.
     */
    public static final String ARGS_URL       = "Url";

    /**
     * Read in onCreate and passed unchanged to loadUrl.
     */
    private String             url            = null;

    private XWalkView webView;
    ProgressDialog pdfProgress;

    /**
     * Factory
     */
    public static CoreFragment newInstance(String url) {
        System.out.println("WebsiteFragment::newInstance\t"+url);

        // try native fragment
        CoreFragment fragment = null;

        // The prefix check is case-sensitive, so "HTTP:" is routed as an internal link rather than
        // a web page.
        if( url == null ||
                ( url.startsWith("https:") || url.startsWith("http:") ) ) {
        fragment = new WebsiteFragment();
        fragment.setClearSubItems(true);

        // A new fragment normally has no arguments, so a fresh bundle is used; reusing an existing
        // one would keep its other keys.
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putString(ARGS_URL, url);

        fragment.setArguments(args);
        } else {

            // Splitting on every "?" means only the text between the first and second "?" is read
            // as parameters; "Category?categoryId=5" gives the type "Category".
            String[] urlparts = url.split("\\?"); // separate name from params

            String contentType = urlparts[0];
            // Without a query string the map stays empty, so every lookup below yields null.
            Map<String,String> parameters = Collections.<String,String>emptyMap();

            if( urlparts.length > 1 ) {
                // Pairs that split into fewer than two parts are dropped, such as "a" or "a="; for
                // "a=b=c" the value is "b"; a repeated name keeps its first value. Example:
                // "Category?categoryId=5&mainMenuItemId=2" gives {categoryId=5, mainMenuItemId=2}.
                parameters = Stream.of(urlparts[1].split("&"))
                        .map(e -> e.split("=")) // separate values
                        .filter(e -> e.length > 1)
                        .collect(Collectors.toMap(e -> e[0], e -> e[1], (first, second) -> first));
            }

            // A non-numeric value makes Integer.valueOf throw NumberFormatException, which is not
            // caught in newInstance.
            Integer categoryId = Optional.ofNullable(parameters.get("categoryId"))
                    .map(Integer::valueOf).orElse(null);

            // Types other than the two below leave the fragment null, so the link falls back to
            // the non-native fragment.
            switch (contentType) {
                case "Category":

                        // A Category link without an id also falls back.
                        if( categoryId != null ) {
                            fragment = CategoryFragment.newInstance(categoryId);
                        }

                    break;
                case "GeoContent":

                    Long geoContentId = Optional.ofNullable(parameters.get("geoContentId")).map(Long::valueOf).orElse(null);

                    if(geoContentId != null) {
                        // Linear search over the content items held by AppContext, matched by id
                        // with a null-safe equals.
                        ContentItem item = Stream.of(AppContext.getInstance().getContentItems()).filter(i -> Objects.equals(i.getId(), geoContentId))
                                .findFirst().orElse(null);
                        // An item that is not found or not allowed natively falls back to the
                        // non-native fragment.
                        if(item != null && item.nativeAllowed) {
                            fragment = ContentItemFragment.newInstance(item);
                        }
                    }
                    break;
            }

            if( fragment != null ) {

                // The menu item is a bare object that carries only the id; without mainMenuItemId
                // the fragment gets null.
                MenuItem mainMenuItem = Optional.ofNullable(parameters.get("mainMenuItemId")).map(Integer::valueOf)
                        .map(i -> { MenuItem menuItem = new MenuItem(); menuItem.setId(i); return menuItem; }).orElse(null);

                fragment.setMenuItem(mainMenuItem);
            } else {
                // The fallback receives the whole original link, query included.
                fragment = ContentNoneNativeFragment.newInstance(url);
            }
        }

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Requires arguments to be set, which newInstance always does for this class.
        url = args.getString(ARGS_URL);

        Log.v(TAG, "onCreate() - Url: " + url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The cast requires the root of the website layout to be a LinearLayout, since the offline
        // branch appends to it.
        LinearLayout layout = (LinearLayout)inflateAndInject(inflater, container, R.layout.website);


        try {


            // The lookup happens before the network check, so the field is set offline too and
            // pause and resume still reach the view.
            webView = (XWalkView)layout.findViewById(R.id.webview);

            if (NetworkUtil.isConnected()) {

                CustomXWalkResourceClient resourceClient = new CustomXWalkResourceClient(getActivity().getApplicationContext(), webView,null, null);
                webView.setResourceClient(resourceClient);



                // set download listener for pdf
                webView.setDownloadListener(new XWalkDownloadListener(getActivity()) {
                    @Override
                    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                        Log.v(TAG, String.format("onDownloadStart(%1$s, %2$s, %3$s, %4$s)",
                                url, userAgent, contentDisposition, mimeType, contentLength));

                        // Only PDF responses, compared case-insensitively, are handed to the
                        // downloader.
                        if (url != null && mimeType != null && mimeType.equalsIgnoreCase("application/pdf")) {

                            triggerPDFDownload(url, mimeType);
                        }
                    }
                });

                // An exception anywhere in this block is only logged below, and the layout is
                // returned as it is.
                webView.loadUrl(url);
            } else {
                webView.setVisibility(View.GONE);

                // The no-network view is appended after the hidden web view in the same layout.
                layout.addView(new NetworkUtil.NoNetworkLayout(getActivity()));
            }



        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
        }
        return layout;
    }



    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // Pairs with the registration in onResume; events posted while paused are not delivered
        // here.
        EventBus.getDefault().unregister(this);

            if(webView != null)
                webView.pauseTimers();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        EventBus.getDefault().register(this);

            if(webView != null)
                webView.resumeTimers();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        // Loading a blank page replaces the current page before the fragment is destroyed.
        if( webView != null )
            webView.loadUrl("about:blank");
        hidePdfDownloadProgressBar();
    }



    public void onEvent(final DocumentDownloadTriggeredEvent event){
        triggerPDFDownload(event.getUrl(), event.getContentType());
    }


    public void onEvent(final DocumentDownloadStatusEvent event){
        final DocumentDownloadStatusEvent.Status status = event.getStatus();
        // A status other than these three leaves the dialog as it is.
        switch (status) {
            case RUNNING:
                updatePdfDownloadProgress(event.getProgress());
                break;
            case FINISHED:
                // The viewer is opened first, then the dialog is dismissed.
                goToDocumentViewer(event.getFile(), event.getContentType());
                hidePdfDownloadProgressBar();
                break;
            case FAILED:
                Toast.makeText(getActivity(), getString(R.string.download_failed) , Toast.LENGTH_LONG).show();
                hidePdfDownloadProgressBar();
                break;
        }
    }

    private void goToDocumentViewer(final String file, final String contentType) {
        KioskUtil.gotoDocumentViewer(getActivity(), file, contentType);
    }


    private void updatePdfDownloadProgress(final int progress) {
        // If no dialog has been shown yet, the progress is only logged.
        if(pdfProgress == null){
            Log.e(TAG, "can not update pdf download progress -> null");
            return;
        }

        Log.i(TAG, "pdf download progress: " + progress);
        pdfProgress.setProgress(progress);
    }

    private void triggerPDFDownload(final String url, final String contentType) {
        final DocumentDownloader pdfDownloader = getPdfDownloader();
        // Earlier downloads on the shared downloader are cancelled before the new one starts.
        pdfDownloader.cancelDownloads();
        pdfDownloader.downloadPdf(url, contentType);

        // Show progress bar
        showPdfDownloadProgressBar();
    }

    private DocumentDownloader getPdfDownloader(){
        // The cast requires the application to be an AppContext, which holds the downloader shared
        // by all screens.
        return ((AppContext)getActivity().getApplicationContext()).getDocumentDownloader();
    }

    private void showPdfDownloadProgressBar() {
        // Dismissing first keeps this fragment to one dialog when downloads follow each other.
        hidePdfDownloadProgressBar();

        pdfProgress = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.loading_pdf), true);
        pdfProgress.show();
    }

    private void hidePdfDownloadProgressBar() {
        if(pdfProgress != null) pdfProgress.dismiss();
    }

    private boolean isPdfDownloadProgressBarVisible() {
        return pdfProgress != null && pdfProgress.isShowing();
    }


}
