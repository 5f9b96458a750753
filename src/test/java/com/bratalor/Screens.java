package com.bratalor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bratalor.base.AddInitialize;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;

/** Host side of the tests: runs the app's activities as Android would. */
public final class Screens {
    private Screens() {
    }

    public static AddInitialize app() {
        return (AddInitialize) RuntimeEnvironment.getApplication();
    }

    /** Registers the VPN service's binder, which Robolectric hands out only when told to. */
    public static void registerVpnService() {
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(null));
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Lets main-thread time pass, e.g. the splash delay. */
    public static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Starts the activity that the app last asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the network and tunnel threads work. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
