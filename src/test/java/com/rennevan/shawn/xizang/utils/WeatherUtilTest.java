/*
 * Checks WeatherUtil's lookups against fixed inputs. It covers the text after the last '|' in a
 * value, the text for weather codes, wind directions and wind forces at the ends of their ranges,
 * and the AQI band on each side of every boundary. It also checks that day and night icons exist
 * for every code from 0 to 99, and that they differ for code 0 but not for code 7.
 */
package com.rennevan.shawn.xizang.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void lastValueTakesTheValueAfterTheLastBar() {
		assertEquals("3", WeatherUtil.lastValue("1|2|3"));
		assertEquals("7", WeatherUtil.lastValue("7"));
		// The text after the last bar is empty here, and an empty input gives an empty result.
		assertEquals("", WeatherUtil.lastValue("1|"));
		assertEquals("", WeatherUtil.lastValue(""));
	}

	@Test
	public void codesAtTheEdgesOfTheTablesHaveTheirText() {
		assertEquals("晴", context.getString(WeatherUtil.getWeatherId(0)));
		assertEquals("雪", context.getString(WeatherUtil.getWeatherId(33)));
		assertEquals("特强浓雾", context.getString(WeatherUtil.getWeatherId(58)));
		assertEquals("无", context.getString(WeatherUtil.getWeatherId(40)));
		assertEquals("无持续风向", context.getString(WeatherUtil.getWindDirection(0)));
		assertEquals("旋转风", context.getString(WeatherUtil.getWindDirection(9)));
		// The wind-force methods return strings directly, while the other two return resource ids
		// for getString.
		assertEquals("微风", WeatherUtil.getFactWindForce(0));
		assertEquals("3级", WeatherUtil.getFactWindForce(3));
		assertEquals("微风", WeatherUtil.getDayWindForce(0));
		assertEquals("11-12级", WeatherUtil.getDayWindForce(9));
	}

	@Test
	public void aqiBandsSwitchAfterTheirUpperBound() {
		int[] bounds = {50, 100, 150, 200, 300};
		String[] names = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
		// A bound belongs to the lower band and bound + 1 to the next. For example, 50 gives
		// names[0] and 51 gives names[1], and 300 gives names[4] and 301 gives names[5].
		for (int i = 0; i < bounds.length; i++) {
			assertEquals(names[i], WeatherUtil.getAqi(context, bounds[i]));
			assertEquals(names[i + 1], WeatherUtil.getAqi(context, bounds[i] + 1));
		}
	}

	@Test
	public void everyCodeHasAnIconDayAndNight() {
		for (int code = 0; code <= 99; code++) {
			// getWidth throws if no bitmap comes back, so each code from 0 to 99 must produce both
			// icons.
			WeatherUtil.getBitmap(context, code).getWidth();
			WeatherUtil.getNightBitmap(context, code).getWidth();
		}
		// clear sky differs by night, rain does not
		assertFalse(WeatherUtil.getBitmap(context, 0).sameAs(WeatherUtil.getNightBitmap(context, 0)));
		assertTrue(WeatherUtil.getBitmap(context, 7).sameAs(WeatherUtil.getNightBitmap(context, 7)));
	}
}
