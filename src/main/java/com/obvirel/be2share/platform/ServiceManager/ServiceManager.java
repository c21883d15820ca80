/*
 * Owns one ComManager from onCreate to onDestroy and forwards each discovery, connection and
 * transfer call from the screens to it unchanged. In onCreate the ComManager is built with the
 * notification manager and a fresh builder, connectionListener is attached, the static instance is
 * published, and only then is the broadcast sent. connectionListener relays connection events to
 * the screen's NetworkConnectionListener. checkVersionUpdated does a network read through
 * AsyncExecutor and answers on the main thread.
 */
package com.obvirel.be2share.platform.ServiceManager;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.obvirel.be2share.platform.Async.AsyncCallback;
import com.obvirel.be2share.platform.Async.AsyncExecutor;
import com.obvirel.be2share.platform.ComManager.ComManager;
import com.obvirel.be2share.platform.ComManager.DeviceInformation;
import com.obvirel.be2share.platform.DataManager.FileInformation;
import com.obvirel.be2share.platform.ServiceManager.listeners.ClientFileShareListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.ComListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.DeviceUpdateListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.NetworkConnectionListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.RequestListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.VersionUpdateListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Keeps the ComManager alive while the app runs and hands the screens' calls to it. Once created it
 * broadcasts "BroadcastServiceManager"; getInstance() is null before that and after destroy.
 */
public class ServiceManager extends Service {
	/** The store's latest-version address; the "store_url" setting in "config" replaces it. */
	private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
	/**
	 * Set in onCreate and cleared in onDestroy; ServiceReceiver uses it to tell whether the
	 * service is running.
	 */
	private static ServiceManager instance;
	private ComManager comManager;
	private NetworkConnectionListener networkConnectionListener;
	private String deviceName;

	public static ServiceManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		comManager = new ComManager(this, (NotificationManager) getSystemService(NOTIFICATION_SERVICE),
				new NotificationCompat.Builder(this));
		comManager.setWifiP2pConnectionListener(connectionListener);
		// Set before the broadcast, so a receiver that calls getInstance in response gets this
		// service rather than null.
		instance = this;
		sendBroadcast(new Intent("BroadcastServiceManager"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding: screens reach the service through getInstance instead.
		return null;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	/**
	 * Each call below forwards straight to comManager, where its behavior lives.
	 */
	public void discovery(DeviceUpdateListener listener) {
		comManager.discoveryService(listener);
	}

	public void setNetworkConnectionListener(NetworkConnectionListener listener) {
		networkConnectionListener = listener;
	}

	public void setClientFileShareListener(ClientFileShareListener listener) {
		comManager.setClientFileShareListener(listener);
	}

	public void setRequestListener(RequestListener listener) {
		comManager.setRequestListener(listener);
	}

	public void connect(DeviceInformation item, ComListener listener) {
		comManager.connect(item, listener);
	}

	public void cancelConnect(ComListener listener) {
		comManager.cancelConnection(listener);
	}

	public void disconnect(ComListener listener) {
		comManager.disconnect(listener);
	}

	public void sendFileInfo(String data, RequestListener listener) {
		comManager.sendFileInfo(data, listener);
	}

	public void sendResponseInfo(String data) {
		comManager.responseFileInfo(data);
	}

	public void sendFile(ArrayList<FileInformation> list, RequestListener listener) {
		comManager.sendFile(list, listener);
	}

	public void cancelFile(int mode) {
		comManager.cancelFile(mode);
	}

	public void destroyService() {
		comManager.destroyService();
		// Once ComManager is shut down, stopSelf ends the service and onDestroy then clears
		// instance.
		stopSelf();
	}

	/** This device's Wi-Fi Direct name, as last reported; null until then. */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Asks the store for this package's latest version name off the main thread and reports true
	 * only when it is newer than the installed versionName. Failures report nothing.
	 */
	public void checkVersionUpdated(final VersionUpdateListener listener) {
		// Mode 0 is MODE_PRIVATE; the package name is appended to either base, as in STORE_URL
		// followed by this app's id.
		final String url = getSharedPreferences("config", 0).getString("store_url", STORE_URL) + getPackageName();
		new AsyncExecutor<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
				// Only the first line is read, and it must be a dotted number such as 1.2.10; a
				// null line or a non-numeric part throws, and the work then ends through
				// AsyncExecutor's exception path.
				String[] store = in.readLine().trim().split("\\.");
				in.close();
				String[] installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("\\.");
				// Compares part by part and pads the shorter version with zeros: store 1.2.10
				// against installed 1.2.9 returns true at the third part, while 1.2 against 1.2.0
				// runs to the end.
				for (int i = 0; i < Math.max(store.length, installed.length); i++) {
					int s = i < store.length ? Integer.parseInt(store[i]) : 0;
					int n = i < installed.length ? Integer.parseInt(installed[i]) : 0;
					if (s != n)
						return s > n;
				}
				// The versions are equal, so there is no update.
				return false;
			}
		}, new AsyncCallback.Base<Boolean>() {
			@Override
			public void onResult(Boolean isNewer) {
				// Runs on the main thread, posted by AsyncExecutor; call never returns null, so a
				// result always arrives here unless the work threw.
				listener.onUpdate(isNewer);
			}
		}).execute();
	}

	/** Keeps the device name and passes every event on to the screen's listener. */
	private final NetworkConnectionListener connectionListener = new NetworkConnectionListener() {
		@Override
		public void onIsWifiP2pEnabled(boolean enabled) {
			// Every relay checks for null, since no screen may have set a listener yet.
			if (networkConnectionListener != null)
				networkConnectionListener.onIsWifiP2pEnabled(enabled);
		}

		@Override
		public void onConnected(boolean isClient, String name) {
			if (networkConnectionListener != null)
				networkConnectionListener.onConnected(isClient, name);
		}

		@Override
		public void onDisconnected() {
			if (networkConnectionListener != null)
				networkConnectionListener.onDisconnected();
		}

		@Override
		public void onDeviceInfo(String name) {
			// Stored even when no screen is listening, so getDeviceName still works for a screen
			// that opens later.
			deviceName = name;
			if (networkConnectionListener != null)
				networkConnectionListener.onDeviceInfo(name);
		}

		@Override
		public void onWifiP2pState(String state) {
			if (networkConnectionListener != null)
				networkConnectionListener.onWifiP2pState(state);
		}

		@Override
		public void onIsWifiEnabled(boolean isEnabled) {
			if (networkConnectionListener != null)
				networkConnectionListener.onIsWifiEnabled(isEnabled);
		}
	};
}
