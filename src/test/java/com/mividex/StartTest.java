package com.mividex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.splash.SplashActivity;

import nl.mividex.lib.app.MyOrder;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil("splash to go on", () -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        assertTrue(MyOrder.getInstance().getMOToken() != null);
    }
}
