/*
 * Carries the address of a document to download and its content type, both fixed at construction
 * with no setters.
 */
package de.norvifen.kiosk.event;

public class DocumentDownloadTriggeredEvent {
    private String url;
    private String contentType;

    public DocumentDownloadTriggeredEvent( String url, String contentType ) {
        this.url = url;
        this.contentType = contentType;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }
}
