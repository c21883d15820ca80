package com.obvirel.be2share.platform.ServiceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvirel.be2share.fileshare.app.IntroActivity;
import com.obvirel.be2share.fileshare.app.MainActivity;

/**
 * With a listener it passes broadcasts on (IntroActivity waits for the service this way). Without
 * one, as the manifest registers it for FILESHARE_RESTART, it reopens the app: the main screen
 * while the service runs, otherwise the intro that starts it.
 */
public class ServiceReceiver extends BroadcastReceiver {
	public interface OnServiceReceiverListener {
		void onReceive(Context context, Intent intent);
	}

	private OnServiceReceiverListener listener;

	public ServiceReceiver() {
	}

	public ServiceReceiver(OnServiceReceiverListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.onReceive(context, intent);
			return;
		}
		Intent open = new Intent(context, ServiceManager.getInstance() != null ? MainActivity.class : IntroActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);
	}
}
