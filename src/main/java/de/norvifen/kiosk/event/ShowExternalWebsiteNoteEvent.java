/*
 * Event carrying a single showNote flag, fixed at construction and read by isShowNote.
 */
package de.norvifen.kiosk.event;

public class ShowExternalWebsiteNoteEvent {
    private boolean showNote;

    public boolean isShowNote() {
        return showNote;
    }

    public ShowExternalWebsiteNoteEvent( boolean showNote ) {
        this.showNote = showNote;
    }
}
