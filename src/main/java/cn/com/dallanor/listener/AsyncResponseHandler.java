package cn.com.dallanor.listener;

import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.beans.WeatherMedia;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback base whose methods are all empty. A caller overrides only the onComplete overload that
 * matches its request, plus onError.
 */
public class AsyncResponseHandler {

	/**
	 * when error in asynchttp client.
	 * @param error
	 * @param decription
	 */
	public void onError(Throwable error, String decription) {
	};

	/**
	 * when complete http requests
	 * @param response
	 */
	public void onComplete(JSONArray response) {
	}
	
	public void onComplete(JSONObject response) {
	}
	
	public void onComplete() {
	}

	/**
	 * For get ordinary weather info.
	 * @param wi
	 */
	public void onComplete(Weather wi) {
	}

	/**
	 * For search weather info list.
	 * @param wiList
	 */
	public void onComplete(List<Weather> wiList) {
	}

	/**
	 * For get media info.
	 * @param media
	 */
	public void onComplete(WeatherMedia media) {
	}

	/**
	 * @param mediaDLPath
	 */
	public void onComplete(String mediaDLPath) {
	}
	
}
