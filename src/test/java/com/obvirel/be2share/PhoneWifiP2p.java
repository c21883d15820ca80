package com.obvirel.be2share;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Test stand-in for the phone's Wi-Fi Direct service: Robolectric's shadow leaves discovery and
 * cancelling to the real binder calls, which have no service here. These answer like the phone,
 * success unless a test sets a failure reason.
 */
@Implements(WifiP2pManager.class)
public class PhoneWifiP2p extends ShadowWifiP2pManager {
    public static int discoveryFailure = -1;
    public static int discoveries = 0;

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        discoveries++;
        answer(listener, discoveryFailure);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer(listener, -1);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer(listener, -1);
    }

    private static void answer(final WifiP2pManager.ActionListener listener, final int failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure < 0)
                    listener.onSuccess();
                else
                    listener.onFailure(failure);
            }
        });
    }
}
