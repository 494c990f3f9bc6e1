package freewifi.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import freewifi.app.pages.home;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the backend stand-in and drives Robolectric's main looper and clock. */
public class TestSupport {

    /** Runs stubs/server/Backend.java with these arguments; returns once it listens. */
    public static Process backend(String... args) throws Exception {
        // Single-file source launch; the path is relative to the project root.
        List<String> command = new ArrayList<>(List.of("java", "stubs/server/Backend.java"));
        command.addAll(List.of(args));
        // stderr is merged in, so a startup error is the first line read.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the backend prints its first line, which it does only after server.start().
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // readLine gives null when the process exits without output.
        if (line == null || !line.contains("listening")) fail("backend did not start: " + line);
        return process;
    }

    public static void stop(Process backend) throws Exception {
        if (backend != null) {
            backend.destroy();
            // Waiting for the exit frees port 8765 before the next test starts a backend on it.
            backend.waitFor();
        }
    }

    /** Advances the looper's clock in steps of 100 ms, with short real pauses for the network. */
    public static void idleFor(int seconds) throws InterruptedException {
        // seconds * 10 steps of 100 ms: idleFor(2) is 20 steps, 2 s of looper time and about 100
        // ms of real sleep.
        for (int step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 600 steps: 60 s of looper time and about 12 s of real sleep.
        for (int step = 0; step < 600 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more, so a condition met on the last step still passes.
        if (!done.getAsBoolean()) fail("timed out");
    }

    public static home launch() {
        return Robolectric.buildActivity(home.class).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A private field: the ad networks' states are not on the screen. */
    public static Object field(Object owner, String name) {
        try {
            return declared(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves a wall-clock stamp of the app's back, in place of waiting for the time to pass. */
    public static void set(Object owner, String name, long stamp) throws IllegalAccessException {
        // The field must be a long; the Long is unboxed by Field.set.
        declared(owner, name).set(owner, stamp);
    }

    private static Field declared(Object owner, String name) {
        try {
            // getDeclaredField sees only the object's own class, not inherited fields.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
