/*
 * Holds four JSON sub-objects read from the keys "c", "r", "s" and "v" of one JSON document, and
 * writes them back under the same keys in toString. Building from text goes through the String
 * overload of parseWeatherMedia, which hands the parsed object to the JSONObject overload. Bad
 * input gives a null result, not an exception.
 */
package cn.com.dallanor.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * c：城市、r：雷达、s：卫星云图、v：天气视频
 */
public class WeatherMedia {
    private JSONObject cityInfo;
    private JSONObject radarInfo;
    private JSONObject satelliteImageryInfo;
    private JSONObject videoInfo;

    public JSONObject getCityInfo() {
        return cityInfo;
    }

    public JSONObject getRadarInfo() {
        return radarInfo;
    }

    public JSONObject getSatelliteImageryInfo() {
        return satelliteImageryInfo;
    }

    public JSONObject getVideoInfo() {
        return videoInfo;
    }

    public void setCityInfo(JSONObject cityInfo) {
        this.cityInfo = cityInfo;
    }

    public void setRadarInfo(JSONObject radarInfo) {
        this.radarInfo = radarInfo;
    }

    public void setSatelliteImageryInfo(JSONObject satelliteImageryInfo) {
        this.satelliteImageryInfo = satelliteImageryInfo;
    }

    public void setVideoInfo(JSONObject videoInfo) {
        this.videoInfo = videoInfo;
    }

    /**
     * Returns null when jsonStr is null or is not valid JSON, because the JSONException is
     * swallowed and null is passed on.
     */
    public static WeatherMedia parseWeatherMedia(String jsonStr) {
        JSONObject json = null;
        try {
            if (jsonStr != null) {
                json = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {

        }
        return parseWeatherMedia(json);
    }

    /**
     * optJSONObject leaves a field null when its key is missing or holds something other than an
     * object. A null argument gives null, not an empty instance.
     */
    public static WeatherMedia parseWeatherMedia(JSONObject json) {
        WeatherMedia weatherMedia = null;

        if (json != null) {
            weatherMedia = new WeatherMedia();

            weatherMedia.setCityInfo(json.optJSONObject("c"));
            weatherMedia.setRadarInfo(json.optJSONObject("r"));
            weatherMedia.setSatelliteImageryInfo(json.optJSONObject("s"));
            weatherMedia.setVideoInfo(json.optJSONObject("v"));
        }
        return weatherMedia;
    }

    @Override
    public String toString() {
        // org.json's put with a null value stores no key, so fields that are null are left out of
        // the output string.
        JSONObject json = new JSONObject();

        try {
            json.put("c", this.cityInfo);
            json.put("r", this.radarInfo);
            json.put("s", this.satelliteImageryInfo);
            json.put("v", this.videoInfo);
        } catch (JSONException e) {

        }

        return json.toString();
    }

}
