package com.bratalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start command (see README), not a test: opens the launcher activity as a phone's launcher
 * would, lets the splash delay pass, follows each activity that the app starts, and writes a PNG
 * of each screen reached to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The VPN service binder is registered first, so that any screen that binds to the service
        // gets one.
        Screens.registerVpnService();
        // The launch intent comes from the package manager, so the walk starts at whatever
        // activity the manifest marks as the launcher.
        Intent launcher = Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName());
        Class<? extends Activity> first = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(first, launcher).setup().get();
        Path folder = Files.createDirectories(Paths.get("target/screens"));
        for (int number = 1; screen != null; number++) {
            Path png = folder.resolve(number + "-" + screen.getClass().getSimpleName() + ".png");
            View window = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's size, which setup has already measured and laid
            // out, and native graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = Files.newOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + number + ": " + screen.getClass().getSimpleName() + " -> " + png);
            // Five seconds is longer than the splash delay, so a screen that starts another after
            // a pause is still followed.
            Screens.idle(Duration.ofSeconds(5));
            // peek looks without consuming the intent, and follow then consumes and starts it;
            // when nothing was started the loop ends, and the number orders the file names.
            screen = shadowOf(screen).peekNextStartedActivity() == null ? null : Screens.follow(screen);
        }
    }
}
