/*
 * Enum of numbered error and warning codes, each holding a readable message passed to its
 * constructor.
 */
package de.norvifen.kiosk.handler;

public enum ErrorCode {
    E1000( "unknown external app, can not start app" ),
    E1001( "unknown screen orientation type" ),
    E1002( "config update: invalid response received. One or more value are missing or invalid" ),
    E1003( "config update: error during base64 decoding. splash screen or error page corrupt?" ),
    E1004( "heartbeat interface: invalid response!" ),
    E1005( "app crashed and restarted!" ),
    E1006( "invalid pdf package declared. Activity not found!" ),
    E1007( "Error starting pdf viewer!" ),
    E1008( "Error starting phone app - unknown/invalid app package" ),
    E1009( "Battery-Status not available" ),

    /**
     * The W prefix marks the single warning entry; every other constant uses the E prefix.
     */
    W1000( "SSL issue occurred. Error page skipped." );

    /**
     * Public field, so callers read the text directly without a getter.
     */
    public String message;

    ErrorCode( String message ) {
        this.message = message;
    }
}
