/*
 * Shows weather for a fixed list of places read from the airport_station string array, with one
 * tab per place along the top. Picking a tab runs refresh, which looks up a city id from the
 * place's coordinates, requests the weather for that id, and fills the current conditions, an
 * hourly strip and a seven-day WeeklyView. After the weather arrives, a warning area id is read
 * from a local SQLite table and, if one is found, active warnings are fetched over HTTP to show an
 * icon. Network calls start on worker threads, and every view update is posted back with
 * runOnUiThread. The warning list built there is what the icon's click handler opens.
 */
package com.rennevan.shawn.xizang.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机场、车站
 */
public class AirportStationActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Set in onCreate before initWidget runs, so every callback and view created later can use it
     * as the Context.
     */
    private Context mContext = null;

    private ImageView ivWeather = null;
    private ImageView ivAirpot = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private TextView tvName = null;
    private TextView tvTime = null;
    private ImageView ivPhe = null;
    private TextView tvPhe = null;
    private TextView tvTemperature = null;
    private TextView tvPressre = null;
    private TextView tvHumidity = null;
    private TextView tvWind = null;
    private TextView tvVisible = null;
    private ImageView ivWarning = null;
    /**
     * Replaced by OkHttpWarning only when a response has a "data" field, and read by onClick.
     * Index 0 is the warning whose icon is shown.
     */
    private List<WarningDto> warningList = new ArrayList<>();

    private LinearLayout llContainer1 = null;
    private ScrollView scrollView = null;
    /**
     * Screen width in pixels from initWidget. It sets the width of the header image and of the
     * WeeklyView added in getWeatherInfo.
     */
    private int width = 0;

    /**
     * Rebuilt from scratch for each weather response: cleared, then filled with forecast days 1 to
     * 7.
     */
    private List<WeatherDto> weeklyList = new ArrayList<>();
    private LinearLayout llContainer2 = null;
    /**
     * Parses the hourly "jf" timestamps. For example, a value ending in 1300 parses to a Date that
     * sdf2 then formats as "13".
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmm");
    /**
     * Hour-of-day format. Parsing "05" or "18" gives that hour on one fixed reference day, and the
     * current or forecast hour is reparsed the same way, so comparing the millisecond values
     * compares hours only. Both formatters are used only inside runOnUiThread bodies.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("HH");
    private LinearLayout llContainer = null;
    /**
     * One entry per resource string, in resource order. Tab i in llContainer is built from element
     * i.
     */
    private List<TravelDto> travelList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airport_station);
        mContext = this;
        // All view lookup, tab building and the first data load happen here, so the screen starts
        // loading as soon as the layout is set.
        initWidget();
    }

    private void initWidget() {
        llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(this);

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("机场车站");

        // tvTime is made focusable and takes focus when the widgets are set up, so it is the
        // focused view when the screen first appears.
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
        llContainer1 = (LinearLayout)findViewById(R.id.llContainer1);
        llContainer2 = (LinearLayout)findViewById(R.id.llContainer2);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        ivWeather = (ImageView) findViewById(R.id.ivWeather);
        ivAirpot = (ImageView) findViewById(R.id.ivAirpot);
        ivWarning = (ImageView) findViewById(R.id.ivWarning);
        ivWarning.setOnClickListener(this);
        llContainer = (LinearLayout)findViewById(R.id.llContainer);

        // widthPixels is the full display width, read once and kept in the width field.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;

        // Each resource entry must be "name,lng,lat" with longitude before latitude. An entry with
        // fewer than three fields, or non-numeric coordinates, throws out of onCreate.
        String[] array = getResources().getStringArray(R.array.airport_station);
        for (int i = 0; i < array.length; i++) {
            TravelDto dto = new TravelDto();
            String str = array[i];
            String[] temp = str.split(",");
            dto.tourName = temp[0];
            dto.lng = Double.parseDouble(temp[1]);
            dto.lat = Double.parseDouble(temp[2]);

            travelList.add(dto);
        }

        // Tabs are added at index i, so child j of llContainer always matches travelList element
        // j.
        llContainer.removeAllViews();
        for (int i = 0; i < travelList.size(); i++) {
            final TravelDto dto = travelList.get(i);
            final TextView tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setPadding((int)(5 * dm.density), (int)(10 * dm.density), (int)(5 * dm.density), (int)(10 * dm.density));
            // The tag holds the place name, and the click handler matches tabs by this tag. Two
            // entries with the same name would both be highlighted when either is picked.
            tv.setTag(dto.tourName);
            // Only the first tab starts highlighted, which matches the automatic refresh of
            // element 0 at the end of initWidget.
            if (i == 0) {
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setBackgroundColor(0xff6194e1);
            } else {
                tv.setTextColor(getResources().getColor(R.color.text_color3));
                tv.setBackgroundColor(0xffffffff);
            }
            tv.setText(dto.tourName);
            // A weight of 1 on every tab lets the container share its space equally among them.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            tv.setLayoutParams(params);
            llContainer.addView(tv, i);

            // Each listener captures its own dto, so a click reloads exactly the place of that
            // tab, even though highlighting is done by scanning all the children.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (llContainer != null) {
                        for (int j = 0; j < llContainer.getChildCount(); j++) {
                            TextView child = (TextView) llContainer.getChildAt(j);
                            if (TextUtils.equals((String) view.getTag(), (String) child.getTag())) {
                                child.setTextColor(getResources().getColor(R.color.white));
                                child.setBackgroundColor(0xff6194e1);

                                // The header images follow the tab's text. A name containing
                                // neither "机场" nor "火车站" leaves the previous images in place.
                                if (child.getText().toString().contains("机场")) {
                                    ivWeather.setImageResource(R.drawable.bg_airport);
                                    ivAirpot.setImageResource(R.drawable.iv_airport);
                                } else if (child.getText().toString().contains("火车站")) {
                                    ivWeather.setImageResource(R.drawable.bg_station);
                                    ivAirpot.setImageResource(R.drawable.iv_station);
                                }
                            } else {
                                child.setTextColor(getResources().getColor(R.color.text_color3));
                                child.setBackgroundColor(0xffffffff);
                            }
                        }
                    }
                    // refresh runs even when the tab tapped is already selected, so tapping it
                    // again reloads the same place.
                    refresh(dto.tourName, dto.lng, dto.lat);
                }
            });
        }

        // With an empty resource array, no tab is highlighted, the header is not resized and
        // nothing is requested.
        if (travelList.size() > 0) {
            TravelDto dto = travelList.get(0);
            if (dto.tourName.contains("机场")) {
                ivWeather.setImageResource(R.drawable.bg_airport);
                ivAirpot.setImageResource(R.drawable.iv_airport);
            } else if (dto.tourName.contains("火车站")) {
                ivWeather.setImageResource(R.drawable.bg_station);
                ivAirpot.setImageResource(R.drawable.iv_station);
            }
            // The header image is set to a 5:3 width-to-height ratio. For example, a 1080 px
            // screen gives 1080 × 3 / 5 = 648 px of height.
            ViewGroup.LayoutParams params2 = ivWeather.getLayoutParams();
            params2.width = width;
            params2.height = width * 3 / 5;
            ivWeather.setLayoutParams(params2);

            // This first load uses element 0, matching the tab highlighted above.
            refresh(dto.tourName, dto.lng, dto.lat);
        }
    }

    /**
     * The loading dialog is shown first and is closed when a non-null weather result arrives or
     * when the geo lookup or the weather request fails. If "geo" or its "id" is missing, the
     * dialog stays open.
     */
    private void refresh(String cityName, double lng, double lat) {
        showDialog();
        // An empty name leaves the name shown for the previous place.
        if (!TextUtils.isEmpty(cityName)) {
            tvName.setText(cityName);
        }
        // The lookup chain continues asynchronously: getCityId, then getWeatherInfo, then the
        // warning lookup. Only that chain closes the dialog opened here.
        getCityId(lng, lat);
    }

    /**
     * Converts coordinates into the weather service's city id, then hands that id to
     * getWeatherInfo on the UI thread.
     */
    private void getCityId(final double lng, final double lat) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Coordinates go to the service as decimal strings built with String.valueOf,
                // longitude first.
                WeatherAPI.getGeo(mContext, String.valueOf(lng), String.valueOf(lat), new AsyncResponseHandler() {
                    @Override
                    public void onComplete(final JSONObject content) {
                        super.onComplete(content);
                        // The response is handled on the UI thread because getWeatherInfo and the
                        // dialog touch views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (content.isNull("geo")) {
                                    return;
                                }
                                // A "geo" value that is not an object, or an "id" that cannot be
                                // read, is only logged. As with a missing id, the dialog stays
                                // open.
                                try {
                                    JSONObject j = content.getJSONObject("geo");
                                    if (!j.isNull("id")) {
                                        String id = j.getString("id");
                                        getWeatherInfo(id);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    @Override
                    public void onError(Throwable e, String content) {
                        // On a failed lookup only the dialog is closed. The views keep the
                        // previous place's data, apart from the name already set by refresh.
                        super.onError(e, content);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelDialog();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Requests the full forecast for a city id and fills the conditions, hourly strip and weekly
     * chart. It then starts the warning lookup for the same id.
     */
    private void getWeatherInfo(final String id) {
        // An empty id returns before any request is made, so nothing here closes the dialog in
        // that case.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAPI.getWeather2(mContext, id, "zh_cn", new AsyncResponseHandler() {
                    @Override
                    public void onComplete(final Weather content) {
                        super.onComplete(content);
                        // Everything from this point touches views, so it runs on the UI thread.
                        // The conditions, hourly and weekly sections each catch their own
                        // exceptions, so a failure in one does not skip the next.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // With a null result, the dialog is not closed and the scroll view
                                // is not shown, but the warning lookup below still runs.
                                if (content != null) {
                                    //实况
                                    JSONObject factMap = content.getWeatherFactInfo();
                                    try {
                                        // Each field is set only when its key is present and not
                                        // null, so a missing key leaves the value shown for the
                                        // previous place.
                                        if (!factMap.isNull("l7")) {
                                            String time = factMap.getString("l7");
                                            if (time != null) {
                                                tvTime.setText(time + getString(R.string.publish));
                                            }
                                        }

                                        // The phenomenon is used only when the value from
                                        // WeatherUtil.lastValue is an optional minus sign followed
                                        // by digits. This keeps the Integer.valueOf calls below
                                        // from failing.
                                        if (!factMap.isNull("l5") && WeatherUtil.lastValue(factMap.getString("l5")).matches("-?\\d+")) {
                                            String phe = factMap.getString("l5");
                                            phe = WeatherUtil.lastValue(phe);

                                            Drawable drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                            try {
                                                //白天夜间的分割时间点
                                                long splitTime1 = sdf2.parse("05").getTime();
                                                long splitTime2 = sdf2.parse("18").getTime();
                                                long currTime = sdf2.parse(sdf2.format(new Date())).getTime();
                                                if (currTime >= splitTime1 && currTime < splitTime2) {
                                                    drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                                } else {
                                                    drawable = getResources().getDrawable(R.drawable.phenomenon_drawable_night);
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            // The phenomenon code becomes the drawable level, so
                                            // the level-list drawable shows the matching icon. A
                                            // value that is not an integer does not pass the check
                                            // on "l5" above.
                                            drawable.setLevel(Integer.valueOf(phe));
                                            // setBackground exists from API 16 on. Older devices
                                            // use the older setBackgroundDrawable.
                                            if (Build.VERSION.SDK_INT >= 16) {
                                                ivPhe.setBackground(drawable);
                                            } else {
                                                ivPhe.setBackgroundDrawable(drawable);
                                            }

                                            // The same numeric code picks both the icon level and
                                            // the string resource for the phenomenon's name.
                                            int phenomenonId = WeatherUtil.getWeatherId(Integer.valueOf(phe));
                                            tvPhe.setText(getString(phenomenonId));
                                        }
                                        if (!factMap.isNull("l1")) {
                                            String temp = factMap.getString("l1");
                                            temp = WeatherUtil.lastValue(temp);
                                            tvTemperature.setText(temp);
                                        }

                                        if (!factMap.isNull("l2")) {
                                            String humidity = factMap.getString("l2");
                                            humidity = WeatherUtil.lastValue(humidity);
                                            // The literal text "null" is treated like an empty
                                            // value and shown as "--".
                                            if (TextUtils.isEmpty(humidity) || TextUtils.equals(humidity, "null")) {
                                                tvHumidity.setText("湿度" + " --");
                                            } else {
                                                tvHumidity.setText("湿度" + " " + humidity + getString(R.string.unit_percent));
                                            }
                                        }

                                        // Wind is shown only when both "l4" (direction) and "l3"
                                        // (force) are present. If either key is absent, tvWind
                                        // keeps its old text.
                                        if (!factMap.isNull("l4")) {
                                            String windDirection = factMap.getString("l4");
                                            windDirection = WeatherUtil.lastValue(windDirection);

                                            if (!factMap.isNull("l3")) {
                                                String windForce = factMap.getString("l3");
                                                windForce = WeatherUtil.lastValue(windForce);
                                                // If either value is empty or the text "null", a
                                                // single "--" is shown instead of both parts.
                                                if (TextUtils.isEmpty(windDirection) || TextUtils.equals(windDirection, "null")
                                                        || TextUtils.isEmpty(windForce) || TextUtils.equals(windForce, "null")) {
                                                    tvWind.setText("--");
                                                } else {
                                                    tvWind.setText(getString(WeatherUtil.getWindDirection(Integer.valueOf(windDirection))) + " " + WeatherUtil.getFactWindForce(Integer.valueOf(windForce)));
                                                }
                                            }
                                        }
                                        // Pressure is shown in hPa. Empty or "null" is shown as
                                        // "--", the same rule used for humidity.
                                        if (!factMap.isNull("l10")) {
                                            String pressre = factMap.getString("l10");
                                            pressre = WeatherUtil.lastValue(pressre);
                                            if (TextUtils.isEmpty(pressre) || TextUtils.equals(pressre, "null")) {
                                                tvPressre.setText("气压 --");
                                            } else {
                                                tvPressre.setText("气压" + " " + pressre + getString(R.string.unit_hPa));
                                            }
                                        }
                                        if (!factMap.isNull("l9")) {
                                            String visible = factMap.getString("l9");
                                            visible = WeatherUtil.lastValue(visible);
                                            if (TextUtils.isEmpty(visible) || TextUtils.equals(visible, "null")) {
                                                tvVisible.setText("能见度" + " --");
                                            } else {
                                                float v = Float.valueOf(visible);
                                                // Values above 1000 are treated as metres and shown
                                                // in km with one decimal, rounded half up. For
                                                // example, 12345 becomes 12.345 and then 12.3 km,
                                                // while 800 stays "800" with the metre unit.
                                                if (v > 1000) {
                                                    BigDecimal big = new BigDecimal(v / 1000);
                                                    big = big.setScale(1, BigDecimal.ROUND_HALF_UP);
                                                    float value = big.floatValue();
                                                    tvVisible.setText("能见度" + " " + value +getString(R.string.unit_km));
                                                } else {
                                                    tvVisible.setText("能见度" + " " + visible +getString(R.string.unit_m));
                                                }
                                            }

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //逐小时天气预报2
                                    JSONArray hwArray = content.getHourlyFineForecast2();
                                    try {
                                        // The strip is cleared first. If an item fails partway
                                        // through, the strip keeps only the rows added before the
                                        // failure.
                                        llContainer1.removeAllViews();
                                        for (int i = 0; i < hwArray.length(); i++) {
                                            JSONObject childObj = hwArray.getJSONObject(i);
                                            // Each hourly item needs numeric "ja" and "jb" fields.
                                            // A missing key or a non-numeric value ends the loop
                                            // with the rows added so far.
                                            int hour_phe_code = Integer.valueOf(childObj.getString("ja"));
                                            int hour_temp = Integer.valueOf(childObj.getString("jb"));
                                            // "jf" must match sdf1's yyyyMMddHHmm pattern. If it
                                            // does not, the hour label stays empty and the icon
                                            // defaults to the day set.
                                            String hour_date = childObj.getString("jf");

                                            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                                            View view = inflater.inflate(R.layout.hour_layout, null);
                                            TextView tvHour = (TextView) view.findViewById(R.id.tvHour);
                                            // These lookups are local to the inflated row and hide
                                            // the activity's fields of the same names. The
                                            // activity's own ivPhe and tvPhe are not touched in
                                            // this loop.
                                            ImageView ivPhe = (ImageView) view.findViewById(R.id.ivPhe);
                                            TextView tvPhe = (TextView) view.findViewById(R.id.tvPhe);
                                            TextView tvTemp = (TextView) view.findViewById(R.id.tvTemp);

                                            try {
                                                tvHour.setText(sdf2.format(sdf1.parse(hour_date)) + getString(R.string.hour));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            int phenomenonId = WeatherUtil.getWeatherId(hour_phe_code);
                                            tvPhe.setText(getString(phenomenonId));

                                            Drawable drawable = mContext.getResources().getDrawable(R.drawable.phenomenon_drawable);
                                            //白天夜间的分割时间点
                                            try {
                                                long splitTime1 = sdf2.parse("05").getTime();//开始时间--5时
                                                long splitTime2 = sdf2.parse("18").getTime();//结束时间--18时
                                                // Day or night here follows each forecast item's own
                                                // hour rather than the current time, using the same
                                                // 05 to 18 window.
                                                long currTime = sdf2.parse(sdf2.format(sdf1.parse(hour_date))).getTime();
                                                if (currTime >= splitTime1 && currTime < splitTime2) {
                                                    drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                                } else {
                                                    drawable = getResources().getDrawable(R.drawable.phenomenon_drawable_night);
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            // The hourly code sets the level directly, as the
                                            // current conditions do.
                                            drawable.setLevel(hour_phe_code);
                                            ivPhe.setBackground(drawable);
                                            tvTemp.setText(hour_temp + getString(R.string.unit_degree));

                                            llContainer1.addView(view);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }

                                    //逐天
                                    JSONObject timeInfo;
                                    JSONObject daysInfoDay;
                                    JSONObject daysInfoNight;
                                    // Forecast days 1 through 7 inclusive are read, giving seven
                                    // entries in weeklyList.
                                    int startCount = 1;
                                    int endCount = 7;
                                    try {
                                        weeklyList.clear();

                                        for (int i = startCount; i <= endCount; i++) {
                                            WeatherDto dto = new WeatherDto();
                                            // The index i selects a forecast day, and the first
                                            // element of the returned array holds that day's
                                            // fields.
                                            JSONArray weatherForecastInfo = content.getWeatherForecastInfo(i);
                                            daysInfoDay = weatherForecastInfo.getJSONObject(0);
                                            // "fb" and "fd" always give the low phenomenon and low
                                            // temperature. "ff" and "fh" give the default wind,
                                            // which the else branch below can replace.
                                            dto.lowPheCode = Integer.valueOf(daysInfoDay.getString("fb"));
                                            dto.lowPhe = getString(WeatherUtil.getWeatherId(Integer.valueOf(daysInfoDay.getString("fb"))));
                                            dto.lowTemp = Integer.valueOf(daysInfoDay.getString("fd"));
                                            dto.windDir = Integer.valueOf(daysInfoDay.getString("ff"));
                                            dto.windForce = Integer.valueOf(daysInfoDay.getString("fh"));

                                            // An empty "fa" means the day has no first phenomenon,
                                            // so the high values come from the first element of
                                            // getWeatherForecastInfo(2).
                                            if (TextUtils.isEmpty(daysInfoDay.getString("fa"))) {
                                                JSONArray weatherForecastInfo2 = content.getWeatherForecastInfo(2);
                                                daysInfoNight = weatherForecastInfo2.getJSONObject(0);
                                                dto.highPheCode = Integer.valueOf(daysInfoNight.getString("fa"));
                                                dto.highPhe = getString(WeatherUtil.getWeatherId(Integer.valueOf(daysInfoNight.getString("fa"))));

                                                // The high temperature must not fall below the low.
                                                // For example, with fc = 10 and fd = 12, highTemp
                                                // becomes 12 + 2 = 14. With fc = 15 and fd = 12,
                                                // highTemp becomes 15.
                                                int fc = Integer.valueOf(daysInfoNight.getString("fc"));
                                                int fd = Integer.valueOf(daysInfoDay.getString("fd"));
                                                if (fc <= fd) {
                                                    dto.highTemp = fd + 2;
                                                } else {
                                                    dto.highTemp = Integer.valueOf(daysInfoNight.getString("fc"));
                                                }
                                            } else {
                                                dto.highPheCode = Integer.valueOf(daysInfoDay.getString("fa"));
                                                dto.highPhe = getString(WeatherUtil.getWeatherId(Integer.valueOf(daysInfoDay.getString("fa"))));
                                                dto.highTemp = Integer.valueOf(daysInfoDay.getString("fc"));

                                                // When "fa" is present, wind comes from "fe" and
                                                // "fg", replacing the "ff" and "fh" values set
                                                // above.
                                                dto.windDir = Integer.valueOf(daysInfoDay.getString("fe"));
                                                dto.windForce = Integer.valueOf(daysInfoDay.getString("fg"));
                                            }

                                            // The weekday ("t4") and date ("t1") come from the
                                            // time info at the same index i as the forecast.
                                            JSONArray timeInfop = content.getTimeInfo(i);
                                            timeInfo = timeInfop.getJSONObject(0);
                                            dto.week = timeInfo.getString("t4");
                                            dto.date = timeInfo.getString("t1");

                                            weeklyList.add(dto);
                                        }
                                        // A new WeeklyView is built for every response and gets
                                        // the complete seven-day list.
                                        WeeklyView weeklyView = new WeeklyView(mContext);
                                        weeklyView.setData(weeklyList);

                                        llContainer2.removeAllViews();
                                        // The chart takes the full screen width and a fixed 400 dp
                                        // height. CommonUtil.dip2px does the conversion.
                                        llContainer2.addView(weeklyView, width, (int) CommonUtil.dip2px(mContext, 400));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    // The dialog closes and the content is shown once all three
                                    // sections have run, even if some of them failed.
                                    cancelDialog();
                                    scrollView.setVisibility(View.VISIBLE);
                                }


                                // The icon is hidden before each lookup, so a warning from the
                                // previously selected place is not shown for the new one.
                                ivWarning.setVisibility(View.GONE);
                                // The database query runs here on the UI thread, keyed by the same
                                // city id used for the weather request.
                                String warningId = queryWarningIdByCityId(id);
                                if (!TextUtils.isEmpty(warningId)) {
                                    // The area id is appended to the query string as it is, with
                                    // no encoding.
                                    String warningUrl = "http://decision-admin.tianqi.cn/Home/extra/getwarns?order=1&areaid=" + warningId;
                                    OkHttpWarning(warningUrl);
                                }
                            }
                        });
                    }
                    @Override
                    public void onError(Throwable e, String content) {
                        super.onError(e, content);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelDialog();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the "wid" of the last WARNING_ID row whose cid equals cityId. It returns null when
     * no row matches, which skips the warning request.
     */
    private String queryWarningIdByCityId(String cityId) {
        String warningId = null;
        // DBManager is opened and closed once. After that, only its DB_PATH is used to open
        // stations.db directly.
        DBManager dbManager = new DBManager(mContext);
        dbManager.openDateBase();
        dbManager.closeDatabase();
        String path = dbManager.DB_PATH + "/stations.db";
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(path, null);
        Cursor cursor = database.rawQuery("select * from " + "WARNING_ID" + " where cid = ?", new String[]{cityId});
        // Every matching row is visited, so with duplicate cid rows the last one's wid is the one
        // returned.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            warningId = cursor.getString(cursor.getColumnIndex("wid"));
        }
        cursor.close();
        database.close();
        return warningId;
    }

    /**
     * Fetches the warnings for one area, rebuilds warningList and shows the icon of its first
     * entry. It runs on a new thread that hands the request to OkHttpUtil.enqueue.
     */
    private void OkHttpWarning(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                OkHttpUtil.enqueue(request, new Callback() {
                    // Network failures are ignored, so the icon stays hidden and warningList keeps
                    // its previous contents.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A response with a non-success status is closed without reading, which
                        // has the same effect as a failure.
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        // The body is read on the callback thread. Only the resulting string is
                        // passed to the UI thread.
                        final String result = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        // Without a "data" field, warningList is not cleared and
                                        // the icon stays hidden.
                                        if (json != null && !json.isNull("data")) {
                                            warningList.clear();

                                            JSONArray dataArray = json.getJSONArray("data");
                                            // The array is walked from its last element to its
                                            // first, so warningList holds the entries in reverse
                                            // order. The icon therefore comes from the last kept
                                            // element of "data".
                                            for (int i = dataArray.length() - 1; i >= 0; i--) {
                                                JSONArray jsonArray = dataArray.getJSONArray(i);
                                                WarningDto dto = new WarningDto();
                                                dto.html = jsonArray.optString(1);

                                                // Element 1 must split on "-" into at least three
                                                // segments: an area, a time and a type code.
                                                String[] ids = dto.html.split("-");
                                                String area = ids[0];
                                                String time = ids[1];
                                                String type = ids[2];
                                                // The province is the first two characters of the
                                                // area. The type is the first five characters of the
                                                // third segment, and the color is characters 5 and
                                                // 6. For example, "ABCDEFG" gives type "ABCDE" and
                                                // color "FG".
                                                dto.provinceId = area.substring(0, 2);
                                                dto.type = type.substring(0, 5);
                                                dto.color = type.substring(5, 7);
                                                dto.time = time;

                                                // Elements 2 and 3 are kept as strings for lng and
                                                // lat, and element 0 is the display name. optString
                                                // returns an empty string for a missing element.
                                                dto.lng = jsonArray.optString(2);
                                                dto.lat = jsonArray.optString(3);
                                                dto.name = jsonArray.optString(0);

                                                // Entries whose name contains "解除" are left out of
                                                // both the icon choice and the click target.
                                                if (!dto.name.contains("解除")) {
                                                    warningList.add(dto);
                                                }
                                            }

                                            // With every entry left out, warningList stays empty
                                            // and the icon stays hidden.
                                            if (warningList.size() > 0) {
                                                WarningDto val = warningList.get(0);

                                                Bitmap bitmap = null;
                                                // The color code picks one of the CONST color pairs.
                                                // Element 0 is matched against the color, and
                                                // element 1 is the file-name suffix. A type with no
                                                // asset of its own falls back to the default image
                                                // of that color.
                                                if (val.color.equals(CONST.blue[0])) {
                                                    bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + val.type + CONST.blue[1] + ".png");
                                                    if (bitmap == null) {
                                                        bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/default" + CONST.blue[1] + ".png");
                                                    }
                                                } else if (val.color.equals(CONST.yellow[0])) {
                                                    bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + val.type + CONST.yellow[1] + ".png");
                                                    if (bitmap == null) {
                                                        bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/default" + CONST.yellow[1] + ".png");
                                                    }
                                                } else if (val.color.equals(CONST.orange[0])) {
                                                    bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + val.type + CONST.orange[1] + ".png");
                                                    if (bitmap == null) {
                                                        bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/default" + CONST.orange[1] + ".png");
                                                    }
                                                } else if (val.color.equals(CONST.red[0])) {
                                                    bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + val.type + CONST.red[1] + ".png");
                                                    if (bitmap == null) {
                                                        bitmap = CommonUtil.getImageFromAssetsFile(mContext, "warning/default" + CONST.red[1] + ".png");
                                                    }
                                                }
                                                // If the color matches none of the four codes,
                                                // bitmap is still null, yet the icon is made
                                                // visible.
                                                ivWarning.setImageBitmap(bitmap);
                                                ivWarning.setVisibility(View.VISIBLE);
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
     * Handles the back button and the warning icon. Both were registered as listeners in
     * initWidget.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.ivWarning:
                // An empty list does nothing. The icon is only made visible after at least one
                // warning has been added.
                if (warningList.size() > 0) {
                    // A single warning opens its detail screen directly under the "data" extra.
                    if (warningList.size() == 1) {
                        Intent intent = new Intent(mContext, WarningDetailActivity.class);
                        intent.putExtra("data", warningList.get(0));
                        startActivity(intent);
                    } else {
                        // Two or more warnings open the list screen, passing the whole list as a
                        // parcelable ArrayList under "warningList".
                        Intent intent = new Intent(mContext, HeadWarningActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("warningList", (ArrayList<? extends Parcelable>) warningList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

}
