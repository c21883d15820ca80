package com.obvirel.be2share.platform.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs work on its own thread and hands the result, an exception, or a cancel (no result) to the
 * callback on the main thread.
 *
 * @param <T> The type of the work's result.
 */
public class AsyncExecutor<T> {
	private final Callable<T> work;
	private final AsyncCallback<T> callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@SuppressWarnings("unchecked")
	public AsyncExecutor(Callable<T> work, AsyncCallback<T> callback) {
		this.work = work;
		this.callback = callback;
		if (work instanceof AsyncExecutorAware)
			((AsyncExecutorAware<T>) work).setAsyncExecutor(this);
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final T result = work.call();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (result == null)
								callback.cancelled();
							else
								callback.onResult(result);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.exceptionOccured(e.getMessage(), e);
						}
					});
				}
			}
		}).start();
	}
}
