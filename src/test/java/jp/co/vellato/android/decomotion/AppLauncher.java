package jp.co.vellato.android.decomotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The start command (./run.sh start): Robolectric as the app's host launches ActivitySplash and
 * follows it to ActivityMain, saving each screen as target/screens/NAME.png and printing its texts.
 */
public class AppLauncher extends AppTestCase {

    @Test
    public void start() throws Exception {
        final Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // the logo's fade-in and slide-in start on the first drawn frame and take their time
        Screens.save(splash, "splash");
        // Moves the main looper 600 ms on, so the second shot shows the animated state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        show(splash, "splash");
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Either the favors have loaded or the splash closed on its own.
                return DecoMotionApplication.getMyFavors() != null || splash.isFinishing();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("[splash closed without opening the main screen]");
            return;
        }
        Activity main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Returns true on the first call, so this only idles the main looper for 500 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return true;
            }
        });
        show(main, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Prints the image path, then each text Screens.save found on the screen.
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): target/screens/" + name + ".png");
        for (String text : Screens.save(activity, name)) {
            System.out.println("  " + text);
        }
    }
}
