/*
 * Fieldless event, so its class alone carries any meaning.
 */
package de.norvifen.kiosk.event;

public class HeadsetConnectedEvent {
    public HeadsetConnectedEvent() {
    }
}
