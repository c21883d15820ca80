/*
 * Runs the sending side's DataRequest and HostSocketAsync against a live ClientSocketAsync
 * receiver over loopback sockets, and checks the files that land in the inbox as well as the
 * listener calls and handler codes the transfers produce. Every handler message's what goes into
 * messages and every listener call becomes a string in events, so each test waits on or asserts
 * against those two lists. Each test gets a new receiver on port 12346, opened before it and
 * closed after it; hosts take 12347, and nothing listens on 12348.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.obvirel.be2share.platform.ComManager.Sender.ClientSocketAsync;
import com.obvirel.be2share.platform.ComManager.Sender.DataRequest;
import com.obvirel.be2share.platform.ComManager.Sender.HostSocketAsync;
import com.obvirel.be2share.platform.R;
import com.obvirel.be2share.platform.ServiceManager.listeners.ClientFileShareListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sending side's DataRequest and HostSocketAsync against the receiver's ClientSocketAsync, with
 * the messages they leave for ComManager. One host can't hold both phones' port 12345 (the
 * sender listens on every address), so these use other ports.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderProtocolTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the what of each handled message in arrival order; tests only ask whether a code is
     * present, never where it is.
     */
    private final List<Integer> messages = new ArrayList<Integer>();
    /**
     * Each listener call is recorded as text, e.g. onStart(2, 500000) becomes "start 2 500000", so
     * a test can match a whole call with its arguments.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Bound to the main looper, so a posted message is recorded only when that looper runs, not on
     * the thread that posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };
    private final RequestListener listener = new RequestListener() {
        public void onError() { events.add("error"); }
        public void onEnd() { events.add("end"); }
        public void onStart(int count, long totalSize) { events.add("start " + count + " " + totalSize); }
        public void onProgress(int count, int total, String fileName, int progress) { events.add("progress " + count + " " + total + " " + fileName + " " + progress); }
        public void onCancel() { events.add("cancel"); }
        public void onResponseInfo(String info) { events.add("answer " + info); }
    };
    private final List<File> received = new ArrayList<File>();
    private ClientSocketAsync receiver;
    /** Set to the receiver's cancel, which its first progress then runs. */
    private Runnable onReceiving;
    private File inbox;

    @Before
    public void openReceiver() throws Exception {
        inbox = new File(context.getCacheDir(), "inbox");
        inbox.mkdirs();
        // The test waits for message 5 after socketOpen and only then calls start; it relies on
        // that order.
        receiver = new ClientSocketAsync("127.0.0.1", 12346, handler);
        receiver.socketOpen();
        waitFor(message(5));
        receiver.start(new ClientFileShareListener() {
            public void onReceiveFile(ArrayList<File> files) { }
            public void onError() { events.add("receiver error"); }
            public void onProgress(int count, int total, String fileName, int progress) {
                // Taken and cleared before it runs, so the cancel runs once, on the first progress
                // only, however many progress calls follow.
                Runnable cancel = onReceiving;
                onReceiving = null;
                if (cancel != null) cancel.run();
            }
            public void onEnd() { }
            public void onCancel() { }
            // The "offer" event shows the receiver got the sender's file information; the first
            // test waits for it.
            public void onStart(String info) { events.add("offer"); }
        }, inbox.getPath());
    }

    @After
    public void closeReceiver() {
        // Runs after each test; each test opens a new receiver on the same port 12346.
        receiver.socketClose();
    }

    /**
     * Holds once any message with this what has been handled, including one handled before the
     * call, unless messages was cleared since.
     */
    private Callable<Boolean> message(final int what) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return messages.contains(what);
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        AppTest.waitFor(condition);
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Seeded with the size, so equal sizes give equal bytes in every run, and the two sizes used
     * in one test give different contents.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void offerFilesAndResumeReachTheReceiverByteForByte() throws Exception {
        byte[] a = bytes(200000), b = bytes(300000);
        DataRequest sender = new DataRequest(context, "127.0.0.1", 12346, listener, handler, null, null);
        // The offer's totalCnt 2 and totalSize 500000 (200000 for a plus 300000 for b) must come
        // back unchanged as "start 2 500000".
        sender.sendTotalFileInfo("{\"Information\":\"fileInfo\",\"totalCnt\":2,\"totalSize\":500000,\"list\":[]}");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("start 2 500000") && events.contains("offer");
            }
        });
        sender.sendFile(file("a.bin", a), "a.bin", "None");
        waitFor(message(0));
        assertTrue(events.contains("progress 1 40 a.bin 100"));
        // Puts the first 120000 bytes of b in the inbox before succeedFile resumes at offset
        // 120000; the inbox file must still end up equal to all of b.
        FileOutputStream half = new FileOutputStream(new File(inbox, "b.bin"));
        half.write(b, 0, 120000);
        half.close();
        sender.succeedFile(file("b.bin", b), "b.bin", "None", 120000);
        // Both codes are only checked for presence, so their order is not tested.
        waitFor(message(2));
        waitFor(message(1));
        // The last recorded event must be b's final progress.
        assertEquals("progress 2 100 b.bin 100", events.get(events.size() - 1));
        assertArrayEquals(a, Files.readAllBytes(new File(inbox, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(inbox, "b.bin").toPath()));
        assertFalse(events.contains("error"));
    }

    @Test
    public void answerEndAndCancelReachTheSender() throws Exception {
        HostSocketAsync host = new HostSocketAsync(12347, handler, context);
        host.socketOpen();
        waitFor(message(6));
        host.start();
        host.setListener(listener);
        // Built without a listener; it only sends answers to the host on 12347.
        DataRequest answers = new DataRequest(context, "127.0.0.1", 12347, handler);
        answers.sendResponseFileInfo("[{\"mode\":0}]");
        // The host's listener must get the answer text exactly as it was sent.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("answer [{\"mode\":0}]");
            }
        });
        answers.sendEndFile();
        waitFor(message(7));
        waitFor(message(3));
        answers.sendCancelFile();
        waitFor(message(8));
        waitFor(message(4));
        host.socketClose();
    }

    @Test
    public void withoutAListenerProgressIsNotified() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a null listener but a notification manager and builder, progress has to appear as a
        // notification instead of listener events.
        DataRequest sender = new DataRequest(context, "127.0.0.1", 12346, null, handler, manager, new NotificationCompat.Builder(context));
        sender.sendTotalFileInfo("{\"Information\":\"fileInfo\",\"totalCnt\":1,\"totalSize\":5000,\"list\":[]}");
        sender.sendFile(file("c.bin", bytes(5000)), "c.bin", "None");
        waitFor(message(1));
        // Looks up the notification posted under this tag with id 0, whose text must be the
        // file_host_progress string.
        Notification progress = shadowOf(manager).getNotification("FileBeam", 0);
        assertEquals(context.getString(R.string.file_host_progress), shadowOf(progress).getContentText().toString());
    }

    @Test
    public void anUnreachablePeerIsAnErrorButACancelIsNot() throws Exception {
        // Nothing listens on 12348, so the send fails and message 10 is expected.
        DataRequest toNobody = new DataRequest(context, "127.0.0.1", 12348, listener, handler, null, null);
        toNobody.sendResponseFileInfo("[]");
        waitFor(message(10));
        // Cleared so that a message 10 found later can only come from the cancel.
        messages.clear();
        toNobody.sendCancelFile();
        waitFor(message(4));
        // Gives the cancel's socket work time to finish, then runs the main looper, so any late
        // message 10 is recorded before the check.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(messages.contains(10));
    }

    @Test
    public void aReceiverCancellingDuringAFileIsACancelNotAnError() throws Exception {
        HostSocketAsync host = new HostSocketAsync(12347, handler, context);
        host.socketOpen();
        waitFor(message(6));
        host.start();
        onReceiving = new Runnable() {
            public void run() {
                // What ComManager.cancelFile(2) does: close the arriving file, then send "Cancel".
                try {
                    // Closes the receiver's socket mid-file before sending Cancel to the host,
                    // matching the order in the comment above.
                    receiver.getCurrentSocket().close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                new DataRequest(context, "127.0.0.1", 12347, handler).sendCancelFile();
            }
        };
        DataRequest sender = new DataRequest(context, "127.0.0.1", 12346, listener, handler, null, null);
        sender.sendTotalFileInfo("{\"Information\":\"fileInfo\",\"totalCnt\":1,\"totalSize\":30000000,\"list\":[]}");
        // A large file, so the cancel on the first progress lands while the transfer is still
        // under way.
        sender.sendFile(file("big.bin", bytes(30000000)), "big.bin", "None");
        waitFor(message(8));
        // Runs the main looper for one more second so that a late message 1 or 10 from the
        // interrupted send would be recorded before the checks.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(messages.contains(1));
        assertFalse(messages.contains(10));
        host.socketClose();
    }
}
