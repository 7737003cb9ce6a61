/*
 * Event with no fields, so its type alone is the signal.
 */
package de.norvifen.kiosk.event;

public class IdleTimeoutEvent {
    public IdleTimeoutEvent() {
    }
}
