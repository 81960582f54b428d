/*
 * Groups the weather client's network calls and a few local lookups as static methods. Network
 * methods build a URL or JSON body, send it through AsyncClient and pass results to the caller's
 * AsyncResponseHandler: raw JSON for most endpoints, and parsed Weather or WeatherMedia objects
 * for the forecast calls. All forecast calls pass through getDateByAuthorize and runMethod, which
 * choose a base URL and a single- or multi-city fetch from a method-name string. Side effects go
 * to shared singletons: UserData records viewed cities and the located position, and UserIdUtil
 * stores a user id that getGeo fetches on demand.
 */
package cn.com.dallanor.api;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.com.dallanor.beans.UserData;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.beans.WeatherMedia;
import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.AsyncHttpResponseHandler;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.http.ZipFilesHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.AssetsUtil;
import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.Base64Encoder;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.DecStr;
import cn.com.dallanor.util.StatisticUtil;
import cn.com.dallanor.util.UserIdUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherAPI {

	public static final String VERSION = "ChinaWeatherAPI_Android_2.6.8";

	/**
	 * 
	 * api-接口，城市，年，月的黄历数据的获取
	 */
	public static void getAlmanac(Context context, String cityId, String year,
			String month, final AsyncResponseHandler handler) {

		// Builds calendar/{cityId}/{year}/{month}.htm from the raw arguments with no encoding or
		// validation.
		StringBuffer url = new StringBuffer();
		url.append("http://data.forecastnet.example/calendar/");
		url.append(cityId);
		url.append("/");
		url.append(year);
		url.append("/");
		url.append(month);
		url.append(".htm");

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, true) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);
	}

	public static void searchCity(Context context, String nameZh,
			String nameEn, String areaid, String postCode, String telcode,
			String keyWord, int start, int limit,
			final AsyncResponseHandler handler) {

		JSONObject paramsJSON = null;
		try {
			// The body shape is
			// {"condition":{nameZh,nameEn,areaId,postCode,telCode,keyWord},"pagination":{start,limit},"appKey":...};
			// the areaid and telcode arguments are sent as areaId and telCode.
			paramsJSON = new JSONObject();
			JSONObject conditionJSON = new JSONObject();
			conditionJSON.put("nameZh", nameZh);
			conditionJSON.put("nameEn", nameEn);
			conditionJSON.put("areaId", areaid);
			conditionJSON.put("postCode", postCode);
			conditionJSON.put("telCode", telcode);
			conditionJSON.put("keyWord", keyWord);

			JSONObject paginationJSON = new JSONObject();
			paginationJSON.put("start", start);
			paginationJSON.put("limit", limit);

			paramsJSON.put("condition", conditionJSON);
			paramsJSON.put("pagination", paginationJSON);
			paramsJSON.put("appKey",
					AuthorizeUtil.getAppKey(context));
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		// Posted as a JSON string with the flags false,true, the same pair getUserId uses against
		// the app service.
		AsyncClient.post(context, "http://app.forecastnet.example/area/search",
				paramsJSON.toString(), false, true, responseHandler);
	}

	public static void searchArea(Context context, String nameZh,
			String nameEn, String areaid, String postCode, String telcode,
			String keyWord, int start, int limit,
			final AsyncResponseHandler handler) {

		// Builds the same condition and pagination body as searchCity but without appKey.
		JSONObject paramsJSON = null;
		try {
			paramsJSON = new JSONObject();

			JSONObject conditionJSON = new JSONObject();
			conditionJSON.put("nameZh", nameZh);
			conditionJSON.put("nameEn", nameEn);
			conditionJSON.put("areaId", areaid);
			conditionJSON.put("postCode", postCode);
			conditionJSON.put("telCode", telcode);
			conditionJSON.put("keyWord", keyWord);

			JSONObject paginationJSON = new JSONObject();
			paginationJSON.put("start", start);
			paginationJSON.put("limit", limit);

			paramsJSON.put("condition", conditionJSON);
			paramsJSON.put("pagination", paginationJSON);
		} catch (Exception e) {
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		AsyncClient.post(context, "http://app.forecastnet.example/second/area/town/search.do",
				paramsJSON.toString(), false, true, responseHandler);
	}

	@SuppressLint("SimpleDateFormat")
	public static void getGeo(final Context context, String longitude,
			String latitude, final AsyncResponseHandler handler) {
		// When no user id is stored yet, getUserId starts its own request, but it is not awaited.
		// This lookup goes ahead without it, and the id is only saved for later calls.
		if (CommonUtil.isEmpty(UserIdUtil.getUserId(context))) {
			getUserId(context);
		}

		String url = null;
		try {
			// date is local time to the second in yyyyMMddHHmmss form, so both the URL and its
			// signature change every second.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String date = dateFormat.format(new Date());

			String appKey = "YOUR_GEO_APP_ID";

			String baseUrl = "http://geoload.skycast.example/ag9/?lon=%s&lat=%s&date=%s&appid=%s";

			// the signature covers the full app id, the request only carries its first six chars
			String key = Base64Encoder.encode(DecStr.getSignature(String.format(
					baseUrl, longitude, latitude, date, appKey)));
			// The key parameter is appended after formatting, so it is not part of the text that
			// was signed.
			url = String.format(baseUrl, longitude, latitude, date,
					appKey.substring(0, 6)) + "&key=" + key;
		} catch (Exception e) {
			// Any failure while building the signed URL reaches the caller as onError with a null
			// message, and nothing is requested.
			handler.onError(e, null);
			return;
		}

		JsonHttpResponseHandler httpResponseHandler = new JsonHttpResponseHandler(
				false, false) {

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}

			@Override
			public void onSuccess(JSONObject info) {
				try {
					// Only a status of "0", in any case, triggers the location update; any other
					// status still reaches onComplete with the raw response.
					if ("0".equalsIgnoreCase(info.optString("status"))) {
						JSONObject geoJSON = info.optJSONObject("geo");
						String id = geoJSON.optString("id");
						// The location combines the request's own coordinates with the id the
						// server returned under geo.
						JSONObject location = StatisticUtil.getLocation(
								longitude, latitude, id);
						UserData.getInstance(context).setLocation(location);
					}
				} catch (Exception e) {

				} finally {
					// Because of finally, onComplete always gets the raw response, even when the
					// update throws (for example when geo is absent and geoJSON is null); such
					// exceptions are dropped.
					handler.onComplete(info);
				}
			}
		};

		AsyncClient.get(context, url, httpResponseHandler);
	}

	public static void getGeoByIp(final Context context,
			final AsyncResponseHandler handler) {
		JsonHttpResponseHandler httpResponseHandler = new JsonHttpResponseHandler(
				true, false) {

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}

			@Override
			public void onSuccess(JSONObject info) {
				try {
					// optString gives an empty string when cityId is absent, and an IP lookup has
					// no coordinates, so empty strings are passed for both.
					String id = info.optString("cityId");
					JSONObject location = StatisticUtil.getLocation("", "", id);
					UserData.getInstance(context).setLocation(location);
				} catch (Exception e) {

				} finally {
					// As in getGeo, the caller receives the raw response even if saving the
					// location threw.
					handler.onComplete(info);
				}
			}
		};

		AsyncClient.get(context, "http://geoip.forecastnet.example/g/ChinaWeather.php", httpResponseHandler);
	}

	/**
	 * 获得历史天气
	 * 
	 * @param context
	 * @param cityId
	 * @param packageName
	 * @param handler
	 */
	public static void getHistoryWeather(Context context, String cityId,
			String packageName, final AsyncResponseHandler handler) {
		// Builds cityclimate/{packageName}/{cityId}.html on the fixed data host.
		StringBuffer url = new StringBuffer();
		url.append("http://data.skycast.example/cityclimate/");
		url.append(packageName);
		url.append("/");
		url.append(cityId);
		url.append(".html");

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, true) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		AsyncClient.get(context, url.toString(), responseHandler);
	}

	/**
	 * 热炒城市获取(广告)
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getHotCity(Context context,
			final AsyncResponseHandler handler) {
		JsonHttpResponseHandler httpResponseHandler = new JsonHttpResponseHandler(
				true, true) {

			@Override
			public void onSuccess(JSONArray cities) {
				// This endpoint returns a top-level JSON array, so the JSONArray overload of
				// onSuccess is overridden instead of the JSONObject one.
				handler.onComplete(cities);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};
		AsyncClient.get(context, "http://data.skycast.example/adidata/hotcity.html", httpResponseHandler);
	}

	public static void getNewsList(Context context, String packageName,
			String cityId, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		// The list is keyed by city id, while getNewsContent uses the same adinews/{packageName}/
		// path keyed by a news id.
		url.append("http://data.forecastnet.example/adinews/");
		url.append(packageName);
		url.append("/");
		url.append(cityId);
		url.append(".html");

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, true) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		AsyncClient.get(context, url.toString(), responseHandler);
	}

	public static void getNewsContent(Context context, String packageName,
			String newsId, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		url.append("http://data.forecastnet.example/adinews/");
		url.append(packageName);
		url.append("/");
		url.append(newsId);
		url.append(".html");

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, true) {

			@Override
			public void onSuccess(JSONObject obj) {
				handler.onComplete(obj);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		AsyncClient.get(context, url.toString(), responseHandler);
	}

	/**
	 * 获取单个城市的天气信息
	 * 
	 * @param context
	 * @param cityId
	 * @param packageName
	 * @param handler
	 */
	public static void getWeather(Context context, String cityId,
			String packageName, final AsyncResponseHandler handler) {

		// The single id is wrapped in a list because runMethod takes a list for every method; the
		// single-city branches read only element 0.
		List<String> cityIdsTemp = new ArrayList<String>();
		cityIdsTemp.add(cityId);

		getDateByAuthorize(context, "Weather", cityIdsTemp, packageName,
				handler);
	}

	public static void getWeather2(Context context, String cityId,
			String packageName, final AsyncResponseHandler handler) {

		List<String> cityIdsTemp = new ArrayList<String>();
		cityIdsTemp.add(cityId);

		// Weather2 differs from Weather only in the base URL that runMethod picks.
		getDateByAuthorize(context, "Weather2", cityIdsTemp, packageName,
				handler);

	}

	/**
	 * 获取城市天气信息列表
	 * 
	 * @param context
	 * @param cityIds
	 * @param packageName
	 * @param handler
	 */
	public static void getWeathers(Context context, List<String> cityIds,
			String packageName, final AsyncResponseHandler handler) {
		// With "Weathers" the whole list is fetched in one combined request rather than one
		// request per city.
		getDateByAuthorize(context, "Weathers", cityIds, packageName, handler);
	}

	public static void getWeathers2(Context context, List<String> cityIds,
			String packageName, final AsyncResponseHandler handler) {
		getDateByAuthorize(context, "Weathers2", cityIds, packageName, handler);
	}

	/**
	 * 获得城市天气广告
	 * 
	 * @param context
	 * @param cityId
	 * @param packageName
	 * @param handler
	 */
	public static void getWeatherMedia(Context context, String cityId,
			String packageName, final AsyncResponseHandler handler) {

		List<String> cityIdsTemp = new ArrayList<String>();
		cityIdsTemp.add(cityId);

		getDateByAuthorize(context, "WeatherMedia", cityIdsTemp, packageName,
				handler);
	}

	/**
	 * Fetches serverApiURL + packageName/cityId.html, parses it into a Weather and records the
	 * city in UserData before calling onComplete. If parsing fails, the caller gets onError "parse
	 * failed" and the city is not recorded.
	 */
	private static void getWeatherFromService(final Context context,
			String serverApiURL, final String cityId, String packageName,
			final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		url.append(serverApiURL);
		url.append(packageName);
		url.append("/");
		url.append(cityId);
		url.append(".html");
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {
			// retried belongs to this handler instance, so each getWeatherFromService call allows
			// at most one retry.
			private boolean retried;

			@Override
			public void onSuccess(JSONObject obj) {

				try {
					Weather weather = Weather.parseWeather(obj);

					UserData.getInstance(context).addViewedCityId(cityId);

					handler.onComplete(weather);

				} catch (Exception e) {
					handler.onError(e, "parse failed");
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				// The caller's onError fires on every failure, including the first, so a caller
				// may see onError and later an onComplete from the retry.
				handler.onError(e, error);
				// cancel pending requests and retry once with the same handler
				if (!retried) {
					retried = true;
					AsyncClient.cancel(context, true);
					// The retry reuses this handler, so a second failure finds retried already set
					// and does not request again.
					AsyncClient.get(context, url.toString(), this);
				}
			}
		};

		AsyncClient.get(context, url.toString(), responseHandler);
	}

	private static void getWeathersFromService(final Context context,
			String serverApiURL, final List<String> cityIds,
			String packageName, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		url.append(serverApiURL);
		// The "??" form joins several city files into one request: for base B, package p and ids
		// a,b the URL is B??p/a.html,p/b.html, and an empty list leaves just B??.
		url.append("??");
		int size = cityIds.size();
		for (int i = 0; i < size; i++) {
			url.append(packageName);
			url.append("/");
			url.append(cityIds.get(i));
			url.append(".html");
			// The comma goes only between entries, never after the last one.
			if (i < size - 1) {
				url.append(",");
			}
		}

		ZipFilesHttpResponseHandler responseHandler = new ZipFilesHttpResponseHandler(
				true, true) {

			@Override
			public void onSuccess(List<String> zipFile) {
				try {
					// A null result still completes; the cast on null selects the List overload of
					// onComplete.
					if (zipFile != null) {
						List<Weather> weathers = new ArrayList<Weather>();

						for (String obj : zipFile) {
							weathers.add(Weather.parseWeather(obj));
						}

						UserData userData = UserData.getInstance(context);
						// Cities are recorded only after every entry has parsed, so one bad entry
						// sends onError and records none of them.
						for (String cityId : cityIds) {
							userData.addViewedCityId(cityId);
						}

						handler.onComplete(weathers);
					} else {
						handler.onComplete((List<Weather>) null);
					}
				} catch (Exception e) {
					handler.onError(e, "parse failed");
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}

		};

		AsyncClient.get(context, url.toString(), responseHandler);
	}

	private static void getWeatherMediaFromService(final Context context,
			String cityId, String packageName, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		// Uses its own fixed adisubdata base, since runMethod passes no serverApiURL for
		// WeatherMedia.
		url.append("http://data.skycast.example/adisubdata/");
		url.append(packageName);
		url.append("/");
		url.append(cityId);
		url.append(".html");

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, true) {

			@Override
			public void onSuccess(JSONObject obj) {

				try {
					WeatherMedia weatherMedia = WeatherMedia
							.parseWeatherMedia(obj);
					handler.onComplete(weatherMedia);
				} catch (Exception e) {
					handler.onError(e, "parse failed");
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				handler.onError(e, error);
			}
		};

		AsyncClient.get(context, url.toString(), responseHandler);
	}

	/**
	 * Runs in the background with no callback: a failure to build the body returns silently, and
	 * onFailure is not overridden, so request failures leave no trace.
	 */
	private static void getUserId(final Context context) {

		JSONObject paramsJSON = null;
		try {
			paramsJSON = new JSONObject();
			paramsJSON.put("method", "uuid");
			paramsJSON.put("appKey",
					AuthorizeUtil.getAppKey(context));
		} catch (Exception e) {
			return;
		}

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(
				true, false) {
			@Override
			public void onSuccess(String userId) {
				// A body equal to "error", in any case, is treated as no id; any other string is
				// saved as the user id.
				if (!"error".equalsIgnoreCase(userId)) {
					UserIdUtil.saveUserIdAll(context, userId);
				}
			}
		};

		AsyncClient.post(context, "http://app.forecastnet.example/smartWeather",
				paramsJSON.toString(), false, true, responseHandler);
	}

	/**
	 * Passes straight through to runMethod; no authorization step happens here.
	 */
	private static void getDateByAuthorize(Context context, String method,
			List<String> cityIds, String packageName,
			AsyncResponseHandler handler) {
		runMethod(context, method, cityIds, packageName, handler);
	}

	private static void runMethod(Context context, String method,
			List<String> cityIds, String packageName,
			AsyncResponseHandler handler) {

		// A method name that matches no branch falls through all of them, so no request is made
		// and the handler is never called.
		if (method.equals("Weather")) {
			String serverApiURL = "http://data.skycast.example/cwapidata/";
			getWeatherFromService(context, serverApiURL, cityIds.get(0),
					packageName, handler);

		} else if (method.equals("Weathers")) {
			String serverApiURL = "http://data.skycast.example/cwapidata/";
			getWeathersFromService(context, serverApiURL, cityIds, packageName,
					handler);

		} else if (method.equals("WeatherMedia")) {
			getWeatherMediaFromService(context, cityIds.get(0), packageName,
					handler);

		} else if (method.equals("Weather2")) {
			// The "2" variants reuse the same fetch methods with the cwapidatanew base in place of
			// cwapidata.
			String serverApiURL = "http://data.skycast.example/cwapidatanew/";
			getWeatherFromService(context, serverApiURL, cityIds.get(0),
					packageName, handler);

		} else if (method.equals("Weathers2")) {
			String serverApiURL = "http://data.skycast.example/cwapidatanew/";
			getWeathersFromService(context, serverApiURL, cityIds, packageName,
					handler);

		}

	}

	/**
	 * The parse methods are synchronous and return AssetsUtil's result directly, with no handler.
	 */
	public static String parseWarning(Context context, String warningCode) {
		return AssetsUtil.getWarningInfo(context, warningCode);
	}

	public static JSONArray parseAQI(Context context, String aqi) {
		return AssetsUtil.getAQILevelInf(context, aqi);
	}

	public static String parseWeather(Context context, String code,
			String lang) {

		return AssetsUtil.parseWeather(context, code, lang);
	}

	public static String parseWindForce(Context context, String windForce,
			String lang) {

		return AssetsUtil.parseWindForce(context, windForce, lang);
	}

	public static String parseWindDirection(Context context,
			String windDirection, String lang) {
		return AssetsUtil.parseWindDirection(context, windDirection,
				lang);
	}
}
