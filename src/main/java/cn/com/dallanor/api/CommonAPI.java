/*
 * Static request builders for app-level server calls: feedback, error reports, version and plugin
 * update checks, metadata, splash, questionnaire, ads, notices and daily push settings. Each
 * method builds a JSON body from its arguments plus identifiers read from the util classes,
 * serializes it and posts it through AsyncClient to an APIConstants endpoint. The outcome is
 * relayed to the caller's AsyncResponseHandler through onComplete or onError. If building the body
 * throws, the caller gets onError with "params error" and no request is sent. Only getMetaData and
 * getNotice do more on success: the first may store the reply through MetaDataUtil, and the second
 * advances the notice id kept by StatisticUtil, which the next getNotice call sends back.
 */
package cn.com.dallanor.api;

import android.content.Context;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.DeviceUtil;
import cn.com.dallanor.util.Log;
import cn.com.dallanor.util.LoginUtil;
import cn.com.dallanor.util.MetaDataUtil;
import cn.com.dallanor.util.StatisticUtil;
import cn.com.dallanor.util.UserIdUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonAPI {
	
	/*
	 * 意见反馈
	 */
	public static void uploadFeedBack(
			final Context context, 
			String content, 
			String email, 
			String tel, 
			final AsyncResponseHandler handler) {
		// The app key sits at the top level while user, device and form fields are nested under
		// "data"; reportError and getNotice put their fields at the top level instead.
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("appKey", AuthorizeUtil.getAppKey(context));
			JSONObject data = new JSONObject();
			data.put("userId", UserIdUtil.getUserId(context));
			data.put("uId", LoginUtil.getUID(context));
			data.put("osVersion", StatisticUtil.getOsVersion());
			data.put("softVersion", DeviceUtil.getSoftVersion(context, true));
			data.put("deviceInfo", DeviceUtil.getDeviceType());
			data.put("content", content);
			data.put("email", email);
			data.put("tel", tel);
			
			params.put("data", data);
		} catch (Exception e) {
			// Reached when any getter or put throws, for example a JSONException from put; the
			// caller gets one onError call with the message "params error" and nothing is posted.
			// Every method below follows the same rule.
			handler.onError(e, "params error");
			return;
		}
		
		// Adapter from the HTTP layer's callbacks to the caller's AsyncResponseHandler: a parsed
		// JSON reply goes to onComplete unchanged, and a failure goes to onError with its
		// throwable and message. The other methods reuse this shape unless noted.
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

		AsyncClient.post(context, APIConstants.HOST_FEEDBACK, params.toString(), false, true, responseHandler);
	}
	
	/*
	 * 错误上报接口 
	 */
	public static void reportError(
			final Context context, 
			String osVersion, 
			String softVersion, 
			String metadataVersion, 
			String provinceVersion, 
			String stageVersion, 
			String deviceInfo, 
			String traceInfo,
			final AsyncResponseHandler handler) {
		// Unlike uploadFeedBack, every field is top level with no "data" wrapper, and the version
		// and device strings come from the caller rather than being read here.
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("userId", UserIdUtil.getUserId(context));
			params.put("osVersion", osVersion);
			params.put("softVersion", softVersion);
			params.put("metadataVersion", metadataVersion);
			params.put("provinceVersion", provinceVersion);
			params.put("stageVersion", stageVersion);
			params.put("deviceInfo", deviceInfo);
			params.put("traceInfo", traceInfo);
			params.put("appKey", AuthorizeUtil.getAppKey(context));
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

		AsyncClient.post(context, APIConstants.HOST_LOG, params.toString(), false, true, responseHandler);
	}
	
	/*
	 * 检测版本更新
	 */
	public static void updateVersion(
			final Context context,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			// The body carries "method": "upgrade" with device and version details under "param",
			// and is posted to the shared HTTP_HOST rather than to an endpoint of its own.
			params.put("method", "upgrade");
	        JSONObject param = new JSONObject();
	        param.put("mobileVersion", DeviceUtil.getMobileVersion());
	        param.put("userId", UserIdUtil.getUserId(context));
	        param.put("softwareVersion", DeviceUtil.getSoftVersion(context, true));
	        param.put("deviceType", DeviceUtil.getDeviceType());
	        param.put("versionType", DeviceUtil.getVersionType(context));
	        param.put("category", DeviceUtil.getCategory(context));
	        params.put("param", param);
	        params.put("appKey", AuthorizeUtil.getAppKey(context));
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

		AsyncClient.post(context, APIConstants.HTTP_HOST, params.toString(), false, true, responseHandler);
	}
	
	/*
	 * 检测插件更新
	 */
	public static void updatePlugin(
			final Context context, 
			String id,
			String versionId,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("appKey", AuthorizeUtil.getAppKey(context));
			JSONObject data = new JSONObject();
			// versionId is sent under the key "version".
			data.put("id", id);
			data.put("version", versionId);
			
			params.put("data", data);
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

		AsyncClient.post(context, APIConstants.HOST_PLUGINUPDATE, params.toString(), false, true, responseHandler);
	}
	
	/*
	 * 获取元数据，成功后保存到本地
	 */
	public static void getMetaData(
			final Context context, 
			String coid,  
			String provinceId,
			String phoneNumber,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			// The stored metadata version is sent only while both the province and the app version
			// match what was saved with it; otherwise "0" is sent. For example, stored province
			// "10" and software "2.1" with the same current values send the stored version, while
			// a current province of "11" sends "0".
			String localProvinceId = MetaDataUtil.getProvinceVersion(context);
			String softVersion = DeviceUtil.getSoftVersion(context, true);
			String localSoftVersion = MetaDataUtil.getSoftwareVersion(context);
			// provinceId must not be null: equals on it would throw, which is caught and reported
			// as "params error".
			if (provinceId.equals(localProvinceId) && softVersion.equals(localSoftVersion)) {
				params.put("version", MetaDataUtil.getVersion(context));
			} else {
				params.put("version", "0");
			}
			params.put("softwareVersion", softVersion);
			params.put("osVersion", DeviceUtil.getOsVersionInMetaData(context));
			// When coid is empty the value is null, and JSONObject.put with null removes the key,
			// so "coid" is absent from the body; a non-empty coid must be valid JSON object text
			// or the JSONObject constructor throws and the request is abandoned.
			params.put("coid", CommonUtil.isEmpty(coid) ? null : new JSONObject(coid));
			params.put("provinceId", provinceId);
			params.put("phoneNumber", phoneNumber);
			params.put("userId", UserIdUtil.getUserId(context));
			params.put("IMSI", DeviceUtil.getIMSI(context));
			params.put("appKey", AuthorizeUtil.getAppKey(context));
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		// The second constructor flag is true here, unlike the handler of any other request in
		// this class.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {
			@Override
			public void onSuccess(JSONObject result) {
				Log.createMETADATALog(result.toString());
				// optString yields an empty string when "type" is missing, so a reply without a
				// type is saved as the new metadata, while one carrying a type is only logged.
				String type = result.optString("type");
				if (CommonUtil.isEmpty(type)) {
					MetaDataUtil.saveMetaData(context, result.toString());
				}
				// The caller always receives the fixed string "update completed", not the JSON
				// reply, whether or not it was saved.
				handler.onComplete("update completed");
			}

			@Override
			public void onFailure(Throwable t, String msg) {
				handler.onError(t, msg);
			}
		};
		
		/*
		 * 保存请求信息
		 */
		Log.createMETADATALog(params.toString());
		
		// The same serialized body that was just logged is what gets posted.
		AsyncClient.post(context, APIConstants.HOST_MetaData, params.toString(), false, true, responseHandler);
	}

	/*
	 * 获取闪屏和垫屏
	 */
	public static void getSplash(
			final Context context,
			String currExcludeId,
			String cityId,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("appKey", AuthorizeUtil.getAppKey(context));
			JSONObject data = new JSONObject();
			data.put("excludeId", currExcludeId);
			// mobileType is the fixed value 2, as in uploadQuestionnaire.
			data.put("mobileType", 2);
			data.put("cityId", cityId);
			params.put("data", data);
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
		
		AsyncClient.post(context, APIConstants.HOST_GETSPLASH, params.toString(), false, true, responseHandler);
	}

	/*
	 * 问卷调查
	 */
	public static void uploadQuestionnaire(
			final Context context, 
			String optionId, 
			String email, 
			String cellPhone, 
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			
			// No appKey is added to this body, and optionId travels under the key "content".
			data.put("uId", LoginUtil.getUID(context));
			data.put("userId", UserIdUtil.getUserId(context));
			data.put("cellPhone", cellPhone);
			data.put("email", email);
			data.put("content", optionId);
			data.put("softVersion", DeviceUtil.getSoftVersion(context, true));
			data.put("mobileType", 2);
			
			params.put("data", data);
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
				APIConstants.HOST_QUESTIONNAIRE, 
				params.toString(), 
				false, 
				true, 
				responseHandler);
	}
	
	/*
	 * 获取广告
	 */
	public static void getAds(
			final Context context,
			JSONArray adCode,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			JSONObject data = new JSONObject();
			// If adCode is null, put removes the key and "data" is sent as an empty object.
			data.put("adCode", adCode);
			
			params.put("data", data);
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
				APIConstants.HOST_GETADS, 
				params.toString(), 
				false, 
				true, 
				responseHandler);
	}
	
	/*
	 * 获取通知
	 */
	public static void getNotice(
			final Context context,
			long startId,
			long limit,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			// The request sends the highest notice id stored so far, which onSuccess below
			// advances.
			params.put("id", StatisticUtil.getNoticeId(context));
			JSONObject page = new JSONObject();
			page.put("start", startId);
			page.put("limit", limit);
			params.put("page", page);
			params.put("userId", UserIdUtil.getUserId(context));
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onFailure(Throwable t, String msg) {
				handler.onError(t, msg);
			} 
			@Override
			public void onSuccess(JSONObject result) {
				try {
					// Only a reply whose "status" is "SUCCESS" updates the stored id; it becomes
					// the largest "id" in "data" and is never lower than the stored value. For
					// example, stored 5 and ids 3, 7, 6 save 7, while stored 9 keeps 9.
					if ("SUCCESS".equals(result.getString("status"))) {
						JSONArray data = result.getJSONArray("data");
						int count = data.length();
						long lastId = StatisticUtil.getNoticeId(context);
						for (int i = 0; i < count; i++) {
							long currId = data.getJSONObject(i).getLong("id");
							if (currId > lastId) {
								lastId = currId;
							}
						}
						StatisticUtil.saveNoticeId(context, lastId);
					}
				} catch (Exception e) {
				} finally {
					// Any exception while reading the reply, such as a missing "status" or an "id"
					// that is not a number, is swallowed, and nothing is saved if it happens
					// before saveNoticeId; the finally block still passes the raw reply to
					// onComplete, so the caller is told of success either way.
					handler.onComplete(result);
				} 
			}
		};
		
		AsyncClient.post(
				context, 
				APIConstants.HOST_GETNOTICE, 
				params.toString(), 
				false,
				true, 
				responseHandler);
	}
	
	/*
	 * 设置日常推送
	 */
	public static void setDailyPush(
			final Context context,
			int startTime,
			int endTime,
			String pushCityId,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			JSONObject pushTime = new JSONObject();
			// The start and end times go under "pushTime" as "t1" and "t2", next to the city id
			// and user id.
			pushTime.put("t1", startTime);
			pushTime.put("t2", endTime);
			params.put("pushTime", pushTime);
			params.put("pushCityId", pushCityId);
			params.put("userId", UserIdUtil.getUserId(context));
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
				APIConstants.HOST_SETDAILYPUSH, 
				params.toString(), 
				false, 
				true, 
				responseHandler);
	}

}
