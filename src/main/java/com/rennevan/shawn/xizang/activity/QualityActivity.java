/*
 * Shows air-quality details for one city, using the city name, id and coordinates passed in the
 * launching intent. It starts three independent loads: a national-ranking request signed by
 * getSecretUrl, a weather SDK call that fills the current readings, and a 24-hour hourly series
 * drawn in an AqiQualityView. Each network callback posts its view updates back to the UI thread.
 * The waiting dialog opened in onCreate is closed only by the hourly-series request, whether it
 * succeeds or fails. Choosing another city in CityActivity reruns the same three loads through
 * refresh.
 */
package com.rennevan.shawn.xizang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.listener.AsyncResponseHandler;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.AqiDto;
import com.rennevan.shawn.xizang.manager.AqiManager;
import com.rennevan.shawn.xizang.manager.XiangJiManager;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;
import com.rennevan.shawn.xizang.view.AqiQualityView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空气质量
 */
public class QualityActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to the activity itself in onCreate; used for the SDK call, the chart view and the
     * CityActivity intent.
     */
    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private TextView tvName = null;
    private TextView tvAqiCount = null;
    private TextView tvAqi = null;
    private TextView tvPrompt = null;
    private TextView tvRank = null;
    private TextView tvPm2_5 = null;
    private TextView tvPm10 = null;
    private TextView tvNO2 = null;
    private TextView tvSO2 = null;
    private TextView tvO3 = null;
    private TextView tvCO = null;
    private TextView tvTime = null;
    private TextView tvControl = null;
    /**
     * Screen width in pixels, read once in initWidget; the chart is added at twice this width.
     */
    private int width = 0;
    /**
     * sdf1 gives hour-resolution stamps for the forecast window; sdf2 parses the 12-digit publish
     * time from k4, and sdf3 turns it into the displayed yyyy-MM-dd HH:mm form.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHH");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmm");
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Filled from the launching intent only; refresh takes its own parameters, so a city picked
     * later does not change these fields.
     */
    private String cityId = null;
    private double lat = 0, lng = 0;
    private RelativeLayout reMain = null;
    private LinearLayout llContainer = null;

    /**
     * The full value is part of the signed string in getSecretUrl, but only its first six
     * characters go into the final URL.
     */
    public static final String APPID = "YOUR_APP_ID";
    public static final String SANX_DATA_99 = "YOUR_PRIVATE_KEY";//排名加密key

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initWidget, because every findViewById there depends on
        // it.
        setContentView(R.layout.activity_aqi);
        mContext = this;

        //显示等待框
        showDialog();
        initWidget();
    }

    private void initWidget() {
        llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("空气质量");
        tvControl = (TextView) findViewById(R.id.tvControl);
        tvControl.setOnClickListener(this);
        tvControl.setVisibility(View.VISIBLE);
        tvControl.setText("城市查询");

        tvName = (TextView) findViewById(R.id.tvName);
        tvAqiCount = (TextView) findViewById(R.id.tvAqiCount);
        tvAqi = (TextView) findViewById(R.id.tvAqi);
        tvPrompt = (TextView) findViewById(R.id.tvPrompt);
        tvRank = (TextView) findViewById(R.id.tvRank);
        tvPm2_5 = (TextView) findViewById(R.id.tvPm2_5);
        tvPm10 = (TextView) findViewById(R.id.tvPm10);
        tvNO2 = (TextView) findViewById(R.id.tvNO2);
        tvSO2 = (TextView) findViewById(R.id.tvSO2);
        tvO3 = (TextView) findViewById(R.id.tvO3);
        tvCO = (TextView) findViewById(R.id.tvCO);
        tvTime = (TextView) findViewById(R.id.tvTime);
        reMain = (RelativeLayout) findViewById(R.id.reMain);
        llContainer = (LinearLayout) findViewById(R.id.llContainer);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;

        // A missing extra gives null for the strings and 0 for the coordinates. A null cityId
        // makes the rank and weather loads return at once, while the hourly request still runs
        // with 0,0.
        String cityName = getIntent().getStringExtra("cityName");
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        cityId = getIntent().getStringExtra("cityId");

        refresh(cityName, lat, lng, cityId);
    }

    /**
     * The name is replaced only when non-empty, so the previous name stays otherwise. The three
     * requests do not wait for each other, and their callbacks can arrive in any order.
     */
    private void refresh(String cityName, double lat, double lng, String cityId) {
        if (!TextUtils.isEmpty(cityName)) {
            tvName.setText(cityName);
        }
        //全国排名
        OkHttpAqiRank(cityId);

        //空气质量
        getWeatherInfo(cityId);

        //XiangJi空气质量
        OkHttpXiangJiAqi(lat, lng);
    }

    /**
     * Each band includes its lower bound and excludes its upper one: 99 gives aqi2_text, 100 gives
     * aqi3_text and 300 gives aqi6_text. A negative value matches no band and yields null.
     */
    private String getPrompt(int aqi) {
        if (aqi >= 0 && aqi < 50) {
            return getString(R.string.aqi1_text);
        } else if (aqi >= 50 && aqi < 100) {
            return getString(R.string.aqi2_text);
        } else if (aqi >= 100 && aqi < 150) {
            return getString(R.string.aqi3_text);
        } else if (aqi >= 150 && aqi < 200) {
            return getString(R.string.aqi4_text);
        } else if (aqi >= 200 && aqi < 300) {
            return getString(R.string.aqi5_text);
        } else if (aqi >= 300) {
            return getString(R.string.aqi6_text);
        }
        return null;
    }

    /**
     * Builds the date, areaids and appid query and signs that whole string with AqiManager.getKey.
     * It then strips the appid segment and appends the shortened appid and the key minus its last
     * three characters. For example, a key of n characters sends its first n-3.
     */
    private String getSecretUrl(String areaId) {
        // The timestamp has minute resolution, so the signed date changes every minute.
        String date = AqiManager.getDate(Calendar.getInstance(), "yyyyMMddHHmm");
        StringBuffer str = new StringBuffer();
        str.append("http://scapi.dallanor.com.cn/weather/onareaids");
        str.append("?");
        str.append("date=").append(date).append("&");
        str.append("areaids=").append(areaId).append("&");
        str.append("appid=").append(APPID);

        // 生成key
        String key = AqiManager.getKey(SANX_DATA_99, str.toString());
        //去掉&appid=xxxxxxxxxxxxxxxx
        str.delete(str.lastIndexOf("&"), str.length());
        // 拼接请求地址
        str.append("&").append("appid=").append(APPID.substring(0, 6)).append("&")
                .append("key=").append(key.substring(0, key.length() - 3));
        return str.toString();
    }

    /**
     * 全国AQI排名
     *
     * @param cityId
     */
    private void OkHttpAqiRank(String cityId) {
        // With no city id nothing is requested, and the rank label keeps whatever it showed
        // before.
        if (TextUtils.isEmpty(cityId)) {
            return;
        }

        final String url = getSecretUrl(cityId);

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpUtil.enqueue(new Request.Builder().url(url).build(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Closing the unsuccessful response releases its connection, since its
                        // body is never read.
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }

                        // The body is read on the callback thread; parsing and the label update
                        // are posted to the UI thread because views may only be changed there.
                        final String result = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray array;
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        // The reply is expected to be a JSON array, and only the
                                        // first element's rank is used. An empty array or a null
                                        // rank leaves the label as is, and a non-array reply is
                                        // logged as a JSONException.
                                        array = new JSONArray(result);
                                        if (array.length() > 0) {
                                            JSONObject jsonObject = array.getJSONObject(0);
                                            if (!jsonObject.isNull("rank")) {
                                                int rank = jsonObject.getInt("rank");
                                                tvRank.setText("全国AQI排名" + rank);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * 空气质量
     *
     * @param cityId
     */
    private void getWeatherInfo(String cityId) {
        if (TextUtils.isEmpty(cityId)) {
            return;
        }
        WeatherAPI.getWeather2(mContext, cityId, "zh_cn", new AsyncResponseHandler() {
            @Override
            public void onComplete(Weather weather) {
                super.onComplete(weather);
                // The fields are filled one by one, and a JSONException stops the remaining fields
                // from being set.
                if (weather != null) {
                    try {
                        //空气质量
                        JSONObject airQualityInfo = weather.getAirQualityInfo();
                        // The k4 value is parsed with sdf2 and shown through sdf3 with the publish
                        // suffix. A parse failure only logs and leaves tvTime unchanged.
                        if (!airQualityInfo.isNull("k4")) {
                            String k4 = airQualityInfo.getString("k4");
                            if (!TextUtils.isEmpty(k4)) {
                                try {
                                    tvTime.setText(sdf3.format(sdf2.parse(k4)) + "发布");
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The k3 value drives the number, the level label, its text colour, its
                        // background and the prompt. The text turns white only above 150, so 150
                        // stays black on corner_aqi_four and 151 turns white on the same
                        // background.
                        if (!airQualityInfo.isNull("k3")) {
                            String aqi = WeatherUtil.lastValue(airQualityInfo.getString("k3"));
                            if (!TextUtils.isEmpty(aqi)) {
                                tvAqiCount.setText(aqi);
                                tvAqi.setText(WeatherUtil.getAqi(mContext, Integer.valueOf(aqi)));
                                if (Integer.valueOf(aqi) > 150) {
                                    tvAqi.setTextColor(Color.WHITE);
                                } else {
                                    tvAqi.setTextColor(Color.BLACK);
                                }
                                tvAqi.setBackgroundResource(getCornerBackground(Integer.valueOf(aqi)));

                                tvPrompt.setText(getPrompt(Integer.valueOf(aqi)));
                            }
                        }

                        // Each pollutant key is optional; a missing key leaves that view's earlier
                        // text in place, including after a city switch.
                        if (!airQualityInfo.isNull("k1")) {
                            String pm2_5 = WeatherUtil.lastValue(airQualityInfo.getString("k1"));
                            tvPm2_5.setText(pm2_5);
                        }

                        if (!airQualityInfo.isNull("k9")) {
                            String pm10 = WeatherUtil.lastValue(airQualityInfo.getString("k9"));
                            tvPm10.setText(pm10);
                        }

                        if (!airQualityInfo.isNull("k7")) {
                            String no2 = WeatherUtil.lastValue(airQualityInfo.getString("k7"));
                            tvNO2.setText(no2);
                        }

                        if (!airQualityInfo.isNull("k5")) {
                            String so2 = WeatherUtil.lastValue(airQualityInfo.getString("k5"));
                            tvSO2.setText(so2);
                        }

                        if (!airQualityInfo.isNull("k13")) {
                            String o3 = WeatherUtil.lastValue(airQualityInfo.getString("k13"));
                            tvO3.setText(o3);
                        }

                        if (!airQualityInfo.isNull("k11")) {
                            String co = WeatherUtil.lastValue(airQualityInfo.getString("k11"));
                            tvCO.setText(co);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable error, String content) {
                super.onError(error, content);
            }
        });
    }

    /**
     * XiangJi空气质量 24小时逐小时预报
     *
     * @param lat
     * @param lng
     */
    private void OkHttpXiangJiAqi(double lat, double lng) {
        // The window runs from the current hour to the same hour a day later. 24*60*60*1000 is
        // 86,400,000 ms, which fits in an int before it is added to the long time.
        final long time = new Date().getTime();
        //请求网址
        final String url = XiangJiManager.getXJHourFore(lng, lat, sdf1.format(time), sdf1.format(time + 24 * 60 * 60 * 1000), time);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpUtil.enqueue(new Request.Builder().url(url).build(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failure only closes the dialog; the chart and reMain are left as they
                        // were.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelDialog();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            // Reusing onFailure for a non-2xx status makes sure the dialog is
                            // still closed.
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }

                        final String result = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //隐藏等待框
                                cancelDialog();
                                JSONObject object;
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        object = new JSONObject(result);
                                        //更新时间
                                        String reqTime = null;
                                        // reqTime is optional and is passed to the chart as null
                                        // when absent.
                                        if (!object.isNull("reqTime")) {
                                            reqTime = object.getString("reqTime");
                                        }

                                        List<AqiDto> airList = new ArrayList<>();
                                        if (!object.isNull("series")) {
                                            JSONArray jsonArray = object.getJSONArray("series");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                AqiDto aqiDto = new AqiDto();
                                                // Each series element is turned into a string
                                                // whatever its JSON type.
                                                aqiDto.aqi = String.valueOf(jsonArray.get(i));

                                                //设置当前空气质量数值
                                                if (!TextUtils.isEmpty(tvAqiCount.getText().toString()) && i == 0) {
                                                    aqiDto.aqi = tvAqiCount.getText().toString();
                                                }
                                                airList.add(aqiDto);
                                            }
                                        }
                                        // An empty or missing series returns before reMain is made
                                        // visible.
                                        if (airList.size() == 0) {
                                            return;
                                        }
                                        if (!TextUtils.isEmpty(airList.get(0).aqi)) {
                                            AqiQualityView aqiQualityView = new AqiQualityView(mContext);
                                            aqiQualityView.setData(airList, reqTime);
                                            // A 200 dp chart height is converted to pixels for
                                            // this screen's density.
                                            int height = (int) CommonUtil.dip2px(mContext, 200);
                                            // Clearing the container first makes a refresh replace
                                            // the earlier chart instead of stacking a second one.
                                            llContainer.removeAllViews();
                                            //将view添加到容器里面
                                            llContainer.addView(aqiQualityView, width * 2, height);
                                        }
                                        // reMain is shown for any non-empty series, even when the
                                        // first value is empty and no chart was added.
                                        reMain.setVisibility(View.VISIBLE);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.tvControl:
                intent = new Intent(mContext, CityActivity.class);
                // The flag extra is passed to CityActivity as true.
                intent.putExtra("flag", true);
                // Request code 0 is the one onActivityResult checks before reloading.
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must pass, so a cancelled pick or another request code leaves the current
        // city shown. Missing lat or lng extras read as 0.0 from getDouble.
        if (resultCode == RESULT_OK && requestCode == 0) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String cityName = bundle.getString("cityName");
                String cityId = bundle.getString("cityId");
                double lat = bundle.getDouble("lat");
                double lng = bundle.getDouble("lng");
                // The picked values go straight to refresh, so the three loads run again, but the
                // waiting dialog is not reopened.
                refresh(cityName, lat, lng, cityId);
            }
        }
    }

    /**
     * 设置空气质量颜色背景
     *
     * @param aqi
     * @return
     */
    private int getCornerBackground(int aqi) {
        // Uses the same bands as getPrompt, so the background matches the prompt text. A negative
        // value matches no band and returns -1.
        if (aqi >= 0 && aqi < 50) {
            return R.drawable.corner_aqi_one;
        } else if (aqi >= 50 && aqi < 100) {
            return R.drawable.corner_aqi_two;
        } else if (aqi >= 100 && aqi < 150) {
            return R.drawable.corner_aqi_three;
        } else if (aqi >= 150 && aqi < 200) {
            return R.drawable.corner_aqi_four;
        } else if (aqi >= 200 && aqi < 300) {
            return R.drawable.corner_aqi_five;
        } else if (aqi >= 300) {
            return R.drawable.corner_aqi_six;
        }
        return -1;
    }
}
