/*
 * Shows a single PDF content item passed in as a Parcelable argument. newInstance stores the item
 * and onCreate reads it back. onCreateView loads the item's document file into a PDFView, while
 * the host activity shows a progress bar until loading ends or fails.
 */
package de.norvifen.kiosk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.io.File;

public class PDFFragment extends CoreFragment {
    public static final String ARGS_CONTENTITEM = "contentitem";
    private static final String TAG = LogUtils.makeLogTag(PDFFragment.class);

    private PDFView pdfView;
    private ContentItem contentItem;
    /**
     * The fragment must be built here, since onCreate reads the content item from these arguments.
     */
    public static PDFFragment newInstance(ContentItem contentItem) {
        PDFFragment myFragment = new PDFFragment();
        Bundle args = new Bundle();
        args.putParcelable(PDFFragment.ARGS_CONTENTITEM, contentItem);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentItem = getArguments().getParcelable(ARGS_CONTENTITEM);
        Log.v(TAG, "onCreate() - ContentItemId: " + contentItem.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = null;

        try {
            view = inflateAndInject(inflater, container, R.layout.contentitem_pdf);
            final NativeActivity hostActivity = (NativeActivity) getActivity();

            pdfView = view.findViewById(R.id.pdfView);
            // With no documentFile the view stays empty and no progress bar is shown.
            if (contentItem.documentFile != null) {
                hostActivity.showProgressBar();
                pdfView
                        .fromFile(new File(contentItem.documentFile))
                        .onRender(((nbPages, pageWidth, pageHeight) -> {
                            pdfView.fitToWidth();
                        }))
                        .onLoad((nbPages) -> {
                            hostActivity.hideProgressBar();
                        })
                        .onError(throwable -> {
                            // Errors hide the progress bar, are logged and are shown as a long
                            // toast.
                            hostActivity.hideProgressBar();
                            Log.e(TAG, "onError()", throwable);
                            Toast.makeText(hostActivity, R.string.loading_content_error, Toast.LENGTH_LONG).show();
                        })
                        .load();
            }
        } catch (Exception e) {
            // A failure is logged; if it happened during inflation, the returned view is null.
            Log.e(TAG, "onCreateView()", e);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        // Loads an empty byte array in place of the file before the view is destroyed, but only if
        // the PDF view was found.
        if (pdfView != null) {
            pdfView.fromBytes("".getBytes()).load();
        }
        super.onDestroyView();
    }
}
