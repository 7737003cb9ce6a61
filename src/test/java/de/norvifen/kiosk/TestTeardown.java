package de.norvifen.kiosk;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener. Each test has an app of its own, and the app's crash handler ends the
 * process with System.exit. Once a test has finished its app is gone, so an exception that one of
 * its leftover threads throws afterwards is printed instead of ending the test JVM; the next test's
 * app installs its own handler again.
 */
public class TestTeardown extends RunListener {

    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("After " + description + ", in thread " + thread.getName() + ":");
            e.printStackTrace();
        });
    }
}
