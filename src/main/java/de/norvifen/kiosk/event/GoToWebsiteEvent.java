/*
 * Event carrying a website string fixed at construction and read by getWebsite.
 */
package de.norvifen.kiosk.event;

public class GoToWebsiteEvent {
    private String website;

    public GoToWebsiteEvent( String website ) {
        this.website = website;
    }

    public String getWebsite() {
        return website;
    }
}
