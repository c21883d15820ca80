/*
 * Callbacks for a receiving screen: the offer's text, progress counts and percentages, received
 * files, end, cancel and error.
 */
package com.obvirel.be2share.platform.ServiceManager.listeners;

import java.io.File;
import java.util.ArrayList;

public interface ClientFileShareListener {
	void onReceiveFile(ArrayList<File> files);
	void onError();
	void onProgress(int count, int totalProgress, String fileName, int progress);
	void onEnd();
	void onCancel();
	void onStart(String info);
}
