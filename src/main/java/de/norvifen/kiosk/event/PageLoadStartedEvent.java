/*
 * Event carrying the URL string given at construction, read via getUrl.
 */
package de.norvifen.kiosk.event;

public class PageLoadStartedEvent {
    private String url;

    public PageLoadStartedEvent( String url ) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
