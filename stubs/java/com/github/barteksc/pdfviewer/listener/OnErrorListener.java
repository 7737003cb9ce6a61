/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener of the PDF viewer library
 * (com.github.barteksc:android-pdf-viewer 2.x), which no registry serves.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    /**
     * The document could not be opened.
     */
    void onError(Throwable t);
}
