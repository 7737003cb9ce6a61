/*
 * Immutable event with two flags fixed at construction. The constructor takes failed first, then
 * accessedLoginTokenPage, which is the reverse of the field order.
 */
package de.norvifen.kiosk.event;

public class PageLoadFinishedEvent {
    private boolean accessedLoginTokenPage;
    private boolean failed;

    public PageLoadFinishedEvent( boolean failed, boolean accessedLoginTokenPage ) {
        this.failed = failed;
        this.accessedLoginTokenPage = accessedLoginTokenPage;
    }

    public boolean isAccessedLoginTokenPage() {
        return accessedLoginTokenPage;
    }

    public boolean isFailed() {
        return failed;
    }
}
