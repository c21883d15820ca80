package com.obvirel.be2share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.obvirel.be2share.fileshare.app.IntroActivity;
import com.obvirel.be2share.fileshare.app.MainActivity;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a phone would and offers what the tests share. */
public abstract class AppTest {
    static MainActivity main;
    static ActivityController<MainActivity> screen;

    /** The app's own start: the launcher activity, the service it starts, then the main screen. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceManager.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ServiceManager.class, service).create();
        ShadowLooper.idleMainLooper();
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = screen.get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Closes the main screen, which destroys the service and frees the sockets. */
    @After
    public void finishMain() {
        if (main != null && !main.isFinishing())
            main.finish();
        ShadowLooper.idleMainLooper();
        main = null;
    }

    static Fragment fragment(String tag) {
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String toast() {
        ShadowLooper.idleMainLooper();
        return text(ShadowToast.getLatestToast().getView(), R.id.tvContent);
    }

    /** Runs the main looper until the condition holds, for work done on socket threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the clock too, for messages the app sends delayed.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
