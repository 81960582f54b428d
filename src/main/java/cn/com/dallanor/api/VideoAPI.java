/*
 * Wraps the video service's HTTP endpoints as static, asynchronous calls that report back through
 * a caller-supplied AsyncResponseHandler. Each method builds its request (form params for uploads,
 * a JSON string body for the rest, nothing for the anchor list) and sends it through AsyncClient.
 * A JsonHttpResponseHandler adapter passes a parsed JSONObject to handler.onComplete and a failure
 * to handler.onError. Where a user id is needed it is read from LoginUtil at call time, and no
 * state is kept between calls.
 */
package cn.com.dallanor.api;

import android.content.Context;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.http.RequestParams;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.LoginUtil;

import org.json.JSONObject;

/**
 * http视频接口协议
 *
 */
public class VideoAPI {

	/**
	 * Sends the caller's RequestParams as form params rather than a JSON body, after putting
	 * userId and type into that same object.
	 */
	public static void uploadVideo(Context context, RequestParams params,
			final AsyncResponseHandler handler) {
		String uid = LoginUtil.getUID(context);
		// userId is added only when LoginUtil returns a non-empty id, so uploads made without a
		// login go out without the field.
		if (!CommonUtil.isEmpty(uid))
			params.put("userId", uid);
		// Every upload puts type "2", whatever the caller placed in params beforehand.
		params.put("type", "2"); // 默认类型
		// The two flags are false in every VideoAPI call, whereas WeatherAPI varies them per
		// endpoint.
		AsyncClient.post(context, "http://video.skycast.example/cw-video-f/api/video/upload.do", params,
				new JsonHttpResponseHandler(false, false) {

					@Override
					public void onSuccess(JSONObject obj) {
						handler.onComplete(obj);
					}

					@Override
					public void onFailure(Throwable e, String error) {
						handler.onError(e, error);
					}

				});
	}

	/**
	 * 三、资讯类接口
	 * 
	 * @param context
	 * @param start
	 * @param limit
	 * @param handler
	 */
	public static void getNewVideos(Context context, long start, long limit,
			final AsyncResponseHandler handler) {
		// If building the body throws, the caller gets onError with "params error" and the return
		// stops any request from being sent.
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("start", start);
			params.put("limit", limit);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(false, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		// The body goes out as a JSON string; for start 0 and limit 20 it reads
		// {"start":0,"limit":20}.
		AsyncClient.post(context, "http://video.skycast.example/cw-video-f/api/video/news.do",
				params.toString(), false, false, responseHandler);
	}

	/**
	 * 四、获取视频列表 接口名称：获取视频列表 接口说明：通过类型,范围始末参数获取视频列表 参数格式：JSON 返回格式：JSON 请求方法：post
	 * 
	 * @param context
	 * @param category
	 * @param start
	 * @param limit
	 * @param handler
	 */
	public static void getVideos(Context context, int category, long start,
			long limit, final AsyncResponseHandler handler) {

		// Same shape as getNewVideos plus category, so start 0, limit 10, category 3 gives
		// {"category":3,"start":0,"limit":10}.
		JSONObject paramsJSON = null;
		try {
			paramsJSON = new JSONObject();
			paramsJSON.put("category", category);
			paramsJSON.put("start", start);
			paramsJSON.put("limit", limit);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(false, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		// Despite the list being of videos, this call posts to the anchor.do endpoint.
		AsyncClient.post(context, "http://video.skycast.example/cw-video-f/api/video/anchor.do",
				paramsJSON.toString(), false, false, responseHandler);
	}

	/**
	 * 获取我得视频
	 * 
	 * @param context
	 * @param category
	 * @param start
	 * @param limit
	 * @param handler
	 */
	public static void getMyVideos(Context context, int category, long start,
			long limit, final AsyncResponseHandler handler) {

		JSONObject paramsJSON = null;
		try {
			paramsJSON = new JSONObject();
			// Unlike uploadVideo, userId is put here without checking whether LoginUtil returned
			// an empty id.
			paramsJSON.put("userId", LoginUtil.getUID(context));
			paramsJSON.put("category", category);
			paramsJSON.put("start", start);
			paramsJSON.put("limit", limit);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(false, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		// Posts the same body shape as getVideos plus userId, to normal.do instead of anchor.do.
		AsyncClient.post(context, "http://video.skycast.example/cw-video-f/api/video/normal.do",
				paramsJSON.toString(), false, false, responseHandler);
	}

	/**
	 * 七、抽奖 接口名称：抽奖 接口说明：用户点击抽奖按钮抽奖后调用 参数格式：JSON 返回格式：JSON 请求方法：post
	 * 
	 * @param context
	 * @param handler
	 */
	public static void lottery(Context context,
			final AsyncResponseHandler handler) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			// The only body field is the current user's id from LoginUtil.
			params.put("userId", LoginUtil.getUID(context));
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(false, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		AsyncClient.post(context, "http://video.skycast.example/cw-video-f/api/wish/lottery.do",
				params.toString(), false, false, responseHandler);
	}

	/**
	 * 八、获取主播列表 接口名称：获取主播列表 接口说明：获取点歌所需主播列表 参数格式：JSON 返回格式：JSON 请求方法：get
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getAnchors(Context context,
			final AsyncResponseHandler handler) {

		// No parameters are sent; the handler only forwards the JSON result or the failure.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(false, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		// A plain GET, the only call in this class that does not post.
		AsyncClient.get(context, "http://video.skycast.example/cw-video-f/api/wish/anchors.do",
				responseHandler);
	}

	/**
	 * 接口名称：上传点歌信息 接口说明：用户选定主播点歌后调用 参数格式：JSON 返回格式：JSON 请求方法：post
	 * 
	 * @param context
	 * @param time
	 * @param anchorId
	 * @param from
	 * @param wish
	 * @param toAnchor
	 * @param handler
	 */
	public static void uploadWish(Context context, long time, long anchorId,
			String from, String wish, String toAnchor,
			final AsyncResponseHandler handler) {

		JSONObject params = null;
		try {
			params = new JSONObject();
			// The time argument is sent under the key "id", not "time".
			params.put("id", time);
			params.put("anchorId", anchorId);
			params.put("from", from);
			params.put("wish", wish);
			params.put("toAnchor", toAnchor);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(false, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		// Posts the five-field body built above; a failure to build it has already returned with
		// onError.
		AsyncClient.post(context, "http://video.skycast.example/cw-video-f/api/wish/order.do",
				params.toString(), false, false, responseHandler);
	}
}
