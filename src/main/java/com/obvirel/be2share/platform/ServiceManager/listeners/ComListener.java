/*
 * Declares a callback with three notifications: the time is over, success, and failure carrying an
 * int reason.
 */
package com.obvirel.be2share.platform.ServiceManager.listeners;

public interface ComListener {
	void onTimeOver();
	void onSuccess();
	void onFailure(int reason);
}
