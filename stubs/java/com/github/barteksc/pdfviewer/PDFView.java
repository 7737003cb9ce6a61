/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView of the PDF viewer library
 * (com.github.barteksc:android-pdf-viewer 2.x, whose renderer is native), which no registry serves.
 * It opens the document, counts the PDF's page objects, calls the listeners set on it, and shows
 * the pages as blank A4 sheets: it draws no page content.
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

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";

    // A page dictionary; "/Type /Pages" is the page tree above the pages.
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint pagePaint = new Paint();

    private final float pageGap;

    // 0 while no document is shown.
    private int pageCount = 0;

    // Size of a page in PDF units (1/72 inch): A4. The pixels drawn for one unit.
    private final float pageWidth = 595;
    private final float pageHeight = 842;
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
     * Checks the header and counts the page objects that stand in the file itself; every page is
     * shown as a plain A4 sheet.
     */
    private void open(byte[] data) throws IOException {
        String file = new String(data, StandardCharsets.ISO_8859_1);
        int header = file.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("not a PDF document");
        }
        int pages = 0;
        Matcher page = PAGE.matcher(file);
        while (page.find()) {
            pages++;
        }
        if (pages == 0) {
            throw new IOException("no pages found");
        }
        pageCount = pages;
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
