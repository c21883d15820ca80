/*
 * Checks the update prompt against a local HTTP server that answers every request with a fixed
 * version name. Each test points the app at that server through the "store_url" setting, then
 * starts the app. A newer version must show the PopupDialog, whose centre button opens the market
 * page; equal, older or unparsable versions must show nothing.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.popup.PopupDialog;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreVersionServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {

    private HttpServer storeAnswers(String version) throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back and built into the
        // URL, which ends in "?id=".
        HttpServer store = StoreVersionServer.start(0, version);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("store_url", "http://127.0.0.1:" + store.getAddress().getPort() + "/?id=").commit();
        return store;
    }

    /**
     * True only once the popup fragment exists and its view has been created.
     */
    private final Callable<Boolean> updateShown = new Callable<Boolean>() {
        public Boolean call() {
            Fragment popup = fragment(PopupDialog.class.getName());
            return popup != null && popup.getView() != null;
        }
    };

    @Test
    public void newerStoreVersionOffersTheMarket() throws Exception {
        HttpServer store = storeAnswers("1.0.1");
        start();
        waitFor(updateShown);
        Fragment popup = fragment(PopupDialog.class.getName());
        assertEquals(main.getString(R.string.update_info), text(popup.getView(), R.id.tvContent));
        click(popup, R.id.btnCenter);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.obvirel.be2share.fileshare.app", market.getDataString());
        store.stop(0);
    }

    @Test
    public void sameOrOlderStoreVersionOffersNothing() throws Exception {
        for (String version : new String[] {"1.0", "0.9.9", "not a version"}) {
            HttpServer store = storeAnswers(version);
            start();
            long end = System.currentTimeMillis() + 1500;
            // Polls for 1.5 seconds, and any true fails with the version as the message.
            while (System.currentTimeMillis() < end)
                assertFalse(version, updateShown.call());
            // Finishes this launch's activity and stops its server before the next version starts
            // the app again.
            main.finish();
            store.stop(0);
        }
    }
}
