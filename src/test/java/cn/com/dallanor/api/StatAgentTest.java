/*
 * Drives StatAgent's lifecycle and event hooks and checks the statistics document that reaches
 * SdkServices.STAT_DOCUMENTS. UserData's singleton and StatAgent's isFirst flag are static and
 * outlive the per-test application, so both are reset by reflection before each test. The main
 * test resumes an activity on Wi-Fi, checks that TrafficStatsService is started with the network
 * type, and feeds it a switch to mobile data through a broadcast. It then records events, pauses
 * the activity and stops it with the process reported as cached, waits for the upload and inspects
 * the document. The other tests check the reported network type and UserData's
 * serialise-then-reset behaviour.
 */
package cn.com.dallanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.com.dallanor.beans.UserData;
import cn.com.dallanor.util.StatisticUtil;
import cn.com.dallanor.util.TrafficStatsService;
import cn.com.dallanor.util.UserIdUtil;
import standin.SdkServices;
import standin.StandInServer;

/** StatAgent's page, event and traffic statistics, sent as UserData to the statistics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshUserData() throws Exception {
		// UserData keeps the first context it is given; each test has a new application
		Field instance = UserData.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the static field null, the next getInstance builds a fresh UserData on this test's
		// application.
		instance.set(null, null);
		// StatAgent starts the traffic service on its first onResume after an upload
		Field first = StatAgent.class.getDeclaredField("isFirst");
		first.setAccessible(true);
		first.set(null, true);
	}

	private NetworkInfo network(int type) {
		// A connected NetworkInfo of the given type, used both as the active network and as a
		// broadcast extra.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void pageEventsAndTrafficAreSentOnStop() throws Exception {
		StandInServer.start(0);
		// A unique device id, so the uploaded document's userId can be matched to this run.
		UserIdUtil.saveUserIdAll(app, "device-" + System.nanoTime());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The active network is Wi-Fi, so onResume must report "wifi".
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));

		StatAgent.onResume(activity);
		// Robolectric records started services instead of running them; the intent is taken here
		// and run by hand.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TrafficStatsService.class.getName(), start.getComponent().getClassName());
		assertEquals("wifi", start.getStringExtra("netType"));
		// Runs onStartCommand with startId 1 on a service built from the recorded intent.
		ServiceController<TrafficStatsService> service = Robolectric.buildService(TrafficStatsService.class, start).create().startCommand(0, 1);
		// the device moves to mobile data: the registered ServiceReceiver tells the service
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_MOBILE)));
		// Idling lets the registered receiver handle the broadcast, which records a second started
		// service.
		ShadowLooper.idleMainLooper();
		Intent change = shadowOf(app).getNextStartedService();
		// The change intent is delivered to the same service as startId 2.
		service.withIntent(change).startCommand(0, 2);

		StatAgent.onEvent(activity, "share");
		// Two plain events of one name are counted together: num 2 in the document.
		StatAgent.onEvent(activity, "share");
		// two timed events overlap: the first to end leaves the other's start
		StatAgent.onEventBegin(activity, "radar");
		StatAgent.onEventBegin(activity, "warning");
		StatAgent.onEventEnd(activity, "radar");
		StatAgent.onEventEnd(activity, "warning");
		// The id given to onPause appears as serviceId in pageViewInfo.
		StatAgent.onPause(activity, "svc-7");
		// Our own package is reported at IMPORTANCE_CACHED, marking the app as in the background
		// when onStop runs.
		RunningAppProcessInfo background = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		// The count before onStop; the new document is the one at this index.
		int sent = SdkServices.STAT_DOCUMENTS.size();
		StatAgent.onStop(activity);

		// Up to 500 × 20 ms without idling the main looper, so the upload must arrive without the
		// main looper's help.
		for (int i = 0; i < 500 && SdkServices.STAT_DOCUMENTS.size() == sent; i++) {
			Thread.sleep(20);
		}
		Map<String, Object> doc = SdkServices.STAT_DOCUMENTS.get(sent);
		assertEquals(UserIdUtil.getUserId(app), doc.get("userId"));
		// pushAdd must be 32 lowercase hex characters.
		assertTrue(((String) doc.get("pushAdd")).matches("[0-9a-f]{32}"));
		Map<?, ?> page = (Map<?, ?>) ((List<?>) doc.get("pageViewInfo")).get(0);
		assertEquals("Activity", page.get("activities"));
		assertEquals("svc-7", page.get("serviceId"));
		Map<?, ?> event = (Map<?, ?>) doc.get("event");
		assertEquals(2, ((Number) ((Map<?, ?>) event.get("share")).get("num")).intValue());
		// The overlapping timed event still has one recorded time.
		assertEquals(1, ((List<?>) ((Map<?, ?>) event.get("warning")).get("times")).size());
		assertEquals("10", ((Map<?, ?>) doc.get("appTraffic")).get("mobile"));
		// onStop also stops the traffic service.
		assertEquals(TrafficStatsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void trafficIsCountedOnTheNetworkInUseNotOnTheWifiRadio() {
		// the Wi-Fi radio is on, but the traffic goes over mobile data
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// Wi-Fi is switched on but mobile is the active network; netType must follow the active
		// network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		StatAgent.onResume(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals("mobile", shadowOf(app).getNextStartedService().getStringExtra("netType"));
	}

	@Test
	public void userDataSerialisesWhatWasGatheredThenStartsAfresh() throws Exception {
		UserData ud = UserData.getInstance(app);
		ud.addAdClickedInfo("banner");
		// The same ad clicked twice becomes one entry with count 2.
		ud.addAdClickedInfo("banner");
		ud.addViewedCityId("101140101");
		// With the location set to 101140101, only the other viewed city, 101140701, is listed as
		// searched elsewhere.
		ud.addViewedCityId("101140701");
		ud.setLocation(StatisticUtil.getLocation("91.1", "29.65", "101140101"));
		JSONObject data = new JSONObject(ud.getStringData());
		assertEquals(2, data.getJSONArray("adClickedInfo").getJSONObject(0).getInt("count"));
		assertTrue(data.getBoolean("isOtherPlaceSearch"));
		assertEquals(new JSONArray().put("101140701").toString(), data.getJSONArray("otherPlaceSearchId").toString());
		// For city id 101140101 the location's provinceId reads 10114.
		assertEquals("10114", data.getJSONObject("location").getString("provinceId"));
		assertFalse(data.getBoolean("isTransCountrySearch"));
		assertEquals("2.2", data.getString("userdataVersion"));

		// Serialising again returns the data emptied: no ad clicks, no viewed cities and the
		// search flag false.
		JSONObject next = new JSONObject(ud.getStringData());
		assertFalse(next.has("adClickedInfo"));
		assertEquals(0, next.getJSONArray("viewedCityId").length());
		assertFalse(next.getBoolean("isOtherPlaceSearch"));
	}
}
