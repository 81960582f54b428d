/*
 * Tests the travel tab, MainFragment2 hosted in a plain activity, and the screens it opens: spot
 * detail, airport and station weather, route weather and the all-spots list. All tests share
 * servers started once per class. Replies arrive asynchronously, so waitFor polls a condition
 * while idling the main looper. Several tests change the shared server data for a while, such as a
 * spot's longitude, a city's facts or hourly codes, or the system proxy port, and restore it in
 * finally so later tests see the original data. One test also borrows the static OkHttpUtil client
 * to hold calls in its dispatcher.
 */
package com.rennevan.shawn.xizang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.activity.AirportStationActivity;
import com.rennevan.shawn.xizang.activity.HeadWarningActivity;
import com.rennevan.shawn.xizang.activity.HotTourStationActivity;
import com.rennevan.shawn.xizang.activity.QualityActivityTest;
import com.rennevan.shawn.xizang.activity.RouteWeatherActivity;
import com.rennevan.shawn.xizang.activity.TrafficWeatherActivity;
import com.rennevan.shawn.xizang.activity.TravelDetailActivity;
import com.rennevan.shawn.xizang.activity.WarningDetailActivity;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.common.ColumnData;
import com.rennevan.shawn.xizang.dto.TravelDto;
import com.rennevan.shawn.xizang.dto.WarningDto;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.fragment.MainFragment1Test;
import com.rennevan.shawn.xizang.fragment.MainFragment2;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;
import com.rennevan.shawn.xizang.view.WeeklyView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The travel tab and the screens it opens, with the stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public class TravelTabTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandInServer.start(0);
	}

	/**
	 * Polls for up to 300 × 50 ms, about 15 s; one more idle follows the loop, so a condition that
	 * the final idle makes true still passes.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(what, done.getAsBoolean());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** MainFragment2 in a plain activity, with its "data" column as the host gives it. */
	private static MainFragment2 openTravelTab(Activity host) {
		// The fragment reads its title from the "data" argument, so a ColumnData named "旅游" is
		// passed the way the host passes it.
		MainFragment2 fragment = new MainFragment2();
		ColumnData data = new ColumnData();
		data.name = "旅游";
		Bundle args = new Bundle();
		args.putParcelable("data", data);
		fragment.setArguments(args);
		// commitNow attaches the fragment at once, so getView() is not null when this returns.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	@Test
	public void travelTabShowsCityWeatherAndHotSpotsAndOpensItsScreens() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MainFragment2 fragment = openTravelTab(host);
		View root = fragment.getView();
		assertEquals("旅游", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());

		GridView grid = root.findViewById(R.id.gridView);
		// The adapter is filled only after the spots reply arrives.
		waitFor("hot spots", () -> grid.getAdapter().getCount() > 0);
		TravelDto first = (TravelDto) grid.getAdapter().getItem(0);
		assertNotNull(first.id);
		// getView with no recycled view builds a fresh cell for spot 0.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(first.title, ((TextView) cell.findViewById(R.id.tvName)).getText().toString());

		// This is the list the fragment holds now; polling it works only because the fragment
		// fills this list rather than replacing it.
		List<WeatherDto> markers = markersOf(fragment);
		waitFor("seven city markers", () -> markers.size() == 7);
		for (WeatherDto city : markers) {
			// Every marker city is a 101140… city with a name and a temperature.
			assertTrue(city.cityId.startsWith("101140") && city.cityName != null && city.temp != null);
		}

		// A tap on a spot opens its detail with the spot.
		grid.performItemClick(cell, 0, 0);
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(TravelDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.id, ((TravelDto) detail.getParcelableExtra("data")).id);

		// links and screens are parallel: tapping links[i] must start screens[i].
		int[] links = {R.id.llTraffic, R.id.llStation, R.id.tvRouteWeather};
		Class<?>[] screens = {TrafficWeatherActivity.class, AirportStationActivity.class, RouteWeatherActivity.class};
		for (int i = 0; i < links.length; i++) {
			root.findViewById(links[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aSpotWithTextForItsLongitudeEndsTheListThere() throws Exception {
		java.lang.reflect.Field services = StandInServer.class.getDeclaredField("SERVICES");
		services.setAccessible(true);
		java.lang.reflect.Field tours = standin.AppHosts.class.getDeclaredField("tours");
		tours.setAccessible(true);
		List<?> spots = null;
		// Finds the AppHosts service among the server's services; if none is found, spots stays
		// null and the next line fails.
		for (Object service : (List<?>) services.get(null)) {
			spots = service instanceof standin.AppHosts ? (List<?>) tours.get(service) : spots;
		}
		// The index of the last spot, which is also the number of spots before it: with 10 spots,
		// before is 9 and the grid must show 9.
		int before = spots.size() - 1;
		JSONObject last = (JSONObject) spots.get(before);
		String lon = last.getString("lon");
		// A longitude that is not a number; restored in finally so other tests get the original
		// spot.
		last.put("lon", "东经91度");
		try {
			GridView grid = openTravelTab(Robolectric.buildActivity(Activity.class).setup().get()).getView().findViewById(R.id.gridView);
			waitFor("the spots before it", () -> grid.getAdapter().getCount() == before);
		} finally {
			last.put("lon", lon);
		}
	}

	@Test
	public void repliesArrivingAfterTheTabIsGoneAreDropped() throws Exception {
		java.lang.reflect.Field shared = OkHttpUtil.class.getDeclaredField("client");
		shared.setAccessible(true);
		// The static client shared by the app's requests.
		OkHttpClient client = (OkHttpClient) shared.get(null);
		// Five calls held to the spots' host fill its slots, so the tab's own call waits behind them.
		java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		// newBuilder shares the client's dispatcher, so calls made on held count against the same
		// per-host limit as the tab's call.
		OkHttpClient held = client.newBuilder().addInterceptor(chain -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new java.io.IOException(e);
			}
			return chain.proceed(chain.request());
		}).build();
		// One held call per allowed slot, each blocked in the interceptor until release opens.
		for (int i = 0; i < client.dispatcher().getMaxRequestsPerHost(); i++) {
			held.newCall(new Request.Builder().url("http://travel-api.example/home/api/xz_lyjd_data").build()).enqueue(new okhttp3.Callback() {
				public void onFailure(okhttp3.Call call, java.io.IOException e) {
				}

				// The body is closed, so the held connection is given back.
				public void onResponse(okhttp3.Call call, okhttp3.Response response) {
					response.close();
				}
			});
		}
		List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown by callback threads are collected instead of being lost.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			MainFragment2 fragment = openTravelTab(host);
			// The tab's own call is the only one queued behind the held calls.
			waitFor("the tab's call waiting", () -> client.dispatcher().queuedCallsCount() == 1);
			// The fragment is removed while its reply is still pending.
			host.getFragmentManager().beginTransaction().remove(fragment).commitNow();
			release.countDown();
			// Waits until no call is running, so every reply, the tab's included, has been
			// handled.
			waitFor("all replies", () -> client.dispatcher().runningCallsCount() == 0);
			Thread.sleep(200); // a callback's exception leaves its thread just after the call is counted done
			// Comparing with an empty list makes a failure print the collected exceptions.
			assertEquals(new ArrayList<Throwable>(), uncaught);
		} finally {
			// Opening the latch again ensures the held calls never stay blocked if the test failed
			// early; counting down a latch already at zero has no effect.
			release.countDown();
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
	}

	/** The city weather the fragment turns into markers (the map draws nothing under Robolectric). */
	@SuppressWarnings("unchecked")
	private static List<WeatherDto> markersOf(MainFragment2 fragment) throws Exception {
		// Reads the private cityList field that holds the marker cities.
		java.lang.reflect.Field f = MainFragment2.class.getDeclaredField("cityList");
		f.setAccessible(true);
		return (List<WeatherDto>) f.get(fragment);
	}

	@Test
	public void spotDetailShowsWeatherWarningsPictureAndFollowsOnce() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GridView grid = openTravelTab(host).getView().findViewById(R.id.gridView);
		waitFor("hot spots", () -> grid.getAdapter().getCount() > 0);
		// A spot in Ngari (101140701), where the stand-in's data has one warning in force and one lifted.
		TravelDto spot = null;
		// Keeps the last spot in city 101140701; if there is none, spot stays null and the detail
		// lines below fail.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TravelDto dto = (TravelDto) grid.getAdapter().getItem(i);
			if ("101140701".equals(dto.cityId)) {
				spot = dto;
			}
		}

		// Two cities already saved by SettingActivity: size is the index of the last one.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(CONST.SAVED_CITYS, Context.MODE_PRIVATE);
		// Before following, size is 2 with entries cityId1 and cityId2.
		sp.edit().putInt("size", 2).putString("cityId1", "101140201").putString("cityId2", "101140401").commit();

		Intent intent = new Intent(host, TravelDetailActivity.class).putExtra("data", spot);
		// setup() runs create, start and resume, so the loading starts here.
		TravelDetailActivity a = Robolectric.buildActivity(TravelDetailActivity.class, intent).setup().get();
		assertEquals(spot.title, text(a, R.id.tvName));
		// The scroll view becoming visible marks the weather reply as shown.
		waitFor("weather", () -> a.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		assertFalse(text(a, R.id.tvTemperature).isEmpty());
		// Visibility reads "能见度 " plus a number with at most one decimal, followed by km or m.
		assertTrue(text(a, R.id.tvVisible), text(a, R.id.tvVisible).matches("能见度 \\d+(\\.\\d)?(km|m)"));
		assertTrue(((LinearLayout) a.findViewById(R.id.llContainer1)).getChildCount() > 0);
		assertTrue(((LinearLayout) a.findViewById(R.id.llContainer2)).getChildAt(0) instanceof WeeklyView);
		waitFor("picture", () -> ((ImageView) a.findViewById(R.id.ivWeather)).getDrawable() != null);
		waitFor("warning icon", () -> a.findViewById(R.id.ivWarning).getVisibility() == View.VISIBLE);
		// The lifted warning is dropped: the one in force opens its detail directly.
		a.findViewById(R.id.ivWarning).performClick();
		Intent warning = shadowOf(a).getNextStartedActivity();
		assertEquals(WarningDetailActivity.class.getName(), warning.getComponent().getClassName());
		assertEquals("西藏自治区阿里地区发布大风蓝色预警", ((WarningDto) warning.getParcelableExtra("data")).name);

		TextView follow = a.findViewById(R.id.tvControl);
		assertEquals("关注", follow.getText().toString());
		follow.performClick();
		// The two taps add a single entry: size becomes 3, cityId2 is unchanged, and entry 3 holds
		// the spot's travelId and cityId.
		follow.performClick();
		assertEquals("已关注", follow.getText().toString());
		assertEquals(3, sp.getInt("size", 0));
		assertEquals("101140401", sp.getString("cityId2", ""));
		assertEquals(spot.id, sp.getString("travelId3", ""));
		assertEquals(spot.cityId, sp.getString("cityId3", ""));

		// Opened again, the spot reads as followed.
		TravelDetailActivity again = Robolectric.buildActivity(TravelDetailActivity.class, intent).setup().get();
		// A new detail screen reads the saved entries and starts in the followed state.
		assertEquals("已关注", text(again, R.id.tvControl));
	}

	/** A spot at Lhasa's coordinates opened in its detail screen. */
	private static TravelDetailActivity openSpotAtLhasa() {
		// The spot has an id and Lhasa's coordinates but no cityId.
		TravelDto spot = new TravelDto();
		spot.id = "9";
		spot.lng = 91.13;
		spot.lat = 29.65;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelDetailActivity.class).putExtra("data", spot);
		return Robolectric.buildActivity(TravelDetailActivity.class, intent).setup().get();
	}

	@Test
	public void spotDetailAndRouteWeatherCloseTheirDialogWhenARequestFails() throws Exception {
		// No proxy answers: the geo lookup and the road weather request fail.
		String proxyPort = QualityActivityTest.pointProxyAtClosedPort();
		try {
			openSpotAtLhasa();
			// The loading dialog shown during setup must close even when the request fails.
			Dialog loading = ShadowDialog.getLatestDialog();
			waitFor("dialog closed after the lookup failed", () -> !loading.isShowing());
			Robolectric.buildActivity(RouteWeatherActivity.class).setup();
			Dialog road = ShadowDialog.getLatestDialog();
			waitFor("road weather dialog closed", () -> !road.isShowing());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		// Without Lhasa's facts the stand-in answers its weather with 500.
		JSONObject lhasa = MainFragment1Test.liveCity("101140101");
		// The facts are removed from the shared data and put back in finally.
		Object fact = lhasa.remove("fact");
		try {
			openSpotAtLhasa();
			Dialog loading = ShadowDialog.getLatestDialog();
			waitFor("dialog closed after the weather failed", () -> !loading.isShowing());
		} finally {
			lhasa.put("fact", fact);
		}
	}

	@Test
	public void spotAndStationDetailsSkipAnEmptyPhenomenonAndShowTheRest() throws Exception {
		// Blanks "ja" in every hour of Lhasa's shared data and keeps the codes to restore them.
		JSONArray hours = MainFragment1Test.liveCity("101140101").getJSONArray("hours");
		String[] codes = new String[hours.length()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = hours.getJSONObject(i).getString("ja");
			hours.getJSONObject(i).put("ja", "");
		}
		try {
			TravelDetailActivity a = openSpotAtLhasa();
			waitFor("weather", () -> a.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
			assertFalse(text(a, R.id.tvTemperature).isEmpty());
			// An empty phenomenon leaves tvPhe empty while the temperature still shows.
			assertEquals("", text(a, R.id.tvPhe));
			// The first station is Lhasa's airport.
			AirportStationActivity station = Robolectric.buildActivity(AirportStationActivity.class).setup().get();
			waitFor("station weather", () -> station.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
			assertFalse(text(station, R.id.tvTemperature).isEmpty());
			assertEquals("", text(station, R.id.tvPhe));
		} finally {
			for (int i = 0; i < codes.length; i++) {
				hours.getJSONObject(i).put("ja", codes[i]);
			}
		}
	}

	@Test
	public void airportStationTabsShowEachStationsWeatherAndPictures() throws Exception {
		AirportStationActivity a = Robolectric.buildActivity(AirportStationActivity.class).setup().get();
		LinearLayout tabs = a.findViewById(R.id.llContainer);
		String[] stations = a.getResources().getStringArray(R.array.airport_station);
		// One tab per entry of the airport_station array.
		assertEquals(stations.length, tabs.getChildCount());
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			// The station name is the text before the first comma of its entry.
			String name = stations[i].split(",")[0];
			((TextView) a.findViewById(R.id.tvTemperature)).setText("");
			((LinearLayout) a.findViewById(R.id.llContainer1)).removeAllViews();
			// The temperature and container were cleared just above, so waitFor sees this
			// station's reply, not the previous one.
			tab.performClick();
			assertEquals(name, text(a, R.id.tvName));
			waitFor(name, () -> !text(a, R.id.tvTemperature).isEmpty()
					&& ((LinearLayout) a.findViewById(R.id.llContainer1)).getChildCount() > 0);
			assertTrue(((LinearLayout) a.findViewById(R.id.llContainer2)).getChildAt(0) instanceof WeeklyView);
			assertTrue(text(a, R.id.tvVisible), text(a, R.id.tvVisible).matches("能见度 \\d+(\\.\\d)?(km|m)"));
			// The station name picks the airport or the railway station pictures.
			int picture = name.contains("机场") ? R.drawable.bg_airport : R.drawable.bg_station;
			int icon = name.contains("机场") ? R.drawable.iv_airport : R.drawable.iv_station;
			assertEquals(picture, shadowOf(((ImageView) a.findViewById(R.id.ivWeather)).getDrawable()).getCreatedFromResId());
			assertEquals(icon, shadowOf(((ImageView) a.findViewById(R.id.ivAirpot)).getDrawable()).getCreatedFromResId());
			// Only the station whose name starts with 那曲 is checked for warnings.
			if (name.startsWith("那曲")) {
				// The stand-in's data has two warnings in force in Nagqu: the icon opens their list.
				waitFor("warnings", () -> a.findViewById(R.id.ivWarning).getVisibility() == View.VISIBLE);
				a.findViewById(R.id.ivWarning).performClick();
				Intent list = shadowOf(a).getNextStartedActivity();
				assertEquals(HeadWarningActivity.class.getName(), list.getComponent().getClassName());
				assertEquals(2, list.getExtras().getParcelableArrayList("warningList").size());
			}
		}
	}

	@Test
	public void allSpotsListGroupsSpotsUnderTheirCityAndATapShowsThatSpotsWeather() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		openTravelTab(host).getView().findViewById(R.id.tvAllTour).performClick();
		// The list is started for a result, which is fed back to the host below.
		Intent list = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(HotTourStationActivity.class.getName(), list.getComponent().getClassName());
		HotTourStationActivity a = Robolectric.buildActivity(HotTourStationActivity.class, list).setup().get();
		GridView grid = a.findViewById(R.id.pGridView);
		// The wrapped adapter is unwrapped to read header counts and header views.
		StickyGridHeadersBaseAdapter sections = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
		List<String> cities = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		// Expected sections group consecutive spots by the fifth comma-separated field: cities A,
		// A, B, A give headers A, B, A with counts 2, 1, 1.
		for (String spot : a.getResources().getStringArray(R.array.tour_station)) {
			String city = spot.split(",")[4];
			if (cities.isEmpty() || !cities.get(cities.size() - 1).equals(city)) {
				cities.add(city);
				counts.add(0);
			}
			counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
		}
		assertEquals(cities.size(), sections.getNumHeaders());
		for (int h = 0; h < cities.size(); h++) {
			View header = sections.getHeaderView(h, null, grid);
			assertEquals(cities.get(h), ((TextView) header.findViewById(R.id.tvName)).getText().toString());
			assertEquals((int) counts.get(h), sections.getCountForHeader(h));
		}

		// A tap on 纳木错: the pick comes back to the tab, which opens its detail.
		int namtso = 0;
		// Skips items that are not TravelDto until the one named 纳木错.
		while (!(grid.getAdapter().getItem(namtso) instanceof TravelDto)
				|| !"纳木错".equals(((TravelDto) grid.getAdapter().getItem(namtso)).tourName)) {
			namtso++;
		}
		grid.performItemClick(null, namtso, namtso);
		assertEquals("纳木错", ((TravelDto) shadowOf(a).getResultIntent().getParcelableExtra("data")).tourName);
		// The pick is handed back to the host as RESULT_OK, and the host then starts the spot's
		// detail.
		shadowOf(host).receiveResult(list, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(TravelDetailActivity.class.getName(), intent.getComponent().getClassName());
		TravelDetailActivity detail = Robolectric.buildActivity(TravelDetailActivity.class, intent).setup().get();
		assertEquals("纳木错", text(detail, R.id.tvName));
		waitFor("weather", () -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		assertFalse(text(detail, R.id.tvTemperature).isEmpty());
	}

	@Test
	public void routeWeatherListsTheRoadPoints() throws Exception {
		// The same route data is fetched directly so the list can be compared with it.
		String body = new OkHttpClient().newCall(new Request.Builder()
				.url("http://travel-api.example/home/api/xz_lkqx_data").build()).execute().body().string();
		JSONArray points = new JSONArray(body);
		RouteWeatherActivity a = Robolectric.buildActivity(RouteWeatherActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listView);
		waitFor("road points", () -> list.getAdapter().getCount() > 0);
		// The list shows one row per road point in the reply, in the same order.
		assertEquals(points.length(), list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(points.getJSONObject(0).getString("position"), ((TextView) row.findViewById(R.id.tvPosition)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tvPressure)).getText().toString()
				.contains(points.getJSONObject(0).getString("pressure")));
	}
}
