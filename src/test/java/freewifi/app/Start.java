package freewifi.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app's launcher activity in Robolectric, its host here, against the backend
 * stand-in, for -Dseconds (60 by default), printing what the home screen shows whenever it changes.
 * Not a test: surefire's default run doesn't pick it up (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Process backend = TestSupport.backend();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Resolved from the manifest, as a real launch would be.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            String shown = "";
            // The seconds come from the system property; * 1000L keeps a large value from
            // overflowing int.
            for (long end = System.currentTimeMillis() + Integer.getInteger("seconds", 60) * 1000L;
                 System.currentTimeMillis() < end; ) {
                // Looper time moves 100 ms for each 100 ms of real sleep, so app timers run near
                // wall speed while HTTP replies arrive on other threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                String now = "connection: " + TestSupport.text(activity, R.id.connectionStatus)
                        + " | " + TestSupport.text(activity, R.id.pleaseConnect)
                        + " | balance: " + TestSupport.text(activity, R.id.balance)
                        + " | Boost " + (activity.findViewById(R.id.boost).isEnabled() ? "enabled" : "disabled");
                // Printed only when the line changes, so a steady screen prints once.
                if (!now.equals(shown)) System.out.println(shown = now);
            }
        } finally {
            TestSupport.stop(backend);
        }
    }
}
