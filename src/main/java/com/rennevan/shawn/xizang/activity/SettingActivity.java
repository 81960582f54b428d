/*
 * Shows the user's followed cities with current weather, plus entries for language, cache, version
 * check, feedback, a hotline and privacy. Row 0 of the list is the city passed in the launching
 * Intent. The remaining rows are read from the CONST.SAVED_CITYS preferences. cityIds and cityList
 * are kept index-aligned, so weather results and swipe deletions line up row by row. Weather is
 * fetched on a worker thread and applied on the UI thread, and saveCityInfos then writes the list
 * back. Adding a city goes through CityActivity and onActivityResult. Tapping a row returns that
 * city to the caller. The isZangyu flag is stored in the LANGUAGE preferences and applied by
 * switchLanguage.
 */
package com.rennevan.shawn.xizang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.adapter.SettingAdapter;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.manager.DataCleanManager;
import com.rennevan.shawn.xizang.swipemenulistview.SwipeMenu;
import com.rennevan.shawn.xizang.swipemenulistview.SwipeMenuCreator;
import com.rennevan.shawn.xizang.swipemenulistview.SwipeMenuItem;
import com.rennevan.shawn.xizang.swipemenulistview.SwipeMenuListView;
import com.rennevan.shawn.xizang.utils.AutoUpdateUtil;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private LinearLayout llClearCache = null;
    private LinearLayout llVersion = null;
    private TextView tvVersion = null;
    private SwipeMenuListView cityListView = null;
    private SettingAdapter cityAdapter = null;
    /**
     * Row 0 is the city from the launching Intent, followed by saved cities and then any added in
     * this session. Its order and length must match cityIds.
     */
    private List<WeatherDto> cityList = new ArrayList<WeatherDto>();
    private LinearLayout llAdd = null;
    /**
     * Runs parallel to cityList. The multi-city weather request and the add limit both read it,
     * and each add or delete changes both lists at the same index.
     */
    private List<String> cityIds = new ArrayList<String>();
    private LinearLayout llFeedBack;
    /**
     * The limit is compared with cityIds.size(), which includes the row-0 city. So with row 0
     * kept, at most 9 other cities fit beside it.
     */
    private int maxCount = 10;
    private TextView tvCache;
    private TextView tvCity;
    private TextView tvSetting;
    private TextView tvFeedback;
    private TextView tvRemoveCache;
    private TextView tvCheckVersion;
    private TextView tvHanyu;
    private TextView tvZangyu;
    private TextView tvSwitch;
    private LinearLayout llPhone;
    /**
     * switchLanguage overwrites this from the LANGUAGE preferences during initWidget, so this
     * initial value is never what the screen shows.
     */
    private boolean isZangyu = true;
    private TextView tvPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;
        // initWidget starts the weather request before initListView creates the adapter. The
        // response arrives asynchronously and refreshes the adapter that exists by then.
        initWidget();
        initListView();
    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        llBack = findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);

        llAdd = (LinearLayout) findViewById(R.id.llAdd);
        llAdd.setOnClickListener(this);

        llClearCache = (LinearLayout) findViewById(R.id.llClearCache);
        llClearCache.setOnClickListener(this);
        tvCache = (TextView) findViewById(R.id.tvCache);

        llVersion = (LinearLayout) findViewById(R.id.llVersion);
        llVersion.setOnClickListener(this);
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(CommonUtil.getVersion(mContext));

        llFeedBack = (LinearLayout) findViewById(R.id.llFeedBack);
        llFeedBack.setOnClickListener(this);

        tvCity = (TextView) findViewById(R.id.tvCity);
        tvSetting = (TextView) findViewById(R.id.tvSetting);
        tvFeedback = (TextView) findViewById(R.id.tvFeedback);
        tvRemoveCache = (TextView) findViewById(R.id.tvRemoveCache);
        tvCheckVersion = (TextView) findViewById(R.id.tvCheckVersion);
        tvHanyu = (TextView) findViewById(R.id.tvHanyu);
        tvHanyu.setOnClickListener(this);
        tvZangyu = (TextView) findViewById(R.id.tvZangyu);
        tvZangyu.setOnClickListener(this);
        tvSwitch = (TextView) findViewById(R.id.tvSwitch);

        llPhone = (LinearLayout) findViewById(R.id.llPhone);
        llPhone.setOnClickListener(this);
        tvPhone = (TextView) findViewById(R.id.tvPhone);

        LinearLayout llPrivacy = findViewById(R.id.llPrivacy);
        llPrivacy.setOnClickListener(this);

        // If measuring the cache fails, the size label is only left unset and the rest of setup
        // continues.
        try {
            String cacheSize = DataCleanManager.getCacheSize(mContext);
            tvCache.setText(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getMulitiWeathers();
        switchLanguage();
    }

    /**
     * Rebuilds cityList from the Intent city plus the saved entries. It then requests weather for
     * every cityIds entry in one call and applies the results row by row in the order they come
     * back.
     */
    private void getMulitiWeathers() {
        SharedPreferences sp = getSharedPreferences(CONST.SAVED_CITYS,
                Context.MODE_PRIVATE);
        // "size" counts only the saved rows after row 0. See saveCityInfos for how the key
        // suffixes are numbered.
        int cityCount = sp.getInt("size", 0);
        cityList.clear();
        WeatherDto cityDto = new WeatherDto();

        String cityId = getIntent().getStringExtra("cityId");
        String cityName = getIntent().getStringExtra("cityName");

        cityDto.cityId = cityId;
        cityIds.add(cityDto.cityId);
        cityDto.cityName = cityName;
        cityDto.travelId = "";
        cityList.add(cityDto);

        // Saved keys are read from suffix 1 up to size. This matches saveCityInfos, which writes
        // row i under suffix i. Suffix 0 holds the row-0 city and is not read back here, because
        // row 0 always comes from the Intent.
        for (int i = 1; i <= cityCount; i++) {
            WeatherDto dto = new WeatherDto();
            dto.cityId = sp.getString("cityId" + i, "");
            cityIds.add(dto.cityId);
            dto.cityName = sp.getString("cityName" + i, "");
            dto.travelId = sp.getString("travelId" + i, "");
            cityList.add(dto);
        }

        // The request runs off the UI thread. Its callback posts back with runOnUiThread because
        // cityList and the adapter are used by the list view on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAPI.getWeathers2(mContext, cityIds, "zh_cn",
                        new cn.com.dallanor.listener.AsyncResponseHandler() {
                            @Override
                            public void onComplete(final List<Weather> content) {
                                super.onComplete(content);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Result i is applied to cityList row i, so this
                                            // relies on results arriving in cityIds order. A
                                            // JSONException while reading the city-info keys jumps
                                            // to the outer catch. That skips the remaining rows,
                                            // the adapter refresh and the save.
                                            for (int i = 0; i < content.size(); i ++) {
                                                WeatherDto dto = cityList.get(i);
                                                Weather weather = content.get(i);
                                                JSONObject weatherJson;
                                                weatherJson = weather.getCityInfo();
                                                dto.lat = Double.valueOf(weatherJson.getString("c14"));
                                                dto.lng = Double.valueOf(weatherJson.getString("c13"));

                                                JSONObject json = weather.getWeatherFactInfo();
                                                // A missing or malformed weather field only leaves
                                                // pheCode or temp unset for this row, and the loop
                                                // goes on to the next city.
                                                try {
                                                    //天气现象
                                                    if (!json.isNull("l5")) {
                                                        String l5 = json.getString("l5");
                                                        String code = WeatherUtil.lastValue(l5);
                                                        dto.pheCode = code;
                                                    }
                                                    //温度
                                                    if (!json.isNull("l1")) {
                                                        String l1 = json.getString("l1");
                                                        String temp = WeatherUtil.lastValue(l1);
                                                        dto.temp = temp;
                                                    }


                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Copying isZangyu into the adapter makes the rows
                                            // render in the language switchLanguage loaded at
                                            // startup.
                                            if (cityAdapter != null) {
                                                cityAdapter.isZangyu = isZangyu;
                                                cityAdapter.notifyDataSetChanged();
                                            }
                                            // Saving after the refresh keeps the stored order
                                            // identical to the rows just shown.
                                            saveCityInfos();
                                            CommonUtil.OkHttpMultiSetUmengTag(mContext);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                            }

                            @Override
                            public void onError(Throwable error, String content) {
                                super.onError(error, content);
                            }
                        });
            }
        }).start();
    }

    /**
     * Fetches weather for one newly chosen city and appends it as the last row. The cityIds entry
     * and the row are added only inside onComplete. Nothing is added from onError.
     */
    private void getSingleWeather(final String cityId, final String cityName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAPI.getWeather2(mContext, cityId, "zh_cn", new cn.com.dallanor.listener.AsyncResponseHandler() {
                            @Override
                            public void onComplete(final Weather weather) {
                                super.onComplete(weather);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            WeatherDto dto = new WeatherDto();
                                            JSONObject weatherJson = weather.getCityInfo();
                                            dto.cityName = cityName;
                                            dto.cityId = cityId;
                                            cityIds.add(dto.cityId);
                                            dto.travelId = "";
                                            dto.lat = Double.valueOf(weatherJson.getString("c14"));
                                            dto.lng = Double.valueOf(weatherJson.getString("c13"));

                                            JSONObject json = weather.getWeatherFactInfo();
                                            try {
                                                //天气现象
                                                if (!json.isNull("l5")) {
                                                    String l5 = json.getString("l5");
                                                    String code = WeatherUtil.lastValue(l5);
                                                    dto.pheCode = code;
                                                }
                                                //温度
                                                if (!json.isNull("l1")) {
                                                    String l1 = json.getString("l1");
                                                    String temp = WeatherUtil.lastValue(l1);
                                                    dto.temp = temp;
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // New cities always go to the end, after row 0 and the
                                            // saved cities, so existing indexes in both lists stay
                                            // unchanged.
                                            cityList.add(dto);
                                            if (cityAdapter != null) {
                                                cityAdapter.isZangyu = isZangyu;
                                                cityAdapter.notifyDataSetChanged();
                                            }
                                            saveCityInfos();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                            }

                            @Override
                            public void onError(Throwable error, String content) {
                                super.onError(error, content);
                            }
                        });
            }
        }).start();
    }

    /**
     * 保存cityInfos
     */
    private void saveCityInfos() {
        // Writes every row i under the keys cityId i, cityName i and travelId i. It stores size as
        // the row count minus one, which is the number of rows after row 0. For example, three
        // rows are written under suffixes 0, 1 and 2 with size 2, and getMulitiWeathers later
        // reads back suffixes 1 and 2. Suffixes beyond the new last row are not removed. After a
        // deletion they stay in the file but fall outside size and are never read.
        SharedPreferences sp = getSharedPreferences(CONST.SAVED_CITYS,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("size", cityList.size() - 1);
        for (int i = 0; i < cityList.size(); i++) {
            WeatherDto dto = cityList.get(i);
            editor.remove("cityId" + i);
            editor.putString("cityId" + i, dto.cityId);
            editor.remove("cityName" + i);
            editor.putString("cityName" + i, dto.cityName);
            editor.remove("travelId" + i);
            editor.putString("travelId" + i, dto.travelId);
        }
        // commit writes synchronously on the calling thread, which for every caller here is the UI
        // thread.
        editor.commit();
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        // The other methods change cityList and then call notifyDataSetChanged on this adapter to
        // redraw the rows.
        cityListView = (SwipeMenuListView) findViewById(R.id.cityListView);
        cityAdapter = new SettingAdapter(mContext, cityList);
        cityListView.setAdapter(cityAdapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Only rows of view type 0 get the delete item. Other view types receive no menu
                // item.
                switch (menu.getViewType()) {
                    case 0:
                        createMenu(menu);
                        break;
                }
            }

            private void createMenu(SwipeMenu menu) {
                SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());
                item1.setBackground(new ColorDrawable(getResources().getColor(R.color.red)));
                item1.setIcon(R.drawable.iv_delete);
                // The item width is 50dp converted to pixels for the device density.
                item1.setWidth((int) CommonUtil.dip2px(mContext, 50f));
                menu.addMenuItem(item1);
            }
        };

        cityListView.setMenuCreator(creator);
        cityListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the single delete item added by createMenu. Removing at the same
                // position from cityIds and cityList keeps them aligned, and saveCityInfos then
                // rewrites the stored list. An out-of-range position is caught and only logged.
                switch (index) {
                    case 0:
                        try {
                            cityIds.remove(position);
                            cityList.remove(position);
                            if (cityAdapter != null) {
                                cityAdapter.notifyDataSetChanged();
                            }
                            // 保存cityInfos
                            saveCityInfos();
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

        cityListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Returns the tapped city's name, id and coordinates to the caller. lat and lng
                // are filled in only once a weather response has been applied to that row.
                WeatherDto dto = cityList.get(position);
                Intent intent = new Intent();
                intent.putExtra("cityName", dto.cityName);
                intent.putExtra("cityId", dto.cityId);
                intent.putExtra("lng", dto.lng);
                intent.putExtra("lat", dto.lat);
                SettingActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
                // Called after finish so that this activity's exit uses the right_to_left
                // animations.
                overridePendingTransition(R.anim.right_to_left1, R.anim.right_to_left2);
            }
        });
    }

    /**
     * 切换语言
     */
    private void switchLanguage() {
        // "language" defaults to false, so with no saved choice the plain Chinese label strings of
        // the else branch are shown.
        SharedPreferences sp = getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE);
        isZangyu = sp.getBoolean("language", false);
        if (isZangyu) {
            // Labels are looked up by their Chinese text in CONST.zangyuLabels, so these strings must
            // match the keys there exactly.
            tvTitle.setText(CommonUtil.getZangyuByZh("我的", CONST.zangyuLabels));
            tvCity.setText(CommonUtil.getZangyuByZh("城市管理", CONST.zangyuLabels));
            tvSetting.setText(CommonUtil.getZangyuByZh("设置", CONST.zangyuLabels));
            tvFeedback.setText(CommonUtil.getZangyuByZh("意见反馈", CONST.zangyuLabels));
            tvRemoveCache.setText(CommonUtil.getZangyuByZh("清除缓存", CONST.zangyuLabels));
            tvCheckVersion.setText(CommonUtil.getZangyuByZh("版本号", CONST.zangyuLabels));
            tvHanyu.setText(CommonUtil.getZangyuByZh("汉语", CONST.zangyuLabels));
            tvZangyu.setText(CommonUtil.getZangyuByZh("藏语", CONST.zangyuLabels));
            tvSwitch.setText(CommonUtil.getZangyuByZh("版本切换", CONST.zangyuLabels));
            tvZangyu.setTextColor(getResources().getColor(R.color.title_bg));
            tvHanyu.setTextColor(getResources().getColor(R.color.text_color4));
        } else {
            tvTitle.setText("我的");
            tvCity.setText("城市管理");
            tvSetting.setText("设置");
            tvFeedback.setText("意见反馈");
            tvRemoveCache.setText("清除缓存");
            tvCheckVersion.setText("版本号");
            tvHanyu.setText("汉语");
            tvZangyu.setText("藏语");
            tvSwitch.setText("版本切换");
            tvZangyu.setTextColor(getResources().getColor(R.color.text_color4));
            tvHanyu.setTextColor(getResources().getColor(R.color.title_bg));
        }
        // The first call comes from initWidget, before initListView has created the adapter, hence
        // the null check.
        if (cityAdapter != null) {
            cityAdapter.isZangyu = isZangyu;
            cityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 保存语言
     */
    private void saveLanguage() {
        // Stores the flag, then reapplies all labels and both colors through switchLanguage, which
        // rereads the value just committed.
        SharedPreferences sp = getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean("language", isZangyu);
        editor.commit();
        switchLanguage();
    }

    /**
     * 自定义删除弹出框
     */
    private void deleteDialog(final boolean isClearCache, String title, String content, final TextView tv) {
        // Shows the title and content. The positive button branches on isClearCache. When true, it
        // clears the cache and shows the new getCacheSize result in tv. When false, it clears
        // local saves and shows getLocalSaveSize. A null size leaves tv unchanged. The dialog is
        // dismissed after the clear even if measuring throws.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.delete_dialog, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvMessage);
        TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
        LinearLayout llCanle = (LinearLayout) view.findViewById(R.id.llNegative);
        LinearLayout llSure = (LinearLayout) view.findViewById(R.id.llPositive);
        final Dialog dialog = new Dialog(mContext,
                R.style.CustomProgressDialog);
        dialog.setContentView(view);
        dialog.show();
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent.setVisibility(View.VISIBLE);
        llCanle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        llSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isClearCache) {
                    // 清除缓存
                    DataCleanManager.clearCache(mContext);
                    try {
                        // 更新缓存显示
                        String cacheSize = DataCleanManager
                                .getCacheSize(mContext);
                        if (cacheSize != null) {
                            tv.setText(cacheSize);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // 清除本地缓存
                    DataCleanManager.clearLocalSave(mContext);
                    try {
                        // 更新缓存显示
                        String cacheSize = DataCleanManager
                                .getLocalSaveSize(mContext);
                        if (cacheSize != null) {
                            tv.setText(cacheSize);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * 拨打电话
     */
    private void dialPhone(String title, final String content, String phone) {

        // content is both the text shown and the number dialed, while phone is only the positive
        // button's label. Intent.ACTION_CALL starts the call directly instead of opening the
        // dialer. Android allows that only when the app holds the CALL_PHONE permission.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.delete_dialog, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvMessage);
        TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
        LinearLayout llCanle = (LinearLayout) view.findViewById(R.id.llNegative);
        LinearLayout llSure = (LinearLayout) view.findViewById(R.id.llPositive);
        TextView tvPositive = (TextView) view.findViewById(R.id.tvPositive);
        final Dialog dialog = new Dialog(mContext,
                R.style.CustomProgressDialog);
        dialog.setContentView(view);
        dialog.show();
        tvPositive.setText(phone);
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent.setVisibility(View.VISIBLE);
        llCanle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        llSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(Intent.ACTION_CALL, Uri
                        .parse("tel:" + content)));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same exit animation as the title bar's back button, and the event
        // is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.right_to_left1, R.anim.right_to_left2);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llAdd:
                // cityIds includes row 0, so with 10 ids the add screen is not opened. The cast
                // holds because cityIds is created as an ArrayList and never reassigned.
                if (cityIds.size() >= maxCount) {
                    Toast.makeText(mContext,
                            "只能添加" + maxCount + "个关注城市", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Intent intent = new Intent(mContext, CityActivity.class);
                    intent.putStringArrayListExtra("cityIds", (ArrayList<String>) cityIds);
                    // Request code 0 is the value onActivityResult checks before adding the chosen
                    // city.
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.ll_back:
                finish();
                overridePendingTransition(R.anim.right_to_left1, R.anim.right_to_left2);
                break;
            case R.id.llClearCache:
                // 清除缓存
                String title = getString(R.string.delete_cache);
                String content = getString(R.string.sure_delete_cache);
                deleteDialog(true, title, content, tvCache);
                break;
            case R.id.llVersion:
                AutoUpdateUtil.checkUpdate(SettingActivity.this,
                        mContext, "66", getString(R.string.app_name), false);
                break;
            case R.id.llFeedBack:
                Intent intent = new Intent(mContext, FeedbackActivity.class);
                intent.putExtra("activity_name", getString(R.string.setting_feedback));
                intent.putExtra("intent_appid", CONST.APPID);
                startActivity(intent);
                break;
            case R.id.tvHanyu:
                // Acts only when the language actually changes. saveLanguage then stores the new
                // flag and relabels the whole screen.
                if (isZangyu) {
                    isZangyu = !isZangyu;
                    tvHanyu.setTextColor(getResources().getColor(R.color.title_bg));
                    tvZangyu.setTextColor(getResources().getColor(R.color.text_color4));
                    saveLanguage();
                }
                break;
            case R.id.tvZangyu:
                if (!isZangyu) {
                    isZangyu = !isZangyu;
                    tvHanyu.setTextColor(getResources().getColor(R.color.text_color4));
                    tvZangyu.setTextColor(getResources().getColor(R.color.title_bg));
                    saveLanguage();
                }
                break;
            case R.id.llPhone:
                // The number dialed is whatever tvPhone shows at the moment of the tap, and "拨打"
                // becomes the positive button label.
                dialPhone("运行保障热线", tvPhone.getText().toString(), "拨打");
                break;
            case R.id.llPrivacy: //隐私说明
                startActivity(new Intent(this, PrivacyActivity.class));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the add-city request (code 0) is handled. Under RESULT_OK, data is used directly
        // for getExtras. The chosen city is not added here; getSingleWeather appends it once its
        // weather arrives.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String cityId = bundle.getString("cityId");
                String cityName = bundle.getString("cityName");
                getSingleWeather(cityId, cityName);
            }
        }
    }
}
