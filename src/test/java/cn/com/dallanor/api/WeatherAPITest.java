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

	/** Idles the main looper until the reference is set (10 s at most). */
	static <T> T await(AtomicReference<T> ref) throws InterruptedException {
		for (int i = 0; i < 500 && ref.get() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNotNull("no callback", ref.get());
		return ref.get();
	}

	@Test
	public void oneCityWeatherIsDecryptedUncompressedAndParsed() throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		WeatherAPI.getWeather2(context, "101140101", "zh_cn", new AsyncResponseHandler() {
			@Override
			public void onComplete(Weather wi) {
				result.set(wi);
			}

			@Override
			public void onError(Throwable error, String decription) {
				result.set(error);
			}
		});
		Weather weather = (Weather) await(result);
		assertEquals("拉萨", weather.getCityInfo().getString("c3"));
		assertNotNull(weather.getWeatherForecastInfo(7).getJSONObject(0).getString("fc"));
		assertTrue(weather.getWeatherForecastInfo(1).getJSONObject(0).getString("fi").matches("\\d\\d:\\d\\d\\|\\d\\d:\\d\\d"));
		assertEquals(24, weather.getHourlyFineForecast2().length());
		assertTrue(weather.getWeatherFactInfo().getString("l7").matches("\\d\\d:00"));
		assertTrue(weather.getAirQualityInfo().getInt("k3") > 0);
	}

	@Test
	public void severalCitiesArriveInRequestOrder() throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		List<String> ids = Arrays.asList("101140701", "101140101", "101140601");
		WeatherAPI.getWeathers2(context, ids, "zh_cn", new AsyncResponseHandler() {
			@Override
			public void onComplete(List<Weather> wiList) {
				result.set(wiList);
			}

			@Override
			public void onError(Throwable error, String decription) {
				result.set(error);
			}
		});
		@SuppressWarnings("unchecked")
		List<Weather> weathers = (List<Weather>) await(result);
		assertEquals(3, weathers.size());
		for (int i = 0; i < ids.size(); i++) {
			assertEquals(ids.get(i), weathers.get(i).getCityInfo().getString("c1"));
		}
		assertEquals(2, weathers.get(2).getWarningInfo().length());
	}

	@Test
	public void coordinatesGiveTheNearestCityAndTheDeviceGetsAUserId() throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// near Shiquanhe (Ngari), as the app passes them: longitude first
		WeatherAPI.getGeo(context, "80.3", "32.4", new AsyncResponseHandler() {
			@Override
			public void onComplete(JSONObject response) {
				result.set(response);
			}

			@Override
			public void onError(Throwable error, String decription) {
				result.set(error);
			}
		});
		JSONObject info = (JSONObject) await(result);
		assertEquals("0", info.getString("status"));
		assertEquals("101140701", info.getJSONObject("geo").getString("id"));
		final AtomicReference<String> userId = new AtomicReference<String>();
		for (int i = 0; i < 250 && userId.get() == null; i++) {
			String id = UserIdUtil.getUserId(context);
			userId.set(id == null || id.isEmpty() ? null : id);
			Thread.sleep(20);
		}
		assertNotNull(userId.get());
	}

	@Test
	public void localDecodingReadsTheAssetDatabase() throws Exception {
		Weather weather = Weather.parseWeather(new JSONObject()
				.put("i", new JSONObject().put("uv", "4|2").put("ct", "1").put("xc", "")));
		JSONArray index = weather.getIndexInfo(context, new String[] { "uv", "ct", "xc" }, "zh_cn");
		assertEquals(2, index.length());
		JSONObject uv = index.getJSONObject(0);
		assertEquals("紫外线强度指数", uv.getString("i2"));
		assertEquals("400000000000", uv.getJSONArray("i4").getJSONObject(0).getString("ia"));
		assertEquals("强", uv.getJSONArray("i4").getJSONObject(0).getString("ib"));
		assertEquals("弱", uv.getJSONArray("i4").getJSONObject(1).getString("ib"));

		JSONArray aqi = WeatherAPI.parseAQI(context, "35|120");
		assertEquals("优", aqi.getJSONObject(0).getString("level_in"));
		assertEquals("轻度污染", aqi.getJSONObject(1).getString("level_in"));
		assertTrue(WeatherAPI.parseWarning(context, "11B0602").startsWith("大风黄色预警"));
		assertNull(WeatherAPI.parseWarning(context, "99X0001"));
		assertEquals("晴|小雪|null", WeatherAPI.parseWeather(context, "00|14|77", "zh_cn"));
		assertEquals("Light snow", WeatherAPI.parseWeather(context, "14", "en"));
		assertEquals("3-4级", WeatherAPI.parseWindForce(context, "1", "zh_cn"));
		assertEquals("西北风", WeatherAPI.parseWindDirection(context, "7", "zh_cn"));
	}

	@Test
	public void aReplyOf300OrMoreIsAnError() throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		WeatherAPI.getNewsContent(context, "zh_cn", "n9999", new AsyncResponseHandler() {
			@Override
			public void onComplete(JSONObject response) {
				result.set(response);
			}

			@Override
			public void onError(Throwable error, String decription) {
				result.set(error);
			}
		});
		HttpResponseException e = (HttpResponseException) await(result);
		assertEquals(404, e.getStatusCode());

		final AtomicReference<Object> several = new AtomicReference<Object>();
		WeatherAPI.getWeathers2(context, Arrays.asList("101140101", "101149999"), "zh_cn", new AsyncResponseHandler() {
			@Override
			public void onComplete(List<Weather> wiList) {
				several.set(wiList);
			}

			@Override
			public void onError(Throwable error, String decription) {
				several.set(error);
			}
		});
		assertEquals(404, ((HttpResponseException) await(several)).getStatusCode());
	}

	@Test
	public void aHandlerMadeWithoutALooperCallsBackOnTheRequestThread() throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final AtomicReference<Thread> callbackThread = new AtomicReference<Thread>();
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
		worker.join();
		for (int i = 0; i < 500 && result.get() == null; i++) {
			Thread.sleep(20); // the main looper is not idled: nothing is posted to it
		}
		assertEquals(7, ((JSONArray) result.get()).length());
		assertFalse(callbackThread.get() == Looper.getMainLooper().getThread());
		assertFalse(callbackThread.get() == worker);
	}
}
