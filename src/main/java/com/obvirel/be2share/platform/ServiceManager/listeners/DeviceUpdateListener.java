/*
 * Declares a callback that receives either an updated list of discovered devices or a discovery
 * failure carrying an int reason.
 */
package com.obvirel.be2share.platform.ServiceManager.listeners;

import com.obvirel.be2share.platform.ComManager.DeviceInformation;

import java.util.ArrayList;

public interface DeviceUpdateListener {
	void onUpdateList(ArrayList<DeviceInformation> list);
	void onDiscoveryFailure(int reason);
}
