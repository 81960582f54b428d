/*
 * Accumulates usage records in memory, such as page views, ad clicks, shares, dialed numbers,
 * viewed cities and the last location, and turns them into one JSON report together with device,
 * app and login details. getInstance builds a single instance whose device and app fields are read
 * once in setParams. Callers record events through the add and set methods; getStringData then
 * pulls current login, user and booked-city values, derives the out-of-area and cross-country
 * flags, serializes everything and resets the accumulated data so the next report starts empty.
 */
package cn.com.dallanor.beans;

import android.content.Context;

import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.DeviceUtil;
import cn.com.dallanor.util.LoginUtil;
import cn.com.dallanor.util.MetaDataUtil;
import cn.com.dallanor.util.StatisticUtil;
import cn.com.dallanor.util.UserIdUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
	/**
	 * Copied into userdataVersion and sent with every report.
	 */
	private static final String VERSION = "2.2"; // userdata version
	private static UserData instance;
	/**
	 * Click count per ad key; StatisticUtil converts it into the report form when the payload is
	 * built.
	 */
	private HashMap<String, Integer> adClickedInfo;
	private JSONArray calledPhone;
	private JSONObject location;
	private JSONArray pageViewInfo;
	private JSONObject settings;
	private JSONArray sharedInfo;
	private JSONArray userInfo;
	/**
	 * Sets, so viewing the same city twice records it once.
	 */
	private HashSet<String> viewedCityId;
	private HashSet<String> bookedCityId;
	private String provinceVersion;
	/**
	 * Derived in collectData from the viewed cities and location, and put back to false and null
	 * by clearData after each report.
	 */
	private boolean isOtherPlaceSearch;
	private boolean isTransCountrySearch;
	private JSONArray otherPlaceSearchId;
	private JSONObject appTraffic;
	private JSONObject event;

	private String userId;
	private String deviceType;
	private String deviceId;
	private int carrierId;
	private String softwareSrc;
	private String softVersion;
	private String osVersion;
	private String phoneNumber;
	private String libVersion;
	private String userdataVersion;
	private String pushAdd;
	private String certKey;

	private String uId;
	private JSONArray groupId;
	private long vip;
	private String appKey;
	private String accessToken;

	private Context context;

	/**
	 * The context given on the first call is kept for the instance's lifetime; later contexts are
	 * ignored.
	 */
	public static UserData getInstance(Context context) {
		if (instance == null) {
			syncInit(context);
		}
		return instance;
	}

	private static synchronized void syncInit(Context context) {
		if (instance == null) {
			instance = new UserData(context);
		}
	}

	/**
	 * Resets the accumulated data, then reads the device and app fields, which stay fixed
	 * afterwards because clearData only calls init.
	 */
	private UserData(Context context) {
		this.context = context;
		init();
		setParams();
	}

	/**
	 * Shared by the constructor and clearData: collections restart empty while location, settings
	 * and the other single objects go back to null.
	 */
	private void init() {
		adClickedInfo = new HashMap<String, Integer>();
		calledPhone = new JSONArray();
		location = null;
		pageViewInfo = new JSONArray();
		settings = null;
		sharedInfo = new JSONArray();
		userInfo = new JSONArray();
		viewedCityId = new HashSet<String>();
		bookedCityId = new HashSet<String>();
		provinceVersion = null;
		isOtherPlaceSearch = false;
		isTransCountrySearch = false;
		otherPlaceSearchId = null;
		appTraffic = null;
		event = null;
	}

	private void setParams() {
		deviceType = DeviceUtil.getDeviceType();
		deviceId = DeviceUtil.getDeviceId(context);
		carrierId = DeviceUtil.getOperatorId(context);
		softwareSrc = StatisticUtil.getSoftwareSrc(context);
		softVersion = DeviceUtil.getSoftVersion(context, true);
		osVersion = StatisticUtil.getOsVersion();
		phoneNumber = DeviceUtil.getPhoneNumber(context, true);
		libVersion = "ChinaWeatherAPI_Android_2.6.8";
		userdataVersion = VERSION;
		pushAdd = DeviceUtil.getUniqueDeviceId(context);
		appKey = AuthorizeUtil.getAppKey(context);
		certKey = CommonUtil.getPackageName(context);
	}

	public String getUserId() {
		return userId;
	}

	public void addPageViewInfo(JSONObject obj) {
		pageViewInfo.put(obj);
	}

	public void setSettings(JSONObject obj) {
		this.settings = obj;
	}

	public void addViewedCityId(String cityId) {
		viewedCityId.add(cityId);
	}

	// 记录每个广告的点击次数
	public void addAdClickedInfo(String key) {
		// A key not yet seen starts at 0, so its first click stores 1 and a second click stores 2.
		int times = 0;
		if (adClickedInfo.containsKey(key)) {
			times = adClickedInfo.get(key);
		}
		adClickedInfo.put(key, times + 1);
	}

	public void addSharedInfo(JSONObject obj) {
		sharedInfo.put(obj);
	}

	public void setLocation(JSONObject obj) {
		this.location = obj;
	}

	public void addCalledPhone(String phoneNumber) {
		calledPhone.put(phoneNumber);
	}

	public void addUserInfo(JSONObject obj) {
		userInfo.put(obj);
	}

	public void setAppTraffic(JSONObject obj) {
		this.appTraffic = obj;
	}

	public void setEvent(JSONObject obj) {
		this.event = obj;
	}

	private void collectData() {
		// Login and user fields are re-read for every report, so a login or logout since
		// construction shows up in the next payload.
		userId = UserIdUtil.getUserId(context);
		provinceVersion = MetaDataUtil.getProvinceVersion(context);
		uId = LoginUtil.getUID(context);
		groupId = LoginUtil.getGroupId(context);
		vip = LoginUtil.getVip(context);
		accessToken = LoginUtil.getAccessToken(context);
		// Replaced wholesale on each report rather than merged with earlier values.
		bookedCityId = StatisticUtil.getBookedCityId(context);
		// Both flags depend on whatever setLocation last stored, and must be computed after init
		// has reset them.
		setOtherPlaceSearch(viewedCityId, location);
		setTransCountrySearch(location);
		// A non-null object from StatisticUtil is appended after any entries callers added through
		// addUserInfo.
		JSONObject userInfo = StatisticUtil.getUserInfo(context);
		if (userInfo != null) {
			addUserInfo(userInfo);
		}
	}

	private void clearData() {
		init();
	}

	// 浏览过的城市中与定位城市不同的即为异地查询
	private void setOtherPlaceSearch(HashSet<String> viewedCityId,
			JSONObject location) {
		// Nothing is set unless some city was viewed and the location has a cityId. Example:
		// viewed {A, B} with location cityId A gives otherPlaceSearchId [B] and the flag true; if
		// every viewed id is A, the array is empty and the flag stays false.
		if (CommonUtil.isEmpty(viewedCityId) || location == null)
			return;
		String locationCityId = location.optString("cityId");
		if (CommonUtil.isEmpty(locationCityId))
			return;
		otherPlaceSearchId = new JSONArray();
		for (String cityId : viewedCityId) {
			if (!cityId.equals(locationCityId)) {
				isOtherPlaceSearch = true;
				otherPlaceSearchId.put(cityId);
			}
		}
	}

	private void setTransCountrySearch(JSONObject location) {
		if (location == null)
			return;
		// Any countryId other than "101", including a missing one that optString turns into an
		// empty string, marks the search as cross-country.
		if (!"101".equals(location.optString("countryId"))) {
			isTransCountrySearch = true;
		}
	}

	/**
	 * Returns the report as a JSON string, or null if building it throws JSONException.
	 */
	public String getStringData() {
		collectData();
		try {
			JSONObject data = new JSONObject();

			data.put("adClickedInfo",
					StatisticUtil.getAdClickedInfo(adClickedInfo));
			data.put("calledPhone", calledPhone);
			// org.json removes a key whose value is null, so unset fields such as location,
			// settings or userId are left out of the payload rather than written as null.
			data.put("location", location);
			data.put("pageViewInfo", pageViewInfo);
			data.put("settings", settings);
			data.put("sharedInfo", sharedInfo);
			data.put("userInfo", userInfo);
			// The sets are copied into JSON arrays whose element order follows HashSet iteration
			// and is not defined.
			data.put("viewedCityId", new JSONArray(viewedCityId));
			data.put("bookedCityId", new JSONArray(bookedCityId));
			data.put("provinceVersion", provinceVersion);
			data.put("isOtherPlaceSearch", isOtherPlaceSearch);
			data.put("isTransCountrySearch", isTransCountrySearch);
			data.put("otherPlaceSearchId", otherPlaceSearchId);
			data.put("appTraffic", appTraffic);
			data.put("event", event);

			data.put("userId", userId);
			data.put("deviceType", deviceType);
			data.put("deviceId", deviceId);
			data.put("carrierId", carrierId);
			data.put("softwareSrc", softwareSrc);
			data.put("softVersion", softVersion);
			data.put("osVersion", osVersion);
			data.put("phoneNumber", phoneNumber);
			data.put("libVersion", libVersion);
			data.put("userdataVersion", userdataVersion);
			data.put("pushAdd", pushAdd);
			data.put("certKey", certKey);
			data.put("uId", uId);
			data.put("groupId", groupId);
			data.put("vip", vip);
			data.put("appKey", appKey);
			data.put("accessToken", accessToken);

			return data.toString();
		} catch (JSONException e) {
			return null;
		} finally {
			// Runs on success and on JSONException alike, so recorded events are discarded after
			// each attempt whether or not a string was returned.
			clearData();
		}
	}
}
