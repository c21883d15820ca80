/*
 * Drives Wi-Fi Direct discovery, connection and disconnection through WifiP2pManager, and turns
 * the system's P2P and Wi-Fi broadcasts into calls on the inherited interfaceListener. The
 * constructor opens a channel and registers the receiver at once, and destroyManager is what
 * unregisters it. Each action wraps the caller's ComListener through actionListener. Discovery
 * results arrive only as peer broadcasts, which the reported set filters between discoveryService
 * calls.
 */
package com.obvirel.be2share.platform.ComManager.WifiP2pInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.obvirel.be2share.platform.ComManager.DeviceInformation;
import com.obvirel.be2share.platform.ComManager.Interface.NetworkInterface;
import com.obvirel.be2share.platform.ServiceManager.listeners.ComListener;

import java.util.HashSet;

/**
 * Wi-Fi Direct through Android's WifiP2pManager. Results of its calls go to the given ComListener;
 * the system's Wi-Fi Direct and Wi-Fi broadcasts go to the interface listener.
 */
public class WifiP2pInterface extends NetworkInterface {
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private boolean registered;
	/** Addresses already reported since the last discovery, so a repeated peer list adds none twice. */
	private HashSet<String> reported = new HashSet<String>();

	public WifiP2pInterface(Context context) {
		super(context);
		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// The channel uses the main looper, so the ActionListener callbacks below run on the main
		// thread.
		channel = manager.initialize(context, context.getMainLooper(), null);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// The receiver field is already set here, since field initializers run before the
		// constructor body.
		context.registerReceiver(receiver, filter);
		// Recorded so destroyManager unregisters at most once, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		registered = true;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before a listener is set are dropped, not queued.
			if (interfaceListener == null)
				return;
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				interfaceListener.onIsWifiP2pEnabled(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
						== WifiP2pManager.WIFI_P2P_STATE_ENABLED);
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
				if (list != null)
					for (WifiP2pDevice device : list.getDeviceList()) {
						// add returns false for an address seen since the last discoveryService,
						// so each peer is reported once even though every peers-changed broadcast
						// carries the full list.
						if (reported.add(device.deviceAddress)) {
							DeviceInformation info = new DeviceInformation();
							info.device = device;
							info.nickname = device.deviceName;
							interfaceListener.onDeviceListUpdated(info);
						}
					}
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
				if (networkInfo == null)
					return;
				// Both sides get the owner's address; the owner itself sees isGroupOwner true and
				// the peer sees false.
				if (networkInfo.isConnected() && p2pInfo != null && p2pInfo.groupOwnerAddress != null)
					interfaceListener.onDeviceConnected(p2pInfo.isGroupOwner, p2pInfo.groupOwnerAddress.getHostAddress());
				else if (!networkInfo.isConnected())
					interfaceListener.onDeviceDisconnectd();
				// Sent after the connect or disconnect call for every connection broadcast,
				// including in-between states that trigger neither.
				interfaceListener.onWifiP2pState(networkInfo.getDetailedState().name());
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				if (device != null)
					interfaceListener.onDeviceInfo(device.deviceName);
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				interfaceListener.onIsWifiEnabled(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)
						== WifiManager.WIFI_STATE_ENABLED);
			}
		}
	};

	/**
	 * Lets callers pass a null ComListener, in which case the P2P result is dropped.
	 */
	private WifiP2pManager.ActionListener actionListener(final ComListener listener) {
		return new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				if (listener != null)
					listener.onSuccess();
			}

			@Override
			public void onFailure(int reason) {
				if (listener != null)
					listener.onFailure(reason);
			}
		};
	}

	/**
	 * The change is confirmed later through the WIFI_STATE_CHANGED broadcast that the receiver
	 * handles.
	 */
	@Override
	public void setWifiState(boolean state) {
		((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(state);
	}

	@Override
	public void cancel(ComListener actionListener) {
		manager.cancelConnect(channel, actionListener(actionListener));
	}

	@Override
	public void destroyManager() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	/**
	 * The connecting side asks not to own the group: ComManager has the owner receive.
	 */
	@Override
	public void connect(DeviceInformation config, ComListener actionListener) {
		WifiP2pConfig p2pConfig = new WifiP2pConfig();
		p2pConfig.deviceAddress = config.device.deviceAddress;
		p2pConfig.wps.setup = WpsInfo.PBC;
		// Zero is the lowest intent, so the peer is strongly favored as group owner.
		p2pConfig.groupOwnerIntent = 0;
		manager.connect(channel, p2pConfig, actionListener(actionListener));
	}

	@Override
	public void disconnect(ComListener actionLisennter) {
		manager.removeGroup(channel, actionListener(actionLisennter));
	}

	@Override
	public void onDisconnected() {
		// Lets a caller report a disconnect itself, through the same callback that the connection
		// broadcast uses.
		if (interfaceListener != null)
			interfaceListener.onDeviceDisconnectd();
	}

	@Override
	public void stopDiscovery(ComListener actionListener) {
		manager.stopPeerDiscovery(channel, actionListener(actionListener));
	}

	@Override
	public void discoveryService() {
		// Emptied first so that peers found earlier are reported again to the new discovery.
		reported.clear();
		// Success is ignored because peers come through the PEERS_CHANGED broadcast; only a failed
		// start is reported.
		manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
				if (interfaceListener != null)
					interfaceListener.onDiscoveryFailure(reason);
			}
		});
	}
}
