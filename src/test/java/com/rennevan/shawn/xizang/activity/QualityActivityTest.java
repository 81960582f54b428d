package com.rennevan.shawn.xizang.activity;

import static com.rennevan.shawn.xizang.activity.SettingActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.AqiDto;
import com.rennevan.shawn.xizang.fragment.MainFragment1Test;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;
import com.rennevan.shawn.xizang.view.AqiQualityView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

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

/** "空气质量" as the home screen opens it, against the weather, rank and AQI forecast stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QualityActivityTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start(0);
    }

    /** The air-quality values the stand-ins hold for the city. */
    private static JSONObject aqOf(String cityId) throws Exception {
        return MainFragment1Test.cityOf(cityId).getJSONObject("aq");
    }

    /** 1 + the number of the seven cities (101140101 ... 101140701) with a lower AQI. */
    private static String rankOf(String cityId) throws Exception {
        int rank = 1;
        for (int i = 1; i <= 7; i++) {
            // Ties add nothing, so cities with the same k3 share a rank, and the city itself never
            // counts against itself. For example, if two of the seven have a lower k3, the rank is
            // 3.
            rank += aqOf("101140" + i + "01").getInt("k3") < aqOf(cityId).getInt("k3") ? 1 : 0;
        }
        return "全国AQI排名" + rank;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen opened on Lhasa, as the home page opens it. */
    private static QualityActivity openLhasa() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QualityActivity.class).putExtra("cityName", "拉萨")
                .putExtra("cityId", "101140101").putExtra("lat", 29.65).putExtra("lng", 91.13);
        // setup() runs create, start and resume, so the screen's requests are already under way
        // when this returns.
        return Robolectric.buildActivity(QualityActivity.class, intent).setup().get();
    }

    @Test
    public void showsAqiPollutantsRankAndTheCurve_andCitySearchSwitchesCity() throws Exception {
        QualityActivity activity = openLhasa();
        LinearLayout llContainer = activity.findViewById(R.id.llContainer);
        // The data arrives off the main thread. All three are waited on together so that no
        // assertion below reads a half-filled screen.
        waitUntil(() -> activity.findViewById(R.id.reMain).getVisibility() == View.VISIBLE
                && !text(activity, R.id.tvRank).isEmpty() && !text(activity, R.id.tvAqiCount).isEmpty());

        JSONObject aq = aqOf("101140101");
        assertEquals(aq.getString("k3"), text(activity, R.id.tvAqiCount));
        assertEquals(WeatherUtil.getAqi(activity, aq.getInt("k3")), text(activity, R.id.tvAqi));
        // This holds only while Lhasa's k3 in the data file stays below 50, the first band in
        // aqiBandTextsAndBadgesChangeAtTheirEdges.
        assertEquals(activity.getString(R.string.aqi1_text), text(activity, R.id.tvPrompt));
        assertEquals(aq.getString("k1"), text(activity, R.id.tvPm2_5));
        assertEquals(aq.getString("k9"), text(activity, R.id.tvPm10));
        assertEquals(aq.getString("k7"), text(activity, R.id.tvNO2));
        assertEquals(aq.getString("k5"), text(activity, R.id.tvSO2));
        assertEquals(aq.getString("k13"), text(activity, R.id.tvO3));
        assertEquals(aq.getString("k11"), text(activity, R.id.tvCO));
        assertTrue(text(activity, R.id.tvTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00发布"));
        assertEquals(rankOf("101140101"), text(activity, R.id.tvRank));
        assertEquals(1, llContainer.getChildCount());
        assertTrue(llContainer.getChildAt(0) instanceof AqiQualityView);
        // The curve is twice the display width. For example, on a 320 px wide display it is 640 px
        // wide.
        assertEquals(2 * activity.getResources().getDisplayMetrics().widthPixels, llContainer.getChildAt(0).getLayoutParams().width);

        TextView tvControl = activity.findViewById(R.id.tvControl);
        assertEquals("城市查询", tvControl.getText().toString());
        tvControl.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CityActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("flag", false));
        // pick builds CityActivity from the very intent the screen started, and its result is
        // handed back as if the picker had finished.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, SettingActivityTest.pick(picker, "那曲"));
        // These are read before the wait, so the lambda compares against fixed strings.
        String k3 = aqOf("101140601").getString("k3"), rank = rankOf("101140601");
        waitUntil(() -> "那曲".equals(text(activity, R.id.tvName)) && k3.equals(text(activity, R.id.tvAqiCount))
                && rank.equals(text(activity, R.id.tvRank)));
    }

    @Test
    public void theCurveKeepsItsHourInsideTheValuesItIsGiven() throws Exception {
        QualityActivity activity = openLhasa();
        LinearLayout llContainer = activity.findViewById(R.id.llContainer);
        waitUntil(() -> llContainer.getChildCount() == 1);
        // scrolled to the last hour, then fewer values; and a scroll before any value
        for (AqiQualityView curve : new AqiQualityView[] {(AqiQualityView) llContainer.getChildAt(0), new AqiQualityView(activity)}) {
            // arg1 is the scroll position. This test has no assertion: it passes as long as
            // setData and draw throw nothing after this scroll.
            Message.obtain(curve.handler, CONST.MSG_101, 500, 0).sendToTarget();
            // The message must be handled before setData, so the curve is already scrolled when it
            // gets fewer values.
            ShadowLooper.idleMainLooper();
            List<AqiDto> two = new ArrayList<>();
            for (String aqi : new String[] {"30", "60"}) {
                two.add(new AqiDto());
                two.get(two.size() - 1).aqi = aqi;
            }
            curve.setData(two, "2026-01-01 08:00:00");
            curve.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Drops the app's pooled connections and points the proxy at a closed port; returns the old port. */
    public static String pointProxyAtClosedPort() throws Exception {
        // Reads OkHttpUtil's private static field "client" by name, so renaming that field breaks
        // this helper.
        Field client = OkHttpUtil.class.getDeclaredField("client");
        client.setAccessible(true);
        ((OkHttpClient) client.get(null)).connectionPool().evictAll();
        String proxyPort = System.getProperty("http.proxyPort");
        // Binding to port 0 yields a free port. The socket closes at the end of the try, so
        // nothing listens there and connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        return proxyPort;
    }

    @Test
    public void aFailedForecastRequestClosesTheLoadingDialog() throws Exception {
        String proxyPort = pointProxyAtClosedPort();
        try {
            // The intent carries only coordinates, with no cityId or cityName; the forecast
            // request still goes out.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), QualityActivity.class).putExtra("lat", 29.65).putExtra("lng", 91.13);
            Robolectric.buildActivity(QualityActivity.class, intent).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            // The loading dialog must close when the request fails, not only when it succeeds.
            waitUntil(() -> !loading.isShowing());
        } finally {
            // Restored in finally, so later tests in the same JVM reach the server through the
            // proxy again.
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void aqiBandTextsAndBadgesChangeAtTheirEdges() throws Exception {
        QualityActivity activity = Robolectric.buildActivity(QualityActivity.class).setup().get();
        // These are private methods reached by reflection; a rename or a changed parameter type
        // breaks the lookup.
        Method prompt = QualityActivity.class.getDeclaredMethod("getPrompt", int.class);
        Method badge = QualityActivity.class.getDeclaredMethod("getCornerBackground", int.class);
        prompt.setAccessible(true);
        badge.setAccessible(true);
        // The edges come in pairs, the low and high end of each band, and i / 2 maps both ends to
        // the same band. For example, 100 and 149 both expect aqi3_text and corner_aqi_three.
        int[] edges = {0, 49, 50, 99, 100, 149, 150, 199, 200, 299, 300, 500};
        int[] texts = {R.string.aqi1_text, R.string.aqi2_text, R.string.aqi3_text, R.string.aqi4_text, R.string.aqi5_text, R.string.aqi6_text};
        int[] badges = {R.drawable.corner_aqi_one, R.drawable.corner_aqi_two, R.drawable.corner_aqi_three,
                R.drawable.corner_aqi_four, R.drawable.corner_aqi_five, R.drawable.corner_aqi_six};
        for (int i = 0; i < edges.length; i++) {
            assertEquals(activity.getString(texts[i / 2]), prompt.invoke(activity, edges[i]));
            assertEquals(badges[i / 2], badge.invoke(activity, edges[i]));
        }
        // Below 0 there is no band: the prompt is null and the badge is -1.
        assertNull(prompt.invoke(activity, -1));
        assertEquals(-1, badge.invoke(activity, -1));
    }
}
