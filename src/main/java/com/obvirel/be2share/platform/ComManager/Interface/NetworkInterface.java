/*
 * Abstract base for a device-to-device transport: subclasses implement Wi-Fi state, discovery,
 * connecting, disconnecting and cancelling, reporting outcomes through ComListener callbacks. It
 * keeps the Context passed at construction and a listener that callers attach for device events.
 */
package com.obvirel.be2share.platform.ComManager.Interface;

import android.content.Context;

import com.obvirel.be2share.platform.ComManager.DeviceInformation;
import com.obvirel.be2share.platform.ServiceManager.listeners.ComListener;

public abstract class NetworkInterface {

	protected Context context = null;
	/**
	 * Stays null until setInterfaceListener runs, because the constructor never sets it.
	 */
	public NetworkInterfaceListener interfaceListener;
	
	public void setInterfaceListener(NetworkInterfaceListener listener) {
		interfaceListener = listener;
	}
	
	public NetworkInterface(Context context) {
		this.context = context;
	}	
	
	public abstract void setWifiState(boolean state);
	public abstract void cancel(final ComListener actionListener);
	public abstract void destroyManager();
	public abstract void connect(DeviceInformation config, final ComListener actionListener);
	public abstract void disconnect(ComListener actionLisennter);
	public abstract void onDisconnected();
	public abstract void stopDiscovery(final ComListener actionListener);
	public abstract void discoveryService();

}
