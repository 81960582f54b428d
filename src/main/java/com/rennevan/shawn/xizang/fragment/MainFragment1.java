/*
 * Shows the weather home screen for the device's located city or a city picked in another screen:
 * current conditions, alerts, air quality, hourly and seven-day forecasts, sunrise and sunset,
 * index pages, nearby cities and a radar map. onViewCreated binds the views and starts a one-shot
 * location fix. onLocationChanged resolves a city id through WeatherAPI.getGeo, and queryAllInfo
 * then starts three independent loads (main weather, minute radar, nearby cities) whose results
 * are applied on the UI thread. The handler field toggles the pull-to-refresh spinner and builds
 * the nearby grid. onActivityResult reloads for a newly chosen city and redraws the
 * language-dependent text from fields kept by the last load.
 */
package com.rennevan.shawn.xizang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.listener.AsyncResponseHandler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.activity.CityActivity;
import com.rennevan.shawn.xizang.activity.HeadWarningActivity;
import com.rennevan.shawn.xizang.activity.MinuteFallActivity;
import com.rennevan.shawn.xizang.activity.QualityActivity;
import com.rennevan.shawn.xizang.activity.SettingActivity;
import com.rennevan.shawn.xizang.activity.WarningDetailActivity;
import com.rennevan.shawn.xizang.adapter.AroundWeatherAdapter;
import com.rennevan.shawn.xizang.adapter.ForecastWeekAdapter;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.IndexDto;
import com.rennevan.shawn.xizang.dto.MinuteFallDto;
import com.rennevan.shawn.xizang.dto.WarningDto;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.manager.DBManager;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;
import com.rennevan.shawn.xizang.view.CubicView;
import com.rennevan.shawn.xizang.view.MainViewPager;
import com.rennevan.shawn.xizang.view.MyHorizontalScrollView;
import com.rennevan.shawn.xizang.view.ScrollviewListview;
import com.rennevan.shawn.xizang.view.SunriseView;
import com.rennevan.shawn.xizang.view.WeeklyView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * 天气首页
 */
public class MainFragment1 extends Fragment implements View.OnClickListener,
        AMapLocationListener, AMap.OnMapClickListener{

    /**
     * Root view inflated in onCreateView; every init method looks up its children through this
     * field, so it must be set before onViewCreated runs them.
     */
    private View view = null;

    /** 高德定位参数 */
    private AMapLocationClientOption mLocationOption = null;

    /** 高德定位客户端持有对象 */
    private AMapLocationClient mLocationClient = null;

    /**
     * sdf1 reads the hourly forecast time string and sdf4 turns it into the HH:mm label; sdf2
     * holds only the hour and drives the day/night icon choice; sdf3 gives the date header.
     * SimpleDateFormat is not thread-safe, and every use shown here runs on the main thread.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHss");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("HH");
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");

    /**
     * Screen width in pixels, measured in initWidget; it stays 0 until then. It sizes the sunrise
     * and weekly views, and the hourly curve view gets twice this width.
     */
    private int width = 0;
    /**
     * lat and lng are the position of the city on screen: a location fix sets them, a city picked
     * in onActivityResult overwrites them (0 when the result has no coordinates), and queryMinute,
     * onMapClick and the air-quality intent read them.
     */
    private double lat = 0;//纬度
    private double lng = 0;//经度
    /**
     * City whose data is on screen; compared with locationCityId on pull-to-refresh to choose
     * between a new location fix and a reload of the picked city.
     */
    private String cityId = null;
    private String weatherCode;
    /**
     * Set only from the location path in getCityId, so it keeps the located city's id after
     * another city is picked.
     */
    private String locationCityId = null;//定位获取的城市ID
    private String locationCityName = null;
    /**
     * Position of the last fix, kept apart from lat/lng so the settings screen is always given the
     * located place, even after the user has picked another city.
     */
    private double locationLat = 0;
    private double locationLng = 0;

    /**
     * Alerts behind the warning banner; filled while parsing the main weather reply. A click opens
     * a detail screen for one entry and a list screen for more than one.
     */
    private List<WarningDto> warningList = new ArrayList<>();
    private ImageView ivTitle = null;
    private TextView tvTitle = null;
    private ImageView ivMenu = null;
    private ImageView ivShare = null;
    private TextView tvDate1;
    private TextView tvDate2 = null;
    private TextView tvQuality = null;
    private LinearLayout llWarning = null;
    private ImageView ivWarning = null;
    private TextView tvWarning = null;
    private TextView tvTime1 = null;
    private ImageView ivPhe = null;
    private TextView tvTemp = null;
    private TextView tvPressre = null;
    private TextView tvHumidity = null;
    private TextView tvWind = null;
    private TextView tvVisible = null;
    /**
     * hScrollView1 hosts the hourly curve and reports its scroll offset through scrollListener;
     * hScrollView2 hosts the weekly view. The two tab labels swap which one is visible.
     */
    private MyHorizontalScrollView hScrollView1 = null;
    private HorizontalScrollView hScrollView2 = null;
    private LinearLayout llContainer1 = null;
    private LinearLayout llContainer2 = null;
    private TextView tvFifteen;
    private TextView tvHourly;
    private TextView tvFifteen2;
    private TextView tvHourly2;
    private ScrollviewListview listView = null;
    private ForecastWeekAdapter weekAdapter = null;
    private List<WeatherDto> weekList = new ArrayList<>();
    private CubicView cubicView = null;
    private RelativeLayout reTitle;
    private LinearLayout layout2;
    private LinearLayout layout4;
    private LinearLayout layout5;
    private LinearLayout layout6;
    private LinearLayout llForecast1;
    private LinearLayout llForecast2;
    /**
     * Last wind and release-time strings from the main reply, kept so onActivityResult can redraw
     * them in the other language without a new request; they are null until the first load parses
     * them.
     */
    private String windDir;
    private String windForce;
    private String time;

    /** 天气指数fragment列表 */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Index pager and its dot indicators; ivTips[i] is the dot for page i, and
     * MyOnPageChangeListener keeps one white and the rest gray.
     */
    private MainViewPager viewPager;
    private ImageView[] ivTips = null;
    private ViewGroup viewGroup = null;

    /**
     * Index codes passed to getIndexInfo; each returned entry is then matched against the local
     * database in initDBManager.
     */
    private String[] indexs = {"fs", "ac", "pp", "pl", "ct", "tr", "gm", "ls", "lk", "cl",
        "xq", "uv", "pj", "nl", "jt", "zs", "hc", "xc", "mf", "co", "gj", "dy",
            "yd", "ag", "ys", "pk", "yh"};
    /**
     * Index entries with a database match, rebuilt on each load and handed whole to every
     * IndexFragment page.
     */
    private List<IndexDto> indexList = new ArrayList<>();

    private GridView aroundGridView = null;
    private AroundWeatherAdapter aroundAdapter = null;
    private List<WeatherDto> aroundList = new ArrayList<>();
    private ProgressBar aroundBar = null;

    /** 高德地图 */
    private MapView mapView = null;
    private AMap aMap = null;
    private Marker locationMarker = null;

    private LinearLayout llContainer3 = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Message.what values for the spinner. They must differ from CONST.MSG_102, since
     * handleMessage tests that value first and would take its branch instead.
     */
    private int show = -1000;
    private int hide = 1000;
    private ScrollView scrollView = null;
    /**
     * Language flag from the "LANGUAGE" preferences, default false. When true, labels come from
     * the CommonUtil lookup tables and some layouts are hidden; it is read again after every
     * returned activity result.
     */
    private boolean isZangyu = true;
    /**
     * Parsed hourly forecast from the last load; onActivityResult rebuilds the hourly row from it
     * when the language changes.
     */
    private List<WeatherDto> hourList = new ArrayList<>();
    private LinearLayout llContainer10 = null;

    /**
     * 小时栏滚动监听
     */
    private MyHorizontalScrollView.ScrollListener scrollListener = new MyHorizontalScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(MyHorizontalScrollView hScrollView,
                                    int currentX, int a, int b, int c) {
            // The offset is read from the view itself rather than from the callback's arguments.
            int scrollX = hScrollView.getScrollX();
            Message msg = new Message();
            msg.what = CONST.MSG_101;
            msg.arg1 = scrollX;
            // cubicView is null until the first weather load has built it, so early scrolls are
            // dropped.
            if (cubicView != null) {
                cubicView.handler.sendMessage(msg);
            }
        }
    };

    /**
     * Main-screen handler, bound to the looper of the thread that builds the fragment. Callbacks
     * that may not run on that thread send messages here instead of touching views.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sent by the nearby-cities callback once aroundList is filled: the progress bar hides
            // and the grid is rebuilt from the list.
            if (msg.what == CONST.MSG_102) {
                aroundBar.setVisibility(View.GONE);
                initAroundGridView();
            }else if (msg.what == show) {
                // The spinner change is posted to the refresh layout's own queue, so it runs after
                // pending layout work, including the first show message sent from
                // initRefreshLayout.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }else if (msg.what == hide) {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached here; the caller attaches the
        // returned view.
        view = inflater.inflate(R.layout.fragment_main1, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initMap runs before initWidget because initWidget ends by starting the location fix, and
        // the chain that follows it uses aMap in queryMinute.
        initRefreshLayout();
        initMap(savedInstanceState);
        initWidget();
        initListView();
    }

    /**
     * Sets up pull-to-refresh and shows the spinner at once; the spinner stays until a load
     * finishes or the city lookup fails and a hide message is sent.
     */
    private void initRefreshLayout() {
        refreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.refreshLayout);
        // 设置刷新进度条颜色
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_blue_light, android.R.color.holo_blue_bright,
                android.R.color.holo_blue_light);
        handler.sendEmptyMessage(show);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both ids are null before the first fix, and TextUtils.equals treats two nulls as
                // equal, so an early pull starts a new fix. After a fix they match; after picking
                // another city they differ, and only the weather queries are re-run for the picked
                // id.
                if (TextUtils.equals(cityId, locationCityId)) {
                    startLocation();
                }else {
                    queryAllInfo(cityId);
                }
            }
        });
    }

    /**
     * Binds the screen's views and click targets, applies the language layout, writes the date
     * header, measures the screen width and finally starts a location fix.
     */
    private void initWidget() {

        reTitle = (RelativeLayout) view.findViewById(R.id.reTitle);

        ivTitle = (ImageView) view.findViewById(R.id.ivTitle);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // The title opens the city picker; it is also made focusable and given focus as the screen
        // is built.
        tvTitle.setOnClickListener(this);
        tvTitle.setFocusable(true);
        tvTitle.setFocusableInTouchMode(true);
        tvTitle.requestFocus();

        tvDate1 = (TextView) view.findViewById(R.id.tvDate1);
        tvDate2 = (TextView) view.findViewById(R.id.tvDate2);
        ivMenu = (ImageView) view.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(this);
        ivShare = (ImageView) view.findViewById(R.id.ivShare);
        ivShare.setOnClickListener(this);
        llWarning = (LinearLayout) view.findViewById(R.id.llWarning);
        llWarning.setOnClickListener(this);
        ivWarning = (ImageView) view.findViewById(R.id.ivWarning);
        tvWarning = (TextView) view.findViewById(R.id.tvWarning);
        tvQuality = (TextView) view.findViewById(R.id.tvQuality);
        tvQuality.setOnClickListener(this);
        tvTime1 = (TextView) view.findViewById(R.id.tvTime1);
        ivPhe = (ImageView) view.findViewById(R.id.ivPhe);
        tvTemp = (TextView) view.findViewById(R.id.tvTemp);
        tvPressre = (TextView) view.findViewById(R.id.tvPressre);
        tvHumidity = (TextView) view.findViewById(R.id.tvHumidity);
        tvWind = (TextView) view.findViewById(R.id.tvWind);
        tvVisible = (TextView) view.findViewById(R.id.tvVisible);

        hScrollView1 = (MyHorizontalScrollView) view.findViewById(R.id.hScrollView1);
        hScrollView1.setScrollListener(scrollListener);
        hScrollView2 = (HorizontalScrollView) view.findViewById(R.id.hScrollView2);
        llContainer1 = (LinearLayout) view.findViewById(R.id.llContainer1);
        llContainer2 = (LinearLayout) view.findViewById(R.id.llContainer2);
        tvFifteen = (TextView) view.findViewById(R.id.tvFifteen);
        tvFifteen.setOnClickListener(this);
        tvHourly = (TextView) view.findViewById(R.id.tvHourly);
        tvHourly.setOnClickListener(this);
        tvFifteen2 = (TextView) view.findViewById(R.id.tvFifteen2);
        tvHourly2 = (TextView) view.findViewById(R.id.tvHourly2);

        viewGroup = (ViewGroup) view.findViewById(R.id.viewGroup);

        aroundBar = (ProgressBar) view.findViewById(R.id.aroundBar);

        llContainer3 = (LinearLayout) view.findViewById(R.id.llContainer3);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        llContainer10 = (LinearLayout) view.findViewById(R.id.llContainer10);

        layout2 = (LinearLayout) view.findViewById(R.id.layout2);
        layout4 = (LinearLayout) view.findViewById(R.id.layout4);
        layout5 = (LinearLayout) view.findViewById(R.id.layout5);
        layout6 = (LinearLayout) view.findViewById(R.id.layout6);
        llForecast1 = (LinearLayout) view.findViewById(R.id.llForecast1);
        llForecast2 = (LinearLayout) view.findViewById(R.id.llForecast2);

        // Same preference key and default as in onActivityResult; both must change together for
        // the language switch to stay in step.
        isZangyu = getActivity().getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE)
                .getBoolean("language", false);
        // Tibetan mode hides layout2, layout4, layout5, layout6 and llForecast1 and shows
        // llForecast2; Chinese mode does the opposite. onActivityResult repeats this block, so a
        // layout change here needs the same change there.
        if (isZangyu) {
            tvHourly2.setText(CommonUtil.getZangyuByZh("逐小时天气预报", CONST.zangyuLabels));
            tvFifteen2.setText(CommonUtil.getZangyuByZh("7天预报", CONST.zangyuLabels));
            layout2.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            layout6.setVisibility(View.GONE);
            llForecast1.setVisibility(View.GONE);
            llForecast2.setVisibility(View.VISIBLE);
        } else {
            tvHourly2.setText("逐小时天气预报");
            tvFifteen2.setText("7天预报");
            layout2.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.VISIBLE);
            layout5.setVisibility(View.VISIBLE);
            layout6.setVisibility(View.VISIBLE);
            llForecast1.setVisibility(View.VISIBLE);
            llForecast2.setVisibility(View.GONE);
        }

        // Both headers use today's date from sdf3; the first adds fixed trailing text.
        tvDate1.setText(sdf3.format(new Date())+" 节日名称");
        tvDate2.setText(sdf3.format(new Date()));

        // Width is measured before startLocation, so it is set by the time any weather reply
        // builds the width-sized views.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;

        // Last step, after every view is bound, because the location callback writes to ivTitle
        // and tvTitle.
        startLocation();
    }

    /**
     * The adapter wraps weekList itself, so getWeatherInfo only refills that list and calls
     * notifyDataSetChanged.
     */
    private void initListView() {
        listView = (ScrollviewListview) view.findViewById(R.id.listView);
        weekAdapter = new ForecastWeekAdapter(getActivity(), weekList);
        listView.setAdapter(weekAdapter);
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // A new option and client are made on every call; the old client is destroyed first so
        // only one client delivers callbacks to this fragment. With once-location set, each call
        // yields a single fix.
        mLocationOption = new AMapLocationClientOption();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(getActivity());
        //设置高德定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //设置是否强制刷新WIFI，默认为强制刷新
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //设置定位监听
        mLocationClient.setLocationListener(this);
        //启动定位
        mLocationClient.startLocation();
    }
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            // 定位回调信息
            int errorCode = location.getErrorCode();
            if (errorCode == 0) {
                // 定位成功回调信息，设置相关消息
                lat = location.getLatitude();//获取纬度
                lng = location.getLongitude();//获取经度
                locationLat = location.getLatitude();
                locationLng = location.getLongitude();
                // The title uses the area-of-interest name and falls back to the road name when
                // that is empty.
                locationCityName = location.getAoiName();
                if (TextUtils.isEmpty(locationCityName)) {
                    locationCityName = location.getRoad();
                }
                ivTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(locationCityName);
                getCityId(lng, lat);
            }
        }
    }

    /**
     * Resolves coordinates to a city id on a new thread. On success the id becomes both cityId and
     * locationCityId and the full query chain starts; on error only the spinner is hidden.
     */
    private void getCityId(final double lng, final double lat) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAPI.getGeo(getActivity(), String.valueOf(lng), String.valueOf(lat), new AsyncResponseHandler() {
                    @Override
                    public void onComplete(final JSONObject content) {
                        super.onComplete(content);
                        // View updates and the follow-up queries run on the UI thread;
                        // getActivity() is dereferenced here, so the fragment must still be
                        // attached when the reply arrives.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!content.isNull("geo")) {
                                    try {
                                        JSONObject jsonObject = content.getJSONObject("geo");
                                        if (!jsonObject.isNull("id")) {
                                            cityId = jsonObject.getString("id");
                                            // Making both ids equal is what makes a later
                                            // pull-to-refresh start a new fix instead of a plain
                                            // reload.
                                            locationCityId = cityId;
                                            queryAllInfo(cityId);
                                            //OkHttp单推设置用户tag, cid
                                            CommonUtil.OkHttpSingleSetUmengTag(getActivity(), cityId, "");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error, String content) {
                        super.onError(error, content);
                        handler.sendEmptyMessage(hide);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts three loads that do not wait for one another. queryMinute takes no id and uses the
     * lat/lng fields, so callers set those before this runs; both the location path and
     * onActivityResult do.
     */
    private void queryAllInfo(String cityId) {
        //获取天气信息
        getWeatherInfo(cityId);

        //获取逐分钟
        queryMinute();

        //获取周边城市天气
        queryAroundWeathers(cityId);
    }

    /**
     * Loads the city's full weather on a new thread and fills every section on the UI thread. Each
     * section has its own try block, so a parse failure in one leaves the others intact; the
     * spinner is hidden at the end whichever sections succeeded. An empty id returns without any
     * request.
     */
    private void getWeatherInfo(final String cityId) {
        if (TextUtils.isEmpty(cityId)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAPI.getWeather2(getActivity(), cityId, "zh_cn", new AsyncResponseHandler() {
                    @Override
                    public void onComplete(final Weather content) {
                        super.onComplete(content);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (content == null) {
                                    return;
                                }
                                // 发布时间
                                JSONObject weatherFactInfo = content.getWeatherFactInfo();
                                try {
                                    // l7 is the release time; it is kept in the time field for
                                    // redrawing on a language switch.
                                    if (!weatherFactInfo.isNull("l7")) {
                                        time = weatherFactInfo.getString("l7");
                                        if (time != null) {
                                            if (isZangyu) {
                                                tvTime1.setText(CommonUtil.getZangyuByZh("发布时间", CONST.zangyuTimeLabels)+"："+time);
                                            } else {
                                                tvTime1.setText("发布时间：" + time);
                                            }
                                        }
                                    }

                                    // l5 is the current weather code; its last value becomes the
                                    // level of a level-list drawable, so the code picks the icon
                                    // image, and the day or night set is chosen by the current
                                    // hour.
                                    if (!weatherFactInfo.isNull("l5")) {
                                        String tPhe = WeatherUtil.lastValue(weatherFactInfo.getString("l5"));
                                        Drawable drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                        try {
                                            // Parsing only the hour puts all three values on the
                                            // same base day, so comparing their millisecond values
                                            // compares hours. Example: at 14:xx the current value
                                            // is 14:00, inside [05:00, 18:00), giving the day set;
                                            // at 18:30 it is 18:00, not below 18:00, giving the
                                            // night set.
                                            long time1 = sdf2.parse("05").getTime();
                                            long time2 = sdf2.parse("18").getTime();
                                            long current = sdf2.parse(sdf2.format(new Date())).getTime();
                                            if (current >= time1 && current < time2) {
                                                drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                            } else {
                                                drawable = getResources().getDrawable(R.drawable.phenomenon_drawable_night);
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // Both branches set the same level; setBackground needs
                                        // API 16, so older systems use setBackgroundDrawable.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            drawable.setLevel(Integer.valueOf(tPhe));
                                            ivPhe.setBackground(drawable);
                                        }else{
                                            drawable.setLevel(Integer.valueOf(tPhe));
                                            ivPhe.setBackgroundDrawable(drawable);
                                        }
                                    }
                                    if (!weatherFactInfo.isNull("l1")) {
                                        String currentTemp = WeatherUtil.lastValue(weatherFactInfo.getString("l1"));
                                        tvTemp.setText(currentTemp);
                                    }
                                    if (!weatherFactInfo.isNull("l2")) {//湿度
                                        String currentHumidity = WeatherUtil.lastValue(weatherFactInfo.getString("l2"));
                                        // The value can be the literal text "null" as well as
                                        // empty; both show "--".
                                        if (!TextUtils.isEmpty(currentHumidity)&&!TextUtils.equals(currentHumidity, "null")) {
                                            tvHumidity.setText("湿度 " + currentHumidity + getString(R.string.unit_percent));
                                        }else{
                                            tvHumidity.setText("湿度 --");
                                        }
                                    }
                                    if (!weatherFactInfo.isNull("l4")) {//风向
                                        windDir = WeatherUtil.lastValue(weatherFactInfo.getString("l4"));
                                        if (!weatherFactInfo.isNull("l3")) {//风力
                                            windForce = WeatherUtil.lastValue(weatherFactInfo.getString("l3"));
                                            // Wind text needs both direction and force. Tibetan
                                            // mode maps the direction id through a lookup table
                                            // and appends fixed text and the raw force; Chinese
                                            // mode turns both codes into text through WeatherUtil.
                                            if (!TextUtils.isEmpty(windDir)&&!TextUtils.equals(windDir, "null")&&
                                                    !TextUtils.isEmpty(windForce)&&!TextUtils.equals(windForce, "null")) {
                                                if (isZangyu) {
                                                    tvWind.setText(CommonUtil.getZangyuById(windDir, CONST.zangyuWindDirections) +" \u0f62\u0f72\u0f58\u0f0b\u0f54 "+ windForce);
                                                }else{
                                                    tvWind.setText(getString(WeatherUtil.getWindDirection(
                                                            Integer.valueOf(windDir))
                                                            )+" "+WeatherUtil.getFactWindForce(
                                                            Integer.valueOf(windForce))
                                                    );
                                                }
                                            }else{
                                                tvWind.setText("--");
                                            }
                                        }
                                    }
                                    if (!weatherFactInfo.isNull("l10")) {//气压
                                        String currentPressure = WeatherUtil.lastValue(weatherFactInfo.getString("l10"));
                                        if (!TextUtils.isEmpty(currentPressure)&&!TextUtils.equals(currentPressure, "null")) {
                                            tvPressre.setText("气压 " + currentPressure + getString(R.string.unit_hPa));
                                        }else{
                                            tvPressre.setText("气压 --");
                                        }
                                    }
                                    if (!weatherFactInfo.isNull("l9")) {//能见度
                                        String visibility = WeatherUtil.lastValue(weatherFactInfo.getString("l9"));
                                        if (!TextUtils.isEmpty(visibility)&&!TextUtils.equals(visibility, "null")) {
                                            // Values above 1000 are shown in kilometres to one
                                            // decimal, rounded half up; others are shown as given
                                            // in metres. Example: 12345 becomes 12.345, then 12.3
                                            // km; 800 stays 800 m; exactly 1000 stays in metres.
                                            float max = Float.valueOf(visibility);
                                            if (max > 1000) {
                                                BigDecimal bigDecimal = new BigDecimal(max / 1000);
                                                bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
                                                float fls = bigDecimal.floatValue();
                                                tvVisible.setText("能见度 " + fls + getString(R.string.unit_km));
                                            } else {
                                                tvVisible.setText("能见度 " + visibility + getString(R.string.unit_m));
                                            }
                                        }else{
                                            tvVisible.setText("能见度 --");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //空气质量
                                try {
                                    JSONObject airQualityInfo = content.getAirQualityInfo();
                                    if (!airQualityInfo.isNull("k3")) {
                                        // k3 is converted through WeatherUtil.getAqi for the
                                        // quality label; when it is empty or "null" the label
                                        // keeps its previous text.
                                        String aqi = WeatherUtil.lastValue(airQualityInfo.getString("k3"));
                                        if (!TextUtils.isEmpty(aqi)&&!TextUtils.equals(aqi, "null"))
                                        tvQuality.setText(getString(R.string.weather_quality) + "："
                                                + WeatherUtil.getAqi(getActivity(), Integer.valueOf(aqi))
                                        );
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // 一周数据
                                try {
                                    // Builds seven days from forecast blocks 1 to 7, reading the
                                    // first entry of each. fb and fd give the low weather code and
                                    // low temperature and ff/fh the wind; day 1's fi holds the
                                    // sunset|sunrise text.
                                    weekList.clear();
                                    String sunTimes = null;
                                    for (int j = 1; j <= 7; j++) {
                                        WeatherDto dto = new WeatherDto();

                                        JSONObject forecastInfo = content.getWeatherForecastInfo(j).getJSONObject(0);
                                        dto.lowPheCode = Integer.valueOf(forecastInfo
                                                .getString("fb"));
                                        dto.lowPhe = getString(WeatherUtil
                                                .getWeatherId(Integer
                                                        .valueOf(forecastInfo
                                                                .getString("fb"))));
                                        dto.lowTemp = Integer.valueOf(forecastInfo
                                                .getString("fd"));
                                        dto.windDir = Integer.valueOf(forecastInfo
                                                .getString("ff"));
                                        dto.windForce = Integer.valueOf(forecastInfo
                                                .getString("fh"));
                                        // Only day 1's sun times are kept; the sunrise view below
                                        // is drawn from them.
                                        if (j == 1) {
                                            sunTimes = forecastInfo.getString("fi");
                                        }
                                        // When a day's fa is empty, its high weather code and high
                                        // come from block 2. If block 2's fc is not above this
                                        // day's low, the high becomes low + 2. Example: fc 5 and
                                        // fd 7 give 9; fc 10 and fd 7 give 10. Otherwise the day's
                                        // own fa/fc are used and fe/fg replace the wind read
                                        // above.
                                        if (TextUtils.isEmpty(forecastInfo.getString("fa"))) {

                                            JSONObject jo = content.getWeatherForecastInfo(2).getJSONObject(0);
                                            dto.highPheCode = Integer.valueOf(jo.getString("fa"));
                                            dto.highPhe = getString(WeatherUtil
                                                    .getWeatherId(Integer.valueOf(jo.getString("fa"))));
                                            int i1 = Integer.valueOf(jo.getString("fc"));
                                            int i2 = Integer.valueOf(forecastInfo.getString("fd"));
                                            if (i1 <= i2) {
                                                dto.highTemp = i2 + 2;
                                            } else {
                                                dto.highTemp = Integer.valueOf(jo.getString("fc"));
                                            }
                                        } else {
                                            dto.highPheCode = Integer.valueOf(forecastInfo.getString("fa"));
                                            dto.highPhe = getString(WeatherUtil
                                                    .getWeatherId(Integer.valueOf(forecastInfo.getString("fa"))));
                                            dto.highTemp = Integer.valueOf(forecastInfo.getString("fc"));
                                            dto.windDir = Integer.valueOf(forecastInfo.getString("fe"));
                                            dto.windForce = Integer.valueOf(forecastInfo.getString("fg"));
                                        }
                                        // The matching time block gives the weekday label (t4) and
                                        // date (t1).
                                        JSONObject ja = content.getTimeInfo(j).getJSONObject(0);
                                        dto.week = ja.getString("t4");
                                        dto.date = ja.getString("t1");
                                        weekList.add(dto);
                                    }

                                    //日出日落
                                    if (!TextUtils.isEmpty(sunTimes)) {//sunTimes = "20:00|06:00"
                                        if (sunTimes.contains("|")) {
                                            // split takes a regular expression, so the pipe is
                                            // escaped; the first part is passed to setData as
                                            // sunset and the second as sunrise.
                                            String[] times = sunTimes.split("\\|");
                                            String sunset = times[0];
                                            String sunrise = times[1];
                                            if (!TextUtils.isEmpty(sunset)&&!TextUtils.isEmpty(sunrise)) {
                                                SunriseView sunriseView = new SunriseView(getActivity());
                                                sunriseView.setData(sunset, sunrise);
                                                // The container is cleared first so a reload
                                                // replaces the view instead of stacking another one.
                                                llContainer3.removeAllViews();
                                                llContainer3.addView(sunriseView,width,
                                                        (int)CommonUtil.dip2px(getActivity(),150F)
                                                );
                                            }
                                        }
                                    }

                                    //七天趋势预报
                                    WeeklyView weeklyView = new WeeklyView(getActivity());
                                    weeklyView.setData(weekList);
                                    llContainer2.removeAllViews();
                                    llContainer2.addView(weeklyView,width,
                                            (int)CommonUtil.dip2px(getActivity(), 400F)
                                    );

                                    // The adapter is told the current language before redrawing,
                                    // since its rows depend on it.
                                    if (weekList.size() > 0) {
                                        if (weekAdapter != null) {
                                            weekAdapter.isZangyu = isZangyu;
                                            weekAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e1) {
                                    e1.printStackTrace();
                                }

                                try {
                                    // Alerts start hidden and empty on every load, so a reply
                                    // without warnings clears the banner left by an earlier city.
                                    warningList.clear();
                                    llWarning.setVisibility(View.GONE);
                                    //气象灾害预警
                                    JSONArray warningInfo = content.getWarningInfo();
                                    if (warningInfo != null && warningInfo.length() > 0) {
                                        for (int i = 0; i < warningInfo.length(); i++) {
                                            JSONObject jsonObject = warningInfo.getJSONObject(i);
                                            if (!jsonObject.isNull("w11")) {
                                                WarningDto dto = new WarningDto();
                                                String html = jsonObject.getString("w11");
                                                dto.html = html;
                                                // Only entries whose w11 contains "content2" are
                                                // parsed, using the text after "content2/" split on
                                                // "-". Example: "x/content2/AB123-TT-CCCCCDD.html"
                                                // gives item0 "AB123", provinceId "AB", time "TT",
                                                // type "CCCCC" and color "DD".
                                                if (!TextUtils.isEmpty(html)&&html.contains("content2")) {
                                                    String start = "content2/";
                                                    int index = html.indexOf(start) + start.length();
                                                    String last = html.substring(index, html.length());
                                                    html = last;
                                                    dto.html = last;
                                                    String[] lasts = html.split("-");
                                                    String item0 = lasts[0];
                                                    String item1 = lasts[1];
                                                    String item2 = lasts[2];
                                                    dto.item0 = item0;
                                                    dto.provinceId = item0.substring(0,2);
                                                    dto.type = item2.substring(0,5);
                                                    dto.color = item2.substring(5,7);
                                                    dto.time = item1;

                                                    String w1 = jsonObject.getString("w1");
                                                    String w3 = jsonObject.getString("w3");
                                                    String w5 = jsonObject.getString("w5");
                                                    String w7 = jsonObject.getString("w7");
                                                    // Display name combines the issuer and event fields
                                                    // around fixed text; the banner shows only the event
                                                    // part.
                                                    dto.name = w1+w3+"发布"+w5+w7+"预警";

                                                    warningList.add(dto);
                                                    // Only the array's first entry, and only if it
                                                    // passed the content2 test, sets the banner text and
                                                    // a coloured dot; the colour is compared with the
                                                    // first element of each CONST colour array.
                                                    if (i == 0) {
                                                        tvWarning.setText(w5 + w7 + "预警");
                                                        llWarning.setVisibility(View.VISIBLE);
                                                        if (TextUtils.equals(dto.color, CONST.blue[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_blue);
                                                        } else if (TextUtils.equals(dto.color, CONST.yellow[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_yellow);
                                                        } else if (TextUtils.equals(dto.color, CONST.orange[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_orange);
                                                        } else if (TextUtils.equals(dto.color, CONST.red[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_red);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    //逐小时预报
                                    JSONArray hourlyInfo = content.getHourlyFineForecast2();
                                    llContainer10.removeAllViews();
                                    hourList.clear();
                                    int len = hourlyInfo.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject jsonObject = hourlyInfo.getJSONObject(i);
                                        WeatherDto dto = new WeatherDto();
                                        String hourlyCode = jsonObject.getString("ja");
                                        dto.hourlyCode = Integer.valueOf(jsonObject.getString("ja"));//code
                                        dto.hourlyTemp = Integer.valueOf(jsonObject.getString("jb"));//temp
                                        dto.hourlyTime = jsonObject.getString("jf");
                                        dto.hourlyWindDirCode = Integer.valueOf(jsonObject.getString("jc"));
                                        dto.hourlyWindForceCode = Integer.valueOf(jsonObject.getString("jd"));
                                        hourList.add(dto);

                                        LayoutInflater inflater = (LayoutInflater) getActivity()
                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View hourView = inflater.inflate(R.layout.hour_layout, null);
                                        TextView tvHour = (TextView) hourView.findViewById(R.id.tvHour);
                                        // These locals shadow the fields of the same name; inside
                                        // this loop they are the cells' views, not the
                                        // current-conditions views.
                                        ImageView ivPhe = (ImageView) hourView.findViewById(R.id.ivPhe);
                                        TextView tvPhe = (TextView) hourView.findViewById(R.id.tvPhe);
                                        TextView tvTemp = (TextView) hourView.findViewById(R.id.tvTemp);

                                        tvHour.setTextColor(getResources().getColor(R.color.white));
                                        tvPhe.setTextColor(getResources().getColor(R.color.white));
                                        tvTemp.setTextColor(getResources().getColor(R.color.white));
                                        try {
                                            tvHour.setText(sdf4.format(sdf1.parse(dto.hourlyTime)));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        if (isZangyu) {
                                            // Tibetan text is looked up with the raw ja string,
                                            // while onActivityResult rebuilds that key from the
                                            // stored int.
                                            tvPhe.setText(CommonUtil.getZangyuById(hourlyCode, CONST.zangyuPhenomena));
                                        }else{
                                            tvPhe.setText(getResources().getString(
                                                    WeatherUtil.getWeatherId(dto.hourlyCode)));
                                        }

                                        Drawable drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                        try {
                                            long time1 = sdf2.parse("05").getTime();
                                            long time2 = sdf2.parse("18").getTime();
                                            // Same hour comparison as for the current icon, but
                                            // using the forecast hour, so each cell shows the day
                                            // or night icon for its own time.
                                            long current = sdf2.parse(sdf2.format(sdf1.parse(dto.hourlyTime))).getTime();
                                            if (current >= time1 && current < time2) {
                                                drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                                            } else {
                                                drawable = getResources().getDrawable(R.drawable.phenomenon_drawable_night);
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        drawable.setLevel(Integer.valueOf(hourlyCode));
                                        ivPhe.setBackground(drawable);

                                        tvTemp.setText(dto.hourlyTemp + getString(R.string.unit_degree));
                                        llContainer10.addView(hourView);
                                    }

                                    //小时栏
                                    cubicView = new CubicView(getActivity());
                                    cubicView.setData(hourList, width);
                                    llContainer1.removeAllViews();
                                    llContainer1.addView(cubicView, width * 2,
                                            (int)CommonUtil.dip2px(getActivity(), 400F));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e1) {
                                    e1.printStackTrace();
                                }

                                // Each index entry gives an abbreviation (i1) and a number from
                                // the first i4 element (ia); initDBManager looks up the name,
                                // level text and introduction and adds only entries that have a
                                // name.
                                JSONArray indexArray = content.getIndexInfo(getActivity(), indexs, "zh_cn");
                                indexList.clear();
                                for (int i = 0; i < indexArray.length(); i++) {
                                    IndexDto indexDto = new IndexDto();
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = indexArray.getJSONObject(i);
                                        if (!jsonObject.isNull("i1")) {
                                            indexDto.abbr = jsonObject.getString("i1");
                                        }
                                        JSONObject jsonObject1 = jsonObject.getJSONArray("i4").getJSONObject(0);
                                        if (!jsonObject1.isNull("ia")) {
                                            indexDto.number = jsonObject1.getString("ia");
                                        }
                                        initDBManager(indexDto.abbr, indexDto.number, indexDto);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The pager is built only when at least one index matched.
                                if (indexList.size() > 0) {
                                    initIndexViewPager(indexList);
                                }

                                // Reached even when one of the sections above failed, since each
                                // catches its own exceptions; the menu, share button and content
                                // first appear here and the spinner stops.
                                ivMenu.setVisibility(View.VISIBLE);
                                ivShare.setVisibility(View.VISIBLE);
                                scrollView.setVisibility(View.VISIBLE);
                                handler.sendEmptyMessage(hide);
                            }
                        });
                    }
                    @Override
                    public void onError(Throwable error, String content) {
                        super.onError(error, content);
                        // The spinner stops, so the user can pull to try again.
                        handler.sendEmptyMessage(hide);
                    }
                });
            }
        }).start();
    }

    /**
     * Joins the four index tables on abbreviation, level and introduction id for one abbreviation
     * and number. Each result row overwrites the dto's fields and adds it to indexList when the
     * name is not empty; with no rows the dto is left out.
     */
    private void initDBManager(String abbr, String number, IndexDto indexDto) {
        DBManager manager = new DBManager(getActivity());
        manager.openDateBase();
        manager.closeDatabase();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH
                + "/stations.db", null);

        Cursor cursor = database.rawQuery("select wi.abbr," +
                "wi.number," +
                "wil.level_zh ," +
                "win.name ," +
                "wii.intro_zh " +
                "from weather_index as wi ," +
                "weather_index_level as wil ," +
                "weather_index_name as win ," +
                "weather_index_introduction as wii " +
                "where wi.abbr = ? " +
                "and wi.number = ? " +
                "and wil.level=wi.level " +
                "and win.abbr=wi.abbr " +
                "and wii.intro = wi.intro", new String[]{String.valueOf(abbr), String.valueOf(number)});

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            indexDto.name = cursor.getString(cursor.getColumnIndex("name"));
            indexDto.abbr = cursor.getString(cursor.getColumnIndex("abbr"));
            indexDto.level_zh = cursor.getString(cursor.getColumnIndex("level_zh"));
            indexDto.intro_zh = cursor.getString(cursor.getColumnIndex("intro_zh"));
            indexDto.number = cursor.getString(cursor.getColumnIndex("number"));
            indexDto.isExpand = false;
            if (!TextUtils.isEmpty(indexDto.name)) {
                indexList.add(indexDto);
            }
        }
        cursor.close();
        database.close();
    }

    private void queryWarningByCityId(String cityId) {
        llWarning.setVisibility(View.INVISIBLE);
        tvWarning.setText("");
        DBManager manager = new DBManager(getActivity());
        manager.openDateBase();
        manager.closeDatabase();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
                DBManager.DB_PATH + "/stations.db", null);
        Cursor cursor = database.rawQuery("select * from WARNING_ID where cid = ?", new String[]{String.valueOf(cityId)});
        String warningId = "";
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            warningId = cursor.getString(cursor.getColumnIndex("wid"));
        }
        cursor.close();
        database.close();
        if (!TextUtils.isEmpty(warningId)) {
            OkHttpWarning("http://decision-admin.tianqi.cn/Home/extra/getwarns?order=1&areaid="+warningId);
        }
    }
    private void OkHttpWarning(final String httpUrl) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder()
                        .url(httpUrl)
                        .build();
                OkHttpUtil.enqueue(request, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        final String result = response.body().string();
                        // A reply after the fragment is detached is dropped.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        if (object != null) {
                                            if (!object.isNull("count") &&
                                                    !TextUtils.equals(object.getString("count"), "0") &&
                                                    !object.isNull("data")) {

                                                warningList.clear();
                                                JSONArray dataArray = object.getJSONArray("data");
                                                int len = dataArray.length();
                                                for (int i = 0; i < len; i++) {
                                                    JSONArray jsonArray = dataArray.getJSONArray(i);
                                                    WarningDto dto = new WarningDto();
                                                    String html = jsonArray.optString(1);
                                                    dto.html = html;

                                                    String[] lasts = html.split("-");
                                                    String item0 = lasts[0];
                                                    String item1 = lasts[1];
                                                    String item2 = lasts[2];
                                                    dto.item0 = item0;
                                                    dto.provinceId = item0.substring(0, 2);
                                                    dto.type = item2.substring(0, 5);
                                                    dto.color = item2.substring(5, 7);
                                                    dto.time = item1;

                                                    dto.lng = jsonArray.optString(2);
                                                    dto.lat = jsonArray.optString(3);
                                                    dto.name = jsonArray.optString(0);
                                                    if (!dto.name.contains("解除")) {
                                                        warningList.add(dto);
                                                    }
                                                }

                                                if (warningList.size() > 0) {
                                                    WarningDto dto = warningList.get(0);
                                                    String name = dto.name.substring(dto.name.indexOf("发布")+
                                                    2, dto.name.length());
                                                    if (!TextUtils.isEmpty(name)) {
                                                        tvWarning.setText(name);
                                                        llWarning.setVisibility(View.VISIBLE);
                                                        if (TextUtils.equals(dto.color, CONST.blue[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_blue);
                                                        } else if (TextUtils.equals(dto.color, CONST.yellow[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_yellow);
                                                        } else if (TextUtils.equals(dto.color, CONST.orange[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_orange);
                                                        } else if (TextUtils.equals(dto.color, CONST.red[0])) {
                                                            ivWarning.setImageResource(R.drawable.circle_red);
                                                        }
                                                    }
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
                });
            }
        }).start();
    }


    /**
     * Always builds five IndexFragment pages, each given its page number and the full index list,
     * plus five dots with the first one white. All pages stay alive because the offscreen limit
     * equals the page count.
     */
    private void initIndexViewPager(List<IndexDto> indexList) {
        fragments.clear();
        for (int i = 0; i < 5; i++) {
            Fragment fragment = new IndexFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            // The cast holds because the list passed in is the ArrayList held in the indexList
            // field.
            bundle.putParcelableArrayList("indexList", (ArrayList<? extends Parcelable>) indexList);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        int count = 5;
        ivTips = new ImageView[count];
        viewGroup.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(5, 5));
            ivTips[i] = imageView;
            if (i == 0) {
                ivTips[i].setBackgroundResource(R.drawable.point_white);
            } else {
                ivTips[i].setBackgroundResource(R.drawable.point_gray);
            }
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            cp.leftMargin = 15;
            cp.rightMargin = 15;
            viewGroup.addView(imageView, cp);
        }

        // A new adapter is set on every load, so the pager rebuilds its pages from the fragments
        // list just refilled.
        viewPager = (MainViewPager) view.findViewById(R.id.viewPager);
        viewPager.setSlipping(true);
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        viewPager.setAdapter(new MyPagerAdapter());
    }

    /**
     * Grid height grows with the city count: 1 or 2 give 60dp, 3 or 4 give 120dp, 5 or more give
     * 180dp, and an empty list keeps the layout's height. queryAroundWeathers asks for at most six
     * cities.
     */
    private void initAroundGridView() {
        aroundGridView = (GridView) view.findViewById(R.id.aroundGridView);

        aroundAdapter = new AroundWeatherAdapter(getActivity(), aroundList);
        aroundGridView.setAdapter(aroundAdapter);
        ViewGroup.LayoutParams params = aroundGridView.getLayoutParams();
        int size = aroundList.size();
        if (size > 0 && size <= 2) {
            params.height = (int) CommonUtil.dip2px(getActivity(), 60);
        } else if (size > 2 && size <= 4) {
            params.height = (int) CommonUtil.dip2px(getActivity(), 120);
        } else if (size > 4) {
            params.height = (int) CommonUtil.dip2px(getActivity(), 180);
        }
        aroundGridView.setLayoutParams(params);
    }

    /**
     * Finds nearby cities from a bundled asset and loads their current weather. The file walk runs
     * on an AsyncTask thread; results reach the UI through a CONST.MSG_102 message to the handler.
     */
    @SuppressLint("StaticFieldLeak")
    private void queryAroundWeathers(final String cityId) {
        aroundBar.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(cityId)) {
            return;
        }

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // Ids shorter than nine characters return early, because the first nine characters
                // are the key matched against the file's lines.
                if (TextUtils.isEmpty(cityId) || cityId.length() < 9) {
                    return null;
                }
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(
                            getResources().getAssets().open("around/surround.txt"));
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String lineTxt;
                    // 读到空行或文件末尾即停止
                    do {
                        lineTxt = bufferedReader.readLine();
                    } while (!TextUtils.isEmpty(lineTxt) && !lineTxt.startsWith(cityId.substring(0, 9)));

                    inputStreamReader.close();
                    bufferedReader.close();

                    // No matching line means the list falls back to the city itself, so the grid
                    // shows one entry.
                    if (TextUtils.isEmpty(lineTxt)) {
                        lineTxt = cityId;
                    }

                    // Up to the first six non-empty comma-separated ids are used. Example:
                    // "a,b,,c" gives a, b, c; a line of eight ids gives the first six.
                    String[] split = lineTxt.split(",");
                    int count = 6;
                    if (split.length < 6) {
                        count = split.length;
                    }
                    List<String> cityIdList = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        if (!TextUtils.isEmpty(split[i])) {
                            cityIdList.add(split[i]);
                        }
                    }

                    WeatherAPI.getWeathers2(getActivity(), cityIdList, "zh_cn", new AsyncResponseHandler() {
                        @Override
                        public void onComplete(List<Weather> content) {
                            super.onComplete(content);
                            try {
                                // Each city with city info adds one grid entry: name from c3,
                                // current weather code from l5 and temperature from l1, stored in
                                // the low-code and low-temperature fields the grid adapter reads.
                                int count = content.size();
                                aroundList.clear();
                                for (int i = 0; i < count; i++) {
                                    WeatherDto dto = new WeatherDto();
                                    Weather weather = content.get(i);
                                    JSONObject cityInfo = weather.getCityInfo();
                                    if (cityInfo != null) {
                                        String city = cityInfo.getString("c3");
                                        dto.cityName = city;
                                        //获取现在天气
                                        JSONObject weatherFactInfo = weather.getWeatherFactInfo();
                                        try {
                                            if (!weatherFactInfo.isNull("l5")) {//现象
                                                String phenomenon = WeatherUtil.lastValue(weatherFactInfo.getString("l5"));
                                                if (!TextUtils.isEmpty(phenomenon)) {
                                                    dto.lowPheCode = Integer.valueOf(phenomenon);
                                                }
                                            }
                                            if (!weatherFactInfo.isNull("l1")) {//温度
                                                String currentTemp = WeatherUtil.lastValue(weatherFactInfo.getString("l1"));
                                                if (!TextUtils.isEmpty(currentTemp)) {
                                                    dto.lowTemp = Integer.valueOf(currentTemp);
                                                }
                                            }
                                            aroundList.add(dto);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The message carries the update to the handler, which hides the
                                // bar and rebuilds the grid on its own thread, whatever thread
                                // this callback runs on.
                                Message message = new Message();
                                message.what = CONST.MSG_102;
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable error, String content) {
                            super.onError(error, content);
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * The MapView must receive onCreate with the saved state here and the other lifecycle calls
     * below. The map is set to satellite with zoom controls and rotation off; a tap opens the
     * minute-precipitation screen.
     */
    private void initMap(Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        //高德地图类型设置
        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);

        //是否显示缩放控件
        aMap.getUiSettings().setZoomControlsEnabled(false);
        //是否允许旋转
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.setOnMapClickListener(this);

        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // While a finger is on the map the scroll view is told not to intercept touches,
                // so drags pan the map instead of scrolling the page; lifting the finger gives
                // scrolling back.
                if (scrollView != null) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        scrollView.requestDisallowInterceptTouchEvent(false);
                    } else {
                        scrollView.requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
        });
    }

    /**
     * 获取逐分钟降水
     */
    private void queryMinute() {
        // Moves the map to lat/lng at zoom 4 and replaces the location marker, then requests the
        // radar image list on a new thread. The first image's URL and corner values are parsed on
        // the UI thread and handed to downloadPortrait.
        final LatLng latLng = new LatLng(lat, lng);
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View markerView = inflater.inflate(R.layout.layout_location, null);
        markerOption.icon(BitmapDescriptorFactory.fromView(
                markerView));

        if (aMap != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4));
            if (locationMarker != null) {
                locationMarker.remove();
            }
            locationMarker = aMap.addMarker(markerOption);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String httpUrl = "http://api.tianqi.cn:8070/v1/img.py";
                final Request request = new Request.Builder()
                        .url(httpUrl)
                        .build();
                OkHttpUtil.enqueue(request, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        final String result = response.body().string();
                        // A reply after the fragment is detached is dropped.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        if (!object.isNull("status")) {
                                            String status = object.getString("status");
                                            if (status.equals("ok")) {
                                                if (!object.isNull("radar_img")) {
                                                    // radar_img is read as a string and reparsed, which
                                                    // accepts either a JSON array or a string holding
                                                    // one; only its first entry is used, laid out as
                                                    // URL, time and a four-value area.
                                                    JSONArray radarImg = new JSONArray(object.getString("radar_img"));
                                                    JSONArray jsonArray = radarImg.getJSONArray(0);
                                                    MinuteFallDto dto = new MinuteFallDto();
                                                    dto.setImgUrl(jsonArray.optString(0));
                                                    dto.setTime(jsonArray.optLong(1));
                                                    JSONArray area = jsonArray.getJSONArray(2);
                                                    dto.setP1(area.optDouble(0));
                                                    dto.setP2(area.optDouble(1));
                                                    dto.setP3(area.optDouble(2));
                                                    dto.setP4(area.optDouble(3));

                                                    downloadPortrait(dto.getImgUrl(), dto.getP1(),
                                                            dto.getP2(), dto.getP3(), dto.getP4());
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
                });
            }
        }).start();
    }
    /**
     * Loads the bitmap off the main thread and draws it on the map when the download returns a
     * non-null image.
     */
    private void downloadPortrait(String imgUrl, final double p1, final double p2, final double p3,
                                  final double p4) {
        AsynLoadCompleteListener listener = new AsynLoadCompleteListener() {
            @Override
            public void loadComplete(Bitmap bitmap) {
                if (bitmap != null) {
                    showRadar(bitmap, p1, p2, p3, p4);
                }
            }
        };
        new AsynLoadTask(listener, imgUrl).execute();
    }

    /**
     * 显示分钟级雷达图
     * @param bitmap
     * @param p1 纬度
     * @param p2 经度
     * @param p3 纬度
     * @param p4 经度
     */
    private void showRadar(Bitmap bitmap, double p1, double p2, double p3, double p4) {
        // The bounds span the two corners (p3, p2) and (p1, p4), so the builder gives the same box
        // whichever latitude is larger. Example: p1 40, p2 100, p3 20, p4 120 covers latitude 20
        // to 40 and longitude 100 to 120. Transparency 0 draws the image fully opaque.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(p3, p2))
                .include(new LatLng(p1, p4)).build();
        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                .anchor(0.5f, 0.5f)
                .positionFromBounds(bounds)
                .image(bitmapDescriptor)
                .transparency(0);
        aMap.addGroundOverlay(groundOverlayOptions);
        aMap.runOnDrawFrame();
    }


    @Override
    public void onMapClick(LatLng latLng) {
        Intent intent = new Intent(getActivity(), MinuteFallActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTitle://切换城市
                // Request codes 0 (city picker) and 1 (settings) are handled the same way in
                // onActivityResult.
                Intent cityIntent = new Intent(getActivity(), CityActivity.class);
                startActivityForResult(cityIntent, 0);
                break;
            case R.id.ivMenu://侧面滑动菜单
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                // Settings receives the located city and position, not the one on screen.
                intent.putExtra("lat", locationLat);
                intent.putExtra("lng", locationLng);
                intent.putExtra("cityId", locationCityId);
                intent.putExtra("cityName", locationCityName);
                startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(R.anim.left_to_right1, R.anim.left_to_right2);
                break;
            case R.id.llWarning://灾害预警
                if (warningList.size() > 0) {
                    if (warningList.size() == 1) {
                        Intent intent1 = new Intent(getActivity(), WarningDetailActivity.class);
                        intent1.putExtra("data", warningList.get(0));
                        startActivity(intent1);
                    } else {
                        Intent intent2 = new Intent(getActivity(), HeadWarningActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("warningList", (ArrayList<? extends Parcelable>) warningList);
                        intent2.putExtras(bundle);
                        startActivity(intent2);
                    }
                }
                break;
            case R.id.tvQuality://空气质量
                Intent qualityIntent = new Intent(getActivity(), QualityActivity.class);
                qualityIntent.putExtra("lat", lat);
                qualityIntent.putExtra("lng", lng);
                qualityIntent.putExtra("cityId", cityId);
                qualityIntent.putExtra("cityName", tvTitle.getText().toString());
                startActivity(qualityIntent);
                break;
            case R.id.ivShare://截屏分享
                // Share image is the title bar over the refresh layout, then a bottom banner image
                // appended below; each intermediate bitmap goes to clearBitmap once merged.
                Bitmap innerBitmap = CommonUtil.captureView(reTitle);
                Bitmap viewBitmap = CommonUtil.captureView(refreshLayout);
                Bitmap firstBitmap = CommonUtil.mergeBitmap(getActivity(), innerBitmap, viewBitmap, false);
                CommonUtil.clearBitmap(innerBitmap);
                CommonUtil.clearBitmap(viewBitmap);

                Bitmap secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iv_share_bottom);
                Bitmap finalBitmap = CommonUtil.mergeBitmap(getActivity(), firstBitmap, secondBitmap, false);
                CommonUtil.clearBitmap(firstBitmap);
                CommonUtil.clearBitmap(secondBitmap);

                CommonUtil.share(getActivity(), finalBitmap);
                break;
            // Tab switch: the chosen label turns white and the other gets the literal colour
            // value, and only the matching scroll view stays visible.
            case R.id.tvFifteen:
                tvFifteen.setTextColor(getResources().getColor(R.color.white));
                tvHourly.setTextColor(0x90ffffff);
                hScrollView1.setVisibility(View.GONE);
                hScrollView2.setVisibility(View.VISIBLE);
                break;
            case R.id.tvHourly:
                tvFifteen.setTextColor(0x90ffffff);
                tvHourly.setTextColor(getResources().getColor(R.color.white));
                hScrollView1.setVisibility(View.VISIBLE);
                hScrollView2.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                case 1:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String name = bundle.getString("cityName");
                        // Missing coordinates default to 0, and queryMinute later centres the map
                        // on them.
                        lng = bundle.getDouble("lng", 0);
                        lat = bundle.getDouble("lat", 0);
                        cityId = bundle.getString("cityId");
                        if (!TextUtils.isEmpty(name)) {
                            tvTitle.setText(name);
                        }
                        handler.sendEmptyMessage(show);
                        // The new Handler is made on the main thread here, so the delayed reload
                        // runs there too.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryAllInfo(cityId);
                            }
                        }, 500);

                    }
                    break;
                default:
                    break;
            }
        }

        isZangyu = activity.getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE)
                .getBoolean("language", false);
        if (isZangyu) {
            tvHourly2.setText(CommonUtil.getZangyuByZh("逐小时天气预报", CONST.zangyuLabels));
            tvFifteen2.setText(CommonUtil.getZangyuByZh("7天预报", CONST.zangyuLabels));
            // Built from the wind and time fields stored by the last weather load, so no new
            // request is needed.
            tvWind.setText(CommonUtil.getZangyuById(windDir, CONST.zangyuWindDirections) + " \u0f62\u0f72\u0f58\u0f0b\u0f54 " + windForce);
            tvTime1.setText(CommonUtil.getZangyuByZh("发布时间", CONST.zangyuTimeLabels) + "：" + time);
            layout2.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            layout6.setVisibility(View.GONE);
            llForecast1.setVisibility(View.GONE);
            llForecast2.setVisibility(View.VISIBLE);
        } else {
            tvHourly2.setText("逐小时天气预报");
            tvFifteen2.setText("7天预报");
            if (!TextUtils.isEmpty(windDir)&&!TextUtils.equals(windDir, "null")&&
                    !TextUtils.isEmpty(windForce)&&!TextUtils.equals(windForce, "null")) {
                tvWind.setText(getString(WeatherUtil.getWindDirection(
                        Integer.valueOf(windDir)))+" "+WeatherUtil.getFactWindForce(
                        Integer.valueOf(windForce)));
            } else {
                tvWind.setText("--");
            }
            tvTime1.setText("发布时间：" + time);
            layout2.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.VISIBLE);
            layout5.setVisibility(View.VISIBLE);
            layout6.setVisibility(View.VISIBLE);
            llForecast1.setVisibility(View.VISIBLE);
            llForecast2.setVisibility(View.GONE);
        }

        if (weekAdapter != null) {
            weekAdapter.isZangyu = isZangyu;
            weekAdapter.notifyDataSetChanged();
        }

        llContainer10.removeAllViews();
        for (int i = 0; i < hourList.size(); i++) {
            WeatherDto dto = hourList.get(i);
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View hourView = inflater.inflate(R.layout.hour_layout, null);
            TextView tvHour = (TextView) hourView.findViewById(R.id.tvHour);
            ImageView ivPhe = (ImageView) hourView.findViewById(R.id.ivPhe);
            TextView tvPhe = (TextView) hourView.findViewById(R.id.tvPhe);
            TextView tvTemp = (TextView) hourView.findViewById(R.id.tvTemp);

            tvHour.setTextColor(getResources().getColor(R.color.white));
            tvPhe.setTextColor(getResources().getColor(R.color.white));
            tvTemp.setTextColor(getResources().getColor(R.color.white));
            try {
                tvHour.setText(sdf4.format(sdf1.parse(dto.hourlyTime)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (isZangyu) {
                // Zero-pads single-digit codes, so 3 becomes "03" and 12 stays "12", giving the
                // key used by the Tibetan weather lookup.
                String hourlyCode = String.valueOf(dto.hourlyCode);
                if (dto.hourlyCode < 10) {
                    hourlyCode = "0"+dto.hourlyCode;
                }
                tvPhe.setText(CommonUtil.getZangyuById(hourlyCode, CONST.zangyuPhenomena));
            }else{
                tvPhe.setText(getResources().getString(
                        WeatherUtil.getWeatherId(dto.hourlyCode)));
            }

            Drawable drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
            try {
                long time1 = sdf2.parse("05").getTime();
                long time2 = sdf2.parse("18").getTime();
                long current = sdf2.parse(sdf2.format(sdf1.parse(dto.hourlyTime))).getTime();
                if (current >= time1 && current < time2) {
                    drawable = getResources().getDrawable(R.drawable.phenomenon_drawable);
                } else {
                    drawable = getResources().getDrawable(R.drawable.phenomenon_drawable_night);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The stored int code is used directly as the drawable level, matching the value set
            // during the first build of the row.
            drawable.setLevel(dto.hourlyCode);
            ivPhe.setBackground(drawable);

            tvTemp.setText(dto.hourlyTemp + getString(R.string.unit_degree));
            llContainer10.addView(hourView);
        }

        // Broadcast with CONST.BROADCAST_SWITCH_LANGUAGE so other registered screens can redraw in
        // the new language.
        Intent intent2 = new Intent();
        intent2.setAction(CONST.BROADCAST_SWITCH_LANGUAGE);
        getActivity().sendBroadcast(intent2);
    }

    /**
     * Pages are the views of the index fragments. A fragment is added to the FragmentManager
     * without a container the first time it is needed, and pending transactions are run at once so
     * its view exists before it is attached.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView(fragments.get(position).getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);
            if (!fragment.isAdded()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(fragment, fragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }

            // The parent check keeps a view that is already attached from being added twice when
            // the pager asks for the page again.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }
            // The fragment's view is returned as the page key, so isViewFromObject can compare
            // identities.
            return fragment.getView();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Keeps the dot for the selected page white and the others gray; it loops over
     * fragments.size(), which matches the five dots made in initIndexViewPager.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            for (int i = 0; i < fragments.size(); i++) {
                if (i == arg0) {
                    ivTips[i]
                            .setBackgroundResource(R.drawable.point_white);
                } else {
                    ivTips[i]
                            .setBackgroundResource(R.drawable.point_gray);
                }
            }

        }

    }

    /**
     * Downloads one bitmap through CommonUtil.getHttpBitmap off the main thread and passes the
     * result, possibly null, to the listener on the main thread.
     */
    private class AsynLoadTask extends AsyncTask<Void, Bitmap, Bitmap> {
        private AsynLoadCompleteListener completeListener;
        private String imgUrl;

        private AsynLoadTask(AsynLoadCompleteListener completeListener, String imgUrl) {
            this.imgUrl = imgUrl;
            this.completeListener = completeListener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return CommonUtil.getHttpBitmap(imgUrl);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (completeListener != null) {
                completeListener.loadComplete(result);
            }
        }
    }

    /**
     * Callback for AsynLoadTask; downloadPortrait's listener skips null bitmaps and draws the
     * rest.
     */
    private interface AsynLoadCompleteListener {
        void loadComplete(Bitmap bitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment lifecycle to the MapView, which needs these calls to run.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the map and, if one was made, the location client, so no fix arrives after the
        // fragment is gone.
        mapView.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }
}
