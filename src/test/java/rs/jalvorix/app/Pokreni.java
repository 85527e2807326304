/*
 * Runs the app the way the README starts it: Robolectric resolves the launcher intent through the
 * manifest and starts that activity. The test prints the app name, the activity's class and the
 * address its WebView loaded. Nothing is asserted, so the test fails only if starting throws.
 */
package rs.jalvorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: Robolectric launches the manifest's launcher activity and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Pokreni {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Pomocnik.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        System.out.println(app.getString(R.string.app_name) + ": " + activity.getClass().getSimpleName()
                + " shows a full-screen WebView loading "
                + shadowOf(Pomocnik.web(activity.getWindow().getDecorView())).getLastLoadedUrl());
    }
}
