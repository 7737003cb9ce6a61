/*
 * Shows a taxi booking web widget in an embedded XWalkView. The widget URL has a fixed pickup
 * address and, when the content item passed in has both coordinates, that item's address as the
 * destination. Offline, a centered no-network view takes the place of the page. PDF downloads are
 * sent to the app-wide document downloader, whether the page starts them or an event on the bus
 * requests them. Status events received between onResume and onPause drive a progress dialog and,
 * on success, open the document viewer.
 */
package de.norvifen.kiosk.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.event.DocumentDownloadStatusEvent;
import de.norvifen.kiosk.event.DocumentDownloadTriggeredEvent;
import de.norvifen.kiosk.io.CustomXWalkResourceClient;
import de.norvifen.kiosk.io.DocumentDownloader;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

public class TaxiFragment extends CoreFragment {

    private static final String TAG = LogUtils.makeLogTag(TaxiFragment.class);

    /**
     * Key under which newInstance stores the item and onCreate reads it back.
     */
    public static final String ARGS_CONTENTITEM = "contentitem";

    /**
     * Stays null when onCreateView returns the offline layout or throws before the lookup, which
     * is why the lifecycle methods check it.
     */
    private XWalkView webView;
    /**
     * Null when the fragment was built without an item; the booking URL then carries no
     * destination.
     */
    private ContentItem contentItem           = null;
    /**
     * Current download dialog; it is replaced for each new download and dismissed, but not reset,
     * when hidden.
     */
    ProgressDialog pdfProgress;

    /**
     * Factory
     */
    public static TaxiFragment newInstance(ContentItem contentItem) {
        TaxiFragment fragment = new TaxiFragment();

        Bundle args = new Bundle();
        // A null item leaves the bundle empty, and onCreate reads that as no item.
        if (contentItem != null) {
            args.putParcelable(ARGS_CONTENTITEM, contentItem);
        }

        // Arguments are set even when empty, so onCreate can read them without a null check when
        // the fragment comes from this factory.
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The key check covers the empty bundle that newInstance produces for a null item.
        if (args.containsKey(ARGS_CONTENTITEM)) {
            contentItem = args.getParcelable(ARGS_CONTENTITEM);
        }

        Log.v(TAG, "onCreate() - ContentItemId: " + ((contentItem != null) ? contentItem.getId() : "null"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated before the network check, so when offline it is discarded in
        // favour of the wrapper built below.
        View rootView = inflateAndInject(inflater, container, R.layout.website);




        try {
            if (!NetworkUtil.isConnected()) {
                // in order to show the no-network-layout correctly, it
                // is wrapped in a centered, full-size LinearLayout
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER);

                layout.addView(new NetworkUtil.NoNetworkLayout(getActivity()));

                return layout;
            }


            webView = (XWalkView) rootView.findViewById(R.id.webview);


            CustomXWalkResourceClient resourceClient = new CustomXWalkResourceClient(getActivity().getApplicationContext(), webView, null, null);
            webView.setResourceClient(resourceClient);


            // set download listener for pdf
            webView.setDownloadListener(new XWalkDownloadListener(getActivity()) {
                @Override
                public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                    Log.v(TAG, String.format("onDownloadStart(%1$s, %2$s, %3$s, %4$s)",
                            url, userAgent, contentDisposition, mimeType, contentLength));

                    // Only PDF responses go to the downloader, compared case-insensitively, so
                    // "Application/PDF" matches too; other downloads are ignored.
                    if (url != null && mimeType != null && mimeType.equalsIgnoreCase("application/pdf")) {

                        triggerPDFDownload(url, mimeType);
                    }
                }
            });

            // Any exception from building or loading the URL, including the encoding exception, is
            // only logged below, and the inflated view is still returned.
            webView.load(getBetterTaxiUrl(), null);

        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
        }
        return rootView;
    }

    /**
     * Builds the URL by concatenation: each address part is form-encoded on its own, and the parts
     * are joined with the literal, already-encoded ",%20" separator.
     */
    private String getBetterTaxiUrl() throws UnsupportedEncodingException {
        String locale = "de";

        String url = "https://data.bettertaxi.de/widget/booking?locale=" + locale;
        url = url + "&from_address=";
        url = url + URLEncoder.encode("Beispielweg 1", "UTF-8");
        url = url + ",%20" + URLEncoder.encode("12345", "UTF-8");
        url = url + ",%20" + URLEncoder.encode("Musterstadt", "UTF-8");
        url = url + ",%20" + URLEncoder.encode("Deutschland", "UTF-8");
        url = url + "&start_lat=" + URLEncoder.encode("52.0000000", "UTF-8");
        url = url + "&start_lon=" + URLEncoder.encode("13.000000", "UTF-8");

        // The destination is added only when both coordinates are set. A missing street, postal
        // code or city is left empty.
        if( contentItem != null && contentItem.latitude != null && contentItem.longitude != null ) {
            url = url + "&to_address=";
            // Example: a null street, postal code "10115" and city "Berlin" give
            // "&to_address=,%2010115,%20Berlin,%20Deutschland".
            url = url + URLEncoder.encode(Objects.toString(contentItem.street, ""), "UTF-8");
            url = url + ",%20" + URLEncoder.encode(Objects.toString(contentItem.postalCode, ""), "UTF-8");
            url = url + ",%20" + URLEncoder.encode(Objects.toString(contentItem.city, ""), "UTF-8");
            url = url + ",%20" + URLEncoder.encode("Deutschland", "UTF-8");
            // Prepending an empty string turns the coordinate into its string form before it is
            // encoded.
            url = url + "&end_lat=" + URLEncoder.encode("" + contentItem.latitude, "UTF-8");
            url = url + "&end_lon=" + URLEncoder.encode("" + contentItem.longitude, "UTF-8");
        }


        return url;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; events posted while the fragment is paused are
        // not delivered here.
        EventBus.getDefault().unregister(this);

            // Pairs with resumeTimers in onResume.
            if(webView != null)
                webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

            if(webView != null)
                webView.resumeTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a download dialog that is still open, so it does not outlast the fragment.
        hidePdfDownloadProgressBar();
    }



    /**
     * EventBus calls this for download requests posted on the bus, and they follow the same path
     * as a download started by the page.
     */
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
                // The viewer is opened before the dialog is dismissed; both file and content type
                // come from the event.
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
        // The downloader is held by the application object, so it is shared across screens; the
        // cast requires the application to be an AppContext.
        return ((AppContext)getActivity().getApplicationContext()).getDocumentDownloader();
    }

    private void showPdfDownloadProgressBar() {
        // Dismissing first keeps this fragment to one dialog when downloads are triggered back to
        // back.
        hidePdfDownloadProgressBar();

        // The last argument makes the dialog indeterminate.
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
