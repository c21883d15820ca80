/*
 * Holds one discovered peer's service fields, Wi-Fi P2P device, nickname and credentials, and maps
 * the five WifiP2pDevice status codes to labels, with "Unknown" for any other code.
 */
package com.obvirel.be2share.platform.ComManager;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * An structure to save service information.
 */
public class DeviceInformation {
	public String instanceName = null;
	public String serviceRegistrationType = null;
	public WifiP2pDevice device;
	public String nickname = null;
	public String ssid = null;
	public String passphrase = null;

	public static String getDeviceStatus(int deviceStatus) {
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			return "Available";
		case WifiP2pDevice.INVITED:
			return "Invited";
		case WifiP2pDevice.CONNECTED:
			return "Connected";
		case WifiP2pDevice.FAILED:
			return "Failed";
		case WifiP2pDevice.UNAVAILABLE:
			return "Unavailable";
		default:
			return "Unknown";
		}
	}
}
