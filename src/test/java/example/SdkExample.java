/*
 * Runs WeatherAPI.getWeather2 for area "101140101" under Robolectric and prints the city, current
 * conditions, AQI and up to seven forecast days. main goes through run, which PushExample.main
 * also uses. run runs the class with JUnitCore, prints any failure traces and exits with the
 * result. The test waits on a latch that both callbacks count down, idling the main looper while
 * it waits.
 */
package example;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.listener.AsyncResponseHandler;
import standin.StandInServer;

/**
 * The weather SDK as a caller uses it: starts the stand-in, gets Lhasa's weather with
 * WeatherAPI.getWeather2 and prints it. Runs under Robolectric through JUnitCore (see README).
 */
public class SdkExample {

	public static void main(String[] args) {
		run(Run.class);
	}

	/** Runs the Robolectric-run class through JUnitCore, prints its failures and exits with its outcome. */
	static void run(Class<?> test) {
		// Run carries @RunWith(RobolectricTestRunner.class), so JUnitCore runs it inside
		// Robolectric's Android environment.
		Result result = JUnitCore.runClasses(test);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		// Exit status 0 when every test passed, otherwise 1.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void lhasaWeather() throws Exception {
			// Started before the API call is made.
			StandInServer.start(0);
			Context context = RuntimeEnvironment.getApplication();
			// Counted down by onComplete or onError, whichever runs.
			final CountDownLatch done = new CountDownLatch(1);
			WeatherAPI.getWeather2(context, "101140101", "zh_cn", new AsyncResponseHandler() {
				@Override
				public void onComplete(Weather wi) {
					try {
						JSONObject city = wi.getCityInfo(), now = wi.getWeatherFactInfo();
						System.out.println(city.getString("c3") + " (" + city.getString("c1") + "), " + now.getString("l7") + ": "
								+ now.getString("l1") + "°C, humidity " + now.getString("l2") + "%, AQI " + wi.getAirQualityInfo().getString("k3"));
						JSONArray days = wi.getWeatherForecastInfo(0), dates = wi.getTimeInfo(0); // 0: every day
						// Prints at most seven days, or fewer when the forecast is shorter.
						for (int i = 0; i < 7 && i < days.length(); i++) {
							JSONObject day = days.getJSONObject(i);
							System.out.println("  " + dates.getJSONObject(i).getString("t1") + " " + dates.getJSONObject(i).getString("t4") + ": "
									+ day.getString("fd") + " to " + day.getString("fc") + "°C");
						}
					} catch (Exception e) {
						// A missing key or other parse error is printed, and the latch is still
						// counted down below so the wait loop ends.
						e.printStackTrace();
					}
					done.countDown();
				}

				@Override
				public void onError(Throwable error, String description) {
					System.out.println("error: " + description);
					done.countDown();
				}
			});
			// At most 500 rounds of idling plus a 20 ms wait on the latch (about 10 s). Idling
			// runs callbacks posted to the main looper, and the loop ends as soon as either
			// callback counts down.
			for (int i = 0; i < 500 && done.getCount() > 0; i++) {
				ShadowLooper.idleMainLooper();
				done.await(20, TimeUnit.MILLISECONDS);
			}
		}
	}
}
