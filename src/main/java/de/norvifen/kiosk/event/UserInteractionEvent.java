/*
 * Fieldless event that writes a verbose log line, tagged with its class, each time an instance is
 * constructed.
 */
package de.norvifen.kiosk.event;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class UserInteractionEvent {
    private final static String TAG = LogUtils.makeLogTag( UserInteractionEvent.class );

    public UserInteractionEvent() {
        Log.v( TAG, "raised" );
    }
}
