/*
 * Shows the weather for one travel spot passed in the intent extra "data", and lets the user
 * follow that spot. initWidget fills the name and picture, checks SharedPreferences to decide the
 * follow button, and calls refresh. refresh turns the spot's longitude and latitude into a city id
 * on a background thread. It then requests that city's weather and fills in the current
 * conditions, an hourly strip in llContainer1 and a seven-day WeeklyView in llContainer2. After
 * that it looks up a warning id for the city in the local stations.db and fetches active warnings,
 * showing the first one as an icon. Network callbacks post their view work back through
 * runOnUiThread, so the shared fields are read and written on the UI thread.
 */
package com.rennevan.shawn.xizang.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.listener.AsyncResponseHandler;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.TravelDto;
import com.rennevan.shawn.xizang.dto.WarningDto;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.manager.DBManager;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;
import com.rennevan.shawn.xizang.view.WeeklyView;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for llBack and ivWarning through onClick. tvControl gets its own anonymous
 * listener, and only while the spot is not yet followed.
 */
public class TravelDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate before initWidget runs. The weather API calls, FinalBitmap,
     * DBManager and the asset loads all use it as their Context.
     */
    private Context mContext = null;
    private ImageView ivWeather = null;
    private LinearLayout llBack = null;
    private TextView tvName = null, tvTime = null, tvPhe = null,
            tvTemperature = null, tvHumidity = null, tvWind = null,
            tvPressre = null, tvVisible = null;
    private ImageView ivPhe = null, ivWarning = null;
    /**
     * Filled on the UI thread by the warning response handler and read by onClick, so the icon's
     * click target always matches the last parsed response. Cancel notices whose name contains
     * "解除" are left out.
     */
    private List<WarningDto> warningList = new ArrayList<>();
    private LinearLayout llContainer1 = null;
    private ScrollView scrollView = null;
    private TextView tvTitle = null, tvControl = null;
    /**
     * Screen width in pixels from initWidget. It sizes the header image (height is 3/5 of it) and
     * the WeeklyView added to llContainer2.
     */
    private int width = 0;
    private List<WeatherDto> weeklyList = new ArrayList<>();
    private LinearLayout llContainer2 = null;
    /**
     * sdf1 reads hourly forecast times. sdf2 keeps only the hour, both for the day/night test and
     * for the hour label. Both formatters are used only inside runOnUiThread runnables, so they
     * are never shared across threads.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmm");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("HH");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The layout must be set before initWidget, because every findViewById there looks into
    	// this content view.
    	setContentView(R.layout.activity_travel_detail);
        mContext = this;
        initWidget();
    }

    /**
     * 控件初始化
     */
    private void initWidget() {
        llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("景点详情");
        tvControl= (TextView) findViewById(R.id.tvControl);
        // The button is made visible before its text is known. Its text and listener are set
        // further down, and only when a TravelDto was passed.
        tvControl.setVisibility(View.VISIBLE);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setFocusable(true);
        tvTime.setFocusableInTouchMode(true);
        tvTime.requestFocus();
        tvName = (TextView) findViewById(R.id.tvName);
        tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        tvHumidity = (TextView) findViewById(R.id.tvHumidity);
        tvWind = (TextView) findViewById(R.id.tvWind);
        tvPressre = (TextView) findViewById(R.id.tvPressre);
        tvVisible = (TextView) findViewById(R.id.tvVisible);
        ivPhe = (ImageView) findViewById(R.id.ivPhe);
        tvPhe = (TextView) findViewById(R.id.tvPhe);
        llContainer1 = (LinearLayout) findViewById(R.id.llContainer1);
        llContainer2 = (LinearLayout) findViewById(R.id.llContainer2);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        ivWeather = (ImageView) findViewById(R.id.ivWeather);
        ivWarning = (ImageView) findViewById(R.id.ivWarning);
        ivWarning.setOnClickListener(this);
        
        // 获取屏幕宽度
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the default display's metrics into the object, which gives widthPixels the full
        // screen width.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        
        // Without a TravelDto, nothing below runs. No weather is requested and tvControl keeps its
        // layout text with no listener.
        TravelDto data = getIntent().getParcelableExtra("data");
        if (data != null) {
            if (!TextUtils.isEmpty(data.title))
            	tvName.setText(data.title);
            if (!TextUtils.isEmpty(data.imgUrl)) {
            	// The picture starts loading before the view is resized. With a 1080 px wide
            	// screen the image view becomes 1080 by 648 (1080 * 3 / 5).
            	FinalBitmap.create(mContext).display(ivWeather, data.imgUrl, null, 0);
            	ViewGroup.LayoutParams params = ivWeather.getLayoutParams();
                params.width = width;
                params.height = width * 3 / 5;
                ivWeather.setLayoutParams(params);
            }
            // Starts the asynchronous weather chain before the follow check below. The two do not
            // depend on each other.
            refresh(data.lng, data.lat);
            //查询旅游景点是否被关注
            final SharedPreferences sp = getSharedPreferences(CONST.SAVED_CITYS, Context.MODE_PRIVATE);
            // "size" is the index of the last saved city, as SettingActivity keeps it (index 0 is
            // its intent city), so the next free slot is size + 1.
            final int size = sp.getInt("size", 0);
            // With size 2 and saved ids "12", "" and "5", the loop builds "12,,5,". Index 0 is
            // read too.
            String travelIds = "";
            // Ids are joined as "id," entries, so the followed check below looks for ",id," in this
            // string with a leading comma. Keys that are absent read back as an empty string and
            // add only a comma.
            for(int i = 0; i <= size; i++){
            	travelIds += sp.getString("travelId"+i, "")+",";
            }
            Log.e("travelIds", travelIds);
            // Using the example string above, ",12,,5," contains ",5,", so spot "5" counts as
            // followed. Spot "2" does not, because the leading comma rules out a match inside
            // "12".
            if((","+travelIds).contains(","+data.id+",")){//已关注按钮不可点击
            	tvControl.setText("已关注");
            	// In the followed branch no click listener is attached, so the greyed button does
            	// nothing.
            	tvControl.setTextColor(getResources().getColor(R.color.text_color4));
            }else{//未关注按钮为"关注"，添加关注监听
            	tvControl.setText("关注");
            	// size and sp are captured once when the screen opens. A second tap during the
            	// same visit writes the same size + 1 slot again, so it does not add a new entry.
            	tvControl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tvControl.setText("已关注");
		            	tvControl.setTextColor(getResources().getColor(R.color.text_color4));
						SharedPreferences.Editor edit = sp.edit();
						// Entries are stored by index: the new entry takes the slot after the last
						// saved city and size moves to it. With size 2, this writes cityId3,
						// cityName3 and travelId3, then stores size 3.
						edit.putInt("size", size+1);
						edit.putString("cityId"+(size+1), data.cityId);
						edit.putString("cityName"+(size+1), data.title);
						edit.putString("travelId"+(size+1), data.id);
						// commit writes synchronously, so the new entry is readable as soon as
						// onClick returns.
						edit.commit();
					}
				});
            }
        }
    }

    /**
     * 刷新界面数据
     */
    private void refresh(double lng, double lat) {
        // The dialog opened here is closed at the end of the weather handler, or when the geo lookup
        // or the weather request fails.
        showDialog();
        // The geo lookup result goes straight into getWeatherInfo. The whole chain is
        // asynchronous, so refresh returns right away.
        getCityId(lng, lat);
    }

    /**
     * 获取cityId
     *
     * @param lat 纬度
     * @param lng 经度
     */
    private void getCityId(final double lng, final double lat) {
        // The WeatherAPI call is started from a new thread. Both callbacks hop back with
        // runOnUiThread before they touch views or call the next step.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAPI.getGeo(mContext, String.valueOf(lng), String.valueOf(lat), new AsyncResponseHandler() {
                    @Override
                    public void onComplete(final JSONObject content) {
                        super.onComplete(content);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The city id comes from content.geo.id. If either key is absent
                                // or null, nothing further happens.
                                if (!content.isNull("geo")) {
                                    try {
                                        JSONObject geo = content.getJSONObject("geo");
                                        if (!geo.isNull("id")) {
                                            String cityId = geo.getString("id");
                                            //获取天气信息
                                            getWeatherInfo(cityId);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed geo object is only logged. No weather
                                        // request follows it.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error, String content) {
                        super.onError(error, content);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed geo lookup ends the chain here. Only the dialog is
                                // closed, so the views keep their layout values.
                                cancelDialog();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * 获取天气信息
     *
     * @param cityId 城市cityId
     */
    private void getWeatherInfo(final String cityId) {
        // An empty id stops the chain before any request is made. refresh's dialog is not closed
        // on this path.
        if (TextUtils.isEmpty(cityId))
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The weather is requested in Chinese for the given city id. As in getCityId, the
                // result is posted to the UI thread.
                WeatherAPI.getWeather2(mContext, cityId, "zh_cn", new AsyncResponseHandler() {
                    @Override
                    public void onComplete(final Weather content) {
                        super.onComplete(content);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The weather fields are filled only when a Weather object
                                // arrived. The warning lookup after this block runs either way.
                                if (content != null) {
                                    // Each current-conditions value sits under its own key: l7,
                                    // l5, l1, l2, l4 with l3, l10 and l9. Each one is filtered
                                    // through WeatherUtil.lastValue before it is shown.
                                    JSONObject weatherFactInfo = content.getWeatherFactInfo();
                                    try {
                                        // 发布时间
                                        if (!weatherFactInfo.isNull("l7")) {
                                            String time = weatherFactInfo.getString("l7");
                                            if (time != null)
                                            	tvTime.setText(time + getString(R.string.publish));
                                        }
                                        // 天气现象
                                        if (!weatherFactInfo.isNull("l5") && WeatherUtil.lastValue(weatherFactInfo.getString("l5")).matches("-?\\d+")) {
                                            String l5 = weatherFactInfo.getString("l5");
                                            l5 = WeatherUtil.lastValue(l5);
                                            Drawable drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                            
                                            try {
												// Both bounds and the current time are parsed from
												// just an hour, so only the hour of day is compared.
												// Hours 05 through 17 use the day drawable. At 18:30
												// the hour is "18", which is not below time2, so the
												// night drawable is used.
												long time1 = sdf2.parse("05").getTime();
												long time2 = sdf2.parse("18").getTime();
												long now = sdf2.parse(sdf2.format(new Date())).getTime();
												if (now >= time1 && now < time2) {
													drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
												} else {
													drawable = getResources().getDrawable(R.drawable.phenomenon_drawable_night);
												}
											} catch (ParseException e) {
												// On a parse failure the day drawable chosen before
												// the try stays in place.
												e.printStackTrace();
											}
                                            // The phenomenon code selects the frame through the
                                            // level-list level. An empty or non-numeric code does
                                            // not pass the check on "l5" above.
                                            drawable.setLevel(Integer.valueOf(l5));
                                            // setBackground exists only from API 16. Older devices
                                            // use the older setBackgroundDrawable.
                                            if (Build.VERSION.SDK_INT >= 16)
                                            	ivPhe.setBackground(drawable);
                                            else
                                            	ivPhe.setBackgroundDrawable(drawable);
                                            // The same numeric code gives both the drawable level
                                            // and the text resource from WeatherUtil.getWeatherId.
                                            tvPhe.setText(getString(WeatherUtil.getWeatherId(Integer.valueOf(l5))));
                                        }
                                        // 温度
                                        if (!weatherFactInfo.isNull("l1")) {
                                            String l1 = weatherFactInfo.getString("l1");
                                            l1 = WeatherUtil.lastValue(l1);
                                            tvTemperature.setText(l1);
                                        }
                                        // 湿度
                                        if (!weatherFactInfo.isNull("l2")) {
                                            String humidity = weatherFactInfo.getString("l2");
                                            humidity = WeatherUtil.lastValue(humidity);
                                            // Besides an empty value, the literal text "null" is
                                            // treated as missing and shown as "--".
                                            if (TextUtils.isEmpty(humidity) || TextUtils.equals(humidity, "null")) {
                                            	tvHumidity.setText("湿度 --");
                                            } else {
                                            	tvHumidity.setText("湿度 " + humidity + getString(R.string.unit_percent));
                                            }
                                        }
                                        // 风向风力
                                        if (!weatherFactInfo.isNull("l4")) {
                                            String windDirection = weatherFactInfo.getString("l4");
                                            windDirection = WeatherUtil.lastValue(windDirection);
                                            if (!weatherFactInfo.isNull("l3")) {
                                                String windForce = weatherFactInfo.getString("l3");
                                                windForce = WeatherUtil.lastValue(windForce);
                                                if (TextUtils.isEmpty(windDirection)
                                                        || TextUtils.equals(windDirection, "null")
                                                        || TextUtils.isEmpty(windForce)
                                                        || TextUtils.equals(windForce, "null")) {
                                                	tvWind.setText("--");
                                                } else {
                                                	// Both codes go through Integer.valueOf. The
                                                	// direction becomes a string resource and the force
                                                	// becomes text from WeatherUtil.getFactWindForce.
                                                	tvWind.setText(getString(WeatherUtil.getWindDirection(Integer.valueOf(windDirection))) + " " + WeatherUtil.getFactWindForce(Integer.valueOf(windForce)));
                                                }
                                            }
                                        }
                                        // 气压
                                        if (!weatherFactInfo.isNull("l10")) {
                                            String pressure = weatherFactInfo.getString("l10");
                                            pressure = WeatherUtil.lastValue(pressure);
                                            if (TextUtils.isEmpty(pressure) || TextUtils.equals(pressure, "null")) {
                                            	tvPressre.setText("气压 --");
                                            } else {
                                            	tvPressre.setText("气压 " + pressure + getString(R.string.unit_hPa));
                                            }
                                        }
                                        // 能见度
                                        if (!weatherFactInfo.isNull("l9")) {
                                            String vis = weatherFactInfo.getString("l9");
                                            vis = WeatherUtil.lastValue(vis);
                                            if (TextUtils.isEmpty(vis) || TextUtils.equals(vis, "null")) {
                                            	tvVisible.setText("能见度 --");
                                            } else {
                                                // 大于1000显示单位为km
                                                if (Float.valueOf(vis) > 1000) {
                                                    float fl = Float.valueOf(vis) / 1000f;
                                                    BigDecimal bd = new BigDecimal(fl);
                                                    //保留1位小数
                                                    bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                                                    fl = bd.floatValue();
                                                    tvVisible.setText("能见度 " + fl + getString(R.string.unit_km));
                                                } else {
                                                	tvVisible.setText("能见度 " + vis + getString(R.string.unit_m));
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        // A JSONException skips only the rest of the
                                        // current-conditions block. The hourly and weekly sections
                                        // below have their own try blocks and still run.
                                        e.printStackTrace();
                                    }

                                    // Each entry holds a phenomenon code (ja), a temperature (jb)
                                    // and a time (jf) in yyyyMMddHHmm form.
                                    final JSONArray hourly = content.getHourlyFineForecast2();
                                    // An exception stops the loop partway, so the rows added
                                    // before it stay in llContainer1.
                                    try {
                                    	// Clearing first keeps a repeated refresh from stacking a
                                    	// second set of hourly rows.
                                    	llContainer1.removeAllViews();
                                        for (int i = 0; i < hourly.length(); i++) {
                                            JSONObject json = hourly.getJSONObject(i);
                                            // A non-numeric ja or jb throws NumberFormatException,
                                            // which the outer catch handles.
                                            int hourlyPhe = Integer.valueOf(json.getString("ja"));
                                            int hourlyTmp = Integer.valueOf(json.getString("jb"));
                                            String hourlyTime = json.getString("jf");
                                            //根据布局文件hour_layout生成View对象
                                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                            View view = inflater.inflate(R.layout.hour_layout, null);
                                            TextView tvHour = (TextView) view.findViewById(R.id.tvHour);
                                            ImageView ivHourly = (ImageView) view.findViewById(R.id.ivPhe);
                                            TextView tvPhe1 = (TextView) view.findViewById(R.id.tvPhe);
                                            TextView tvTemp1 = (TextView) view.findViewById(R.id.tvTemp);
                                            try {
												// sdf1 reads the full timestamp and sdf2 keeps the
												// hour. A 14:30 entry is labelled "14" followed by
												// the hour string. On a parse failure the label
												// keeps its layout text.
												tvHour.setText(sdf2.format(sdf1.parse(hourlyTime))+getString(R.string.hour));
											} catch (ParseException e) {
												e.printStackTrace();
											}
                                            tvPhe1.setText(getString(WeatherUtil.getWeatherId(hourlyPhe)));
                                            Drawable drawable = mContext.getResources().getDrawable(R.drawable.phenomenon_drawable);
                                            try {
												long time1 = sdf2.parse("05").getTime();
												long time2 = sdf2.parse("18").getTime();
												// Uses the same hour window as the current
												// conditions, but applies it to this row's forecast
												// hour instead of the present time.
												long now = sdf2.parse(sdf2.format(sdf1.parse(hourlyTime))).getTime();
												if (now >= time1 && now < time2) {
													drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
												} else {
													drawable = getResources().getDrawable(R.drawable.phenomenon_drawable_night);
												}
											} catch (ParseException e) {
												e.printStackTrace();
											}
                                            // The level-list drawable picks its frame from the
                                            // phenomenon code.
                                            drawable.setLevel(hourlyPhe);
                                            ivHourly.setBackground(drawable);
                                            tvTemp1.setText(hourlyTmp + getString(R.string.unit_degree));

                                            //将hour_layout布局实例化的View对象添加进llContainer1控件里
                                            llContainer1.addView(view);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Cleared so a second refresh does not add a second week
                                        // to the list.
                                        weeklyList.clear();
                                        // 1为今天，2为明天。
                                        for (int i = 1; i <= 7; i++) {
                                            WeatherDto weather = new WeatherDto();
                                            JSONObject day = content.getWeatherForecastInfo(i).getJSONObject(0);
                                            // fb, fd, ff and fh fill the low phenomenon, the low
                                            // temperature and the wind. The else branch below
                                            // replaces the wind with fe and fg.
                                            weather.lowPheCode = Integer.valueOf(day.getString("fb"));
                                            weather.lowPhe = getString(WeatherUtil.getWeatherId(Integer.valueOf(day.getString("fb"))));
                                            weather.lowTemp = Integer.valueOf(day.getString("fd"));
                                            weather.windDir = Integer.valueOf(day.getString("ff"));
                                            weather.windForce = Integer.valueOf(day.getString("fh"));
                                            //判断是否为夜间
                                            if (TextUtils.isEmpty(day.getString("fa"))) {
                                                // 为夜间，白天数据从第2天另取
                                                JSONObject newDay = content.getWeatherForecastInfo(2).getJSONObject(0);
                                                // For any i, when fa is empty the high values come
                                                // from forecast 2 rather than the next index.
                                                weather.highPheCode = Integer.valueOf(newDay.getString("fa"));
                                                weather.highPhe = getString(WeatherUtil.getWeatherId(Integer.valueOf(newDay.getString("fa"))));
                                                int tmp1 = Integer.valueOf(newDay.getString("fc"));
                                                int tmp2 = Integer.valueOf(day.getString("fd"));
                                                // The high temperature must come out above this
                                                // day's low. With fc 3 and fd 5, 3 <= 5, so highTemp
                                                // becomes 5 + 2 = 7. With fc 9 it stays 9.
                                                if (tmp1 <= tmp2) {
                                                    weather.highTemp = Integer.valueOf(day.getString("fd")) + 2;
                                                } else {
                                                    weather.highTemp = Integer.valueOf(newDay.getString("fc"));
                                                }
                                            } else {
                                                weather.highPheCode = Integer.valueOf(day.getString("fa"));
                                                weather.highPhe = getString(WeatherUtil.getWeatherId(Integer.valueOf(day.getString("fa"))));
                                                weather.highTemp = Integer.valueOf(day.getString("fc"));
                                                // In this branch the wind fields replace the ff and
                                                // fh values set above.
                                                weather.windDir = Integer.valueOf(day.getString("fe"));
                                                weather.windForce = Integer.valueOf(day.getString("fg"));
                                            }
                                            // The weekday label comes from t4 and the date from
                                            // t1, both taken from the matching time-info entry.
                                            JSONObject timeInfo = content.getTimeInfo(i).getJSONObject(0);
                                            weather.week = timeInfo.getString("t4");
                                            weather.date = timeInfo.getString("t1");
                                            weeklyList.add(weather);
                                        }
                                        WeeklyView weeklyView = new WeeklyView(mContext);
                                        weeklyView.setData(weeklyList);
                                        llContainer2.removeAllViews();
                                        // A fresh WeeklyView replaces any earlier one. It is
                                        // screen-width wide and 400 dp tall, converted to pixels.
                                        llContainer2.addView(weeklyView, width, (int) CommonUtil.dip2px(mContext, 400));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    // The dialog is closed here when a Weather object arrived, and
                                    // in onError when a request fails. A null result or a geo answer
                                    // without a city id leaves the dialog showing.
                                    cancelDialog();
                                    // The scroll view becomes visible only when a Weather object
                                    // arrived. A failed or empty weather result keeps it in its
                                    // layout state.
                                    scrollView.setVisibility(View.VISIBLE);
                                }
                                // 查询并显示预警图标
                                ivWarning.setVisibility(View.GONE);
                                // The icon is hidden just above this line, so a missing warning id
                                // or an empty warning response leaves no icon from an earlier
                                // state. The lookup reads the database on the UI thread.
                                String wid = queryWarningIdByCityId(cityId);
                                if (!TextUtils.isEmpty(wid)) {
                                    // The city's warning id is passed as the areaid query
                                    // parameter of the warnings request.
                                    String url2 = "http://decision-admin.tianqi.cn/Home/extra/getwarns?order=0&areaid=" + wid;
                                    OkHttpWarning(url2);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error, String content) {
                        super.onError(error, content);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed weather request only closes the dialog. No warning
                                // lookup follows it.
                                cancelDialog();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Turns a city id into a warning id through the WARNING_ID table, matching on cid and reading
     * wid. It returns null when no row matches.
     */
    private String queryWarningIdByCityId(String cityId) {
        DBManager dbm = new DBManager(mContext);
        // The DBManager is opened and closed before the stations.db file under DBManager.DB_PATH
        // is opened directly below.
        dbm.openDateBase();
        dbm.closeDatabase();
        String path = DBManager.DB_PATH + "/stations.db";

        // The database and the cursor are both closed before returning, so each call opens and
        // releases its own connection.
        SQLiteDatabase sdb = SQLiteDatabase.openOrCreateDatabase(path, null);
        String sql = "select * from WARNING_ID where cid = ?";
        Cursor cursor = sdb.rawQuery(sql, new String[]{cityId});
        String warningId = null;
        // If several rows match, each overwrites warningId, so the last row's wid is returned.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            warningId = cursor.getString(cursor
                    .getColumnIndex("wid"));
        }
        cursor.close();
        sdb.close();
        return warningId;

    }

    //获取预警信息
    private void OkHttpWarning(final String url) {
        // The request is built and handed to OkHttpUtil.enqueue from a new thread. The response is
        // handled in the callback below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(url).build();
                OkHttpUtil.enqueue(request, new Callback() {
                    // A failed request is ignored, so the warning icon stays hidden and
                    // warningList keeps its earlier content.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A non-success status closes the response and stops, with no change to
                        // the views.
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        } else {
                            // The body is read into a string on the callback thread. Only the
                            // finished string is passed to the UI thread.
                            final String result = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(result)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            if (jsonObject != null) {
                                                if (!jsonObject.isNull("data")) {
                                                    // The list is cleared only when a "data" array is
                                                    // present. A response without one leaves the earlier
                                                    // list in place.
                                                    warningList.clear();
                                                    JSONArray array = jsonObject.getJSONArray("data");
                                                    // The array is walked from its last element to its
                                                    // first, so warningList holds the entries in reverse
                                                    // order.
                                                    for (int i = array.length() - 1; i >= 0; i--) {
                                                        JSONArray jsonArray = array.getJSONArray(i);
                                                        WarningDto dto = new WarningDto();
                                                        dto.html = jsonArray.optString(1);
                                                        // The html field is split on "-" into area, time and
                                                        // type. The first two characters of the area become
                                                        // provinceId. With a type of "ABCDEFG", type becomes
                                                        // "ABCDE" and color becomes "FG". A shorter field
                                                        // throws outside the JSONException catch.
                                                        String[] temp = dto.html.split("-");
                                                        String area = temp[0];
                                                        String time = temp[1];
                                                        String type = temp[2];
                                                        //取省id，5位type,2位color
                                                        dto.provinceId = area.substring(0, 2);
                                                        dto.type = type.substring(0, 5);
                                                        dto.color = type.substring(5, 7);
                                                        dto.time = time;
                                                        dto.lng = jsonArray.optString(2);
                                                        dto.lat = jsonArray.optString(3);
                                                        dto.name = jsonArray.optString(0);
                                                        //不要解除预警
                                                        if (!dto.name.contains("解除"))
                                                            warningList.add(dto);
                                                    }
                                                    // Only warningList.get(0), the last kept element of
                                                    // the response array, decides the icon.
                                                    if (warningList.size() > 0) {
                                                        WarningDto dto = warningList.get(0);
                                                        Bitmap bm = null;
                                                        // The color code is compared against the first
                                                        // element of each CONST color pair. The second
                                                        // element builds the asset name
                                                        // "warning/<type><suffix>.png". If that asset is
                                                        // missing, "warning/default<suffix>.png" is used
                                                        // instead.
                                                        if (dto.color.equals(CONST.blue[0])) {
                                                            bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + dto.type + CONST.blue[1] + ".png");
                                                            // 资源为空，加载默认+颜色图标
                                                            if (bm == null)
                                                                bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + "default" + CONST.blue[1] + ".png");
                                                        } else if (dto.color.equals(CONST.yellow[0])) {
                                                            bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + dto.type + CONST.yellow[1] + ".png");
                                                            // 资源为空，加载默认+颜色图标
                                                            if (bm == null)
                                                                bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + "default" + CONST.yellow[1] + ".png");
                                                        } else if (dto.color.equals(CONST.orange[0])) {
                                                            bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + dto.type + CONST.orange[1] + ".png");
                                                            // 资源为空，加载默认+颜色图标
                                                            if (bm == null)
                                                                bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + "default" + CONST.orange[1] + ".png");
                                                        } else if (dto.color.equals(CONST.red[0])) {
                                                            bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + dto.type + CONST.red[1] + ".png");
                                                            // 资源为空，加载默认+颜色图标
                                                            if (bm == null)
                                                                bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + "default" + CONST.red[1] + ".png");
                                                        }
                                                        // The icon is shown once at least one warning
                                                        // remains after the cancel notices are filtered out.
                                                        ivWarning.setImageBitmap(bm);
                                                        ivWarning.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen. The warning icon opens either one warning or the full list.
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.ivWarning://跳转到预警界面
                // With an empty list the tap does nothing.
                if (warningList.size() > 0) {
                	
                    // A single warning goes straight to WarningDetailActivity as the "data" extra.
                    // Two or more go to HeadWarningActivity.
                    if (warningList.size() == 1) {
                        Intent warningIntent = new Intent(mContext, WarningDetailActivity.class);
                        warningIntent.putExtra("data", warningList.get(0));
                        startActivity(warningIntent);
                    } else {
                    	Intent intent = new Intent(mContext, HeadWarningActivity.class);
                        Bundle bundle = new Bundle();
                        // warningList is declared as an ArrayList, so this cast holds. The whole
                        // list is sent under the "warningList" key.
                        bundle.putParcelableArrayList("warningList", (ArrayList<? extends Parcelable>) warningList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;
        }
    }
}
