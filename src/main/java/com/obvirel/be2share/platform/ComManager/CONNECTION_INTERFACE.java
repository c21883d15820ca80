package com.obvirel.be2share.platform.ComManager;

/**
 * Kinds of link a connection can use. Reordering the constants changes their ordinals.
 */
public enum CONNECTION_INTERFACE {
	/**Wi-Fi P2P*/
	WIFI_P2P,
	/**Wi-Fi*/
	WIFI,  
	/**Internet*/
	INTERNET,
	/**Bluetooth*/
	BLUETOOTH
};
