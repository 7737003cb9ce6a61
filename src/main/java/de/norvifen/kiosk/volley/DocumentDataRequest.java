/*
 * Fetches a URL through Volley and hands the listener a DocumentData holding the raw body bytes
 * and, when sent, the Content-Type header. Volley calls parseNetworkResponse to build the result
 * and its cache entry, then deliverResponse passes it to the listener given at construction;
 * failures go to the error listener handed to the superclass.
 */
package de.norvifen.kiosk.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.norvifen.kiosk.sync.DocumentData;

/**
 * Makes a HTTP request and returns the raw response body together with its content type.
 */
public class DocumentDataRequest extends Request<DocumentData> {

    private final Response.Listener<DocumentData> listener;

    public DocumentDataRequest(int method, String url, Response.Listener<DocumentData> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = listener;
    }

    @Override
    protected Response<DocumentData> parseNetworkResponse(NetworkResponse response) {
        DocumentData documentData = new DocumentData();
        documentData.setData(response.data);
        // Without the header the content type stays unset.
        if (response.headers.containsKey("Content-Type")) {
            documentData.setContentType(response.headers.get("Content-Type"));
        }

        return Response.success(documentData, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(DocumentData response) {
        listener.onResponse(response);
    }
}
