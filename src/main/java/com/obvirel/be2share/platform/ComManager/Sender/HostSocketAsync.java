package com.obvirel.be2share.platform.ComManager.Sender;

import android.content.Context;
import android.os.Handler;

import com.obvirel.be2share.platform.ServiceManager.listeners.RequestListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The sending side's listening socket. The receiver connects to it with one UTF command per
 * connection: its answer to the file offer (a JSON array), "End" once every file arrived, or
 * "Cancel".
 */
public class HostSocketAsync {
	private ServerSocket serverSocket;
	private int port;
	private Handler handler;
	private Context context;
	private RequestListener listener;

	public HostSocketAsync(int port, Handler handler, Context context) {
		this.port = port;
		this.handler = handler;
		this.context = context;
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/**
	 * Binds the port on its own thread, then sends message 6 so that ComManager starts accepting;
	 * a failed bind sends the error message 10.
	 */
	public void socketOpen() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					serverSocket = new ServerSocket();
					serverSocket.setReuseAddress(true);
					serverSocket.bind(new InetSocketAddress(port));
					handler.sendEmptyMessage(6);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(10);
				}
			}
		}).start();
	}

	/**
	 * Accepts until socketClose: the answer goes to the listener's onResponseInfo on the main
	 * thread, "End" sends message 7 and "Cancel" message 8.
	 */
	public void start() {
		final ServerSocket server = serverSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						final String command = new DataInputStream(s.getInputStream()).readUTF();
						s.close();
						if (command.equalsIgnoreCase("End")) {
							handler.sendEmptyMessage(7);
						} else if (command.equalsIgnoreCase("Cancel")) {
							handler.sendEmptyMessage(8);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null)
										listener.onResponseInfo(command);
								}
							});
						}
					} catch (IOException e) {
						// socketClose ends a blocked accept(); that is the normal way out.
						if (!server.isClosed())
							e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public void socketClose() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}
	}
}
