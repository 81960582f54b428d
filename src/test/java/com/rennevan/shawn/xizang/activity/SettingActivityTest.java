package com.rennevan.shawn.xizang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.fragment.MainFragment1Test;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** "我的" as the home screen opens it (located city 拉萨 in the extras), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start(0);
    }

    /**
     * Each round advances the main looper 20 ms and sleeps 20 ms of real time so that network
     * threads can deliver. That allows at most 250 rounds, about 5 s of real time.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One more idle runs work posted in the last pass. The assertion fails the test if the
        // condition never held. With () -> true, the whole call is a single 20 ms idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(condition.getAsBoolean());
    }

    /** The stand-in's current hour of the city: {phenomenon code, temperature}. */
    static String[] nowOf(String cityId) throws Exception {
        JSONObject hour = MainFragment1Test.cityOf(cityId).getJSONArray("hours")
                .getJSONObject(Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.HOUR_OF_DAY));
        return new String[] {hour.getString("ja"), hour.getString("jb")};
    }

    /** Picks the first city named so in the city picker the screen started, and returns its result. */
    static Intent pick(Intent picker, String name) {
        // The picker is built from the intent the screen started, so extras such as cityIds and
        // flag reach it.
        CityActivity city = Robolectric.buildActivity(CityActivity.class, picker).setup().get();
        ((EditText) city.findViewById(R.id.etSearch)).setText(name);
        ListView list = city.findViewById(R.id.cityListView);
        // The search must put the exact name first; otherwise the click below picks another city.
        assertEquals(name, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        return shadowOf(city).getResultIntent();
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences(CONST.SAVED_CITYS, Context.MODE_PRIVATE);
    }

    private SettingActivity open(String... savedIdsAndNames) throws Exception {
        // Arguments come in id, name pairs. An odd count throws ArrayIndexOutOfBoundsException in
        // the loop. For example, open("101140201", "日喀则") writes size 1, cityId1 and cityName1
        // (keys are numbered from 1).
        SharedPreferences.Editor editor = saved().edit().putInt("size", savedIdsAndNames.length / 2);
        for (int i = 0; i < savedIdsAndNames.length; i += 2) {
            editor.putString("cityId" + (i / 2 + 1), savedIdsAndNames[i]).putString("cityName" + (i / 2 + 1), savedIdsAndNames[i + 1]);
        }
        // commit writes synchronously, so the list is stored before the activity reads it.
        editor.commit();
        Intent intent = new Intent(app, SettingActivity.class).putExtra("cityId", "101140101").putExtra("cityName", "拉萨")
                .putExtra("lat", 29.65).putExtra("lng", 91.13);
        final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // One more row than saved cities: the located city from the extras is row 0.
        final int rows = savedIdsAndNames.length / 2 + 1;
        // The row count can be reached before any weather arrives, so the wait also needs the last
        // row's temperature.
        waitUntil(() -> list(activity).getChildCount() == rows && !text(activity, rows - 1, R.id.tvTemp).isEmpty());
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.cityListView);
    }

    private static String text(Activity activity, int row, int id) {
        return ((TextView) list(activity).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void touch(ListView list, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags the row 300px to the left. */
    private static void swipe(ListView list, int row) throws Exception {
        View v = list.getChildAt(row);
        // The gesture starts 10 px inside the right edge, at the row's vertical middle.
        float x = list.getWidth() - 10, y = v.getTop() + v.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Five 60 px moves followed by the up at x - 300 make the 300 px drag.
        for (int i = 1; i <= 5; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x - 60 * i, y);
        }
        touch(list, MotionEvent.ACTION_UP, x - 300, y);
        // Lets the work the gesture posted run before the caller inspects the row.
        waitUntil(() -> true);
    }

    @Test
    public void listsSavedCitiesWithWeather_addsOneThroughCityActivity_andATapReturnsIt() throws Exception {
        SettingActivity activity = open("101140201", "日喀则");
        String[] now = nowOf("101140201");
        assertEquals("拉萨", text(activity, 0, R.id.tvName));
        assertEquals("日喀则", text(activity, 1, R.id.tvName));
        assertEquals(activity.getString(WeatherUtil.getWeatherId(Integer.valueOf(now[0]))), text(activity, 1, R.id.tvPhe));
        assertEquals(now[1] + activity.getString(R.string.unit_degree), text(activity, 1, R.id.tvTemp));

        activity.findViewById(R.id.llAdd).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CityActivity.class.getName(), picker.getComponent().getClassName());
        // The picker receives the located city first, then the saved ones, so it can leave them
        // out.
        assertEquals(Arrays.asList("101140101", "101140201"), picker.getStringArrayListExtra("cityIds"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pick(picker, "山南"));
        waitUntil(() -> list(activity).getChildCount() == 3);
        assertEquals("山南", text(activity, 2, R.id.tvName));
        assertEquals(nowOf("101140301")[1] + activity.getString(R.string.unit_degree), text(activity, 2, R.id.tvTemp));
        // The saved list excludes the located city: after adding 山南 it holds 日喀则 and 山南.
        assertEquals(2, saved().getInt("size", 0));
        assertEquals("101140301", saved().getString("cityId2", null));

        list(activity).performItemClick(list(activity).getChildAt(2), 2, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("101140301", result.getStringExtra("cityId"));
        assertEquals(91.77, result.getDoubleExtra("lng", 0), 1e-6);
    }

    @Test
    public void aSwipeMenuDeletesARow_theLocatedCityHasNone_andTheSavedListFollows() throws Exception {
        SettingActivity activity = open("101140201", "日喀则", "101140301", "山南");
        ListView list = list(activity);
        swipe(list, 0);
        // Row 0 is the located city and has no menu: its first child still sits at left 0 after
        // the drag.
        assertEquals(0, ((ViewGroup) list.getChildAt(0)).getChildAt(0).getLeft());
        assertFalse(activity.isFinishing());

        swipe(list, 1);
        // Row 1's second child is the opened menu, and its first child is the button tapped below.
        View item = ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getChildAt(0);
        int[] at = new int[2], origin = new int[2];
        item.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The button must lie fully inside the list, or the tap below lands outside it.
        assertTrue(at[0] + item.getWidth() <= origin[0] + list.getWidth());
        // Window positions are turned into list-local coordinates, which is what
        // dispatchTouchEvent on the list expects.
        float x = at[0] - origin[0] + item.getWidth() / 2f, y = at[1] - origin[1] + item.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("山南", text(activity, 1, R.id.tvName));
        assertEquals(1, saved().getInt("size", 0));
        // The remaining saved city moves up to cityId1 and size drops to 1.
        assertEquals("101140301", saved().getString("cityId1", null));

        // A fresh screen with the same intent reads the stored list again, so the deletion must
        // have been saved.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class, activity.getIntent()).setup().get();
        waitUntil(() -> list(reopened).getChildCount() == 2);
        assertEquals("山南", text(reopened, 1, R.id.tvName));
    }

    @Test
    public void switchesToTibetanAndBack() throws Exception {
        SettingActivity activity = open();
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("我的", title.getText().toString());
        String code = nowOf("101140101")[0];

        activity.findViewById(R.id.tvZangyu).performClick();
        waitUntil(() -> true);
        // A stored "language" of true marks Tibetan mode.
        assertTrue(app.getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE).getBoolean("language", false));
        // This guards the next line: with an empty lookup it could pass on a blank title.
        assertFalse(CommonUtil.getZangyuByZh("我的", CONST.zangyuLabels).isEmpty());
        assertEquals(CommonUtil.getZangyuByZh("我的", CONST.zangyuLabels), title.getText().toString());
        assertEquals(CommonUtil.getZangyuById(code, CONST.zangyuPhenomena), text(activity, 0, R.id.tvPhe));

        activity.findViewById(R.id.tvHanyu).performClick();
        waitUntil(() -> true);
        // The default is true, so only a stored false passes.
        assertFalse(app.getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE).getBoolean("language", true));
        assertEquals("我的", title.getText().toString());
        assertEquals(activity.getString(WeatherUtil.getWeatherId(Integer.valueOf(code))), text(activity, 0, R.id.tvPhe));
    }

    @Test
    public void clearsTheCache() throws Exception {
        File cached = new File(app.getCacheDir(), "tile.png");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2048 bytes is 2048 / 1024 = 2 KB, shown as "2.00KB". That holds only while this file
            // is all the cache holds.
            out.write(new byte[2048]);
        }
        SettingActivity activity = open();
        TextView tvCache = activity.findViewById(R.id.tvCache);
        assertEquals("2.00KB", tvCache.getText().toString());

        activity.findViewById(R.id.llClearCache).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_cache), ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        // The file and the label are checked straight after the click with no wait, so clearing
        // must finish before the click returns.
        dialog.findViewById(R.id.llPositive).performClick();
        assertFalse(cached.exists());
        assertEquals("0B", tvCache.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendsFeedback_andRefusesEmptyFeedback() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.llFeedBack).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CONST.APPID, intent.getStringExtra("intent_appid"));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.setting_feedback), ((TextView) feedback.findViewById(R.id.tvTitle)).getText().toString());

        feedback.findViewById(R.id.tvControl).performClick();
        // Empty content gets a toast and the screen stays open.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.etContent)).setText("拉萨的逐小时预报很准");
        feedback.findViewById(R.id.tvControl).performClick();
        // Submitting goes over the network, hence the wait rather than an immediate check.
        waitUntil(feedback::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyShowsTheStatementWithItsLineBreaks() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.llPrivacy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        String statement = new String(activity.getAssets().open("privacy.txt").readAllBytes(), "UTF-8").trim();
        // Makes sure the file has line breaks, so the equality below shows they survive into the
        // TextView.
        assertTrue(statement.contains("\n"));
        assertEquals(statement, ((TextView) privacy.findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void checksTheVersion_offersTheNewerOne_orSaysItIsCurrent() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.llVersion).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The server offers 1.2, which the installed version is expected to be older than.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.2"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        assertEquals("http://app.svc-alpha.example/apk/xizang-1.2.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        // With the installed version equal to the one offered, the screen answers with a toast
        // instead of a dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        activity.findViewById(R.id.llVersion).performClick();
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
