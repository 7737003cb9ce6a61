/*
 * Immutable event reporting which preference groups changed: one flag for the config interval and
 * one for colors, both fixed at construction.
 */
package de.norvifen.kiosk.event;

public class PrefsChangedEvent {
    private boolean configIntervalChanged;
    private boolean colorsChanged;

    public PrefsChangedEvent( boolean configIntervalChanged, boolean colorsChanged ) {
        this.configIntervalChanged = configIntervalChanged;
        this.colorsChanged = colorsChanged;
    }

    public boolean isConfigIntervalChanged() {
        return configIntervalChanged;
    }

    public boolean isColorsChanged() {
        return colorsChanged;
    }
}
