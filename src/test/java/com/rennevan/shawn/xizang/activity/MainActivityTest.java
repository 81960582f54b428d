package com.rennevan.shawn.xizang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.fragment.MainFragment1;
import com.rennevan.shawn.xizang.fragment.MainFragment2;
import com.rennevan.shawn.xizang.fragment.MainFragment3;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The app as it starts: MainActivity with its three tabs, a location fix, the stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The same polling as TravelTabTest.waitFor, but in 20 ms steps (about 6 s) and with no final
	 * idle before the assert.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startsOnTheWeatherHomeAndEachTabShowsItsContent() throws Exception {
		StandInServer.start(0);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The indices below assume the activity added home, travel and menu in that order.
		List<Fragment> fragments = activity.getFragmentManager().getFragments();
		AMapLocation fix = new AMapLocation("gps");
		fix.setLatitude(29.65);
		fix.setLongitude(91.13);
		fix.setAoiName("布达拉宫");
		// The fix is handed by hand to every fragment that listens for location, with error code 0
		// as a successful fix.
		fix.setErrorCode(0);
		for (Fragment f : fragments) {
			if (f instanceof AMapLocationListener) {
				((AMapLocationListener) f).onLocationChanged(fix);
			}
		}

		// Home: the located city's weather (Lhasa's humidity in the stand-in's data is 22%).
		MainFragment1 home = (MainFragment1) fragments.get(0);
		TextView tvHumidity = home.getView().findViewById(R.id.tvHumidity);
		waitUntil(() -> tvHumidity.getText().length() > 0);
		// The home title shows the fix's AOI name.
		assertEquals("布达拉宫", ((TextView) home.getView().findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(tvHumidity.getText().toString().contains("22"));
		assertFalse(home.isHidden());

		LinearLayout llTabs = activity.findViewById(R.id.llTabs);
		assertEquals("天气", ((TextView) llTabs.getChildAt(0)).getText().toString());

		// Travel tab: its title from its column, the hot spots from the stand-in.
		llTabs.getChildAt(1).performClick();
		// The tab switch runs through the main looper, so it is idled before the hidden states are
		// read.
		ShadowLooper.idleMainLooper();
		MainFragment2 travel = (MainFragment2) fragments.get(1);
		assertTrue(home.isHidden());
		assertFalse(travel.isHidden());
		assertEquals("旅游", ((TextView) travel.getView().findViewById(R.id.tvTitle)).getText().toString());
		GridView spots = travel.getView().findViewById(R.id.gridView);
		waitUntil(() -> spots.getAdapter() != null && spots.getAdapter().getCount() > 0);

		// Menu tab: the child columns of assets/column.json.
		llTabs.getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		MainFragment3 menu = (MainFragment3) fragments.get(2);
		assertFalse(menu.isHidden());
		// The menu grid holds one cell per child column, four here.
		assertEquals(4, ((GridView) menu.getView().findViewById(R.id.gridView)).getAdapter().getCount());

		// The language broadcast relabels the tabs in Tibetan.
		activity.getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE).edit().putBoolean("language", true).commit();
		activity.sendBroadcast(new Intent(CONST.BROADCAST_SWITCH_LANGUAGE));
		ShadowLooper.idleMainLooper();
		assertEquals("ཡུལ་སྐོར།", ((TextView) llTabs.getChildAt(1)).getText().toString());
	}
}
