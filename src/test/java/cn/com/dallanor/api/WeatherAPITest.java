/*
 * Calls WeatherAPI through SdkCallsTest's call(), value() and json() helpers against the server
 * started once per class. It checks the parsed Weather objects, the order of multi-city replies
 * and the nearest-city lookup from coordinates. It also checks local decoding of codes from the
 * asset database, that HTTP statuses of 300 or more reach onError, how often a failed weather
 * request is retried, and which thread delivers callbacks when the handler is made on a thread
 * without a Looper.
 */
package cn.com.dallanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.beans.WeatherMedia;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.UserIdUtil;
import standin.StandInServer;

/** WeatherAPI as the app calls it, against the weather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherAPITest {

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start(0);
	}

	@Test
	public void oneCityWeatherIsDecryptedUncompressedAndParsed() throws Exception {
		// getWeather2 delivers its result through onComplete(Weather), so value() returns a
		// Weather.
		Weather weather = (Weather) SdkCallsTest.value(h -> WeatherAPI.getWeather2(context, "101140101", "zh_cn", h));
		assertEquals("拉萨", weather.getCityInfo().getString("c3"));
		assertNotNull(weather.getWeatherForecastInfo(7).getJSONObject(0).getString("fc"));
		// The one-day forecast's "fi" holds two HH:MM times separated by '|'.
		assertTrue(weather.getWeatherForecastInfo(1).getJSONObject(0).getString("fi").matches("\\d\\d:\\d\\d\\|\\d\\d:\\d\\d"));
		// The hourly forecast has 24 entries.
		assertEquals(24, weather.getHourlyFineForecast2().length());
		assertTrue(weather.getWeatherFactInfo().getString("l7").matches("\\d\\d:00"));
		assertTrue(weather.getAirQualityInfo().getInt("k3") > 0);
	}

	@Test
	public void severalCitiesArriveInRequestOrder() throws Exception {
		// The ids are not in sorted order, so matching them position by position proves the reply
		// follows the request order.
		List<String> ids = Arrays.asList("101140701", "101140101", "101140601");
		@SuppressWarnings("unchecked")
		List<Weather> weathers = (List<Weather>) SdkCallsTest.value(h -> WeatherAPI.getWeathers2(context, ids, "zh_cn", h));
		assertEquals(3, weathers.size());
		for (int i = 0; i < ids.size(); i++) {
			assertEquals(ids.get(i), weathers.get(i).getCityInfo().getString("c1"));
		}
		// The third city, 101140601, has two warnings.
		assertEquals(2, weathers.get(2).getWarningInfo().length());
	}

	@Test
	public void coordinatesGiveTheNearestCityAndTheDeviceGetsAUserId() throws Exception {
		// near Shiquanhe (Ngari), as the app passes them: longitude first
		JSONObject info = SdkCallsTest.json(h -> WeatherAPI.getGeo(context, "80.3", "32.4", h));
		// The status is the string "0", not a number.
		assertEquals("0", info.getString("status"));
		assertEquals("101140701", info.getJSONObject("geo").getString("id"));
		// the user id request's callback is posted to the main looper too
		String userId = "";
		// The loop idles the main looper for up to 250 × 20 ms until UserIdUtil holds an id.
		for (int i = 0; i < 250 && userId.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			userId = UserIdUtil.getUserId(context);
		}
		assertFalse(userId.isEmpty());
	}

	@Test
	public void localDecodingReadsTheAssetDatabase() throws Exception {
		// A Weather built locally, with no request: index codes uv "4|2", ct "1" and xc empty.
		Weather weather = Weather.parseWeather(new JSONObject()
				.put("i", new JSONObject().put("uv", "4|2").put("ct", "1").put("xc", "")));
		JSONArray index = weather.getIndexInfo(context, new String[] { "uv", "ct", "xc" }, "zh_cn");
		// Three codes are asked for, but only two entries come back.
		assertEquals(2, index.length());
		JSONObject uv = index.getJSONObject(0);
		assertEquals("紫外线强度指数", uv.getString("i2"));
		// Each '|'-separated value of "4|2" gives one i4 entry, read in order as strong and then
		// weak.
		assertEquals("400000000000", uv.getJSONArray("i4").getJSONObject(0).getString("ia"));
		assertEquals("强", uv.getJSONArray("i4").getJSONObject(0).getString("ib"));
		assertEquals("弱", uv.getJSONArray("i4").getJSONObject(1).getString("ib"));

		// "35|120" gives two levels, one for each value.
		JSONArray aqi = WeatherAPI.parseAQI(context, "35|120");
		assertEquals("优", aqi.getJSONObject(0).getString("level_in"));
		assertEquals("轻度污染", aqi.getJSONObject(1).getString("level_in"));
		assertTrue(WeatherAPI.parseWarning(context, "11B0602").startsWith("大风黄色预警"));
		// An unknown warning code returns null rather than text.
		assertNull(WeatherAPI.parseWarning(context, "99X0001"));
		// Each code of "00|14|77" is decoded and rejoined with '|'; the unknown 77 comes out as
		// the text "null".
		assertEquals("晴|小雪|null", WeatherAPI.parseWeather(context, "00|14|77", "zh_cn"));
		assertEquals("Light snow", WeatherAPI.parseWeather(context, "14", "en"));
		assertEquals("3-4级", WeatherAPI.parseWindForce(context, "1", "zh_cn"));
		assertEquals("西北风", WeatherAPI.parseWindDirection(context, "7", "zh_cn"));
	}

	@Test
	public void weatherMediaOfNoTextIsNull() {
		assertNull(WeatherMedia.parseWeatherMedia((String) null));
	}

	@Test
	public void aReplyOf300OrMoreIsAnError() throws Exception {
		// The wrapped error's cause is the HttpResponseException that carries the status.
		Throwable news = (Throwable) SdkCallsTest.call(h -> WeatherAPI.getNewsContent(context, "zh_cn", "n9999", h));
		assertEquals(404, ((HttpResponseException) news.getCause()).getStatusCode());
		// One unknown id among two makes the whole multi-city request fail with 404.
		Throwable several = (Throwable) SdkCallsTest.call(h -> WeatherAPI.getWeathers2(context, Arrays.asList("101140101", "101149999"), "zh_cn", h));
		assertEquals(404, ((HttpResponseException) several.getCause()).getStatusCode());
	}

	@Test
	public void aFailedWeatherRequestIsRetriedOnceThenLeftAlone() throws Exception {
		// Only onError is overridden; each failure adds one.
		final AtomicInteger errors = new AtomicInteger();
		WeatherAPI.getWeather2(context, "101149999", "zh_cn", new AsyncResponseHandler() {
			@Override
			public void onError(Throwable error, String decription) {
				errors.incrementAndGet();
			}
		});
		// The loop waits for two errors: the first failure and its single retry.
		for (int i = 0; i < 500 && errors.get() < 2; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// time enough for a further retry to fail as well
		Thread.sleep(500);
		// Any late callback posted to the main looper would run here and be counted.
		ShadowLooper.idleMainLooper();
		assertEquals(2, errors.get());
	}

	@Test
	public void aHandlerMadeWithoutALooperCallsBackOnTheRequestThread() throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final AtomicReference<Thread> callbackThread = new AtomicReference<Thread>();
		// The handler is created inside run(), on a new thread that has no Looper.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				WeatherAPI.getHotCity(context, new AsyncResponseHandler() {
					@Override
					public void onComplete(JSONArray response) {
						callbackThread.set(Thread.currentThread());
						result.set(response);
					}

					@Override
					public void onError(Throwable error, String decription) {
						result.set(error);
					}
				});
			}
		});
		worker.start();
		// join returns once getHotCity has returned, which may be before the reply arrives.
		worker.join();
		for (int i = 0; i < 500 && result.get() == null; i++) {
			Thread.sleep(20); // the main looper is not idled: nothing is posted to it
		}
		// The hot-city list holds 7 entries.
		assertEquals(7, ((JSONArray) result.get()).length());
		assertFalse(callbackThread.get() == Looper.getMainLooper().getThread());
		// The worker has already ended, and the callback did not run on the main thread, so it ran
		// on the thread that made the request.
		assertFalse(callbackThread.get() == worker);
	}
}
