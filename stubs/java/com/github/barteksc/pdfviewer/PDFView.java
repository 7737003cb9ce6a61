/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView of the PDF viewer library
 * (com.github.barteksc:android-pdf-viewer 2.x, whose renderer is native), which no registry serves.
 * It opens the document, reads its number of pages and the size of its first page from the PDF's
 * page objects, calls the listeners set on it, and shows the pages as blank sheets of that size:
 * it draws no page content.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PDFView extends View {

    private static final String TAG = "PDFView";

    // A page dictionary; "/Type /Pages" is the page tree above the pages.
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    // The dictionary of an object whose stream follows; it may not run past the object's end.
    private static final Pattern STREAM_DICTIONARY = Pattern.compile(
            "<<((?:(?!endobj).)*?)>>\\s*stream\\r?\\n", Pattern.DOTALL);

    private final Paint pagePaint = new Paint();

    private final float pageGap;

    // 0 while no document is shown.
    private int pageCount = 0;

    // Size of the first page in PDF units (1/72 inch), and the pixels drawn for one unit.
    private float pageWidth;
    private float pageHeight;
    private float zoom;

    // Counts the loads, so that a load which a later one replaced before it ran does nothing.
    private int loadNumber = 0;

    private boolean renderPending = false;
    private OnRenderListener onRenderListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
        pageGap = 4 * context.getResources().getDisplayMetrics().density;
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> Files.readAllBytes(file.toPath()));
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(() -> bytes);
    }

    /**
     * Zooms so that the pages fill the width of the view.
     */
    public void fitToWidth() {
        if (pageCount > 0 && getWidth() > 0) {
            zoom = getWidth() / pageWidth;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderPending && w > 0) {
            renderInitially();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = 0;
        for (int page = 0; page < pageCount && top < getHeight(); page++) {
            canvas.drawRect(0, top, pageWidth * zoom, top + pageHeight * zoom, pagePaint);
            top += pageHeight * zoom + pageGap;
        }
    }

    // Like the library, opens the document after the caller's code has run, on the main thread.
    private void load(DocumentSource source, OnLoadCompleteListener onLoad, OnRenderListener onRender, OnErrorListener onError) {
        pageCount = 0;
        renderPending = false;
        invalidate();
        int number = ++loadNumber;
        post(() -> {
            if (number != loadNumber) {
                return;
            }
            try {
                open(source.read());
            } catch (IOException e) {
                if (onError != null) {
                    onError.onError(e);
                } else {
                    Log.e(TAG, "load pdf error", e);
                }
                return;
            }
            if (onLoad != null) {
                onLoad.loadComplete(pageCount);
            }
            onRenderListener = onRender;
            renderPending = true;
            if (getWidth() > 0) {
                renderInitially();
            }
        });
    }

    // Shows the whole first page, as large as the view allows.
    private void renderInitially() {
        renderPending = false;
        zoom = getWidth() / pageWidth;
        if (getHeight() > 0) {
            zoom = Math.min(zoom, getHeight() / pageHeight);
        }
        invalidate();
        if (onRenderListener != null) {
            onRenderListener.onInitiallyRendered(pageCount, pageWidth * zoom, pageHeight * zoom);
        }
    }

    /**
     * Reads the number of pages and the first page's size. Page objects stand either in the file
     * itself or, from PDF 1.5 on, in compressed object streams, so those are inflated too.
     */
    private void open(byte[] data) throws IOException {
        String file = new String(data, StandardCharsets.ISO_8859_1);
        int header = file.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("not a PDF document");
        }

        StringBuilder objects = new StringBuilder(file);
        Matcher stream = STREAM_DICTIONARY.matcher(file);
        while (stream.find()) {
            String dictionary = stream.group(1);
            int end = file.indexOf("endstream", stream.end());
            if (end > 0 && dictionary.contains("/ObjStm") && dictionary.contains("/FlateDecode")) {
                objects.append('\n').append(inflate(data, stream.end(), end - stream.end()));
            }
        }

        int pages = 0;
        Matcher page = PAGE.matcher(objects);
        while (page.find()) {
            pages++;
        }
        if (pages == 0) {
            throw new IOException("no pages found");
        }
        Matcher box = MEDIA_BOX.matcher(objects);
        if (!box.find()) {
            throw new IOException("no page size found");
        }
        pageWidth = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
        pageHeight = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        if (pageWidth == 0 || pageHeight == 0) {
            throw new IOException("empty page size");
        }
        pageCount = pages;
    }

    private static String inflate(byte[] data, int offset, int length) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException("damaged object stream", e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private interface DocumentSource {
        byte[] read() throws IOException;
    }

    /**
     * Collects the listeners for one document and opens it on load().
     */
    public class Configurator {

        private final DocumentSource source;

        private OnLoadCompleteListener onLoadCompleteListener;
        private OnRenderListener onRenderListener;
        private OnErrorListener onErrorListener;

        private Configurator(DocumentSource source) {
            this.source = source;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public void load() {
            PDFView.this.load(source, onLoadCompleteListener, onRenderListener, onErrorListener);
        }
    }
}
