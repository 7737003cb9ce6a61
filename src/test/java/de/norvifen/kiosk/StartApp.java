package de.norvifen.kiosk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.sync.Authenticator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import de.norvifen.kiosk.sync.TestSync;
import stub.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the app on a tablet at boot. Starts the stand-in backend, launches
 * the HOME activity, follows every activity the app starts and writes a PNG of each screen it reaches
 * to target/screens/. The user's one-time choices come as options (-Dkiosk.code=TEST1 -Dkiosk.terms=true
 * -Dkiosk.usage=true -Dkiosk.overlay=true -Dkiosk.launcher=true); without one the run ends at the screen,
 * or the system setting, that asks for it. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {
    private static final File SCREENS = new File("target/screens");
    private static final int MAX_STEPS = 20;

    private final String code = System.getProperty("kiosk.code");
    private final boolean terms = Boolean.getBoolean("kiosk.terms");
    private final boolean usage = Boolean.getBoolean("kiosk.usage");
    private final boolean overlay = Boolean.getBoolean("kiosk.overlay");
    private final boolean launcher = Boolean.getBoolean("kiosk.launcher");

    private AppContext app;
    private BackendServer server;
    private int screens = 0;

    @Test
    public void start() throws Exception {
        server = TestBackend.start();
        app = (AppContext) RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
        if (usage) {
            TestDevice.grantUsageAccess(app);
        }
        if (overlay) {
            TestDevice.grantOverlay();
        }
        if (launcher) {
            TestDevice.pickAppAsLauncher(app);
        }
        SCREENS.mkdirs();
        for (File old : SCREENS.listFiles()) {
            old.delete();
        }
        System.out.printf("start: code=%s terms=%b usage=%b overlay=%b launcher=%b%n", code, terms, usage, overlay, launcher);

        // HOME at boot, answered by the app's HOME activity (picked in the chooser unless it is the default)
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, MainActivity.class);
        for (int step = 0; intent != null && step < MAX_STEPS; step++) {
            intent = follow(intent);
        }
    }

    /**
     * Starts the activity of the app that the intent leads to and plays the user's part on its
     * screen. Returns the next intent the app starts, or null where the run ends.
     */
    private Intent follow(Intent intent) throws Exception {
        ComponentName component = resolve(intent);
        if (component == null) {
            System.out.println("leaves the app: " + intent);
            return null;
        }
        int toasts = ShadowToast.shownToastCount();
        Activity activity = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // a second for what the screen posts to the app's threads
        TestDevice.await(() -> false, 1);
        if (activity.isFinishing()) {
            System.out.println(component.getShortClassName() + " routes on");
            return shadowOf(app).getNextStartedActivity();
        }

        if (activity instanceof NativeActivity || activity instanceof BrowserActivity) {
            syncAsTheSystemDoes();
            screenshot(activity);
            return null;
        }
        screenshot(activity);
        if (shadowOf(app).peekNextStartedActivity() != null) {
            return shadowOf(app).getNextStartedActivity();
        }
        if (activity instanceof TermsActivity && terms) {
            activity.findViewById(R.id.acceptButton).performClick();
        } else if (activity instanceof InitConfigActivity && code != null) {
            // onResume has sent the empty field; the user types once its answer is shown
            TestDevice.await(() -> ShadowToast.shownToastCount() > toasts, 30);
            ((EditText) activity.findViewById(R.id.init_config_edit)).setText(code);
            activity.findViewById(R.id.init_config_next).performClick();
        } else {
            System.out.println(component.getShortClassName() + " waits for the user");
            return null;
        }
        if (!TestDevice.await(() -> shadowOf(app).peekNextStartedActivity() != null, 60)) {
            screenshot(activity);
            System.out.println(component.getShortClassName() + " stays: " + ShadowToast.getTextOfLatestToast());
            return null;
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The component in the app that the system starts for the intent, or null outside the app. */
    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * The system's sync manager: runs the syncs the app asked for through DataSyncService, then waits
     * until the app has fetched its files and the screen has settled.
     */
    private void syncAsTheSystemDoes() throws Exception {
        for (Account account : AccountManager.get(app).getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, CacheDataProvider.AUTHORITY);
            if (status == null || status.syncRequests == 0) {
                continue;
            }
            System.out.println("sync: " + TestSync.sync(account, server));
        }
        int[] seen = { -1 };
        int[] quiet = { 0 };
        TestDevice.await(() -> {
            int count = server.requests().size();
            quiet[0] = count == seen[0] ? quiet[0] + 1 : 0;
            seen[0] = count;
            return quiet[0] >= 20;
        }, 60);
    }

    private void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
