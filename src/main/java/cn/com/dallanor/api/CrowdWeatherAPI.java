/*
 * Requests for user-contributed weather reports: uploading, listing and deleting a user's own
 * reports, and fetching area statistics and details. uploadMyWeather sends the caller's
 * RequestParams as a multipart body; every other method builds a small JSON object, serializes it
 * and posts it through AsyncClient. In each case the outcome is forwarded to the caller's
 * AsyncResponseHandler, with onComplete for a parsed reply and onError for a failure or for
 * arguments that could not be turned into a request.
 */
package cn.com.dallanor.api;

import android.content.Context;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.http.RequestParams;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.LoginUtil;
import cn.com.dallanor.util.UserIdUtil;

import org.json.JSONObject;

public class CrowdWeatherAPI {


	/*
	 * 上传个人天气实况
	 */
	public static void uploadMyWeather(
			final Context context, 
			RequestParams params, 
			final AsyncResponseHandler handler) {
		// A null params cannot be extended, so the caller is told through onError with an
		// IllegalArgumentException and nothing is posted.
		if (params == null) {
			handler.onError(new IllegalArgumentException("params error"), "params is null");
			return;
		}
		// These puts change the caller's own RequestParams object, adding the login UID and user
		// id to whatever fields it already holds.
		params.put("uId", LoginUtil.getUID(context));
		params.put("userId", UserIdUtil.getUserId(context));
		params.setUseMultipartEntity(true);
		// This overload takes the RequestParams object itself instead of a JSON string like the
		// other requests.
		AsyncClient.post(context, APIConstants.HOST_UPLOADMYWEATHER, params, 
				new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject result) {
				handler.onComplete(result);
			}

			@Override
			public void onFailure(Throwable t, String msg) {
				handler.onError(t, msg);
			}
		});
	}
	
	/*
	 * 获取个人天气信息
	 */
	public static void getMyWeather(
			final Context context,
			long start,
			long limit,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			// The list is paged by start and limit and keyed by the login UID; no appKey or userId
			// is sent.
			params.put("uId", LoginUtil.getUID(context));
			params.put("start", start);
			params.put("limit", limit);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject result) {
				handler.onComplete(result);
			}

			@Override
			public void onFailure(Throwable t, String msg) {
				handler.onError(t, msg);
			}
		};
		
		AsyncClient.post(
				context, 
				APIConstants.HOST_GETMYWEATHER, 
				params.toString(), 
				false, 
				true, 
				responseHandler);
	}
	
	/*
	 * 删除个人天气实况
	 */
	public static void deleteMyWeather(
			final Context context, 
			long id,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			// Only the report id is sent; no user identifier accompanies it.
			params.put("id", id);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject result) {
				handler.onComplete(result);
			}

			@Override
			public void onFailure(Throwable t, String msg) {
				handler.onError(t, msg);
			}
		};
		
		AsyncClient.post(
				context, 
				APIConstants.HOST_DELETEWEATHER, 
				params.toString(), 
				false, 
				true, 
				responseHandler);
	}
	
	/*
	 * 获取统计数据
	 */
	public static void getStatWeather(
			final Context context, 
			String areaId, 
			Double offset,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("areaId", areaId);
			// A null offset removes the key, and a NaN or infinite one makes put throw, which is
			// reported as "params error".
			params.put("offset", offset);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject result) {
				 handler.onComplete(result);
			}

			@Override
			public void onFailure(Throwable t, String msg) {
				handler.onError(t, msg);
			}
		}; 
		
		AsyncClient.post(
				context, 
				APIConstants.HOST_GETSTATWEATHER, 
				params.toString(), 
				false, 
				true, 
				responseHandler); 
	}
	
	/*
	 * 获取众包实况详情
	 */
	public static void getCrowdWeather(
			final Context context,
			String areaId, 
			String code,
			Double offset,
			long start,
			long limit, 
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("areaId", areaId);
			params.put("code", code);
			// offset follows the same null and NaN rules as in getStatWeather, and start and limit
			// page the results.
			params.put("offset", offset);
			params.put("start", start);
			params.put("limit", limit); 
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject result) {
				handler.onComplete(result);
			}

			@Override
			public void onFailure(Throwable t, String msg) {
				handler.onError(t, msg);
			}
		};
		
		AsyncClient.post(
				context, 
				APIConstants.HOST_GETCROWDWEATHER, 
				params.toString(), 
				false, 
				true, 
				responseHandler);
	}
}
