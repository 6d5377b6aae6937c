package com.mividex.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start harness (README's start command): starts the server replacement and the app under Robolectric, launches
 * the launcher activity as Android would, follows it to the home screen and prints what that screen shows. It does
 * the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalApplication.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        System.out.println("Server replacement at " + LocalApplication.server().getBaseUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        MyOrderActivity home = Robolectric.buildActivity(MyOrderActivity.class, next).setup().get();
        ViewGroup grid = home.findViewById(R.id.merchantTypeGridView);
        idle(() -> grid.getChildCount() > 0);
        System.out.println("Home screen: " + home.getTitle());
        print(home.findViewById(R.id.content_frame), "  ");
        System.out.println("Side menu:");
        ((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.drawer_layout))
                .openDrawer(android.support.v4.view.GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        print(home.findViewById(R.id.menu_frame), "  ");
    }

    private static void idle(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
