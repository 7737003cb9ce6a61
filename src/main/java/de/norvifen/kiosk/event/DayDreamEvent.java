/*
 * Immutable event carrying one flag, set at construction and read through isStopped.
 */
package de.norvifen.kiosk.event;

public class DayDreamEvent {
    private boolean stopped;

    public DayDreamEvent( boolean stopped ) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }
}
