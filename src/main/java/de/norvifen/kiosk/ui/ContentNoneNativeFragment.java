/*
 * Shows a page from the kiosk web server in a Crosswalk XWalkView that the fragment builds once
 * and keeps while its layout is rebuilt. newInstance stores a relative address, and onCreate calls
 * load. load configures the view and hands the address to the private load, which turns it into
 * BASE_URL, stored code, language and path with noframe=true. onCreateView puts the kept view into
 * the fresh layout, onDestroyView takes it out again, and onDestroy releases it.
 * CustomWebViewClient reports the first finished server page through the Callback pair, and from
 * then on it hands links that leave the page to NativeActivity as WebsiteFragment screens.
 */
package de.norvifen.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.handler.ErrorCode;
import de.norvifen.kiosk.io.JavascriptKioskBridge;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class ContentNoneNativeFragment extends CoreFragment {
    private static final String TAG = LogUtils.makeLogTag(ContentNoneNativeFragment.class);

    public static final String ARGS_URL = "url";
    /**
     * Prefix of every built address; onLoadFinished reports only pages under it.
     */
    public static final String BASE_URL = "https://view.kiosk.example";

    /**
     * Raw argument from newInstance, not the built address; onLanguageSwitched reloads from it,
     * and shouldOverrideUrlLoading keeps links ending with it in this view.
     */
    private String url;
    /**
     * Kept across layout rebuilds because CoreFragment retains the instance; null after onDestroy.
     */
    private XWalkView webView = null;

    public static ContentNoneNativeFragment newInstance(String url) {
        ContentNoneNativeFragment f = new ContentNoneNativeFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, as newInstance does, or this call fails on null.
        url = getArguments().getString(ARGS_URL);
        Log.v(TAG, "onCreate() url=" + url);

        // The guard avoids building a second view; the empty callbacks mean the outcome of this
        // first load is ignored.
        if (webView == null) {
            load(getActivity(), () -> { }, () -> { });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        LinearLayout view = (LinearLayout) inflateAndInject(inflater, container, R.layout.content_none_native);

        if(webView != null){
            view.addView(webView);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        // A view can have only one parent, so the kept view leaves the old layout before the next
        // onCreateView adds it again.
        if (webView != null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.onDestroy();
            webView = null;
        }
    }

    @Override
    public void onLanguageSwitched(Language newLanguage) {
        // Rebuilds the address with the new language on the same view; initialLoaded is already
        // true, so no callback follows.
        load(getActivity(), webView, url);
    }

    /**
     * Each call makes a new view on the application context and stores it in webView; error also
     * runs at once if the address cannot be built.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void load(final Context ctx, final Callback done, final Callback error) {
        String pUrl = getArguments().getString(ARGS_URL);

        Log.v(TAG, "loadUrl: " + pUrl);

        webView = new XWalkView(ctx.getApplicationContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );

        webView.setLayoutParams(params);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setZOrderOnTop(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        CustomWebViewClient resourceClient = new CustomWebViewClient(ctx.getApplicationContext(), webView, done, error);
        webView.setResourceClient(resourceClient);
        webView.setUIClient(new XWalkUIClient(webView) {
            @Override
            public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
                // No alert dialog appears: each alert is printed and confirmed at once so the
                // page's script carries on.
                System.out.println("onJsAlert\turl=" + url + "\tmessage=" + message + "\tresult=" + result);
                result.confirm();
                return true;
            }
        });
        // Page scripts reach the bridge under the global name KioskUtils.
        webView.addJavascriptInterface(new JavascriptKioskBridge(ctx.getApplicationContext()), "KioskUtils");

        if (!load(ctx, webView, pUrl)) {
            error.callback();
        }
    }

    /**
     * Builds the final address and loads it. For example, with code C, language de and pUrl
     * "Page%2FX?id=5", the result is BASE_URL/C/de/Page/X?id=5&noframe=true; the HashMap does not
     * keep parameter order. Any exception is logged and false returned, and nothing loads.
     */
    private boolean load(Context ctx, XWalkView vw, String pUrl) {
        try{
            //decode the path, re-encode the query values and add noframe=true
            String[] parts = pUrl.split("\\?");

            Map<String, String> params = new HashMap<String, String>();
            if (parts.length > 1) {
                // Pairs without "=" or with an empty value are dropped. For "a=b=c", only "b" is
                // kept as the value; a repeated name keeps its first value.
                params = Stream.of(parts[1].split("&"))
                        .map(p -> p.split("="))
                        .filter(p -> p.length > 1)
                        .collect(Collectors.toMap(p -> p[0], p -> p[1], (first, second) -> first));
            }
            // Overrides any noframe value taken from the input.
            params.put("noframe", "true");

            // Only the path is decoded and only the values are encoded; URLEncoder also turns a
            // space into "+".
            pUrl = String.format("%s?%s", URLDecoder.decode(parts[0], "UTF-8"), Stream.of(params)
                    .map(p -> {
                        String value = p.getValue();
                        try {
                            value = URLEncoder.encode(p.getValue(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return p.getKey() + "=" + value;
                    })
                    .collect(Collectors.joining("&")));

            pUrl = String.format("%s/%s/%s/%s", BASE_URL, PrefUtils.getCode(), LocaleHelper.getLanguage(ctx), pUrl);
            Log.i(TAG, "Loading url: " + pUrl);
            // Loading is asynchronous: true only means it started, and the outcome arrives in
            // CustomWebViewClient.
            vw.loadUrl(pUrl);
            return true;
        }catch (Exception ex){
            Log.e(TAG, "ERROR!!!", ex);
            return false;
        }
    }

    public void cancelLoading() {
        if (webView != null) {
            // The blank page is not under BASE_URL, so it triggers no callback.
            webView.loadUrl("about:blank");
        }
    }

    private class CustomWebViewClient extends XWalkResourceClient {
        /**
         * Zero means no load error yet, and it is never reset, so an error before the first
         * success makes every later server page finish with error.
         */
        private int errorCode = 0;
        private Context ctx;
        private boolean initialLoaded = false;
        private Callback done;
        private Callback error;

        public CustomWebViewClient(Context context, XWalkView view, Callback done, Callback error) {
            super(view);
            this.ctx = context.getApplicationContext();
            this.done = done;
            this.error = error;
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            // Long addresses are cut to 127 characters for the log.
            if (url != null && url.length() > 127) {
                Log.v(TAG, String.format("onLoadFinished(%1$s, %2$s)", "view", url.substring(0, 127)));
            } else {
                Log.v(TAG, String.format("onLoadFinished(%1$s, %2$s)", "view", url));
            }

            // Only the first successful server page calls done; after that this block is skipped
            // for good.
            if (url.startsWith(BASE_URL) && !this.initialLoaded) {
                if (errorCode == 0) {
                    this.initialLoaded = true;
                    done.callback();
                } else {
                    error.callback();
                }
            }

            super.onLoadFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            System.out.println("shouldOverrideUrlLoading\t" + url + "\t" + super.shouldOverrideUrlLoading(view, url));
            // For example BASE_URL/C/de/ with code C and language de.
            String baseUrl = String.format("%s/%s/%s/", BASE_URL, PrefUtils.getCode(), LocaleHelper.getLanguage(ctx));
            // Nothing is intercepted before the first page has loaded; after that, only links
            // ending with the raw argument stay in this view.
            if (initialLoaded && !url.endsWith(ContentNoneNativeFragment.this.url)) {
                NativeActivity na = (NativeActivity) getActivity();

                // For example BASE_URL/C/de/Booking/%2FC%2Fde%2FPage loses the prefix, decodes to
                // //C/de/Page, and dropping /C/de/ leaves /Page.
                if (url.startsWith(baseUrl.concat("Booking/%2"))) {
                    String cleanUrl = url.replace(baseUrl + "Booking", "");
                    try {
                        cleanUrl = URLDecoder.decode(cleanUrl, "UTF-8");
                        cleanUrl = cleanUrl.replace(String.format("/%s/%s/", PrefUtils.getCode(), LocaleHelper.getLanguage(ctx)), "");
                    } catch (Exception e) {
                        // If decoding fails, the undecoded remainder is still passed on.
                        e.printStackTrace();
                    }
                    na.switchFragment(WebsiteFragment.newInstance(cleanUrl));
                    return true;
                }
                // Server links become relative addresses and outside links pass whole; returning
                // true stops this view from loading either.
                if (url.startsWith(baseUrl)) {
                    na.switchFragment(WebsiteFragment.newInstance(url.replace(baseUrl, "")));
                } else {
                    na.switchFragment(WebsiteFragment.newInstance(url));
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, String.format("onReceivedLoadError(view, %1$s, %2$s, %3$s)", errorCode, description, failingUrl));
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
            // Saved after super; onLoadFinished reads it to choose between done and error.
            this.errorCode = errorCode;
        }

        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
            // Here error is the SslError parameter, not the callback field; every certificate
            // error is refused and reported as W1000 with the page address.
            callback.onReceiveValue(false);
            ((AppContext) ctx.getApplicationContext()).sendError(ErrorCode.W1000, error.getUrl(), null);
        }
    }

    public interface Callback {
        void callback();
    }

}
