package com.obvirel.be2share.platform.Async;

/**
 * Interface for classes wishing to be 'aware' of an enclosing {@link AsyncExecutor} object,
 * or for any classes desiring a reference to an AsyncExecutor object.
 * 
 * @param <T> The return type of all AsyncExecutor objects
 */
public interface AsyncExecutorAware<T> {

	/**
	 * Receives the executor that produces results of type T.
	 */
	public void setAsyncExecutor(AsyncExecutor<T> executor);
}
