/*
 * Wraps the scene backend in static methods. Each one checks its arguments, builds a request and
 * posts it asynchronously through AsyncClient. The scene and comment uploads send multipart
 * RequestParams with files, while the queries, laud upload and laud inspection send a JSON string
 * body. Every method wraps the caller's AsyncResponseHandler in an anonymous
 * JsonHttpResponseHandler, forwarding success to onComplete and failure to onError. Argument
 * problems are reported through onError instead of being thrown. Most URLs pick their host by
 * formatting CommonUtil.randomInt() into the host name, and getSecne also turns stored file names
 * in its response into full addresses on such hosts.
 */
package cn.com.dallanor.api;

import android.content.Context;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.http.RequestParams;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.LoginUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Production: 功能说明,功能主要实现:</p>
 * <p>1.情景界面的查询条件查询以及图片的上传</p>
 * <p>2.情景具体的评论内容上传以及评论信息查询</p>
 * <p>3.点赞信息的上传以及查询</p>
 * @Package cn.com.dallanor.api
 */
public class SceneAPI {
	
	/**
	 * <p>情景数据的上传，上传图片文件和语音文件</p>
	 * 如果没有语音信息，需要传NULL
	 * @param context 上下文环境
	 * @param extra   情景图片上传的附加信息参数
	 * @param image	     情景图片文件
	 * @param imageSuffix 上传文件格式
	 * @param voice       用户语音文件
	 * @param voiceSuffix 用户语音文件格式
	 * @param handler  回调接口用来处理返回结果
	 */
	public static void uploadScene(final Context context,
			final String extra, File image,
			String imageSuffix, File voice, String voiceSuffix,
			final AsyncResponseHandler handler) {
		// An image is required. A null file, or one whose length() is 0 (which is also what
		// java.io.File returns for a missing file), is rejected before any request is built.
		if(image == null || image.length() == 0){
			handler.onError(new IllegalArgumentException("params error"),"image is null or empty");
			return;
		}
		// Voice is optional, but a voice file must come with a non-empty suffix. A suffix without
		// a voice file passes this check.
		if(voice != null && CommonUtil.isEmpty(voiceSuffix)){
			handler.onError(new IllegalArgumentException("params error"),"voice and voiceSuffix must be set at the same time");
			return;
		}
		RequestParams params = new RequestParams();
		// uid is only added when the login state yields a non-empty value, so uploads without a
		// login omit the field.
		String uid = LoginUtil.getUID(context);//设置用户的UID
		if (!CommonUtil.isEmpty(uid)) {
			params.put("uid", uid);
		}
		params.put("extra", extra);//设置附加信息
		// Both suffixes are put as given, so voiceSuffix may be null when no voice file is
		// attached.
		params.put("voiceSuffix",voiceSuffix);
		params.put("imageSuffix",imageSuffix);
		try {
			// Adding a File can throw FileNotFoundException. A failure on either file aborts the
			// whole upload with a single onError call and no request.
			params.put("image", image);
			if(voice != null){
			   params.put("voice", voice);//音频文件
			}
		} catch (FileNotFoundException e) {
			handler.onError(e, "image or voice not found");
			return;
		}
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		// The host is chosen per call from CommonUtil.randomInt(), so consecutive requests may
		// reach different hosts.
		String url = String.format("http://myspace0%s.dallanor.com.cn/scene/upload", CommonUtil.randomInt());
		AsyncClient.post(context,url,params,responseHandler);
	}
	
	/**
	 * <p>情景图片的查询</p>
	 * @param context  上下文环境
	 * @param uid      用户的UID
	 * @param limit    查询的条数
	 * @param offset   查询的偏移
	 * @param provinceCode     查询的省名称
	 * @param cityCode         查询的市名称
	 * @param handler    回调接口用来处理返回结果
	 */
	public static void getSecne(final Context context, String uid, int limit, String offset,
			String provinceCode, String cityCode,
			final AsyncResponseHandler handler) {
		JSONObject data;
		try {
			//请求参数为json数据
			data = new JSONObject();
			// The query goes as a JSON body. offset is a string passed through unchanged, and the
			// province and city codes are sent under the keys provinceId and cityId.
			data.put("uid", uid);
			data.put("limit", limit);
			data.put("offset", offset);
			data.put("provinceId", provinceCode);
			data.put("cityId", cityCode);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				// Only a result equal to the string "1" triggers the address rewrite below. Any
				// other result goes to onComplete untouched.
				try {
					//result为1时把图片、语音和头像的名称转换为完整地址
                    if("1".equals(response.optString("result"))){
                    	// A missing or empty scenes array skips the loop and still completes with
                    	// the unchanged response.
                    	JSONArray scenes=response.optJSONArray("scenes");
                    	 if(scenes !=null&&scenes.length()!=0){
                         	 for (int i = 0; i < scenes.length(); i++) {
							 // Entries are edited in place, so the handler receives the same
							 // response object carrying the rewritten values.
							 JSONObject scene=scenes.optJSONObject(i);
                             String imageName=scene.optString("imageName");
                             String imageSuffix = scene.optString("imageSuffix");
              	             // imageName becomes host/name.suffix, with a fresh random host for
              	             // each scene. For name abc and suffix jpg the address ends in
              	             // /abc.jpg.
              	             scene.put("imageName", String.format("http://myspace0%s.dallanor.com.cn", CommonUtil.randomInt())+"/"+imageName+"."+imageSuffix);
                             String voiceName=scene.optString("voiceName");
                             // Scenes without a voice keep their empty voiceName. Voice files are
                             // addressed under a /voice/ path on a random host.
                             if(!CommonUtil.isEmpty(voiceName)){
                             String voiceSuffix = scene.optString("voiceSuffix");
                             scene.put("voiceName",String.format("http://myspace0%s.dallanor.com.cn/voice/", CommonUtil.randomInt())+voiceName+"."+voiceSuffix);
                             }
                             JSONObject memberInfo=scene.optJSONObject("memberInfo");
                             if(memberInfo!=null){
                            	// icon is stored as a JSON string rather than an object, so it is
                            	// parsed here. Malformed text throws JSONException, which reaches
                            	// onError("parse failed"), and onComplete is never called, even
                            	// for scenes already rewritten.
                            	String icon= memberInfo.optString("icon");//会员信息
                             if(!CommonUtil.isEmpty(icon)){
                            	 JSONObject iconObj=new JSONObject(icon);
                            	  String imageIconName= iconObj.optString("imageName");
                                  String imageIconSuffix = iconObj.optString("imageSuffix");
                                  // The icon field is overwritten with the composed address,
                                  // replacing the original JSON string.
                                  memberInfo.put("icon",String.format("http://myspace0%s.dallanor.com.cn", CommonUtil.randomInt())+"/"+imageIconName+"."+imageIconSuffix);
                             }
                             }
                         }
                       }
                       handler.onComplete(response);
                    }else{
                    	handler.onComplete(response);
                    }
				} catch(JSONException e){
					handler.onError(e,"parse failed");
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		String url = String.format("http://myspace0%s.dallanor.com.cn/scene/query", CommonUtil.randomInt());
		AsyncClient.post(context, url, data.toString(), false, true, responseHandler);
	}
	
	
	/**
	 * <p>情景评论的上传，评论类别分文字和语音</p>
	 * 如果是文字类型评论，则voice，voiceSuffix 是null</p>
	 * @param context     Android上下文
	 * @param imageName   情景图片的名称
     * @param commentType 评论的类型
     * @param content     评论的具体文字
     * @param voice       用户语音
     * @param voiceSuffix 语音文件的后缀
     * @param extra       评论的备注
     * @param handler     回调接口
	 */
	public static void uploadComment(final Context context,
			final String imageName, final String commentType,
			final String content, File voice,String voiceSuffix,
			final String extra, final AsyncResponseHandler handler) {
		// What is validated depends on commentType. Text comments need non-empty content, voice
		// comments need both a file and a suffix, and any other type value passes unchecked.
		if ("text".equals(commentType) && CommonUtil.isEmpty(content)) {
			handler.onError(new IllegalArgumentException("params error"),
					"content is null or empty");
			return;
		}
		if ("voice".equals(commentType) && (voice == null || CommonUtil.isEmpty(voiceSuffix))) {
			handler.onError(new IllegalArgumentException("params error"),
					"voice or voiceSuffix is null or empty");
			return;
		}
		RequestParams params = new RequestParams();
		// Unlike uploadScene, uid is put here even when the login state returns an empty value.
		params.put("uid", LoginUtil.getUID(context));
		params.put("imageName", imageName);
		params.put("commentType", commentType);
		params.put("content", content);
		params.put("voiceSuffix", voiceSuffix);
		params.put("extra", extra);
		// A voice file is attached whenever one is present, even for a text comment.
		if(voice !=null){
				try {
					params.put("voice", voice);
				} catch (FileNotFoundException e) {
					handler.onError(e, "voice not found");
					return;
				}
		}
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		String url = String.format("http://myspace0%s.dallanor.com.cn/comment/upload", CommonUtil.randomInt());
		AsyncClient.post(context,url,params,responseHandler);
	}
	
	/**
	 * <p>情景评论的查询</p>
	 * @param context     Android上下文
	 * @param imageName   情景图片的名称
	 * @param limit       查询的条数
	 * @param offset      查询的偏移
	 * @param handler     回调接口
	 */
	public static void getComment(final Context context,
			final String imageName, int limit,String offset,
			final AsyncResponseHandler handler) {
		JSONObject data;
		try {
			data = new JSONObject();
			// Paging uses a numeric limit and a string offset, as in getSecne. The response is
			// passed through without any rewriting.
			data.put("imageName", imageName);
			data.put("limit", limit);
			data.put("offset", offset);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		String url = String.format("http://myspace0%s.dallanor.com.cn/comment/query", CommonUtil.randomInt());
		AsyncClient.post(context, url, data.toString(), false, true, responseHandler);
	}
	
	/**
	 * <p>查询情景界面的热门评论</p>
	 * @param context Android上下文
	 * @param imageNames  情景图片的名称集合
	 * @param handler   回调接口用于处理返回结果
	 */
	public static void getComments(final Context context, JSONArray imageNames, final AsyncResponseHandler handler){
		// CommonUtil.isEmpty guards the name list, so no request is sent for an empty set of
		// images.
		if (CommonUtil.isEmpty(imageNames)) {
			handler.onError(new IllegalArgumentException("params error"),
					"imageNames is null or empty");
			return;
		}
		JSONObject data;
		try {
			
			data =new JSONObject();
			data.put("imageNames", imageNames);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		String url = String.format("http://myspace0%s.dallanor.com.cn/scene/opinionStatistics", CommonUtil.randomInt());
		AsyncClient.post(context, url, data.toString(), false, true, responseHandler);
	}

	/**
	 * <p>点赞数据的上传,也就是点击赞</p>
	 * @param context Android上下文
	 * @param imageName 情景图片的名称
	 * @param handler   回调接口
	 */
	public static void uploadLaud(final Context context, final String imageName, final AsyncResponseHandler handler) {
		JSONObject data;
		try {
			data = new JSONObject();
			// The laud is attributed to the current login UID. imageName is not checked, and
			// org.json's put drops the key when the value is null.
			data.put("uid", LoginUtil.getUID(context));
			data.put("imageName", imageName);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
        
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		String url = String.format("http://myspace0%s.dallanor.com.cn/laud/upload", CommonUtil.randomInt());
		AsyncClient.post(context, url, data.toString(), false, true, responseHandler);
	}
	/**
	 * <p>查询情景界面的点赞统计(通过每个imageName和当前的用户名来判断是否情景已经点赞)</p>
	 * @param context Android上下文
	 * @param imageNames  情景图片的名称集合
	 * @param handler   回调接口用于处理返回结果
	 */
	public static void inspectLauded(final Context context, JSONArray imageNames, final AsyncResponseHandler handler){
		if (CommonUtil.isEmpty(imageNames)) {
			handler.onError(new IllegalArgumentException("params error"),
					"imageNames is null or empty");
			return;
		}
		JSONObject data;
		try {
			data =new JSONObject();
			data.put("imageNames", imageNames);
			// The current UID travels with the image names so the server can answer per user for
			// every image in one request.
			data.put("uid", LoginUtil.getUID(context));
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}
        
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				handler.onComplete(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		String url = String.format("http://myspace01.dallanor.com.cn/laud/inspectLauded", CommonUtil.randomInt());
		AsyncClient.post(context, url, data.toString(), false, true, responseHandler);
	
		
	}
	
}
