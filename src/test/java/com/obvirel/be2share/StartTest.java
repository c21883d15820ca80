/*
 * Starts the app through AppTest.start, checks that the ad slot's first child reads "banner
 * place", then draws the whole window into a bitmap and writes it as a PNG under target.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.obvirel.be2share.fileshare.app.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher activity until MainActivity shows, and saves a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherOpensMainScreen() throws Exception {
        start();
        LinearLayout adLayout = (LinearLayout) main.findViewById(R.id.adLayout);
        assertEquals("banner place", ((AdView) adLayout.getChildAt(0)).getText().toString());
        View root = main.getWindow().getDecorView();
        // Sized from the decor view's laid-out width and height; if either were zero, createBitmap
        // would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
