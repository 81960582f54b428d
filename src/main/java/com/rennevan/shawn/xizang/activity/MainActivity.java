/*
 * Builds the three-tab home screen from assets/column.json. initColumns reads the column tree.
 * initFragments adds the three fragments to one container, gives the second and third their
 * column, and adds one tab per fragment; selectTab then shows one fragment and colours its tab.
 * Tab labels come from switchLanguage, which runs at start and again each time the language
 * broadcast arrives. The receiver for that broadcast is registered in onCreate and removed in
 * onDestroy.
 */
package com.rennevan.shawn.xizang.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.common.ColumnData;
import com.rennevan.shawn.xizang.fragment.MainFragment1;
import com.rennevan.shawn.xizang.fragment.MainFragment2;
import com.rennevan.shawn.xizang.fragment.MainFragment3;
import com.rennevan.shawn.xizang.utils.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：天气首页、旅游、服务三个栏目，栏目名称与子栏目来自assets/column.json
 */
public class MainActivity extends BaseActivity {

    private LinearLayout llTabs = null;
    /**
     * Top-level entries of column.json in file order; entry i supplies the label of tab i.
     */
    private List<ColumnData> columns = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchLanguage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        llTabs = findViewById(R.id.llTabs);
        initColumns();
        initFragments();

        // MainFragment1 sends this broadcast after a language switch.
        IntentFilter filter = new IntentFilter(CONST.BROADCAST_SWITCH_LANGUAGE);
        // Android 13 (API 33) added the exported flag. Marking the receiver not exported keeps
        // other apps from reaching it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * 读取栏目
     */
    private void initColumns() {
        try {
            JSONArray array = new JSONArray(CommonUtil.getFromAssets(this, "column.json"));
            for (int i = 0; i < array.length(); i++) {
                columns.add(parseColumn(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // On a parse error, the columns read so far are kept and the rest are dropped.
            e.printStackTrace();
        }
    }

    private ColumnData parseColumn(JSONObject obj) throws JSONException {
        ColumnData data = new ColumnData();
        // name is required and throws if it is absent. dataUrl and child are optional, and
        // optString gives "" when dataUrl is missing.
        data.name = obj.getString("name");
        data.dataUrl = obj.optString("dataUrl");
        JSONArray child = obj.optJSONArray("child");
        for (int i = 0; child != null && i < child.length(); i++) {
            // Children are parsed by the same method, so the nesting can be any depth.
            data.child.add(parseColumn(child.getJSONObject(i)));
        }
        return data;
    }

    /**
     * 三个栏目：天气首页不带参数，旅游和服务栏目的"data"为对应栏目
     */
    private void initFragments() {
        fragments.add(new MainFragment1());
        fragments.add(new MainFragment2());
        fragments.add(new MainFragment3());

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // The first fragment gets no arguments. Fragments 1 and 2 get columns 1 and 2 under
            // "data", so column 0 only supplies a tab label.
            if (i > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", columns.get(i));
                fragment.setArguments(bundle);
            }
            ft.add(R.id.container, fragment);
            if (i > 0) {
                // All fragments stay added and are only hidden or shown, so switching tabs keeps
                // each fragment's state.
                ft.hide(fragment);
            }

            final int index = i;
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            // Zero width with weight 1 gives each tab an equal share of the row.
            params.weight = 1;
            tv.setLayoutParams(params);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(index);
                }
            });
            // Tabs are added in fragment order, so child i of llTabs belongs to fragment i in both
            // selectTab and switchLanguage.
            llTabs.addView(tv);
        }
        ft.commit();
        // Labels are set only once all tab views exist, because switchLanguage looks them up by
        // index.
        switchLanguage();
        selectTab(0);
    }

    /**
     * 切换栏目
     */
    private void selectTab(int index) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            TextView tv = (TextView) llTabs.getChildAt(i);
            if (i == index) {
                ft.show(fragments.get(i));
                tv.setTextColor(getResources().getColor(R.color.white));
            } else {
                ft.hide(fragments.get(i));
                tv.setTextColor(getResources().getColor(R.color.text_color4));
            }
        }
        ft.commit();
    }

    /**
     * 栏目名称：藏语按汉语名称从CONST.list7中查
     */
    private void switchLanguage() {
        // true selects the Zangyu labels. A missing preference counts as false and shows the plain
        // column names.
        boolean isZangyu = getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE).getBoolean("language", false);
        for (int i = 0; i < columns.size(); i++) {
            String name = columns.get(i).name;
            ((TextView) llTabs.getChildAt(i)).setText(isZangyu ? CommonUtil.getZangyuByZh(name, CONST.zangyuLabels) : name);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mReceiver);
    }
}
