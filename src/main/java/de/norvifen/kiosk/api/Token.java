/*
 * Holds a login token's value and the local time it was acquired. ApiRequest keeps one static
 * instance, sends the value as a bearer header and logs in again once the time is more than a day
 * old.
 */
package de.norvifen.kiosk.api;

import org.joda.time.LocalDateTime;

class Token {
    private String value;
    private LocalDateTime acquiringDateTime;

    Token(String value, LocalDateTime acquiringDateTime) {
        this.value = value;
        this.acquiringDateTime = acquiringDateTime;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocalDateTime getAcquiringDateTime() {
        return acquiringDateTime;
    }

    public void setAcquiringDateTime(LocalDateTime acquiringDateTime) {
        this.acquiringDateTime = acquiringDateTime;
    }

    @Override
    public String toString() {
        return "Token{" +
                "value='" + value + '\'' +
                ", acquiringDateTime=" + acquiringDateTime +
                '}';
    }
}
