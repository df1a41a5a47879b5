package com.ralbevia.tmu;

import android.content.Intent;

import com.ralbevia.tmu.activity.Login;
import com.ralbevia.tmu.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void noStoredUserOpensLogin() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
