/*
 * Tests utility classes directly without starting the app. Only AppTest's static waitFor and text
 * helpers are borrowed, with no inherited setup. The tests cover folder checks, sorting and path
 * building in FileUtils, a named boolean in JSonUtils, showing and closing the banner,
 * AsyncExecutor's three outcomes, the device status names and the two CToast flags.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.obvirel.be2share.fileshare.app.AdmobView;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.popup.CToast;
import com.obvirel.be2share.fileshare.appt.util.FileUtils;
import com.obvirel.be2share.fileshare.appt.util.JSonUtils;
import com.obvirel.be2share.platform.Async.AsyncCallback;
import com.obvirel.be2share.platform.Async.AsyncExecutor;
import com.obvirel.be2share.platform.ComManager.DeviceInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The helpers other code calls: files, JSON, the banner, async work, device status, toasts. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void fileUtilsFindsFilesAndSorts() throws Exception {
        // The cache directory gives each test its own scratch folder under the app's files.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
        new File(dir, "only/sub").mkdirs();
        // A folder that holds only a subfolder is reported as containing no file.
        assertFalse(FileUtils.isContainFile(new File(dir, "only").getPath()));
        assertTrue(new File(dir, "b.txt").createNewFile());
        assertTrue(new File(dir, "a.txt").createNewFile());
        assertTrue(FileUtils.isContainFile(dir.getPath()));
        // A path that does not exist is reported as true, as asserted here.
        assertTrue(FileUtils.isContainFile(new File(dir, "missing").getPath()));
        // Name order puts a.txt first and the folder "only" third, after b.txt.
        File[] sorted = FileUtils.sortFileList(dir.listFiles(), FileUtils.COMPARETYPE_NAME);
        assertEquals("a.txt", sorted[0].getName());
        assertEquals("only", sorted[2].getName());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The activity is only built, not set up, because only a Context is needed. The path for
        // "a.pdf" at index 3 ends in a_pdf/a_pdf_3.jpg: the dot becomes an underscore, and the
        // index is appended to the file name.
        assertTrue(FileUtils.getBitmapFile(activity, "a.pdf", 3).getPath().endsWith("/a_pdf/a_pdf_3.jpg"));
        // Looks up the resource by name and type, and it must equal the generated R.layout id.
        assertEquals(R.layout.file_view, FileUtils.findResourceId(activity, "file_view", "layout"));
    }

    /**
     * Reads the boolean stored under the key. Input that cannot be parsed returns false instead of
     * throwing.
     */
    @Test
    public void jsonBooleanReadsTheNamedValue() {
        JSonUtils json = new JSonUtils();
        assertTrue(json.getJsonBoolean("{\"ok\":true,\"no\":false}", "ok"));
        assertFalse(json.getJsonBoolean("{\"ok\":true,\"no\":false}", "no"));
        assertFalse(json.getJsonBoolean("not json", "ok"));
    }

    @Test
    public void bannerIsShownAndClosed() {
        // showAdmob looks up R.id.adLayout inside the page it is given, so the test builds a page
        // holding a layout with that id.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(activity);
        LinearLayout adLayout = new LinearLayout(activity);
        adLayout.setId(R.id.adLayout);
        page.addView(adLayout);
        // The AdView becomes the layout's first child. closeAdmob then removes it and sets it to
        // GONE.
        AdmobView.showAdmob(activity, page);
        AdView ad = (AdView) adLayout.getChildAt(0);
        assertEquals("banner place", ad.getText().toString());
        AdmobView.closeAdmob(ad);
        assertEquals(0, adLayout.getChildCount());
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void asyncExecutorHandsOnResultErrorOrCancel() throws Exception {
        final List<String> got = new ArrayList<String>();
        // The callbacks run asynchronously and may arrive in any order, so entries are only
        // checked with contains.
        AsyncCallback<String> callback = new AsyncCallback<String>() {
            public void onResult(String result) { got.add("result " + result); }
            public void exceptionOccured(String message, Exception e) { got.add("error " + message); }
            public void cancelled() { got.add("cancelled"); }
        };
        new AsyncExecutor<String>(new Callable<String>() {
            public String call() { return "done"; }
        }, callback).execute();
        new AsyncExecutor<String>(new Callable<String>() {
            public String call() throws Exception { throw new Exception("broken"); }
        }, callback).execute();
        // A null result reaches cancelled() rather than onResult.
        new AsyncExecutor<String>(new Callable<String>() {
            public String call() { return null; }
        }, callback).execute();
        // Polls until all three callbacks have been recorded.
        AppTest.waitFor(new Callable<Boolean>() {
            public Boolean call() { return got.size() == 3; }
        });
        assertTrue(got.contains("result done"));
        assertTrue(got.contains("error broken"));
        assertTrue(got.contains("cancelled"));
    }

    @Test
    public void deviceStatusNames() {
        // Known WifiP2pDevice status codes map to names, and any other value, such as 42, maps to
        // "Unknown".
        assertEquals("Connected", DeviceInformation.getDeviceStatus(WifiP2pDevice.CONNECTED));
        assertEquals("Available", DeviceInformation.getDeviceStatus(WifiP2pDevice.AVAILABLE));
        assertEquals("Unknown", DeviceInformation.getDeviceStatus(42));
    }

    @Test
    public void toastFlagTellsPositiveFromNegative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each view is taken right after its show call, because getLatestToast only returns the
        // most recent toast.
        CToast.show(activity, "sent", true);
        View positive = ShadowToast.getLatestToast().getView();
        CToast.show(activity, "failed", false);
        View negative = ShadowToast.getLatestToast().getView();
        assertEquals("failed", AppTest.text(negative, R.id.tvContent));
        // The ivFlag background color differs between the positive and the negative toast.
        assertEquals(0xff00bff3, ((ColorDrawable) positive.findViewById(R.id.ivFlag).getBackground()).getColor());
        assertEquals(0xfff5696c, ((ColorDrawable) negative.findViewById(R.id.ivFlag).getBackground()).getColor());
    }
}
