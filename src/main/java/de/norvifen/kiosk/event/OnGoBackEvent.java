/*
 * Fieldless event whose meaning lies entirely in its class.
 */
package de.norvifen.kiosk.event;

public class OnGoBackEvent {
    public OnGoBackEvent() {
    }
}
