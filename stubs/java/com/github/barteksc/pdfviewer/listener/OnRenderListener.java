/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnRenderListener of the PDF viewer library
 * (com.github.barteksc:android-pdf-viewer 2.x), which no registry serves.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {

    /**
     * The document has been shown for the first time, its first page pageWidth x pageHeight pixels
     * large.
     */
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
