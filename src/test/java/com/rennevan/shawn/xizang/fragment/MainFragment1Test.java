/*
 * Runs MainFragment1 end to end under Robolectric. Each test hosts the fragment in a bare Activity
 * and gives it either a location fix or a city chosen through CityActivity. It then polls the main
 * looper until the weather panel has loaded from the HTTP server that startStandIn launches once
 * for the class. Expected values are read back from the same JSON the server answers with
 * (cityOf), or from the server's in-memory map when a case must be altered (liveCity), so
 * assertions follow the data rather than fixed numbers. locate must run first in each test,
 * because it sets the activity, fragment and fix fields that refresh, waitLoaded and the view
 * helpers read.
 */
package com.rennevan.shawn.xizang.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.activity.CityActivity;
import com.rennevan.shawn.xizang.activity.HeadWarningActivity;
import com.rennevan.shawn.xizang.activity.MinuteFallActivity;
import com.rennevan.shawn.xizang.activity.WarningDetailActivity;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;
import com.rennevan.shawn.xizang.view.CubicView;
import com.rennevan.shawn.xizang.view.MainViewPager;
import com.rennevan.shawn.xizang.view.SunriseView;
import com.rennevan.shawn.xizang.view.WeeklyView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The home screen as the app hosts it: the fragment in its activity, a location fix, the stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public class MainFragment1Test {

	/**
	 * Replaced on every locate call, so each test works on a fresh host activity.
	 */
	private Activity activity;
	private MainFragment1 fragment;
	/**
	 * Kept so that refresh(true) can hand the fragment the same fix a second time.
	 */
	private AMapLocation fix;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Runs once before any test in the class, and every test relies on its responses.
		StandInServer.start(0);
	}

	/**
	 * Polls up to 300 rounds. Each round advances the paused main looper by 20 ms and also sleeps
	 * 20 ms of real time, giving about 6 s of each before the final assert fails.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The real sleep lets the network threads run; they post their results to the looper,
			// and the looper only runs them on the next idle.
			Thread.sleep(20);
		}
		// One more idle runs callbacks posted after the last check, so the assert and the caller
		// see the settled views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(condition.getAsBoolean());
	}

	/** The city as the weather stand-in holds it. */
	public static JSONObject cityOf(String cityId) throws Exception {
		// The path is relative to the working directory, so the tests must run from the directory
		// that contains stubs/.
		JSONArray cities = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/weather-data.json")),
				StandardCharsets.UTF_8)).getJSONArray("cities");
		// The loop has no upper bound. An id that is not in the file ends in a JSONException from
		// getJSONObject past the end, never in a null.
		for (int i = 0; ; i++) {
			if (cities.getJSONObject(i).getString("id").equals(cityId)) {
				return cities.getJSONObject(i);
			}
		}
	}

	/** The live data of the running weather stand-in, to serve a case its file doesn't hold. */
	@SuppressWarnings("unchecked")
	public static JSONObject liveCity(String cityId) throws Exception {
		// Reads the server's private static SERVICES list by reflection.
		Field services = StandInServer.class.getDeclaredField("SERVICES");
		services.setAccessible(true);
		Object weather = null;
		for (Object service : (List<Object>) services.get(null)) {
			// The last WeatherService in the list is the one kept.
			weather = service instanceof standin.WeatherService ? service : weather;
		}
		Field cities = standin.WeatherService.class.getDeclaredField("cities");
		cities.setAccessible(true);
		// Returns the very object the server answers from. Any put on it changes later responses
		// until it is put back.
		return ((Map<String, JSONObject>) cities.get(weather)).get(cityId);
	}

	private String text(int id) {
		// Casts without checking, so an id that is not a TextView throws ClassCastException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/** Hosts the fragment and hands it a fix, as the device does; waits for the whole panel. */
	private void locate(boolean zangyu, double lat, double lng, String aoi) throws Exception {
		// Builds and resumes a plain Activity, which owns android.R.id.content for the fragment.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The language flag is committed synchronously before the fragment exists, so it is
		// already in place for anything the fragment reads as it is created.
		activity.getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE).edit().putBoolean("language", zangyu).commit();
		fragment = new MainFragment1();
		// commitNow attaches the fragment and inflates its views before the fix is delivered.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		fix = new AMapLocation("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Error code 0 is the library's success code, so the fix is treated as a usable location.
		fix.setErrorCode(0);
		fix.setAoiName(aoi);
		// Calls the listener directly, doing what a location client would do on a new fix.
		fragment.onLocationChanged(fix);
		waitLoaded();
	}

	private void waitLoaded() throws Exception {
		// Loaded means three things: the scroll view is shown, the nearby-city grid has an
		// adapter, and the spinner has stopped. The last condition keeps a still-running load from
		// passing.
		waitUntil(() -> view(R.id.scrollView).getVisibility() == View.VISIBLE
				&& ((GridView) view(R.id.aroundGridView)).getAdapter() != null
				&& !((SwipeRefreshLayout) view(R.id.refreshLayout)).isRefreshing());
	}

	/** Pulls to refresh; the located city is located again, and the device hands its fix once more. */
	private void refresh(boolean located) throws Exception {
		// Reads SwipeRefreshLayout's private listener field so the refresh can be fired without a
		// touch gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((TextView) view(R.id.tvTemp)).setText("");
		((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.refreshLayout))).onRefresh();
		// Only a located city is located again on a pull, so a fix is supplied just in that case.
		// A picked city reloads without one.
		if (located) {
			fragment.onLocationChanged(fix);
		}
		// tvTemp was emptied just before, so non-empty text proves a fresh load wrote it, not the
		// earlier one.
		waitUntil(() -> !text(R.id.tvTemp).isEmpty());
		waitLoaded();
	}

	/** The now temperature is the stand-in's hour: accept the hour before, in case the hour turned. */
	private void assertNowTemp(JSONObject city) throws Exception {
		// The server's hour is taken in Asia/Shanghai time, whatever the time zone of the test
		// JVM.
		int hour = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Shanghai")).get(java.util.Calendar.HOUR_OF_DAY);
		JSONArray hours = city.getJSONArray("hours");
		// (hour + 23) % 24 is the previous hour with wrap-around: at hour 0 it gives 23.
		assertTrue(Arrays.asList(hours.getJSONObject(hour).getString("jb"), hours.getJSONObject((hour + 23) % 24).getString("jb"))
				.contains(text(R.id.tvTemp)));
	}

	@Test
	public void locatedCityFillsThePanel_andSeveralWarningsOpenTheListThenTheDetail() throws Exception {
		JSONObject city = cityOf("101140601");
		// The fix's area name becomes the title, and the coordinates select the server's city with
		// id 101140601.
		locate(false, 31.47, 92.06, "那曲镇");

		assertEquals("那曲镇", text(R.id.tvTitle));
		assertEquals(View.VISIBLE, view(R.id.ivTitle).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.ivShare).getVisibility());
		assertNowTemp(city);
		JSONObject fact = city.getJSONObject("fact");
		assertEquals("湿度 " + fact.getString("l2") + "%", text(R.id.tvHumidity));
		assertEquals(activity.getString(WeatherUtil.getWindDirection(fact.getInt("l4"))) + " "
				+ WeatherUtil.getFactWindForce(fact.getInt("l3")), text(R.id.tvWind));
		assertEquals("气压 " + fact.getString("l10") + "hPa", text(R.id.tvPressre));
		// The expected value divides l9 as integers: l9 = 4500 gives 4500 / 1000 = 4, so the label
		// reads "4.0km".
		assertEquals("能见度 " + fact.getInt("l9") / 1000 + ".0km", text(R.id.tvVisible));
		assertEquals("空气质量：" + WeatherUtil.getAqi(activity, city.getJSONObject("aq").getInt("k3")), text(R.id.tvQuality));
		// The publish time is always on the hour.
		assertTrue(text(R.id.tvTime1).matches("发布时间：\\d\\d:00"));

		ListView week = (ListView) view(R.id.listView);
		// The week list holds seven days.
		assertEquals(7, week.getAdapter().getCount());
		View today = week.getAdapter().getView(0, null, week);
		assertEquals("今天", ((TextView) today.findViewById(R.id.tvWeek)).getText().toString());
		JSONObject day1 = city.getJSONArray("days").getJSONObject(0);
		// Today's row joins fc and fd with a slash and adds the degree sign.
		assertEquals(day1.getString("fc") + "/" + day1.getString("fd") + "℃", ((TextView) today.findViewById(R.id.tvTemp)).getText().toString());
		assertTrue(((LinearLayout) view(R.id.llContainer2)).getChildAt(0) instanceof WeeklyView);
		assertTrue(((LinearLayout) view(R.id.llContainer3)).getChildAt(0) instanceof SunriseView);
		assertTrue(((LinearLayout) view(R.id.llContainer1)).getChildAt(0) instanceof CubicView);
		// One child per hour, 24 in all.
		assertEquals(24, ((LinearLayout) view(R.id.llContainer10)).getChildCount());

		// the first of the two warnings is on the banner
		assertEquals(View.VISIBLE, view(R.id.llWarning).getVisibility());
		// The banner text is the first warning's w5 and w7 followed by a fixed suffix.
		JSONObject first = city.getJSONArray("warnings").getJSONObject(0);
		assertEquals(first.getString("w5") + first.getString("w7") + "预警", text(R.id.tvWarning));

		// five pages of life indexes, six a page, named from stations.db
		MainViewPager pager = (MainViewPager) view(R.id.viewPager);
		// Five pager pages, each matched by one indicator child in viewGroup.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, ((ViewGroup) view(R.id.viewGroup)).getChildCount());
		// A page's first child is the grid that holds its six index cells.
		GridView cells = (GridView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		assertEquals(6, cells.getAdapter().getCount());
		View cell = cells.getAdapter().getView(0, null, cells);
		assertEquals("防晒指数", ((TextView) cell.findViewById(R.id.tvName)).getText().toString());
		assertTrue(((TextView) cell.findViewById(R.id.tvLevel)).getText().length() > 0);

		// nearby cities: the line of surround.txt that starts with the city, names from the stand-in
		GridView around = (GridView) view(R.id.aroundGridView);
		// Six nearby cities, the first being the located city itself.
		assertEquals(6, around.getAdapter().getCount());
		View nearest = around.getAdapter().getView(0, null, around);
		assertEquals("那曲", ((TextView) nearest.findViewById(R.id.tvCity)).getText().toString());

		// With more than one warning, the banner opens the HeadWarningActivity list instead of a
		// detail screen.
		view(R.id.llWarning).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(HeadWarningActivity.class.getName(), list.getComponent().getClassName());
		// The captured intent is replayed into a real activity build, so the navigation is
		// followed as the device would follow it.
		HeadWarningActivity listActivity = Robolectric.buildActivity(HeadWarningActivity.class, list).setup().get();
		ListView rows = listActivity.findViewById(R.id.listView);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("西藏自治区那曲市发布寒潮蓝色预警", rows.getAdapter().getItem(1));
		// Position 1 is the second warning, the one whose title was checked above.
		rows.performItemClick(null, 1, 1);
		Intent detail = shadowOf(listActivity).getNextStartedActivity();
		assertEquals(WarningDetailActivity.class.getName(), detail.getComponent().getClassName());
		WarningDetailActivity detailActivity = Robolectric.buildActivity(WarningDetailActivity.class, detail).setup().get();
		assertEquals("西藏自治区那曲市发布寒潮蓝色预警", ((TextView) detailActivity.findViewById(R.id.tvName)).getText().toString());
		assertNotNull(((ImageView) detailActivity.findViewById(R.id.ivWarning)).getDrawable());
		TextView content = detailActivity.findViewById(R.id.tvContent);
		// The detail text arrives asynchronously, so this waits for it before checking the rest.
		waitUntil(() -> content.getText().toString().contains("那曲市气象台"));
		assertTrue(content.getText().toString().contains("寒潮蓝色预警信号"));
		assertTrue(((TextView) detailActivity.findViewById(R.id.tvTime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00"));
	}

	@Test
	public void pickingACityReloadsForIt_oneWarningOpensItsDetail_mapOpensMinuteRain_pullQueriesAgain() throws Exception {
		locate(false, 29.65, 91.13, "布达拉宫");
		// That city has no warnings, so the banner is hidden entirely.
		assertEquals(View.GONE, view(R.id.llWarning).getVisibility());

		// The title starts CityActivity for a result, which is captured below as pick.
		view(R.id.tvTitle).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CityActivity.class.getName(), pick.getComponent().getClassName());
		CityActivity picker = Robolectric.buildActivity(CityActivity.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.etSearch)).setText("阿里");
		ListView cities = picker.findViewById(R.id.cityListView);
		// The search narrows the list to a single match.
		assertEquals(1, cities.getAdapter().getCount());
		cities.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("101140701", result.getStringExtra("cityId"));
		// The result carries the city's coordinates along with its id.
		assertEquals(32.5, result.getDoubleExtra("lat", 0), 1e-9);

		// Delivering the result makes the fragment reload for the picked city.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
		JSONObject city = cityOf("101140701");
		JSONObject warning = city.getJSONArray("warnings").getJSONObject(0);
		String banner = warning.getString("w5") + warning.getString("w7") + "预警";
		// Waits for the new city's banner, the first sign that the reload finished.
		waitUntil(() -> text(R.id.tvWarning).equals(banner));
		waitLoaded();
		assertEquals("阿里", text(R.id.tvTitle));
		assertNowTemp(city);
		// The first nearby city is the picked city itself.
		assertEquals("阿里", ((TextView) ((GridView) view(R.id.aroundGridView)).getAdapter()
				.getView(0, null, null).findViewById(R.id.tvCity)).getText().toString());

		// With exactly one warning, the banner goes straight to WarningDetailActivity.
		view(R.id.llWarning).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(WarningDetailActivity.class.getName(), detail.getComponent().getClassName());

		// the map opens the minute rain screen for the shown city, with the latest radar frame and its time
		fragment.onMapClick(null);
		// A null click still starts the minute-rain screen.
		Intent minute = shadowOf(activity).getNextStartedActivity();
		// The minute-rain screen gets the picked city's latitude, not the first fix's.
		assertEquals(32.5, minute.getDoubleExtra("lat", 0), 1e-9);
		MinuteFallActivity minuteActivity = Robolectric.buildActivity(MinuteFallActivity.class, minute).setup().get();
		TextView radarTime = minuteActivity.findViewById(R.id.tvTime);
		// The radar time is filled in asynchronously, in yyyy-MM-dd HH:mm form.
		waitUntil(() -> radarTime.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// The shown city was picked, so the refresh waits without handing over a fix.
		refresh(false);
		assertNowTemp(city);

		// back to a city without warnings: the banner goes
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityName", "拉萨")
				.putExtra("cityId", "101140101").putExtra("lat", 29.65).putExtra("lng", 91.13));
		// Waiting for the banner to go doubles as waiting for the reload.
		waitUntil(() -> view(R.id.llWarning).getVisibility() == View.GONE);
		assertEquals("拉萨", text(R.id.tvTitle));
	}

	@Test
	public void aFailedWeatherRequestStopsTheSpinner() throws Exception {
		locate(false, 29.65, 91.13, "布达拉宫");
		view(R.id.tvTitle).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		SwipeRefreshLayout spinner = (SwipeRefreshLayout) view(R.id.refreshLayout);
		// a city the weather stand-in doesn't hold: its weather is 404
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityName", "无名")
				.putExtra("cityId", "101149901").putExtra("lat", 29.65).putExtra("lng", 91.13));
		// Waiting first for the spinner to start keeps the second wait from passing before the
		// request has even begun.
		waitUntil(spinner::isRefreshing);
		waitUntil(() -> !spinner.isRefreshing());
	}

	@Test
	public void cityPickerLeavesOutTheCitiesAlreadyFollowed() throws Exception {
		// cityIds lists the cities already followed, which the picker must leave out.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CityActivity.class)
				.putStringArrayListExtra("cityIds", new ArrayList<>(Arrays.asList("101140101", "101140102")));
		CityActivity picker = Robolectric.buildActivity(CityActivity.class, intent).setup().get();
		ListView cities = picker.findViewById(R.id.cityListView);
		// 72 entries remain with the two followed ids left out.
		assertEquals(72, cities.getAdapter().getCount());
		((EditText) picker.findViewById(R.id.etSearch)).setText("拉");
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			// Checks every filtered row, not just the first.
			assertTrue(!"拉萨".equals(cities.getAdapter().getItem(i)));
		}
		((EditText) picker.findViewById(R.id.etSearch)).setText("");
		// Clearing the search brings back the full list, still without the followed cities.
		assertEquals(72, cities.getAdapter().getCount());
	}

	@Test
	public void tibetanModeRelabelsFromTheTibetanTables() throws Exception {
		JSONObject city = cityOf("101140601");
		locate(true, 31.47, 92.06, "那曲镇");
		// Labels come from CommonUtil lookups in the CONST tables, keyed by the Chinese text.
		assertEquals(CommonUtil.getZangyuByZh("逐小时天气预报", CONST.zangyuLabels), text(R.id.tvHourly2));
		assertEquals(CommonUtil.getZangyuByZh("7天预报", CONST.zangyuLabels), text(R.id.tvFifteen2));
		// In this mode layout2 and llForecast1 are hidden and llForecast2 is shown.
		assertEquals(View.GONE, view(R.id.layout2).getVisibility());
		assertEquals(View.GONE, view(R.id.llForecast1).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.llForecast2).getVisibility());
		JSONObject fact = city.getJSONObject("fact");
		// The wind reads: direction from the table, a fixed literal, then the raw l3 value.
		// Chinese mode instead maps l3 through getFactWindForce.
		assertEquals(CommonUtil.getZangyuById(fact.getString("l4"), CONST.zangyuWindDirections) + " \u0f62\u0f72\u0f58\u0f0b\u0f54 " + fact.getString("l3"),
				text(R.id.tvWind));
		assertTrue(text(R.id.tvTime1).startsWith(CommonUtil.getZangyuByZh("发布时间", CONST.zangyuTimeLabels) + "："));
		TextView hourPhe = ((ViewGroup) view(R.id.llContainer10)).getChildAt(0).findViewById(R.id.tvPhe);
		// The hour's phenomenon must be non-empty and use only characters in U+0F00–U+0FFF or
		// whitespace.
		assertTrue(hourPhe.getText().length() > 0 && hourPhe.getText().toString().matches("[\\u0f00-\\u0fff\\s]+"));
		ListView week = (ListView) view(R.id.listView);
		TextView dayPhe = week.getAdapter().getView(0, null, week).findViewById(R.id.tvPhe);
		assertTrue(dayPhe.getText().toString().startsWith(CommonUtil.getZangyuById(
				city.getJSONArray("days").getJSONObject(0).getString("fa"), CONST.zangyuPhenomena)));
	}

	@Test
	public void shareSendsTheScreenshotToThePickedPlatform() throws Exception {
		locate(false, 29.65, 91.13, "布达拉宫");
		// Clearing the log makes entry 0 this share's message.
		ShadowLog.clear();
		view(R.id.ivShare).performClick();
		AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
		// The share board offers three targets; index 2 is the third.
		assertEquals(3, board.getListView().getAdapter().getCount());
		shadowOf(board).clickOnItem(2);
		String shared = ShadowLog.getLogsForTag("ShareAction").get(0).msg;
		// The message must name a bitmap image of any size, which shows that a screenshot was
		// taken.
		assertTrue(shared, shared.matches("share to QQ: \\[image\\(bitmap \\d+x\\d+\\)\\]"));
	}

	@Test
	public void rules_dayOrNightIconByHour_visibilityInKmOrM_missingDayPartBorrowedFromDay2_nullAqiSkipped() throws Exception {
		locate(false, 31.47, 92.06, "那曲镇");
		// hourly icons: day set from 05:00 to 17:59, night set otherwise
		ViewGroup hours = (ViewGroup) view(R.id.llContainer10);
		for (int i = 0; i < hours.getChildCount(); i++) {
			View hour = hours.getChildAt(i);
			// The hour label's first two characters give the hour: "05:00" gives 5, the day set;
			// "18:00" gives 18, the night set.
			int h = Integer.parseInt(((TextView) hour.findViewById(R.id.tvHour)).getText().toString().substring(0, 2));
			Drawable icon = hour.findViewById(R.id.ivPhe).getBackground();
			assertEquals(h >= 5 && h < 18 ? R.drawable.phenomenon_drawable : R.drawable.phenomenon_drawable_night,
					shadowOf(icon).getCreatedFromResId());
		}

		// The server's live data is changed so the fragment meets cases the file doesn't hold.
		JSONObject live = liveCity("101140601");
		// Snapshot taken so the finally block can restore the data for the other tests.
		String saved = live.toString();
		try {
			// 2549 m is expected to show rounded to one decimal, as 2.5km.
			live.getJSONObject("fact").put("l9", "2549");
			JSONObject day1 = live.getJSONArray("days").getJSONObject(0);
			JSONObject day2 = live.getJSONArray("days").getJSONObject(1);
			// With today's fa empty, today's high phenomenon is expected from day 2: its icon
			// level equals day 2's fa.
			day1.put("fa", "");
			// Expected temperature: if fd is 5, day 2's fc becomes 4 and today's row should read
			// "7/5℃", that is fd + 2.
			day2.put("fc", String.valueOf(day1.getInt("fd") - 1));
			refresh(true);
			assertEquals("能见度 2.5km", text(R.id.tvVisible));
			ListView week = (ListView) view(R.id.listView);
			View today = week.getAdapter().getView(0, null, week);
			assertEquals((day1.getInt("fd") + 2) + "/" + day1.getString("fd") + "℃", ((TextView) today.findViewById(R.id.tvTemp)).getText().toString());
			assertEquals(day2.getInt("fa"), ((ImageView) today.findViewById(R.id.ivHighPhe)).getDrawable().getLevel());

			// Quality text saved before the next refresh.
			String quality = text(R.id.tvQuality);
			live.getJSONObject("fact").put("l9", "800");
			// A k3 of the string "null" leaves the quality label as it was, as checked below.
			live.getJSONObject("aq").put("k3", "null");
			refresh(true);
			// Under 1000 m, visibility is shown in metres without conversion.
			assertEquals("能见度 800m", text(R.id.tvVisible));
			assertEquals(quality, text(R.id.tvQuality));
		} finally {
			// Restores only fact, days and aq, the three parts changed above.
			JSONObject original = new JSONObject(saved);
			live.put("fact", original.getJSONObject("fact"));
			live.put("days", original.getJSONArray("days"));
			live.put("aq", original.getJSONObject("aq"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRefreshLeavesNoLifeIndexDatabaseOpen() throws Exception {
		locate(false, 31.47, 92.06, "那曲镇");
		// Reads SQLiteDatabase's private static map of open databases by reflection.
		Field active = SQLiteDatabase.class.getDeclaredField("sActiveDatabases");
		active.setAccessible(true);
		Map<SQLiteDatabase, Object> open = (Map<SQLiteDatabase, Object>) active.get(null);
		java.util.function.LongSupplier stations = () -> {
			// Counts under the map's own lock, so it is not read while another thread opens or
			// closes a database.
			synchronized (open) {
				return open.keySet().stream().filter(db -> db.getPath().endsWith("stations.db")).count();
			}
		};
		System.gc();
		long before = stations.getAsLong();
		refresh(true);
		// The count of open stations.db handles must match after a refresh, so each one the
		// refresh opens is closed again.
		assertEquals(before, stations.getAsLong());
	}

	@Test
	public void theHourlyCurveKeepsItsHourInsideTheReadingsItIsGiven() throws Exception {
		locate(false, 29.65, 91.13, "布达拉宫");
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		List<WeatherDto> two = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			WeatherDto dto = new WeatherDto();
			// Two readings whose times differ only in the last digit.
			dto.hourlyTime = "20260101120" + i;
			two.add(dto);
		}
		// scrolled to the last hour, then fewer readings; and a scroll before any reading
		CubicView[] curves = {(CubicView) ((LinearLayout) view(R.id.llContainer1)).getChildAt(0), new CubicView(activity)};
		// The first curve has already drawn the full day and is scrolled far right. The second is
		// new and has never had data.
		for (CubicView curve : curves) {
			// MSG_101 carries a scroll offset of twice the screen width, past where two readings
			// reach.
			Message.obtain(curve.handler, CONST.MSG_101, 2 * width, 0).sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
			// Fewer readings arrive only after the scroll.
			curve.setData(two, width);
			// The test passes if drawing throws nothing, so the hour the scroll picked must fall
			// within the two readings.
			curve.draw(new Canvas(Bitmap.createBitmap(2 * width, 400, Bitmap.Config.ARGB_8888)));
		}
	}
}
