/*
 * Declares a callback for the life of a file request: its start with count and total size,
 * progress per file, response text, and then end, error or cancel.
 */
package com.obvirel.be2share.platform.ServiceManager.listeners;

public interface RequestListener {
	void onError();
	void onEnd();
	void onStart(int count, long totalSize);
	void onProgress(int count, int totalProgress, String fileName, int progress);
	void onCancel();
	void onResponseInfo(String info);
}
