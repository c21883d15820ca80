package com.obvirel.be2share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.obvirel.be2share.fileshare.app.IntroActivity;
import com.obvirel.be2share.fileshare.app.MainActivity;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app from its launcher activity until MainActivity shows, and saves a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensMainScreen() throws Exception {
        MainActivity main = start();
        LinearLayout adLayout = (LinearLayout) main.findViewById(R.id.adLayout);
        assertEquals("banner place", ((AdView) adLayout.getChildAt(0)).getText().toString());
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
