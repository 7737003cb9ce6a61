package de.norvifen.kiosk.event;

public class ConfigResponseEvent {
    private boolean success;
    private String errorMessage;

    public ConfigResponseEvent( boolean success, String errorMessage ) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The server's own error text, or null when there is none.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
