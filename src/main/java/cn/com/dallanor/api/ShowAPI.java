/*
 * Static wrappers for the live-show service. Each method builds a JSON body carrying the app key
 * from AuthorizeUtil, posts it as a string through AsyncClient, and relays the JSON response or
 * the failure to the caller's AsyncResponseHandler. The list and detail requests nest their query
 * fields in an inner data object, updateShow puts the caller's array directly under data, and the
 * type listing sends the key alone.
 */
package cn.com.dallanor.api;

import android.content.Context;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Production: 实况信息接口分装
 * <p>***实况分类查询</p>
 * <p>***实况分类数据获取</p>
 * <p>***实况详细数据获取</p>
 * @Package cn.com.dallanor.api
 */
public class ShowAPI {
	/**
	 * <p>请求网络，加载网络类型</p>
	 * @param context   Android应用上下文
	 * @param handler   回调接口
	 */
	public static void getShowTypes(final Context context, final AsyncResponseHandler handler) {
		JSONObject data;
		try {
			data = new JSONObject();
			// The type listing sends only the app key, with no data object.
			data.put("appKey", AuthorizeUtil.getAppKey(context));
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandle = new JsonHttpResponseHandler(true,false) {
			
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.post(context, "http://app.dallanor.com.cn/second/real-show/get-types.do", data.toString(), false, true, responseHandle);
		
	}
	
	/**
	 * <p>获取实况分类数据</p>
	 * @param context    Android应用上下文
	 * @param types      查询数据的种类类型
	 * @param gender     查询数据的性别
	 * @param handler    回调接口
	 */
	public static void getShowList(final Context context, final JSONArray types, final Integer gender,
			final AsyncResponseHandler handler) {
		JSONObject data;
		try {
			data = new JSONObject();
			data.put("appKey", AuthorizeUtil.getAppKey(context));
			JSONObject requestParam = new JSONObject();
			// The types array is sent under the key type. A null gender leaves that key out,
			// because org.json's put removes the mapping for a null value.
			requestParam.put("type",types);
			requestParam.put("gender", gender);
			data.put("data", requestParam);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandle = new JsonHttpResponseHandler(true,false) {
			
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.post(context, "http://app.dallanor.com.cn/second/real-show/get-list.do", data.toString(), false, true, responseHandle);
	}
	
	/**
	 * <p>获取实况详细数据</p>
	 * @param context    Android应用上下文
	 * @param id  查询数据的编号
	 * @param handler    回调接口
	 */
	public static void getShowDetail(final Context context, final String id,
			final AsyncResponseHandler handler) {
		JSONObject data;
		try {
			data = new JSONObject();
			data.put("appKey", AuthorizeUtil.getAppKey(context));
			JSONObject requestParam = new JSONObject();
			// id is not checked, so a null id leaves the inner data object empty.
			requestParam.put("id",id);
			data.put("data", requestParam);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandle = new JsonHttpResponseHandler(true,false) {
			
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.post(context, "http://app.dallanor.com.cn/second/real-show/get-detail.do", data.toString(), false, true, responseHandle);
	}
    
	/**
	 * <p>更新数据的实时消息</p>
	 * @param context      Android应用上下文
	 * @param data         更新的数据类型集合
	 * @param handler      回调接口
	 */
	public static void updateShow(final Context context, final JSONArray data, final AsyncResponseHandler handler) {
		// Unlike the other calls here, an empty array is rejected up front and reported through
		// onError with no request sent.
		if (CommonUtil.isEmpty(data)) {
			handler.onError(new IllegalArgumentException(
					"params error"), "params is null or empty");
			return;
		}
		JSONObject params;
		try {
			params = new JSONObject();
			params.put("appKey", AuthorizeUtil.getAppKey(context));
			// The array sits directly under data rather than inside an inner object as in
			// getShowList.
			params.put("data",data);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandle = new JsonHttpResponseHandler(true,false) {
			
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.post(context, "http://app.dallanor.com.cn/second/real-show/get-updatemsg.do", params.toString(), false, true, responseHandle);
	}
}
