/*
 * Collects usage statistics in static state and flushes them when the app leaves the foreground.
 * onResume records the activity name and start time. onPause turns these into a page-view record
 * with a duration and queues it in the UserData singleton. onStop, once the app is in the
 * background and a network is available, attaches traffic and event data to UserData, posts its
 * serialized form and stops the traffic service. Counted and timed events stay in static maps
 * until getEvent drains them, and onPause relies on the values set by the preceding onResume.
 */
package cn.com.dallanor.api;

import android.app.Activity;
import android.content.Context;

import cn.com.dallanor.beans.UserData;
import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.AsyncHttpResponseHandler;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.DeviceUtil;
import cn.com.dallanor.util.Log;
import cn.com.dallanor.util.MetaDataUtil;
import cn.com.dallanor.util.StatisticUtil;
import cn.com.dallanor.util.TrafficStatsService;
import cn.com.dallanor.util.TrafficStatsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>***进行数据统计的具体策略类***</p>
 * <p>1、在activity 的 onResume 中执行 StatAgent.onResume(Activity activity);</p>
 * <p>2、在activity 的 onPause  中执行 StatAgent.onPause(Context context, String serviceId);</p>
 * <p>3、在activity 的 onStop   中执行 StatAgent.onStop(Context context);</p>
 * <p>*******************************</p>
 * <p>另外加入了外调、增加分享、增加拨号电话的统计</p>
 * <p>1、外调的广告 addAdClickedInfo(Context context, String entrance)</p>
 * <p>2、增加分享 addSharedInfo(Context context,JSONObject jsonObject)</p>
 * <p>3、增加拨打电话 addCalledPhone(Context context,String phoneNum);</p>
 * <p>********************************</p>
 * @Package cn.com.dallanor.api
 */
public class StatAgent {
	
	/**
	 * True until the traffic service has been started. onStop sets it back after a flush so the
	 * next onResume starts the service again.
	 */
	private static boolean isFirst = true;
	
	/**
	 * Wall-clock start and end of the current page in milliseconds, from which onPause derives the
	 * duration.
	 */
	private static long start, end;
	private static String start_millis, end_millis;
	
	private static String activities;
	private static String duration;
	
	/**
	 * Per-event call counts from onEvent, keyed by event id.
	 */
	private static HashMap<String, Integer> numEvent = new HashMap<String, Integer>();
	/**
	 * Per-event lists of measured durations in milliseconds, filled by onEventEnd.
	 */
	private static HashMap<String, ArrayList<Long>> timeEvent = new HashMap<String, ArrayList<Long>>();
	
	/**
	 * Pending begin times from onEventBegin. An entry is removed once its matching onEventEnd
	 * records a duration.
	 */
	private static HashMap<String, Long> startTime = new HashMap<String, Long>();
	
	/**
	 * <p>onResume()开始执行，用来(以下)统计数据：<br/>
	 *   1、activity的标志启动、界面的启动 <br/>
	 *  2、页面名字、时间戳、使用页面时长 <br/></p>
	 * @param activity  当前activity
	 */
	public static void onResume(Activity activity){
		if (isFirst){
		    TrafficStatsUtil.startService(activity);
			isFirst = false;
		}
		activities = activity.getClass().getSimpleName();
		start_millis = StatisticUtil.getCurrentTime();
		start = System.currentTimeMillis();
		
	};
	
	/**
	 * <p>onPause()执行时间，用于数据统计公式：<br/>
	 * 1、结束的时间戳 <br/>
	 * 2、获取当前的省份版本 <br/>
	 * 3、页面使用时长 <br/></p>
	 * @param context  上下文之用
	 * @param serviceId 广告业务的ID,用于统计广告的点击情况，数据统计<br/>
	 * 当serviceId为NULL时不上传该字段<br/>
	 *  根据上传的数据格式来决定 {@link cn.com.dallanor.beans.UserData}
	 */
	public static void onPause(Context context,String serviceId){
		end_millis = StatisticUtil.getCurrentTime();
		end = System.currentTimeMillis();
		long dur = end - start;
		// The duration is converted to seconds before rounding. For example, 2345 ms becomes
		// 2.345, and StatisticUtil.rounding decides the final digits.
		duration = "" + StatisticUtil.rounding(dur/1000.0);
		
		String provinceVersion = MetaDataUtil.getProvinceVersion(context);
		JSONObject pageViewInfo = new JSONObject();
		try {
			pageViewInfo.put("activities", activities);
			pageViewInfo.put("provinceVersion", provinceVersion);
		    pageViewInfo.put("start_millis", start_millis);
		    pageViewInfo.put("end_millis", end_millis);
		    pageViewInfo.put("duration", duration);
		    if(serviceId != null){
			   pageViewInfo.put("serviceId", serviceId);
		    }
		    // The record is logged and then queued in UserData. It is only sent later, by onStop.
		    Log.createAOILog(pageViewInfo.toString());
		    //将pageViewInfo放到UserData容器中
		    UserData.getInstance(context).addPageViewInfo(pageViewInfo);
		} catch (JSONException e) {
		}
	};

	/**
	 * <p>发生在onStop()中的事件<br/>
	 * 1、当前网络状态是否可用，不可用不执行log上传<br/>
	 * 2、APP是否处于前后台状态，处于前台状态则不执行上传 <br/></p>
	 * @param context  上下文之用
	 */
	public static void onStop(Context context) {
		boolean isAppOnForeground = StatisticUtil.isOnForeground(context);
		Log.createAPPSTATUSLog("appOnForeground:" +isAppOnForeground);
		
		// Uploading happens only in the background with a network available. Otherwise the
		// collected data stays in UserData and the event maps until a later onStop.
		if (!isAppOnForeground && DeviceUtil.isNetworkAvailable(context)) {
			UserData ud = UserData.getInstance(context);
			ud.setAppTraffic(TrafficStatsService.getTraffic());
			// getEvent empties the event maps as it builds the object, so events already handed
			// over are not reported twice.
			ud.setEvent(getEvent());
			uploadData(context, UserData.getInstance(context));
			TrafficStatsUtil.stopService(context);
			// Resetting the flag lets the next onResume restart the traffic service that was just
			// stopped.
			isFirst = true;
		};
	};
	
	/**
	 * <p>对event最简单的统计，也就是将每次发生的事情统计次数</p>
	 * @param context 上下文作用
	 * @param clickEventID   表示某事件，例如A点击事件
	 */
	public static void onEvent(Context context, String clickEventID){
		// The first call for an id stores 1 and each later call adds 1. Three calls for A leave 3.
		Integer num = numEvent.get(clickEventID);
		if(num != null){
			num++;
		}else{
			num = 1;
		}
		numEvent.put(clickEventID, num);
	}
	
	/**
	 * 记录事件的开始。此方法必须与onEventEnd 成对调用，不可单独使用。
	 * @param context 当前Activity
	 * @param clickEventID 表示某事件，例如A点击事件
	 */
	public static void onEventBegin(Context context,String clickEventID){
		// A second begin for the same id before its end overwrites the earlier start time.
		startTime.put(clickEventID, System.currentTimeMillis());
	}
	
	/**
	 * 记录一个事件或者说活动发生前所需要的时间
	 * @param context 当前Activity
	 * @param clickEventID 必须与onEventBegin的第二个参数保持一致
	 */
	public static void onEventEnd(Context context,String clickEventID){
		Long start = startTime.get(clickEventID);
		// An end without a matching begin is ignored.
		if(start != null){
			Long end = System.currentTimeMillis();
			Long time = end - start;
			
			ArrayList<Long> times = timeEvent.get(clickEventID);
			
			if(times == null){
				times = new ArrayList<Long>();
			}
			
			// Each completed begin/end pair appends one duration, so repeated pairs under one id
			// build a list such as [120, 95].
			times.add(time);
			timeEvent.put(clickEventID, times);
			startTime.remove(clickEventID);
		}
	}
	/**
	 * 设置统计
	 * @param context
	 * @param settings
	 */
	public static void setSettings(Context context,JSONObject settings){
		UserData ud = UserData.getInstance(context);
		ud.setSettings(settings);
	}
	/**
	 * 添加对广告统计
	 * @param context
	 * @param entrance
	 */
	public static void addAdClickedInfo(Context context, String entrance){
		UserData ud = UserData.getInstance(context);
		ud.addAdClickedInfo(entrance);
	}
	
	/**
	 * 对分享的统计
	 * @param context
	 * @param sharedInfo
	 */
	public static void addSharedInfo(Context context, JSONObject sharedInfo){
		UserData ud = UserData.getInstance(context);
		ud.addSharedInfo(sharedInfo);
	}
	
	/**
	 * 增加拨打电话的统计
	 * @param context
	 * @param calledPhone
	 */
	public static void addCalledPhone(Context context, String calledPhone){
		UserData ud = UserData.getInstance(context);
		ud.addCalledPhone(calledPhone);
	}
	
	/**
	 * Clears counts, durations and pending begins alike. An event begun before a flush must begin
	 * again before its end is recorded.
	 */
	private static void clearEvent(){
		numEvent.clear();
		timeEvent.clear();
		startTime.clear();
	}
 	
	/**
	 * Merges both maps into one object keyed by event id, e.g. {"A":{"num":3,"times":[120,95]}}.
	 * An id with only counts gets just num, and one with only durations gets just times. The maps
	 * are cleared in finally even if building fails part way.
	 */
	private static JSONObject getEvent(){
		
		JSONObject event = new JSONObject();
		try {
			Iterator<String> Sets = numEvent.keySet().iterator();
			while(Sets.hasNext()){
				String eventId = Sets.next();
				
				JSONObject numObj = new JSONObject();
				numObj.put("num", numEvent.get(eventId));
				
				event.put(eventId, numObj);
			};
			
			Iterator<String> times = timeEvent.keySet().iterator();
			while(times.hasNext()){
				String eventId = times.next();
				
				JSONObject timesObj = event.has(eventId) ? event.getJSONObject(eventId) : new JSONObject();
				
				ArrayList<Long> timeList = timeEvent.get(eventId); 
				
				timesObj.put("times", new JSONArray(timeList));
				
				event.put(eventId, timesObj);
			}
		} catch (JSONException e) {
		}finally{
			clearEvent();
		}
		return event;
	}
	
	private static void uploadData(Context context, UserData ud) {
		String url = "http://3gs.dallanor.com.cn/statInterface";
		String rsparam = ud.getStringData();
		String rsUserId = ud.getUserId();
		
		Log.createAOILog(rsparam);
		
		// Nothing is posted when UserData yields no payload or no user id, though the payload has
		// already been logged above.
		if(rsparam == null || CommonUtil.isEmpty(rsUserId)){
			return;
		}
		
		// The server's reply is only written to the log. No failure callback is overridden here.
		AsyncClient.post(context,url,rsparam, false, true,new AsyncHttpResponseHandler(true,false) {
		    @Override
		    public void onSuccess(String content){
			    Log.createAOILog(content);
			}
		});
	}
}
