package com.obvirel.be2share.platform.ComManager.Sender;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.obvirel.be2share.platform.R;
import com.obvirel.be2share.platform.ServiceManager.listeners.RequestListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the other side's listening socket, one connection per message: a UTF command (a JSON
 * object or "End"/"Cancel"), followed for a file by its raw bytes until the connection closes.
 * The sender sends the offer and the files; the receiver sends its answer, "End" and "Cancel".
 * Results reach ComManager's handler: 0 next file, 1 last file sent, 3 end sent, 4 cancel sent, 10
 * error.
 */
public class DataRequest {
	private Context context;
	private String address;
	private int port;
	private RequestListener listener;
	private Handler handler;
	private NotificationManager notiManager;
	private NotificationCompat.Builder builder;
	private Socket currentSocket;
	private boolean cancelled = false;
	/** From the offer: the files and bytes of the whole batch, for the progress. */
	private int totalCnt = 0;
	private long totalSize = 0;
	private int cnt = 0;
	private long sentSize = 0;

	public DataRequest(Context context, String address, int port, RequestListener listener, Handler handler,
			NotificationManager notiManager, NotificationCompat.Builder builder) {
		this.context = context;
		this.address = address;
		this.port = port;
		this.listener = listener;
		this.handler = handler;
		this.notiManager = notiManager;
		this.builder = builder;
	}

	public DataRequest(Context context, String address, int port, Handler handler) {
		this(context, address, port, null, handler, null, null);
	}

	public Socket getCurrentSocket() {
		return currentSocket;
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/** Sends the offer; once it is out the listener's onStart gets its file count and size. */
	public void sendTotalFileInfo(final String data) {
		try {
			JSONObject json = new JSONObject(data);
			totalCnt = json.getInt("totalCnt");
			totalSize = json.getLong("totalSize");
		} catch (JSONException e) {
			handler.sendEmptyMessage(10);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (send(data, null, 0, null))
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.onStart(totalCnt, totalSize);
						}
					});
			}
		}).start();
	}

	/** Sends the whole file as "Create". */
	public void sendFile(File file, String name, String directory) {
		transfer(file, name, directory, "Create", "size", file.length(), 0);
	}

	/** Sends the rest of the file from offset as "Succeed"; the receiver appends it. */
	public void succeedFile(File file, String name, String directory, long offset) {
		transfer(file, name, directory, "Succeed", "remain", file.length() - offset, offset);
	}

	public void sendResponseFileInfo(final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(data, null, 0, null);
			}
		}).start();
	}

	public void sendEndFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (send("End", null, 0, null))
					handler.sendEmptyMessage(3);
			}
		}).start();
	}

	/** Tells the other side to stop; a transfer that breaks off because of it is no error. */
	public void sendCancelFile() {
		cancelled = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				send("Cancel", null, 0, null);
				handler.sendEmptyMessage(4);
			}
		}).start();
	}

	private void transfer(final File file, final String name, final String directory, final String information,
			final String sizeKey, final long size, final long offset) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("Information", information);
					json.put("name", name);
					json.put("directory", directory);
					json.put(sizeKey, size);
				} catch (JSONException e) {
					handler.sendEmptyMessage(10);
					return;
				}
				cnt++;
				sentSize += offset;
				if (send(json.toString(), file, offset, name))
					handler.sendEmptyMessage(cnt < totalCnt ? 0 : 1);
			}
		}).start();
	}

	private boolean send(String command, File file, long offset, String name) {
		Socket socket = new Socket();
		currentSocket = socket;
		try {
			socket.connect(new InetSocketAddress(address, port), 5000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(command);
			if (file != null) {
				InputStream in = new FileInputStream(file);
				in.skip(offset);
				byte[] buffer = new byte[1024];
				long done = offset;
				long length = file.length();
				int read;
				int before = -1;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					sentSize += read;
					int progress = (int) (((float) done / length) * 100.0F);
					if (progress != before) {
						before = progress;
						progress(name, progress);
					}
				}
				in.close();
			}
			out.flush();
			socket.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			// Checked on the main thread, after a cancel made there has set the flag. A connection
			// that the other side cut off is no error either: its "Cancel" (HostSocketAsync) or the
			// dropped link ends the transfer.
			final boolean cutOff = socket.isConnected();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!cancelled && !cutOff)
						handler.sendEmptyMessage(10);
				}
			});
			return false;
		}
	}

	/** Through the listener, or without one (the screen is stopped) as the progress notification. */
	private void progress(final String name, final int progress) {
		final int total = (int) (((float) sentSize / totalSize) * 100.0F);
		final int count = cnt;
		final RequestListener l = listener;
		if (l != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onProgress(count, total, name, progress);
				}
			});
		} else if (builder != null) {
			builder.setContentTitle("FileBeam")
					.setContentText(context.getString(R.string.file_host_progress))
					.setSmallIcon(R.drawable.ic_notify)
					.setProgress(100, total, false);
			notiManager.notify("FileBeam", 0, builder.build());
		}
	}
}
