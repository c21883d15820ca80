/*
 * Declares a callback for Wi-Fi and Wi-Fi Direct status: enabled flags, connection with role and
 * device name, disconnection, this device's name, and a state string.
 */
package com.obvirel.be2share.platform.ServiceManager.listeners;

public interface NetworkConnectionListener {
	void onIsWifiP2pEnabled(boolean enabled);
	void onConnected(boolean isClient, String deviceName);
	void onDisconnected();
	void onDeviceInfo(String deviceName);
	void onWifiP2pState(String state);
	void onIsWifiEnabled(boolean isEnabled);
}
