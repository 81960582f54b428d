/*
 * Holds one city's weather response, parsed from a JSON object whose top-level keys are short
 * codes, and hands parts of it back to callers. parseWeather maps each code to a field, unwrapping
 * the f, j and jn objects into a data array plus a publish time, and reading the fact and air
 * quality publish times out of the l and k objects. The day-based getters return either a whole
 * array or one day of it, the ad getter reorders ads to match requested position ids, and toString
 * rebuilds the same coded layout so a saved string can be parsed again.
 */
package cn.com.dallanor.beans;

import android.content.Context;

import cn.com.dallanor.util.AssetsUtil;
import cn.com.dallanor.util.CommonUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
	private JSONArray timeInfo; // 时间信息
	private JSONObject cityInfo; // 城市信息
	private JSONObject weatherFactInfo; // 实况信息
	private String factTime; // 实况发布时间
	private JSONArray weatherForecastInfo; // 预报信息
	private String forecastTime; // 预报发布时间
	private JSONArray fineForecast; // 精细化预报
	private String fineForecastTime; // 精细化预报发布时间
	private JSONArray hourlyFineForecast; // 逐小时精细化预报
	private String hourlyFineForecastTime; // 逐小时精细化预报发布时间
	private JSONObject indexInfo; // 指数信息
	private JSONArray warningInfo; // 预警信息
	private JSONArray adInfo; // 广告信息
	private JSONObject weatherText; // 文本预报
	private JSONObject airQualityInfo; // 空气质量
	private String airQualityInfoTime; // 空气质量发布时间
	private JSONArray pastTemperature; // 温度变化
	private JSONArray hourlyFineForecast2; // 逐小时精细化预报
	private JSONArray airQualityForecast; // 空气质量预报

	// 获取天气基本信息
	public JSONArray getTimeInfo(final int days) {
		// days follows getJsonArrayFromDay: 0 for the whole array, n for only the n-th entry.
		return getJsonArrayFromDay(days, timeInfo);
	}

	public JSONObject getCityInfo() {
		return cityInfo;
	}

	public JSONObject getWeatherFactInfo() {
		return weatherFactInfo;
	}

	public JSONArray getWeatherForecastInfo(final int days) {
		return getJsonArrayFromDay(days, weatherForecastInfo);
	}

	public JSONArray getIndexInfo(final Context context, String[] indexGroup,
			String type) {
		// Selecting and shaping the index entries is left to AssetsUtil, which receives the whole
		// stored index object.
		return AssetsUtil.getIndexInfo(context, indexGroup, indexInfo, type);
	}

	public JSONArray getWarningInfo() {
		return warningInfo;
	}

	public JSONArray getAdInfo(String[] positionId) {
		// Ads are matched on their a1 entry against the requested position ids.
		return getJsonArrayFromArray("a1", positionId, adInfo);
	}

	public JSONObject getWeatherText() {
		return weatherText;
	}

	public JSONArray getFineForecast() {
		return fineForecast;
	}

	public JSONArray getHourlyFineForecast() {
		return hourlyFineForecast;
	}

	public JSONArray getHourlyFineForecast2() {
		return hourlyFineForecast2;
	}

	public JSONObject getAirQualityInfo() {
		return airQualityInfo;
	}

	public JSONArray getPastTemperature() {
		return pastTemperature;
	}

	public JSONArray getAirQualityForecast() {
		return airQualityForecast;
	}

	// 获取发布时间
	public String getFactTime() {
		return factTime;
	}

	public String getForecastTime() {
		return forecastTime;
	}

	public String getFineForecastTime() {
		return fineForecastTime;
	}

	public String getHourlyFineForecastTime() {
		return hourlyFineForecastTime;
	}

	public String getAirQualityInfoTime() {
		return airQualityInfoTime;
	}

	public void setTimeInfo(JSONArray timeInfo) {
		this.timeInfo = timeInfo;
	}

	public void setCityInfo(JSONObject cityInfo) {
		this.cityInfo = cityInfo;
	}

	public void setWeatherFactInfo(JSONObject weatherFactInfo) {
		this.weatherFactInfo = weatherFactInfo;
	}

	public void setWeatherForecastInfo(JSONArray weatherForecastInfo) {
		this.weatherForecastInfo = weatherForecastInfo;
	}

	public void setIndexInfo(JSONObject indexInfo) {
		this.indexInfo = indexInfo;
	}

	public void setWarningInfo(JSONArray warningInfo) {
		this.warningInfo = warningInfo;
	}

	public void setAdInfo(JSONArray adInfo) {
		this.adInfo = adInfo;
	}

	public void setWeatherText(JSONObject weatherText) {
		this.weatherText = weatherText;
	}

	public void setFineForecast(JSONArray fineForecast) {
		this.fineForecast = fineForecast;
	}

	public void setHourlyFineForecast(JSONArray hourlyFineForecast) {
		this.hourlyFineForecast = hourlyFineForecast;
	}

	public void setHourlyFineForecast2(JSONArray hourlyFineForecast2) {
		this.hourlyFineForecast2 = hourlyFineForecast2;
	}

	public void setAirQualityInfo(JSONObject airQualityInfo) {
		this.airQualityInfo = airQualityInfo;
	}

	public void setPastTemperature(JSONArray pastTemperature) {
		this.pastTemperature = pastTemperature;
	}

	public void setAirQualityForecast(JSONArray airQualityForecast) {
		this.airQualityForecast = airQualityForecast;
	}

	public void setFactTime(String factTime) {
		this.factTime = factTime;
	}

	public void setForecastTime(String forecastTime) {
		this.forecastTime = forecastTime;
	}

	public void setFineForecastTime(String fineForecastTime) {
		this.fineForecastTime = fineForecastTime;
	}

	public void setHourlyFineForecastTime(String hourlyFineForecastTime) {
		this.hourlyFineForecastTime = hourlyFineForecastTime;
	}

	public void setAirQualityInfoTime(String airQualityInfoTime) {
		this.airQualityInfoTime = airQualityInfoTime;
	}

	// 根据天数取出信息（0为全部，否则取第days项）
	private JSONArray getJsonArrayFromDay(final int days, JSONArray dataArray) {
		if (CommonUtil.isEmpty(dataArray) || days < 0)
			return null; // 没数据就没必要解析了
		// Returns the stored array itself, not a copy, so a caller that changes it changes this
		// object.
		if (days == 0)
			return dataArray;

		// days counts from 1: days 3 wraps dataArray[2] in a new one-item array.
		JSONArray newArray = new JSONArray();
		try {
			// A days past the end makes get throw and a non-object element fails the cast; both
			// end in null.
			newArray.put((JSONObject) dataArray.get(days - 1));
		} catch (Exception e) {
			return null;
		}
		return newArray;
	}

	// 根据key值从数组中取出item（仅考虑全JSONArray的情况）
	private JSONArray getJsonArrayFromArray(String key, String[] id,
			JSONArray dataArray) {
		if (CommonUtil.isEmpty(id) || CommonUtil.isEmpty(dataArray))
			return null; // 没数据就没必要解析了

		int length = dataArray.length();
		int idLength = id.length;
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		try {
			// Maps each item's key value to its index. When two items share a value the later
			// index wins, and items without the key all map under the empty string.
			for (int i = 0; i < length; i++) {
				JSONObject obj = (JSONObject) dataArray.get(i);
				map.put(obj.optString(key), i);
			}
		} catch (Exception e) {
			return null;
		}
		JSONArray newArray = new JSONArray();
		try {
			// The result has exactly one entry per requested id, in request order, with an empty
			// object for an unmatched id so positions stay aligned. Example: ids [x, y] where only
			// y is found, at index 3, give [{}, dataArray[3]].
			for (int i = 0; i < idLength; i++) {
				String id_ = id[i];
				if (map.containsKey(id_)) {
					JSONObject obj = (JSONObject) dataArray.get(map
							.get(id_));
					newArray.put(obj);
				} else {
					newArray.put(new JSONObject());
				}

			}
		} catch (Exception e) {
			return null;
		}
		return newArray;
	}

	/**
	 * Returns null only for null input. Any missing code leaves its field null; a publish time
	 * becomes an empty string only when its enclosing object exists but lacks the time entry.
	 */
	public static Weather parseWeather(JSONObject weatherObj) {
		if (weatherObj == null) {
			return null;
		}
		Weather weather = new Weather();
		weather.setTimeInfo(weatherObj.optJSONArray("t"));
		weather.setCityInfo(weatherObj.optJSONObject("c"));
		weather.setWeatherFactInfo(weatherObj.optJSONObject("l"));
		weather.setIndexInfo(weatherObj.optJSONObject("i"));
		weather.setWarningInfo(weatherObj.optJSONArray("w"));
		weather.setAdInfo(weatherObj.optJSONArray("a"));
		weather.setWeatherText(weatherObj.optJSONObject("r"));
		weather.setAirQualityInfo(weatherObj.optJSONObject("k"));
		weather.setPastTemperature(weatherObj.optJSONArray("p"));
		weather.setHourlyFineForecast2(weatherObj.optJSONArray("jh"));
		weather.setAirQualityForecast(weatherObj.optJSONArray("kf"));

		// f, j and jn each wrap a data array and a publish time; when the wrapper is missing both
		// fields stay null.
		JSONObject obj = weatherObj.optJSONObject("f");
		if (obj != null) {
			weather.setWeatherForecastInfo(obj.optJSONArray("f1"));
			weather.setForecastTime(obj.optString("f0"));
		}

		obj = weatherObj.optJSONObject("j");
		if (obj != null) {
			weather.setFineForecast(obj.optJSONArray("j1"));
			weather.setFineForecastTime(obj.optString("j0"));
		}

		obj = weatherObj.optJSONObject("jn");
		if (obj != null) {
			weather.setHourlyFineForecast(obj.optJSONArray("j1"));
			weather.setHourlyFineForecastTime(obj.optString("j0"));
		}

		// The l object already filled weatherFactInfo above and also supplies factTime from its l7
		// entry; k likewise gives airQualityInfoTime from k4.
		obj = weatherObj.optJSONObject("l");
		if (obj != null) {
			weather.setFactTime(obj.optString("l7"));
		}

		obj = weatherObj.optJSONObject("k");
		if (obj != null) {
			weather.setAirQualityInfoTime(obj.optString("k4"));
		}

		return weather;
	}

	/**
	 * Text that is not valid JSON is caught here and reaches the overload as null, so the result
	 * is null.
	 */
	public static Weather parseWeather(String data) {
		JSONObject weatherObj = null;
		try {
			weatherObj = new JSONObject(data);
		} catch (JSONException e) {
		}
		return parseWeather(weatherObj);
	}

	@Override
	public String toString() {
		// Null fields are dropped by org.json put, but the f, j and jn wrappers are always
		// written, so a forecast with no data comes back from parseWeather as null data with an
		// empty-string time.
		JSONObject weatherObj = new JSONObject();
		try {
			weatherObj.put("t", timeInfo);
			weatherObj.put("c", cityInfo);
			// factTime and airQualityInfoTime are not written separately; parsing recovers them
			// from inside the l and k objects.
			weatherObj.put("l", weatherFactInfo);
			weatherObj.put("i", indexInfo);
			weatherObj.put("w", warningInfo);
			weatherObj.put("a", adInfo);
			weatherObj.put("r", weatherText);
			weatherObj.put("k", airQualityInfo);
			weatherObj.put("p", pastTemperature);
			weatherObj.put("jh", hourlyFineForecast2);
			weatherObj.put("kf", airQualityForecast);

			JSONObject obj = new JSONObject();
			obj.put("f1", weatherForecastInfo);
			obj.put("f0", forecastTime);
			weatherObj.put("f", obj);

			obj = new JSONObject();
			obj.put("j1", fineForecast);
			obj.put("j0", fineForecastTime);
			weatherObj.put("j", obj);

			obj = new JSONObject();
			obj.put("j1", hourlyFineForecast);
			obj.put("j0", hourlyFineForecastTime);
			weatherObj.put("jn", obj);

		} catch (JSONException e) {
		}

		return weatherObj.toString();
	}
}
