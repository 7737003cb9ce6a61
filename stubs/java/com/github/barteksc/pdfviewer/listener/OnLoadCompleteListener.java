/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener of the PDF viewer
 * library (com.github.barteksc:android-pdf-viewer 2.x), which no registry serves.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    /**
     * The document is open; nbPages is its number of pages.
     */
    void loadComplete(int nbPages);
}
