/*
 * Wraps the value-added service endpoints for listing offered services, subscribing, unsubscribing
 * and listing current subscriptions. Each call posts a JSON body through AsyncClient and relays
 * the response unchanged to an AsyncResponseHandler. Identity fields are read from LoginUtil, so
 * these calls rely on credentials saved by an earlier login. An empty service id array is rejected
 * locally before any request.
 */
package cn.com.dallanor.api;

import android.content.Context;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.DeviceUtil;
import cn.com.dallanor.util.LoginUtil;
import cn.com.dallanor.util.UserIdUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VASAPI {

	/**
	 * 获取增值服务列表
	 * 
	 * @param context
	 * @param provinceId
	 * @param latitude
	 * @param longitude
	 * @param cityId 
	 * @param bookedCityId 
	 * @param handler
	 */
	public static void getVAS(Context context, String provinceId, String latitude, String longitude, 
			String cityId, JSONArray bookedCityId, final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			// Sends two separate identifiers: userId from UserIdUtil and the login uId from
			// LoginUtil.
			params.put("userId", UserIdUtil.getUserId(context));
			params.put("uId", LoginUtil.getUID(context));
			// Latitude and longitude are joined with a comma and not validated, so 39.9 and 116.4
			// become 39.9,116.4. A null coordinate is concatenated as the text null.
			params.put("location", latitude + "," + longitude);
			params.put("cityId", cityId);
			params.put("bookedCityId", bookedCityId);
			// The listing endpoint uses the plural key groupIds, while subscribe, unsubscribe and
			// the subscription query send groupId.
			params.put("groupIds", LoginUtil.getGroupId(context));
			params.put("vip", LoginUtil.getVip(context));
			params.put("provinceId", provinceId);
			params.put("appKey", AuthorizeUtil.getAppKey(context));
			// os here comes from DeviceUtil.getMobileVersion, whereas subscribedVAS sends a fixed
			// number.
			params.put("os", DeviceUtil.getMobileVersion());
			params.put("accessToken", LoginUtil.getAccessToken(context));
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
		};
		
		// This listing call posts to a different host from the subscription calls below.
		AsyncClient.post(context, "http://msg.forecast-service.example/value-add/get-service", params.toString(), false, true, responseHandler);
	}
	
	public static void subscribeVAS(Context context, JSONArray serviceIds, 
			final AsyncResponseHandler handler) {
		// When CommonUtil.isEmpty rejects serviceIds, onError gets an IllegalArgumentException and
		// nothing is posted.
		if (CommonUtil.isEmpty(serviceIds)) {
			handler.onError(new IllegalArgumentException("params error"), "serviceIds is null or empty");
			return;
		}
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("groupId", LoginUtil.getGroupId(context));
			params.put("vip", LoginUtil.getVip(context));
			params.put("serviceIds", serviceIds);
			params.put("accessToken", LoginUtil.getAccessToken(context));
		} catch (JSONException e) {
			handler.onError(e, "params error");	
			return;
		}	
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
		};
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/addSubscribe", params.toString(), false, true, responseHandler);
	}
	
	/**
	 * 取消预约增值服务
	 * 
	 * @param context
	 * @param serviceIds
	 * @param handler
	 */
	public static void unsubscribeVAS(Context context, JSONArray serviceIds, 
			final AsyncResponseHandler handler) {
		// Uses the same local rejection of an empty serviceIds array as subscribeVAS.
		if (CommonUtil.isEmpty(serviceIds)) {
			handler.onError(new IllegalArgumentException("params error"), "serviceIds is null or empty");
			return;
		}
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("groupId", LoginUtil.getGroupId(context));
			params.put("vip", LoginUtil.getVip(context));
			params.put("serviceIds", serviceIds);
			params.put("accessToken", LoginUtil.getAccessToken(context));
		} catch (JSONException e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
		};
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/deleteSubscribe", params.toString(), false, true, responseHandler);
	}
	
	/**
	 * 查询用户已预订的增值服务
	 * 
	 * @param context
	 * @param handler
	 */
	public static void subscribedVAS(Context context, final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("groupId", LoginUtil.getGroupId(context));
			params.put("vip", LoginUtil.getVip(context));
			// os is sent as a fixed number here rather than the DeviceUtil value that getVAS
			// sends.
			params.put("os", 2);
			params.put("accessToken", LoginUtil.getAccessToken(context));
		} catch (JSONException e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
		};
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/subscribes", params.toString(), false, true, responseHandler);
	}
}
