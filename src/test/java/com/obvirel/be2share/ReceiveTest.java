/*
 * Robolectric tests of the app receiving files as group owner from a sender peer on loopback. The
 * sender first offers a fileInfo header listing each file's path, folder and size. The app answers
 * with a JSON array holding one entry per file, where mode 0 means a new file and mode 1 means
 * resume at an offset. The sender then streams each file after a Create header, or after a Succeed
 * header when resuming, and the app answers "End". Either side can send "Cancel". Files offered
 * with folder "None" land directly in the received folder, and others land in a subfolder with
 * that folder's name.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;

import android.os.Environment;
import android.support.v4.app.Fragment;

import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.file_share.FileView;
import com.obvirel.be2share.fileshare.app.popup.ChoiceDialog;
import com.obvirel.be2share.fileshare.app.popup.FileProgressDialog;
import com.obvirel.be2share.fileshare.app.popup.PopupDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app as group owner receives files from the sending phone, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest extends AppTest {
    /**
     * Created before the app starts and closed after each test.
     */
    private SenderPeer peer;
    private File received;

    @Before
    public void connect() throws Exception {
        // The app fixes its folders when its classes load; Robolectric gives each test new storage.
        received = new File(Environment.getExternalStorageDirectory(), "be2Share/fileshare");
        received.mkdirs();
        new File(FileView.DEFAULT_PATH).mkdirs();
        peer = new SenderPeer();
        start();
        // True makes the app the group owner, so it opens the receiving socket at the loopback
        // owner address.
        DiscoveryTest.connected(true);
        // The receiving socket binds on its own thread and starts on a delayed message.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
    }

    @After
    public void closePeer() throws Exception {
        peer.close();
    }

    /**
     * Seeding with the size makes the data repeatable: the same size always gives the same bytes.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * The entry's fullPath is "/peer/" plus the name; the app's answer echoes it back, for example
     * "/peer/b.bin".
     */
    private static JSONObject entry(String name, String directory, int size) throws Exception {
        return new JSONObject().put("fullPath", "/peer/" + name).put("directory", directory).put("name", name).put("size", size);
    }

    /**
     * The total is the sum of the sizes, for example 200000 + 300000 = 500000. The header goes out
     * with no file bytes.
     */
    private void offer(JSONObject... entries) throws Exception {
        long total = 0;
        JSONArray list = new JSONArray();
        for (JSONObject e : entries) {
            list.put(e);
            total += e.getLong("size");
        }
        peer.send(new JSONObject().put("Information", "fileInfo").put("device", "Peer")
                .put("totalCnt", entries.length).put("totalSize", total).put("list", list).toString(), null, 0, 0);
    }

    /**
     * The header sent before a new file's bytes, naming the file, its folder and its size.
     */
    private static String create(String name, String directory, int size) throws Exception {
        return new JSONObject().put("Information", "Create").put("name", name).put("directory", directory).put("size", size).toString();
    }

    /**
     * True only once the fragment exists and its view has been created, so the caller can read
     * text from it.
     */
    private Callable<Boolean> shown(final String tag) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = fragment(tag);
                return f != null && f.getView() != null;
            }
        };
    }

    @Test
    public void filesArriveByteForByteAndCompletionShows() throws Exception {
        byte[] a = bytes(200000), b = bytes(300000);
        offer(entry("a.bin", "None", a.length), entry("b.bin", "dir", b.length));
        JSONArray answer = new JSONArray(peer.answer());
        // One answer entry per offered file. a.bin does not exist yet, so its mode is 0.
        assertEquals(2, answer.length());
        assertEquals(0, answer.getJSONObject(0).getInt("mode"));
        assertEquals("/peer/b.bin", answer.getJSONObject(1).getString("fullPath"));
        peer.send(create("a.bin", "None", a.length), a, 0, a.length);
        peer.send(create("b.bin", "dir", b.length), b, 0, b.length);
        // "End" comes after both files. The popup then reports the count, and each file matches
        // its bytes, with b.bin under dir.
        assertEquals("End", peer.answer());
        waitFor(shown(PopupDialog.class.getName()));
        assertEquals("2 files received", text(fragment(PopupDialog.class.getName()).getView(), R.id.tvContent));
        assertArrayEquals(a, Files.readAllBytes(new File(received, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(received, "dir/b.bin").toPath()));
    }

    @Test
    public void aHalfReceivedFileContinuesFromItsOffset() throws Exception {
        byte[] c = bytes(300000);
        // The first 100000 of 300000 bytes are placed as c.bin in both the received folder and
        // DEFAULT_PATH.
        for (File dir : new File[] {received, new File(FileView.DEFAULT_PATH)}) {
            FileOutputStream half = new FileOutputStream(new File(dir, "c.bin"));
            half.write(c, 0, 100000);
            half.close();
        }
        offer(entry("c.bin", "None", c.length));
        waitFor(shown(ChoiceDialog.class.getName()));
        // The center button of the choice dialog leads to mode 1 with offset 100000. The sender
        // then sends the remaining 200000 bytes from index 100000.
        click(fragment(ChoiceDialog.class.getName()), R.id.btnCenter);
        JSONObject answer = new JSONArray(peer.answer()).getJSONObject(0);
        assertEquals(1, answer.getInt("mode"));
        assertEquals(100000, answer.getLong("offset"));
        peer.send(new JSONObject().put("Information", "Succeed").put("name", "c.bin").put("directory", "None")
                .put("remain", c.length - 100000).toString(), c, 100000, c.length);
        assertEquals("End", peer.answer());
        assertArrayEquals(c, Files.readAllBytes(new File(received, "c.bin").toPath()));
    }

    /**
     * Only 50000 of 200000 bytes are sent before "Cancel". The app shows the receive-cancel toast,
     * no completion popup, and leaves the partial file at 50000 bytes.
     */
    @Test
    public void aCancelFromTheSenderLeavesTheHalfFileIncomplete() throws Exception {
        byte[] d = bytes(200000);
        offer(entry("d.bin", "None", d.length));
        peer.answer();
        peer.send(create("d.bin", "None", d.length), d, 0, 50000);
        peer.send("Cancel", null, 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.file_receive_cancel).equals(toastOrNull());
            }
        });
        assertNull(fragment(PopupDialog.class.getName()));
        assertEquals(50000, new File(received, "d.bin").length());
    }

    /**
     * Pressing btnNo in the progress dialog sends "Cancel" to the sender and shows the
     * transfer-cancel toast.
     */
    @Test
    public void aCancelOnThisSideReachesTheSender() throws Exception {
        offer(entry("e.bin", "None", 1000));
        peer.answer();
        waitFor(shown(FileProgressDialog.class.getName()));
        click(fragment(FileProgressDialog.class.getName()), R.id.btnNo);
        assertEquals("Cancel", peer.answer());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.file_transfer_cancel).equals(toastOrNull());
            }
        });
    }

    /**
     * Returns null before any toast has been shown, because toast() would read the view of a null
     * latest toast.
     */
    private static String toastOrNull() {
        return org.robolectric.shadows.ShadowToast.getLatestToast() == null ? null : toast();
    }
}
