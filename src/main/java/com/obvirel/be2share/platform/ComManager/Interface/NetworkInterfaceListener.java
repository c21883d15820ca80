package com.obvirel.be2share.platform.ComManager.Interface;

import com.obvirel.be2share.platform.ComManager.DeviceInformation;

/**
 * Callbacks a NetworkInterface sends to its owner about discovery, connection and Wi-Fi state.
 */
public interface NetworkInterfaceListener {

	// This api will be called with device availability on device.
	void onDeviceListUpdated(DeviceInformation deviceInfo);

	// Device Disconnected.
	void onDeviceDisconnectd();

	// Device Connected.
	void onDeviceConnected(boolean isHost, String hostAddress);

	// When WIFI Direct state is changed.
	void onWifiP2pState(String networkInfo);

	// When WIFI Direct state is changed
	// True : WIFI Direct On
	// False : WIFI Direct Off
	void onIsWifiP2pEnabled(boolean isWifiP2pEnabled);

	// Device information received
	void onDeviceInfo(String deviceInfo);

	// Device Discovery Api Fails
	void onDiscoveryFailure(int reasonCode);

	/**
	 * Reports whether plain Wi-Fi is on, separately from the Wi-Fi Direct state.
	 */
	void onIsWifiEnabled(boolean isWifiEnabled);

}
