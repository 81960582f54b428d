/*
 * Wraps the account, portrait, booking and score endpoints of a remote service as static methods
 * that each build a request body, post it through AsyncClient and report back through an
 * AsyncResponseHandler. Most methods read the stored uId, accessToken, groupId and vip from
 * LoginUtil, so they depend on an earlier login or third-party login having passed those values to
 * saveVerification. Logout passes blank values to that same call. Where building the parameters
 * fails, the error goes to handler.onError and nothing is posted. Every response wrapper sends
 * network failures to onError. Login, third-party login and city booking or unbooking also update
 * state through LoginUtil or StatisticUtil before calling onComplete.
 */
package cn.com.dallanor.api;

import android.content.Context;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.http.RequestParams;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.LoginUtil;
import cn.com.dallanor.util.StatisticUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户认证、登录、头像上传
 */
public class UserAPI {
	
	/**
	 * 注销
	 * 
	 * @param context
	 */
	public static void logout(Context context) {
		// Fills the same saveVerification slots that login fills, using empty strings, a null
		// group array and a vip of 0 in place of account data.
		LoginUtil.saveVerification(context, "", "", "", "", null, "", 0L, "", "");
	}
	
	/**
	 * 验证令牌是否过期
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isExpired(Context context) {
		Date date = CommonUtil.Str2Date(LoginUtil.getExpireTime(context));
		// A null date from Str2Date counts as expired, so no token is treated as valid unless its
		// expire time parses.
		if (date == null)
			return true;
		// The token is expired only when the expire instant lies strictly before the current time,
		// so an expire time equal to now or later still counts as valid.
		return date.before(new Date());
	}
	
	
	/**
	 * 注册
	 * 
	 * @param context
	 * @param userName
	 * @param password
	 * @param cellphone
	 * @param email
	 * @param handler
	 */
	public static void register(Context context, String userName, 
			String password, String cellphone, String email, final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("userName", userName);
			params.put("password", password);
			params.put("cellphone", cellphone);
			params.put("email", email);
		} catch (JSONException e) {
			// A failure while filling the JSON body goes to onError, and the method returns before
			// any request is built or posted; the other JSON methods below follow the same
			// pattern.
			handler.onError(e, "params error");
			return;
		}
		
		// The wrapper passes the full JSON response to onComplete and any failure to onError
		// unchanged. Every request in this class uses the same constructor flags.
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
		
		// Posts the serialized JSON string with the same false, true flag pair that every
		// JSON-body post in this file uses.
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/register", params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * 登陆
	 * 
	 * @param context
	 * @param userName
	 * @param password
	 * @param handler
	 */
	public static void login(final Context context, String userName, String password, final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("userName", userName);
			params.put("password", password);
		} catch (JSONException e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				// Unlike the other methods, login hands onComplete the nested result object rather
				// than the whole response, so callers read status and data from it.
				JSONObject result = response.optJSONObject("result");
				try {
					// Credentials are saved only when the status is success, in any letter case.
					// Any other status skips saving, but the finally block still calls onComplete.
					if ("success".equalsIgnoreCase(result.optString("status"))) {
						// The token comes from the top level of the response, while data and
						// expireTime come from inside result. For example, {accessToken:T,
						// result:{status:success, expireTime:E, data:{...}}} saves T with expiry
						// E.
						String accessToken = response.optString("accessToken");
						JSONObject data = result.optJSONObject("data");
						String userName = data.optString("userName");
						String nickName = data.optString("nickName");
						String uId = data.optString("uId");
						// optJSONArray yields null when groupId is absent or is not an array, and
						// optLong below yields 0 when vip is missing.
						JSONArray groupId = data.optJSONArray("groupId");
						String province = data.optString("belongProvince");
						long vip = data.optLong("vip");
						String expireTime = result.optString("expireTime");
						// A password login always stores the fixed app code ForecastApp, whereas
						// thirdPartyLogin picks the code from the provider type.
						LoginUtil.saveVerification(context, accessToken, userName, nickName, uId, 
								groupId, province, vip, expireTime, "ForecastApp");
					}
				} catch (Exception e) {
				} finally {
					// Runs whether or not saving succeeded. If result or data is absent, the
					// exception raised above is swallowed and onComplete receives result as it was
					// read, which may be null.
					handler.onComplete(result);
				}
			}
		};
		
		// Saving happens before onComplete inside the same callback, so on success a caller
		// reading LoginUtil from onComplete already sees the new values.
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/login", params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * 修改密码
	 * 
	 * @param context
	 * @param oldPassword
	 * @param newPassword
	 * @param handler
	 */
	public static void changePassword(Context context, String oldPassword, String newPassword, 
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			params.put("oldPassword", oldPassword);
			params.put("newPassword", newPassword);
			// uId and accessToken come from the values saved at login. The broad Exception catch
			// also covers failures while reading them from LoginUtil.
			params.put("uId", LoginUtil.getUID(context));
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/changePsw", params.toString(), false, true, responseHandler);
	}

	/**
	 * 获取用户信息
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getUserInfo(Context context, final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			// getUserInfo, updateUserInfo and bindingEmail all send the same four identity fields:
			// uId, groupId, vip and accessToken.
			params.put("uId", LoginUtil.getUID(context));
			params.put("groupId", LoginUtil.getGroupId(context));
			params.put("vip", LoginUtil.getVip(context));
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/getInfo", params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * 修改用户信息
	 * 
	 * @param context
	 * @param data
	 * @param handler
	 */
	public static void updateUserInfo(Context context, JSONObject data, 
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("groupId", LoginUtil.getGroupId(context));
			params.put("vip", LoginUtil.getVip(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			// Caller-supplied fields are nested under the data key rather than merged into the top
			// level, so they cannot overwrite the identity fields.
			params.put("data", data);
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/updateInfo", params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * 绑定邮箱
	 * 
	 * @param context
	 * @param email
	 * @param handler
	 */
	public static void bindingEmail(Context context, String email, final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			
			params.put("uId", LoginUtil.getUID(context));
			params.put("groupId", LoginUtil.getGroupId(context));
			params.put("vip", LoginUtil.getVip(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			params.put("email", email);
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/bindingEmail", params.toString(), false, true, responseHandler);
	}
	
	/**
	 * 上传个人头像
	 * 
	 * @param context
	 * @param file
	 * @param suffix
	 * @param handler
	 */
	public static void uploadPortrait(Context context, File file, 
			String suffix, final AsyncResponseHandler handler) {
		// The portrait upload builds RequestParams instead of a JSON string, so the file can
		// travel alongside the other fields.
		RequestParams params = new RequestParams();
		// The portrait endpoints use the lowercase key uid, not the uId used by the account
		// endpoints.
		params.put("uid", LoginUtil.getUID(context));
		params.put("imageSuffix", suffix);
		
		try {
			// Attaching the file throws FileNotFoundException when it cannot be opened. In that
			// case onError is called and no upload is attempted.
			params.put("image", file);
		} catch (FileNotFoundException e) {
			handler.onError(e, "file not found");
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
		
		int suf = CommonUtil.randomInt();
		
		// Uses the RequestParams overload of post, which takes none of the boolean flags the JSON
		// posts pass.
		AsyncClient.post(context, String.format("http://myspace0%s.forecast-service.example/portrait/upload", suf), params, responseHandler);
	}
	
	
	/**
	 * 上传已摆放的头像
	 * 
	 * @param context
	 * @param imageTag 
	 * @param handler
	 */
	public static void uploadLocalPortrait(Context context, String imageTag, 
			final AsyncResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("uid", LoginUtil.getUID(context));
		// Only identifiers are sent and no file is attached, so unlike uploadPortrait there is no
		// FileNotFoundException path.
		params.put("imageTag", imageTag);
		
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
		
		int suf = CommonUtil.randomInt();
		AsyncClient.post(context, String.format("http://myspace0%s.forecast-service.example/portrait/local", suf), params, responseHandler);
	}
	
	/**
	 * 查询个人头像
	 * 
	 * @param context
	 * @param uid
	 * @param handler
	 */
	public static void getPortrait(Context context, String uid, final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			// An empty uid falls back to the logged-in user's stored UID; any other value queries
			// that user's portrait.
			params.put("uid", CommonUtil.isEmpty(uid) ? LoginUtil.getUID(context) : uid);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Only a result of 1 in upload mode is rewritten. Other results or modes are
					// forwarded exactly as received.
					if ("1".equals(response.optString("result")) 
							&& "upload".equalsIgnoreCase(response.optString("mode"))) {  // 如果是upload模式，返回的只有imageName和suffix，需要自己的拼一下
						String name = response.optString("imageName");
						String suffix = response.optString("imageSuffix");
						int randomInt = CommonUtil.randomInt();
						response.put("imageName", String.format("http://myspace0%s.forecast-service.example", randomInt) + "/" + name + "." + suffix);
					}
					handler.onComplete(response);
				} catch (Exception e) {
					// A JSONException from put lands here, so the caller gets onError instead of
					// onComplete for this response.
					handler.onError(e, "parse failed");
				}
			}
			
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
		};
		
		int suf = CommonUtil.randomInt();
		AsyncClient.post(context, String.format("http://myspace0%s.forecast-service.example/portrait/query", suf), params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * 第三方登陆
	 * 
	 * @param context
	 * @param type 1: QQ, 2: 新浪微博, 3: 微信
	 * @param openId
	 * @param accessToken
	 * @param handler
	 */
	public static void thirdPartyLogin(final Context context, final int type, 
			String openId, String accessToken, final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("openId", openId);
			params.put("accessToken", accessToken);
			params.put("type", type);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				try {
					if ("success".equalsIgnoreCase(result.optString("status"))) {
						String accessToken = response.optString("accessToken");
						JSONObject data = result.optJSONObject("data");
						String userName = data.optString("userName");
						String uId = data.optString("uId");
						JSONArray groupId = data.optJSONArray("groupId");
						// Province is read from the key province here, whereas login reads
						// belongProvince.
						String province = data.optString("province");
						long vip = data.optLong("vip");
						String expireTime = result.optString("expireTime");
						// appCode stays empty when type is not 1, 2 or 3, and that empty code is
						// still saved.
						String appCode = "";
						switch(type) {
						case 1:
							appCode = "TencQQ";
							break;
						case 2:
							appCode = "SinaWeibo";
							break;
						case 3:
							appCode = "WeiXin";
							break;
						}
						// No nickname is read on this path, so an empty nickname is stored in its
						// place.
						LoginUtil.saveVerification(context, accessToken, userName, "", uId, groupId, province, vip, expireTime, appCode);
					}
				} catch (Exception e) {
				} finally {
					// As in login, onComplete receives the result object, even when saving failed
					// or result was missing.
					handler.onComplete(result);
				}
			}
		};
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/thirdpartylogin", params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * 同步预订城市
	 * 
	 * @param context
	 * @param cityId
	 */
	public static void bookCity(final Context context, final JSONArray cityId, final AsyncResponseHandler handler) {
		// When CommonUtil.isEmpty rejects the array, no request is sent and onError receives an
		// IllegalArgumentException.
		if (CommonUtil.isEmpty(cityId)) {
			handler.onError(new IllegalArgumentException("params error"), "cityId is null or empty");
			return;
		}
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			params.put("cityId", cityId);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The status here sits at the top level of the response and is compared
					// case-insensitively, unlike login, which reads it under result.
					if ("SUCCESS".equalsIgnoreCase(response.optString("status"))) {
						// The saved booked set changes only after the server confirms. Ids are
						// merged into a HashSet, so duplicates collapse: saved {101} plus
						// [101,102] gives {101,102}.
						HashSet<String> tmp = StatisticUtil.getBookedCityId(context);
						for (int i = 0; i < cityId.length(); i++) {
							tmp.add(cityId.optString(i));
						}
						StatisticUtil.saveBookedCityId(context, tmp);
					}
				} catch (Exception e) {
				} finally {
					// The full response reaches onComplete even when updating the local set threw,
					// because that exception is swallowed.
					handler.onComplete(response);
				}
			}
		};
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/addCity", params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * Sends the same request shape as bookCity, but puts the array under index and keeps no local
	 * copy of what was booked.
	 */
	public static void bookIndex(Context context, JSONArray index, final AsyncResponseHandler handler) {
		if (CommonUtil.isEmpty(index)) {
			handler.onError(new IllegalArgumentException("params error"), "index is null or empty");
			return;
		}
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			params.put("index", index);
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/addIndex", params.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * 取消预订
	 * 
	 * @param context
	 * @param cityId
	 */
	public static void unBookCity(final Context context, final JSONArray cityId, final AsyncResponseHandler handler) {
		if (CommonUtil.isEmpty(cityId)) {
			handler.onError(new IllegalArgumentException("params error"), "cityId is null or empty");
			return;
		}
		
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			params.put("cityId", cityId);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onFailure(Throwable error, String msg) {
				handler.onError(error, msg);
			}
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if ("SUCCESS".equalsIgnoreCase(response.optString("status"))) {
						HashSet<String> tmp = StatisticUtil.getBookedCityId(context);
						for (int i = 0; i < cityId.length(); i++) {
							// Removing ids that were never saved changes nothing: saved {101,102}
							// minus [102,103] gives {101}.
							tmp.remove(cityId.optString(i));
						}
						StatisticUtil.saveBookedCityId(context, tmp);
					}
				} catch (Exception e) {
				} finally {
					handler.onComplete(response);
				}
			}
		};
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/deleteCity", params.toString(), false, true, responseHandler);
	}
	

	/**
	 * Mirrors bookIndex against the delete endpoint and touches no local state.
	 */
	public static void unBookIndex(Context context, JSONArray index, final AsyncResponseHandler handler) {
		if (CommonUtil.isEmpty(index)) {
			handler.onError(new IllegalArgumentException("params error"), "index is null or empty");
			return;
		}
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			params.put("index", index);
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/deleteIndex", params.toString(), false, true, responseHandler);
	}
	
	
	/****************************用户积分相关*****************************/
	/**
	 * 添加积分
	 * 
	 * @param context
	 * @param score
	 * @param comment
	 * @param action
	 * @param handler
	 */
	public static void addScore(Context context, int score, String comment, String action, 
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			// score goes out as a JSON number, and comment and action are passed as given.
			params.put("score", score);
			params.put("comment", comment);
			params.put("action", action);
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/score/add.do", params.toString(), false, true, responseHandler);
	}
		
	/**
	 * 查询用户积分详细
	 * 
	 * @param context
	 * @param start
	 * @param limit
	 * @param handler
	 */
	public static void getScoreHistory(Context context, long start, long limit, 
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			params.put("uId", LoginUtil.getUID(context));
			params.put("accessToken", LoginUtil.getAccessToken(context));
			// start and limit are passed through as numbers with no range check, so paging bounds
			// are left to the server.
			params.put("start", start);
			params.put("limit", limit);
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
		
		AsyncClient.post(context, "http://u1.forecast-service.example/mobile/score/history.do", params.toString(), false, true, responseHandler);
	}

}
