package de.norvifen.kiosk.app;

import com.facebook.soloader.SoLoader;

/**
 * The application Robolectric creates in tests (it picks Test + the manifest's application class
 * by name). The host's part only: Fresco's native loader has no native library directory under
 * Robolectric, so SoLoader runs in test mode before AppContext initialises Fresco.
 */
public class TestAppContext extends AppContext {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
