/*
 * Keeps a partial wake lock in a static field so the CPU keeps running with the screen off.
 */
package com.be2lab_file.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock for the whole app: acquired once, released once.
 */
public class PushWakeLock {
	private static PowerManager.WakeLock cpuWakeLock;

	public static void acquireCpuWakeLock(Context context) {
		// Skipping a second acquire keeps the held lock referenced, so one release frees it.
		if (cpuWakeLock != null)
			return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "be2share:cpu");
		cpuWakeLock.acquire();
	}

	public static void releaseCpuLock() {
		if (cpuWakeLock != null) {
			cpuWakeLock.release();
			cpuWakeLock = null;
		}
	}
}
