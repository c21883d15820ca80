/*
 * Robolectric tests of the Send button, the device list, connecting and discovery failure, driven
 * by the Wi-Fi Direct broadcasts a phone would send. Each helper sends its intent and then idles
 * the main looper, so the app's receivers have run before a test asserts. pickAndSend builds a
 * small file in the Music folder, starts the app, picks that file and presses Send, which opens
 * the device list dialog. PhoneWifiP2p.discoveryFailure is static, shared state: one test sets it,
 * and the @Before resets it. Because of that reset, the value never leaks into later tests.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.ListView;

import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.popup.PopupDialog;
import com.obvirel.be2share.fileshare.app.popup.WiFiDirectListDialog;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

/** Send button, device list, connect, failure and the reload prompt, driven by the phone's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends AppTest {

    /**
     * PhoneWifiP2p answers onSuccess for any negative value, so -1 restores successful discovery
     * after failedDiscoveryOffersAWifiReload sets a reason.
     */
    @Before
    public void phoneAnswers() {
        PhoneWifiP2p.discoveryFailure = -1;
    }

    /**
     * Idling the main looper after sending lets the receivers, and anything they post, run before
     * the caller checks the UI or the service.
     */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the name and the address are set; the other device fields keep their defaults.
     */
    static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    /**
     * The address is fixed because only the name is checked, through ServiceManager.getDeviceName
     * in the connect test.
     */
    static void thisDevice(String name) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(name, "02:00:00:00:00:01")));
    }

    /**
     * WifiP2pDeviceList is filled through its non-public update method, called by reflection. The
     * tests always pass devices with distinct addresses.
     */
    static void peers(WifiP2pDevice... devices) {
        WifiP2pDeviceList list = new WifiP2pDeviceList();
        for (WifiP2pDevice d : devices)
            ReflectionHelpers.callInstanceMethod(list, "update", ReflectionHelpers.ClassParameter.from(WifiP2pDevice.class, d));
        // The peers-changed broadcast carries the whole list, so each call reports the full set of
        // devices rather than adding to an earlier one.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, list));
    }

    /** The phone's connection-changed broadcast: joined a group (as owner or not) at the owner's address. */
    static void connected(boolean isGroupOwner) throws Exception {
        // The group owner is on loopback, so any socket the app opens toward the owner stays on
        // this machine. ReceiveTest passes true here to make the app the owner and the receiving
        // side.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isGroupOwner;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // Besides the P2P info, the broadcast carries a CONNECTED Wi-Fi NetworkInfo as a second
        // extra.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    static void pickAndSend(String fileName) throws Exception {
        File file = new File(ExplorerTest.music = new File(android.os.Environment.getExternalStorageDirectory(), "Music"), fileName);
        file.getParentFile().mkdirs();
        ExplorerTest.write(file, 3);
        start();
        ExplorerTest.tap(ExplorerTest.row("left", 0), R.id.lyEvent);
        click(fragment("main"), R.id.lySend);
    }

    /**
     * With nothing picked, Send shows only the select_no_file toast, and no dialog is found under
     * WiFiDirectListDialog's simple-name tag.
     */
    @Test
    public void sendWithoutFilesOnlyToasts() {
        start();
        click(fragment("main"), R.id.lySend);
        assertEquals(main.getString(R.string.select_no_file), toast());
        assertNull(fragment(WiFiDirectListDialog.class.getSimpleName()));
    }

    /**
     * The folder is picked while it holds x.txt. The file is then deleted, so at Send time the
     * pick names no existing file and only the select_file_plz1 toast appears.
     */
    @Test
    public void sendWhenPickedFilesAreGoneOnlyToasts() throws Exception {
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Music/folder");
        folder.mkdirs();
        ExplorerTest.write(new File(folder, "x.txt"), 1);
        start();
        ExplorerTest.tap(ExplorerTest.row("left", 0), R.id.lyEvent);
        new File(folder, "x.txt").delete();
        click(fragment("main"), R.id.lySend);
        assertEquals(main.getString(R.string.select_file_plz1), toast());
    }

    @Test
    public void peersFillTheListAndConnectingShowsProgressUntilConnected() throws Exception {
        // The owner address is written to the "config" preferences before the app starts; commit
        // writes it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("owner_address", "127.0.0.1").commit();
        pickAndSend("a.txt");
        WiFiDirectListDialog list = (WiFiDirectListDialog) fragment(WiFiDirectListDialog.class.getSimpleName());
        thisDevice("Mine");
        // Two peers give two adapter rows. The separate this-device broadcast sets the name that
        // appears on the sending side of the progress popup.
        peers(device("Alpha", "02:00:00:00:00:02"), device("Beta", "02:00:00:00:00:03"));
        ListView devices = (ListView) list.getView().findViewById(R.id.lvWifiDirect);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("Mine", ServiceManager.getInstance().getDeviceName());

        // Position 1 is the second peer. Its nickname is read before the click so it can be
        // compared with the receiver name the popup shows.
        String picked = ((com.obvirel.be2share.platform.ComManager.DeviceInformation) devices.getAdapter().getItem(1)).nickname;
        // The view argument is null and the position and id are both 1, which is enough for the
        // list's item click listener.
        devices.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        PopupDialog progress = (PopupDialog) fragment(PopupDialog.class.getName());
        assertEquals("Mine", text(progress.getView(), R.id.tvSend));
        assertEquals(picked, text(progress.getView(), R.id.tvReceive));

        // False puts this app in the client role at the owner's loopback address.
        connected(false);
        // The progress popup is dismissed by work that follows the connection on other threads, so
        // the test polls for up to 10 s instead of checking at once.
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return fragment(PopupDialog.class.getName()) == null;
            }
        });
    }

    /**
     * The thread snapshot is taken before start, so only threads named "Timer…" that the app
     * created count. That name prefix is the default for java.util.Timer threads.
     */
    @Test
    public void leavingTheScreenEndsItsDiscoveryTimer() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start();
        final List<Thread> timers = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer") && !before.contains(thread))
                timers.add(thread);
        assertFalse(timers.isEmpty());
        main.finish();
        // finish() only marks the activity as finishing. The controller then runs onPause, onStop
        // and onDestroy, and after them every one of those timer threads must have ended.
        screen.pause().stop().destroy();
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                for (Thread timer : timers)
                    if (timer.isAlive())
                        return false;
                return true;
            }
        });
    }

    /**
     * setNextActionFailure(BUSY) fails the next P2P action. PhoneWifiP2p overrides only discovery,
     * stop and cancel, so that action is the connect started by the item click, and the
     * fail_to_connect toast follows.
     */
    @Test
    public void failedConnectToasts() throws Exception {
        pickAndSend("a.txt");
        // A single peer puts the device to click at position 0.
        peers(device("Alpha", "02:00:00:00:00:02"));
        ShadowWifiP2pManager p2p = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_P2P_SERVICE));
        p2p.setNextActionFailure(WifiP2pManager.BUSY);
        WiFiDirectListDialog list = (WiFiDirectListDialog) fragment(WiFiDirectListDialog.class.getSimpleName());
        ((ListView) list.getView().findViewById(R.id.lvWifiDirect)).performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.fail_to_connect), toast());
    }

    @Test
    public void failedDiscoveryOffersAWifiReload() throws Exception {
        // Any non-negative value makes PhoneWifiP2p answer the discovery with onFailure carrying
        // that value instead of onSuccess.
        PhoneWifiP2p.discoveryFailure = 3;
        start();
        // The failure answer is posted to the main looper, and the popup may come from delayed
        // messages, so waitFor keeps advancing the clock until it appears.
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return fragment(PopupDialog.class.getName()) != null;
            }
        });
        PopupDialog reload = (PopupDialog) fragment(PopupDialog.class.getName());
        // The reload prompt is identified by its text and by its center button, which offers the
        // Wi-Fi reload.
        assertEquals(main.getString(R.string.discovery_searching_fail), text(reload.getView(), R.id.tvContent));
        assertEquals(main.getString(R.string.d_advice_6), text(reload.getView(), R.id.btnCenter));
    }
}
