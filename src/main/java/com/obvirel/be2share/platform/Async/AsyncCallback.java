package com.obvirel.be2share.platform.Async;

/**
 * Implements an asynchronous callback for a request (can wait for an object to come back from an asynchronous call)
 * 
 * @param <T> The type of object that the callback should support.
 */
public interface AsyncCallback<T> {

	/**
	 * Called when a response came back from the request.
	 * 
	 * @param result The result of the request.
	 */
	public void onResult(T result);
	
	/**
	 * Called when an exception occurs
	 */
	public void exceptionOccured(String messsage, Exception e);
		
	/**
	 * Called when the request stops without a result.
	 */
	public void cancelled();
	
	/**
	 * Provides a base implementation for the AsyncCallback interface.
	 * 
	 * @param <T> The type of object that the callback should support.
	 */
	static abstract class Base<T> implements AsyncCallback<T>{
		/**
		 * Default no-op handlers, so a subclass only has to implement onResult.
		 */
		public void exceptionOccured(String messsage, Exception e) { }
		public void cancelled() {}
	};

}
