/*
 * Wraps a Wi-Fi P2P network interface and drives peer discovery, connection setup and file
 * exchange over sockets on one fixed port. A connected event from interfaceListener decides the
 * role: when it reports isHost true this side opens a ClientSocketAsync toward the reported
 * address, otherwise it opens a HostSocketAsync. The socket and DataRequest objects are given one
 * shared Handler, whose numbered messages start sockets, advance the file queue and route end,
 * cancel and error events to listeners or to a status notification. The flags isConnecting,
 * isConnected and isFirst are shared by the public calls and the callbacks and decide which branch
 * a connected event takes. sendFileInfo must run before sendFile or cancelFile(1), because it
 * creates fileSender.
 */
package com.obvirel.be2share.platform.ComManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obvirel.be2share.platform.ComManager.Interface.NetworkInterface;
import com.obvirel.be2share.platform.ComManager.Interface.NetworkInterfaceListener;
import com.obvirel.be2share.platform.ComManager.Sender.ClientSocketAsync;
import com.obvirel.be2share.platform.ComManager.Sender.DataRequest;
import com.obvirel.be2share.platform.ComManager.Sender.HostSocketAsync;
import com.obvirel.be2share.platform.ComManager.WifiP2pInterface.WifiP2pInterface;
import com.obvirel.be2share.platform.DataManager.FileInformation;
import com.obvirel.be2share.platform.R;
import com.obvirel.be2share.platform.ServiceManager.listeners.ClientFileShareListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.ComListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.DeviceUpdateListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.NetworkConnectionListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.RequestListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ComManager {

	public static final String TAG = ComManager.class.getSimpleName();
	public static final boolean DEBUG = false;

	private Context context = null;
	private NetworkInterface networkInterface = null;
	/**
	 * Receiving-side requester aimed at the host IP that clientSocketAsync learned; used for the
	 * file-info reply, the end acknowledgement and cancel.
	 */
	private DataRequest fileReceiver = null;
	/**
	 * Sending-side requester created by sendFileInfo; sendFile, handler case 0 and cancelFile(1)
	 * all use it.
	 */
	private DataRequest fileSender = null;
	private DeviceUpdateListener deviceUpdateListener = null;
	private ClientFileShareListener clientFileShareListener = null;
	private RequestListener requestListener = null;
	private NetworkConnectionListener networkConnectionListener = null;
	private String clientName = null;
	/**
	 * Collects every device reported during discovery, with no duplicate check, and is cleared at
	 * the start of each discoveryService call.
	 */
	private ArrayList<DeviceInformation> deviceList = new ArrayList<DeviceInformation>();

	ArrayList<File> fileList = new ArrayList<File>();
	/**
	 * Queue for the current sendFile run; fileCnt indexes the next entry to send.
	 */
	ArrayList<FileInformation> list;
	private final int PORT = 12345;
	/**
	 * Counts files handed to fileSender: sendFile sets it to 1 after the first file, handler case
	 * 0 sends list.get(fileCnt) and increments it, and cases 7 and 8 reset it to 0.
	 */
	private int fileCnt = 0;
	private boolean isOwner = false;
	/**
	 * Makes sure repeated connected events open sockets once per link; destroy, cancel, disconnect
	 * and a DISCONNECTED state all clear it.
	 */
	private boolean isFirst = false;
	private final String ADDRESS = "192.168.49.1";
	/**
	 * True from connect() until a connected event or cancelConnection; together with isHost it
	 * decides whether onDeviceConnected accepts or rejects the link.
	 */
	private boolean isConnecting = false;
	private CONNECTION_INTERFACE mInterface;
	private NotificationManager notiManager = null;
	private NotificationCompat.Builder builder = null;
	/**
	 * Set by cancelFile; 1 picks the host-cancel notice text and any other value the client-cancel
	 * text, and it returns to 0 after such a notice is posted.
	 */
	private int cancelMode = 0;
	private boolean isConnected = false;
	private ClientSocketAsync clientSocketAsync;
	private HostSocketAsync hostSocketAsync;
	private PowerManager power;

	/**
	 * 30 * 1000 = 30000 ms before the caller of connect receives onTimeOver, unless a failure or
	 * an accepted connection cancels the timer first.
	 */
	private final long CONNECTION_CANCEL_TIME = 30 * 1000;
	private Timer connectionTimeOverTimer;

	/**
	 * Selects WIFI_P2P at once, so networkInterface is non-null before any other method
	 * dereferences it.
	 */
	public ComManager(Context context, NotificationManager noti,
			NotificationCompat.Builder buidler) {
		this.context = context;
		setConnectionInterface(CONNECTION_INTERFACE.WIFI_P2P);
		notiManager = noti;
		builder = buidler;
		power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Rebuilds the interface only when the type changes; asking for the current type keeps the
	 * existing instance and its listener. Only WIFI_P2P builds one, so any other type leaves
	 * networkInterface null.
	 */
	public void setConnectionInterface(CONNECTION_INTERFACE connectionInterface) {

		if (mInterface != connectionInterface) {

			if (networkInterface != null) {
				networkInterface = null;
			}

			if (connectionInterface == CONNECTION_INTERFACE.WIFI_P2P) {
				networkInterface = new WifiP2pInterface(context);
				networkInterface.setInterfaceListener(interfaceListener);
			}
			mInterface = connectionInterface;
		}
	}

	public void setWifiP2pConnectionListener(NetworkConnectionListener listener) {
		networkConnectionListener = listener;
	}

	public void setClientFileShareListener(ClientFileShareListener listener) {
		clientFileShareListener = listener;
	}

	/**
	 * Also pushes the listener into an existing fileSender so that transfer callbacks reach the
	 * new listener.
	 */
	public void setRequestListener(RequestListener listener) {
		requestListener = listener;

		if (fileSender != null)
			fileSender.setListener(listener);

	}

	public void setViewProgress(boolean value) {
		if (clientSocketAsync != null)
			clientSocketAsync.setResumePopup(value);
	}

	/**
	 * The scan starts only while the screen is on and no link is up, but the listener is stored
	 * and the list cleared even when it is skipped.
	 */
	public void discoveryService(DeviceUpdateListener listener) {
		deviceUpdateListener = listener;
		deviceList.clear();

		if (power.isScreenOn() && isConnected == false)
			networkInterface.discoveryService();
	}

	public void stopDiscovery(ComListener listener) {
		networkInterface.stopDiscovery(listener);
	}

	public void destroyService() {

		isFirst = false;
		if (clientSocketAsync != null) {
			clientSocketAsync.socketClose();
			clientSocketAsync = null;
		}

		if (hostSocketAsync != null) {
			hostSocketAsync.socketClose();
			hostSocketAsync = null;
		}

		networkInterface.destroyManager();
	}

	public void setWifiState(boolean state) {
		networkInterface.setWifiState(state);
	}

	/**
	 * The timeout Handler is built with the no-argument constructor, so onTimeOver runs on the
	 * calling thread's Looper rather than on the Timer thread.
	 */
	public void connect(final DeviceInformation deviceInformation,
			final ComListener listener) {

		isConnecting = true;

		if (deviceInformation != null) {
			clientName = deviceInformation.nickname;
		}

		// connect 타임오버 타이머
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (listener != null)
						listener.onTimeOver();
					break;
				}
			}
		};

		// Dropping any earlier timer means only the latest connect attempt can report a timeout.
		if (connectionTimeOverTimer != null) {
			connectionTimeOverTimer.cancel();
			connectionTimeOverTimer = null;
		}

		connectionTimeOverTimer = new Timer();
		connectionTimeOverTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.d(TAG, "====connect TIMEOUT=====");
				handler.sendEmptyMessage(0);

			}
		}, CONNECTION_CANCEL_TIME);

		networkInterface.connect(deviceInformation, new ComListener() {

			@Override
			public void onTimeOver() {
			}

			@Override
			public void onSuccess() {
				if (listener != null)
					listener.onSuccess();
			}

			@Override
			public void onFailure(int reason) {
				if (connectionTimeOverTimer != null) {
					connectionTimeOverTimer.cancel();
					connectionTimeOverTimer = null;
				}

				if (listener != null)
					listener.onFailure(reason);
			}
		});
	}

	/**
	 * Clearing isConnecting changes how a later connected event is treated in onDeviceConnected,
	 * and stopping the timer suppresses onTimeOver.
	 */
	public void cancelConnection(final ComListener listener) {

		isConnecting = false;

		isFirst = false;

		if (connectionTimeOverTimer != null) {
			connectionTimeOverTimer.cancel();
			connectionTimeOverTimer = null;
		}

		networkInterface.cancel(new ComListener() {

			@Override
			public void onTimeOver() {
			}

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
		});
	}

	/**
	 * Sockets are closed and flags reset before the interface is asked to drop the group, so no
	 * transfer keeps running on a closing link.
	 */
	public void disconnect(final ComListener listener) {

		isFirst = false;
		isConnected = false;

		if (clientSocketAsync != null) {
			clientSocketAsync.socketClose();
			clientSocketAsync = null;
		}

		if (hostSocketAsync != null) {
			hostSocketAsync.socketClose();
			hostSocketAsync = null;
		}

		networkInterface.disconnect(new ComListener() {

			@Override
			public void onTimeOver() {
			}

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
		});

	}

	/**
	 * Created during construction, so it runs on that thread's Looper; every socket and
	 * DataRequest built here posts to it, and it dereferences the listeners and requesters named
	 * in each case.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Mode 0 sends the whole file, any other mode calls succeedFile with the stored
				// offset. Example: with three entries, sendFile sends list[0], then two case 0
				// messages send list[1] and list[2], leaving fileCnt at 3.
				FileInformation tmp = list.get(fileCnt);
				if (tmp.mode == 0) {
					fileSender.sendFile(tmp.file, tmp.fileName, tmp.directory);
				} else {
					fileSender.succeedFile(tmp.file, tmp.fileName,
							tmp.directory, tmp.offset);
				}

				fileCnt++;
				break;
			case 1:
				if (list.size() == fileCnt) {

				}
				break;
			case 2:
				// The host receives the end acknowledgement before the received files in msg.obj
				// go to the share listener.
				fileReceiver.sendEndFile();
				ArrayList<File> fileList = (ArrayList<File>) msg.obj;
				clientFileShareListener.onReceiveFile(fileList);
				break;
			case 3:
				clientFileShareListener.onEnd();
				break;
			case 4:
				// The owner side only informs the share listener; the other side informs
				// requestListener or, when none is set, posts an ongoing notice whose tap
				// broadcasts FILESHARE_RESTART and then drops the link.
				if (isOwner) {
					clientFileShareListener.onCancel();
				} else {

					if (requestListener != null) {
						requestListener.onCancel();
					} else {
						Intent intent = new Intent(
								"android.intent.action.FILESHARE_RESTART");
						PendingIntent restartIntent = PendingIntent
								.getBroadcast(context, 0, intent, 0);

						if (cancelMode == 1) {
							builder.setContentTitle("FileBeam")
									.setContentText(
											context.getString(R.string.file_host_cancel))
									.setSmallIcon(R.drawable.ic_notify)
									.setOngoing(true)
									.setContentIntent(restartIntent);
						} else {
							builder.setContentTitle("FileBeam")
									.setContentText(
											context.getString(R.string.file_client_cancel))
									.setSmallIcon(R.drawable.ic_notify)
									.setOngoing(true)
									.setContentIntent(restartIntent);
						}

						// The fixed tag and id 0 make each new notice replace the previous one.
						notiManager.notify("FileBeam", 0, builder.build());
						isConnected = false;

						networkInterface.disconnect(null);
						cancelMode = 0;
					}

				}
				break;

			case 5:
				// The client socket is ready: receiving starts into be2Share/fileshare under
				// external storage, and onConnected(true, null) is reported.
				clientSocketAsync.start(clientFileShareListener,
						Environment.getExternalStorageDirectory()
								+ "/be2Share/fileshare");

				if (networkConnectionListener != null)
					networkConnectionListener.onConnected(true, null);

				break;

			case 6:

				// The host socket is ready; onConnected reports false and the nickname that
				// connect stored.
				hostSocketAsync.start();

				if (networkConnectionListener != null)
					networkConnectionListener.onConnected(false, clientName);
				break;

			case 7:
				// Without a request listener, the completion text starts with fileCnt; after three
				// files it reads "3" followed by the host_complete string.
				if (requestListener != null) {
					requestListener.onEnd();
				} else {
					Intent intent = new Intent("android.intent.action.FILESHARE_RESTART");
					PendingIntent restartIntent = PendingIntent.getBroadcast(
							context, 0, intent, 0);

					builder.setContentTitle("FileBeam")
							.setContentText(
									fileCnt
											+ context
													.getString(R.string.host_complete))
							.setSmallIcon(R.drawable.ic_notify)
							.setOngoing(true).setContentIntent(restartIntent);

					notiManager.notify("FileBeam", 0, builder.build());
					isConnected = false;
					networkInterface.disconnect(null);
				}
				fileCnt = 0;

				break;

			case 8:
				// The same cancel handling as the non-owner path of case 4, and it also resets the
				// file counter.
				if (requestListener != null) {
					requestListener.onCancel();
				} else {
					Intent intent = new Intent("android.intent.action.FILESHARE_RESTART");
					PendingIntent restartIntent = PendingIntent.getBroadcast(
							context, 0, intent, 0);

					if (cancelMode == 1) {
						builder.setContentTitle("FileBeam")
								.setContentText(
										context.getString(R.string.file_host_cancel))
								.setSmallIcon(R.drawable.ic_notify)
								.setOngoing(true)
								.setContentIntent(restartIntent);
					} else {
						builder.setContentTitle("FileBeam")
								.setContentText(
										context.getString(R.string.file_client_cancel))
								.setSmallIcon(R.drawable.ic_notify)
								.setOngoing(true)
								.setContentIntent(restartIntent);
					}

					notiManager.notify("FileBeam", 0, builder.build());
					isConnected = false;
					networkInterface.disconnect(null);
					cancelMode = 0;
				}
				fileCnt = 0;
				break;

			case 9:
				if (clientFileShareListener != null)
					clientFileShareListener.onCancel();
				break;

			case 10:
				// Without a request listener an error just drops the link.
				if (requestListener != null) {

					requestListener.onError();
				} else {
					isConnected = false;
					networkInterface.disconnect(null);
				}
				break;

			}
		};
	};

	/**
	 * The first entry is sent directly and the rest follow one per handler case 0 message; an
	 * empty list throws at get(0).
	 */
	public void sendFile(ArrayList<FileInformation> flist,
			RequestListener listener) {
		fileCnt = 0;

		list = flist;
		FileInformation tmp = list.get(0);

		if (tmp.mode == 0)
			fileSender.sendFile(tmp.file, tmp.fileName, tmp.directory);
		else
			fileSender.succeedFile(tmp.file, tmp.fileName, tmp.directory,
					tmp.offset);

		fileCnt++;
	}

	public void sendFileInfo(String data, RequestListener listener) {
		requestListener = listener;
		// Needs hostSocketAsync, which exists only on the non-isHost side after a connection; the
		// sender targets the "owner_address" setting, ADDRESS unless set.
		hostSocketAsync.setListener(listener);

		// A new requester replaces the old one on every call, so setRequestListener afterwards
		// reaches only this latest instance.
		fileSender = new DataRequest(context, context.getSharedPreferences("config", 0)
				.getString("owner_address", ADDRESS), PORT, listener, handler,
				notiManager, builder);
		fileSender.sendTotalFileInfo(data);
	}

	public void responseFileInfo(String data) {
		// The reply goes to the host IP seen by clientSocketAsync, which exists only after a
		// connected event with isHost true.
		fileReceiver = new DataRequest(context, clientSocketAsync.getHostIp(),
				PORT, handler);
		fileReceiver.sendResponseFileInfo(data);
	}

	public void cancelFile(int mode) {

		cancelMode = mode;
		// Mode 1 closes the outgoing socket to break off the running send and then reports the
		// cancel. Other modes close the incoming socket and build fileReceiver if needed before
		// sending the cancel. An IOException is only printed, so the cancel message still goes
		// out.
		if (mode == 1) {

			Socket currentSocket = fileSender.getCurrentSocket();
			if (currentSocket != null) {
				try {
					OutputStream out = currentSocket.getOutputStream();
					if (out != null) {
						out.close();
					}

					currentSocket.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			fileSender.sendCancelFile();
		} else {

			if (clientSocketAsync != null) {

				Socket currentSoket = clientSocketAsync.getCurrentSocket();
				if (currentSoket != null) {
					try {
						InputStream in = currentSoket.getInputStream();
						if (in != null) {
							in.close();
						}
						currentSoket.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}

				if (fileReceiver == null) {
					fileReceiver = new DataRequest(context,
							clientSocketAsync.getHostIp(), PORT, handler);
				}
				fileReceiver.sendCancelFile();
			}
		}
	}

	NetworkInterfaceListener interfaceListener = new NetworkInterfaceListener() {

		@Override
		public void onDeviceListUpdated(DeviceInformation device) {
			// The whole accumulated list is passed on each time, not just the new device.
			deviceList.add(device);

			if (deviceUpdateListener != null)
				deviceUpdateListener.onUpdateList(deviceList);

		}

		@Override
		public void onDeviceDisconnectd() {

			// The same socket cleanup as disconnect, but isConnected is left as it was.
			isFirst = false;

			if (clientSocketAsync != null) {
				clientSocketAsync.socketClose();
				clientSocketAsync = null;
			}

			if (hostSocketAsync != null) {
				hostSocketAsync.socketClose();
				hostSocketAsync = null;
			}

			if (networkConnectionListener != null)
				networkConnectionListener.onDisconnected();
		}

		@Override
		public void onDeviceConnected(final boolean isHost,
				final String hostAddress) {
			isOwner = isHost;

			// Example: after connect() sets isConnecting, an event with isHost true is rejected,
			// while isHost false is accepted and opens a HostSocketAsync. With no pending connect,
			// isHost true is accepted and opens a ClientSocketAsync toward hostAddress, and isHost
			// false is rejected.
			if (isConnecting && isHost == true) {
				if (requestListener != null) {
					requestListener.onCancel();
				} else {
					isConnected = false;
					networkInterface.disconnect(null);
				}

				isConnecting = false;
			} else if (isConnecting == false && isHost == false) {
				if (clientFileShareListener != null) {
					clientFileShareListener.onCancel();
				} else {

					isConnected = false;
					networkInterface.disconnect(null);
				}
			} else {
				isConnected = true;
				isConnecting = false;

				if (isFirst == false) {
					isFirst = true;
					if (isHost) {
						// Discovery is stopped before the client socket opens; its result
						// callbacks are ignored.
						networkInterface.stopDiscovery(new ComListener() {

							@Override
							public void onTimeOver() {

							}

							@Override
							public void onSuccess() {

							}

							@Override
							public void onFailure(int reason) {

							}
						});
						clientSocketAsync = new ClientSocketAsync(hostAddress,
								PORT, handler);
						clientSocketAsync.socketOpen();

					} else {

						hostSocketAsync = new HostSocketAsync(PORT, handler,
								context);
						hostSocketAsync.socketOpen();
					}
				}

				// Only an accepted link cancels the timeout here; rejected links leave it running.
				if (connectionTimeOverTimer != null) {
					connectionTimeOverTimer.cancel();
					connectionTimeOverTimer = null;
				}
			}
		}

		@Override
		public void onIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
			if (networkConnectionListener != null)
				networkConnectionListener.onIsWifiP2pEnabled(isWifiP2pEnabled);
		}

		@Override
		public void onDeviceInfo(String wifiP2pDeviceName) {
			if (networkConnectionListener != null)
				networkConnectionListener.onDeviceInfo(wifiP2pDeviceName);
		}

		@Override
		public void onWifiP2pState(String networkState) {

			// The match ignores case, and sockets and flags are reset before the state is
			// forwarded.
			if (networkState.equalsIgnoreCase("DISCONNECTED")) {
				isFirst = false;
				isConnected = false;

				if (clientSocketAsync != null) {
					clientSocketAsync.socketClose();
					clientSocketAsync = null;
				}

				if (hostSocketAsync != null) {
					hostSocketAsync.socketClose();
					hostSocketAsync = null;
				}
			}

			if (networkConnectionListener != null)
				networkConnectionListener.onWifiP2pState(networkState);
		}

		@Override
		public void onDiscoveryFailure(int reason) {
			if (deviceUpdateListener != null)
				deviceUpdateListener.onDiscoveryFailure(reason);
		}

		@Override
		public void onIsWifiEnabled(boolean isWifiEnabled) {
			if (networkConnectionListener != null)
				networkConnectionListener.onIsWifiEnabled(isWifiEnabled);
		}
	};
}
