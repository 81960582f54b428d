/*
 * Static wrapper around one shared AsyncHttpClient. Each method passes its arguments straight
 * through to that client.
 */
package cn.com.dallanor.http;

import android.content.Context;

public class AsyncClient {
	
	/**
	 * Static, so every caller and thread shares this one instance and any settings made on it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
		client.get(context, url, responseHandler);
	}
	
	public static void get(Context context, String url, RequestParams params, 
			AsyncHttpResponseHandler responseHandler) {
		client.get(context, url, params, responseHandler);
	}
	
	public static void post(Context context, String url, RequestParams params, 
			AsyncHttpResponseHandler responseHandler) {
		client.post(context, url, params, responseHandler);
	}
	
	public static void post(Context context, String url, String contentType, boolean isEntityEnclosing, 
			boolean isRepeatable, AsyncHttpResponseHandler responseHandler) {
		client.post(context, url, contentType, isEntityEnclosing, isRepeatable, responseHandler);
	}
	
	/**
	 * Passes the Context to cancelRequests on the shared client, together with the interrupt flag,
	 * so requests sent with that context can be cancelled.
	 */
	public static void cancel(Context context, boolean mayInterruptIfRunning) {
		client.cancelRequests(context, mayInterruptIfRunning);
	}
}
