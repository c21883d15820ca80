/*
 * Declares a single callback that reports whether an update is available.
 */
package com.obvirel.be2share.platform.ServiceManager.listeners;

public interface VersionUpdateListener {
	void onUpdate(boolean isUpdate);
}
