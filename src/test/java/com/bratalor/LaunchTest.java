/*
 * Checks where launching leads. After its delay the splash opens the terms screen on a first run,
 * or login once the terms flag is set. Home, started with the connect shortcut while logged out,
 * passes control to login and finishes. Each test begins with fresh singletons.
 */
package com.bratalor;

import static com.bratalor.Screens.follow;
import static com.bratalor.Screens.idle;
import static com.bratalor.Screens.launch;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bratalor.activities.HomeActivity;
import com.bratalor.activities.LoginActivity;
import com.bratalor.activities.SplashActivity;
import com.bratalor.activities.TermsAndConditionActivity;
import com.bratalor.base.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Screens.newProcess();
    }

    @Test
    public void firstRunShowsTermsThenLogin() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);
        // Three seconds of main looper time let the splash delay run out, and follow fails if
        // nothing was started by then.
        idle(Duration.ofSeconds(3));
        TermsAndConditionActivity terms = follow(splash);
        terms.findViewById(R.id.buttonAgree).performClick();
        assertTrue(follow(terms) instanceof LoginActivity);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void termsAgreedGoesToLogin() throws Exception {
        // Presets the flag that agreeing to the terms would save.
        ConfigManager.getInstance(Screens.app()).setPrefBool(ConfigManager.TERMS_AND_CONDITION_SHOWED, true);
        SplashActivity splash = launch(SplashActivity.class);
        idle(Duration.ofSeconds(3));
        assertTrue(follow(splash) instanceof LoginActivity);
    }

    @Test
    public void widgetTappedLoggedOutOpensLogin() throws Exception {
        // The intent carries the same action that the widget's connect button uses.
        Intent connect = new Intent(Screens.app(), HomeActivity.class).setAction(HomeActivity.SHORTCUT_CONNECT);
        HomeActivity home = Screens.start(HomeActivity.class, connect);
        assertTrue(follow(home) instanceof LoginActivity);
        assertTrue(home.isFinishing());
    }
}
