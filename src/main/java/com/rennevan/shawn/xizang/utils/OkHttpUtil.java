/*
 * Runs each request on one app-wide OkHttpClient, so all calls share its connection pool and
 * dispatcher threads.
 */
package com.rennevan.shawn.xizang.utils;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpUtil {

	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * 异步请求，结果在回调线程返回
	 */
	public static void enqueue(Request request, Callback callback) {
		client.newCall(request).enqueue(callback);
	}
}
