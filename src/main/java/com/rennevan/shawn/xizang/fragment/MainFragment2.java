/*
 * Builds a home screen that combines an AMap map, a grid of hot travel spots and shortcut buttons
 * to other weather screens. onViewCreated wires the widgets, starts the spot download, sets up the
 * map and binds the spot grid. Setting up the map also starts a district boundary search and a
 * weather query for fixed city ids. Network replies come back through callbacks and are moved to
 * the UI thread before they touch cityList or travelList; weather results then reach addMarkers
 * through Handler message 101. The last four overrides forward the fragment's lifecycle to the
 * MapView.
 */
package com.rennevan.shawn.xizang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.listener.AsyncResponseHandler;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.activity.AirportStationActivity;
import com.rennevan.shawn.xizang.activity.HotTourStationActivity;
import com.rennevan.shawn.xizang.activity.RouteWeatherActivity;
import com.rennevan.shawn.xizang.activity.TrafficWeatherActivity;
import com.rennevan.shawn.xizang.activity.TravelDetailActivity;
import com.rennevan.shawn.xizang.adapter.TravelAdapter;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.common.ColumnData;
import com.rennevan.shawn.xizang.dto.TravelDto;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;
import com.rennevan.shawn.xizang.view.ScrollviewGridview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, the district search result, camera moves and map taps, so
 * all of these callbacks land in this class.
 */
public class MainFragment2 extends Fragment
        implements View.OnClickListener, DistrictSearch.OnDistrictSearchListener,
        AMap.OnCameraChangeListener, AMap.OnMapClickListener {


    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private LinearLayout llTraffic = null;
    private LinearLayout llStation = null;
    /**
     * The page's scroll container. The map touch listener switches its touch interception on and
     * off so that dragging on the map is not taken as a page scroll.
     */
    private ScrollView scrollView = null;
    // 地图
    private AMap aMap = null;
    private MapView mapView = null;
    // 路况气象
    private TextView tvRouteWeather = null;
    // 城市信息
    private List< String > cityIds = new ArrayList<>();
    /**
     * Markers to draw. The weather callback fills this list on the UI thread, and addMarkers reads
     * it once message 101 arrives. Entries whose city info is missing are never added.
     */
    private List< WeatherDto > cityList = new ArrayList<>();
    // 热点旅游
    private ScrollviewGridview gridView = null;
    private TravelAdapter travelAdapter = null;
    /**
     * Shared with travelAdapter, so after the download refills it a notifyDataSetChanged call is
     * enough to update the grid.
     */
    private List< TravelDto > travelList = new ArrayList<>();
    private TextView tvAllTour = null;

    /**
     * Built without a looper argument, so it uses the looper of the thread that constructs the
     * fragment. Message 101 is sent from the UI-thread runnable in getCitysWeatherInfo once
     * cityList has been rebuilt.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply handled after the fragment is detached draws no markers.
            if (msg.what == 101 && getActivity() != null) {
                addMarkers();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initWidget must run before initAmap. It fills cityIds, which getCitysWeatherInfo passes
        // to the weather query; that call is started at the end of initAmap.
        initWidget(view);
        initAmap(view, savedInstanceState);
        // 热点旅游
        initGridView(view);
    }

    /**
     * 初始化组件
     */
    private void initWidget(View rootView) {
        llBack = rootView.findViewById(R.id.llBack);
        llBack.setVisibility(View.GONE);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvTitle.requestFocus();
        tvTitle.setFocusable(true);
        tvTitle.setFocusableInTouchMode(true);

        llTraffic = rootView.findViewById(R.id.llTraffic);
        llTraffic.setOnClickListener(this);
        llStation = rootView.findViewById(R.id.llStation);
        llStation.setOnClickListener(this);
        tvAllTour = rootView.findViewById(R.id.tvAllTour);
        tvAllTour.setOnClickListener(this);

        scrollView = rootView.findViewById(R.id.scrollView);
        tvRouteWeather = rootView.findViewById(R.id.tvRouteWeather);
        tvRouteWeather.setOnClickListener(this);

        // The title comes from the name in the "data" argument. Without that argument the title
        // keeps the layout's text.
        ColumnData data = getArguments().getParcelable("data");
        if (data != null) {
            tvTitle.setText(data.name);
        }

        // Seven fixed ids make up the weather query. Clearing the list first keeps the ids from
        // doubling if a new view is created for the same fragment instance.
        cityIds.clear();
        cityIds.add("101140101");
        cityIds.add("101140201");
        cityIds.add("101140301");
        cityIds.add("101140401");
        cityIds.add("101140501");
        cityIds.add("101140601");
        cityIds.add("101140701");

        // Started before initGridView creates travelAdapter. The reply is handled on the UI
        // thread, and its adapter null checks cover the case where no adapter exists yet.
        OkHttpTourStations("http://travel-api.example/home/api/xz_lyjd_data");
    }

    /**
     * amap地图初始化
     */
    private void initAmap(View view, Bundle savedInstanceState) {
        mapView = view.findViewById(R.id.mapView);
        // The MapView needs onCreate with the saved state before getMap is called. The matching
        // onResume, onPause, onSaveInstanceState and onDestroy calls are forwarded at the end of
        // the class.
        mapView.onCreate(savedInstanceState);

        if (aMap == null) {
            aMap = mapView.getMap();
        }

        // Opens at zoom 5 on the CONST center. onCameraChangeFinish animates back to this same
        // position when the view leaves the allowed box or is zoomed out below 4.5.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CONST.centerLat, CONST.centerLng), 5));
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapClickListener(this);
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent arg0) {
                // While a finger is down or moving, the ScrollView is told not to intercept, so
                // dragging pans the map. ACTION_UP gives scrolling back to the page. Any other
                // action, including cancel, keeps interception blocked until the next up.
                if (scrollView != null) {
                    if (arg0.getAction() == MotionEvent.ACTION_UP) {
                        scrollView.requestDisallowInterceptTouchEvent(false);
                    } else {
                        scrollView.requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
        });
        // Both calls are asynchronous. The boundary arrives in onDistrictSearched and the city
        // weather arrives through the handler, in either order.
        drawDistrict("西藏");
        getCitysWeatherInfo();
    }

    /**
     * 城市天气信息
     */
    private void getCitysWeatherInfo() {
        // The API call is started from a new thread. Its onComplete may run off the UI thread, so
        // the result is posted back with runOnUiThread before cityList changes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAPI.getWeathers2(
                        getActivity(),
                        cityIds,
                        "zh_cn",
                        new AsyncResponseHandler() {
                            @Override
                            public void onComplete(final List< Weather > content) {
                                super.onComplete(content);

                                // getActivity() returns null once the fragment is detached, so a
                                // late reply is dropped.
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rebuilt from scratch on each reply, so cityList holds
                                        // only the cities of the latest result.
                                        cityList.clear();
                                        try {
                                            for (int i = 0; i < content.size(); i++) {
                                                WeatherDto weatherDto = new WeatherDto();
                                                Weather weather = content.get(i);
                                                JSONObject cityInfo = weather.getCityInfo();
                                                // Keys c3 and c1 are stored as name and id, and c14
                                                // and c13 are parsed as latitude and longitude. A
                                                // missing key throws JSONException and ends the
                                                // whole loop.
                                                if (cityInfo != null) {
                                                    weatherDto.cityName = cityInfo.getString("c3");
                                                    weatherDto.cityId = cityInfo.getString("c1");
                                                    weatherDto.lat = Double.valueOf(cityInfo.getString("c14"));
                                                    weatherDto.lng = Double.valueOf(cityInfo.getString("c13"));

                                                    JSONObject weatherFactInfo = weather.getWeatherFactInfo();
                                                    // A failure while reading l5 or l1 is caught here,
                                                    // so the city is still added, just without pheCode
                                                    // or temp.
                                                    try {
                                                        if (!weatherFactInfo.isNull("l5")) {
                                                            weatherDto.pheCode = WeatherUtil.lastValue(weatherFactInfo.getString("l5"));
                                                        }
                                                        if (!weatherFactInfo.isNull("l1")) {
                                                            weatherDto.temp = WeatherUtil.lastValue(weatherFactInfo.getString("l1"));
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    cityList.add(weatherDto);
                                                }
                                            }

                                            // Reached only if every city's fields parsed. A
                                            // JSONException in the city fields jumps past this
                                            // line, and no markers are drawn for that reply.
                                            handler.sendEmptyMessage(101);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            // Errors go only to the base handler, so cityList and the map stay
                            // unchanged.
                            @Override
                            public void onError(Throwable error, String content) {
                                super.onError(error, content);
                            }
                        }
                );
            }
        }).start();
    }

    /**
     * 添加城市Markers
     */
    private void addMarkers() {
        // Each WeatherDto becomes one marker at its lat and lng. The marker's icon is a rendered
        // copy of layout_travel_marker showing the name and temperature; for example, temp "12"
        // shows as "12℃". A null name or temp leaves the layout's own text in that view.
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < cityList.size(); i++) {
            WeatherDto dto = cityList.get(i);
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(dto.lat, dto.lng));
            View markerView = mInflater.inflate(R.layout.layout_travel_marker, null);
            TextView tvName = markerView.findViewById(R.id.tvName);
            TextView tvTemp = markerView.findViewById(R.id.tvTemp);
            if (dto.cityName != null) {
                tvName.setText(dto.cityName);
            }
            if (dto.temp != null) {
                tvTemp.setText(dto.temp + "℃");
            }
            // fromView renders the inflated view into the marker image, so the texts must be set
            // before this call.
            options.icon(BitmapDescriptorFactory.fromView(markerView));
            aMap.addMarker(options);
        }
    }

    /**
     * 绘制覆盖物
     */
    private void drawDistrict(String districtName) {
        // Searches by name with setShowBoundary(true) so that the result carries boundary strings.
        // searchDistrictAnsy returns at once, and the result comes back through
        // onDistrictSearched, because this fragment is the listener.
        DistrictSearch districtSearch = new DistrictSearch(getActivity());
        DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
        districtSearchQuery.setKeywords(districtName);
        districtSearchQuery.setShowBoundary(true);
        districtSearch.setQuery(districtSearchQuery);
        districtSearch.setOnDistrictSearchListener(this);
        districtSearch.searchDistrictAnsy();
    }

    @Override
    public void onDistrictSearched(DistrictResult districtResult) {
        // Only the first district match is drawn. An empty result list draws nothing.
        if (districtResult == null || districtResult.getDistrict() == null || districtResult.getDistrict().isEmpty()) {
            return;
        }

        final DistrictItem item = districtResult.getDistrict().get(0);

        if (item == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Each boundary string is one polygon. Points are separated by ';' and each point
                // is read as longitude then latitude, so "1.5,2.5;3.5,4.5" becomes LatLng(2.5,1.5)
                // and LatLng(4.5,3.5).
                String[] polyStr = item.districtBoundary();
                if (polyStr == null || polyStr.length == 0) {
                    return;
                }
                for (String _polyStr : polyStr) {
                    String[] lonLatStr = _polyStr.split(";");
                    PolygonOptions polygonOption = new PolygonOptions();
                    for (String aLonLatStr : lonLatStr) {
                        String[] split = aLonLatStr.split(",");
                        polygonOption.add(new LatLng(Double.parseDouble(split[1]), Double
                                .parseDouble(split[0])));
                    }
                    // The stroke is opaque in ARGB. The fill uses the same RGB with alpha 0x30, so
                    // the region stays see-through over the map.
                    polygonOption.strokeColor(0xff2d7dff)
                            .strokeWidth(5)
                            .fillColor(0x302d7dff);
                    aMap.addPolygon(polygonOption);
                }
            }
        }.start();
    }

    /**
     * Moves in progress are ignored; only the end of a move is checked, in onCameraChangeFinish.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // The bottom-left screen corner (0, height) and the top-right corner (width, 0) are
        // projected to map coordinates. Because rotation gestures are off, latLng1 gives the
        // southern and western edges of the view and latLng the northern and eastern edges.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Point startPoint = new Point(0, dm.heightPixels);
        Point endPoint = new Point(dm.widthPixels, 0);
        LatLng latLng1 = aMap.getProjection().fromScreenLocation(startPoint);
        LatLng latLng = aMap.getProjection().fromScreenLocation(endPoint);

        // 在地理框内
        if (latLng1.latitude > 3.9079
                && latLng.latitude < 57.9079
                && latLng1.longitude > 71.9282
                && latLng.longitude < 134.8656) {
            // 最小缩放级别
            if (cameraPosition.zoom >= 4.5f) {
                return;
            }
        }

        // Reached when any edge of the view leaves the box or the zoom drops below 4.5. For
        // example, pinching out to zoom 4 inside the box animates the camera back to the starting
        // center at zoom 5.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CONST.centerLat, CONST.centerLng), 5));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map opens the same route weather screen as tvRouteWeather.
        startActivity(new Intent(getActivity(), RouteWeatherActivity.class));
    }

    /**
     * 初始化热点旅游
     */
    private void initGridView(View rootView) {
        gridView = rootView.findViewById(R.id.gridView);
        travelAdapter = new TravelAdapter(getActivity(), travelList);
        gridView.setAdapter(travelAdapter);
        // position indexes travelList directly, because the adapter is built on that same list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TravelDto dto = travelList.get(position);
                Intent intent = new Intent(getActivity(), TravelDetailActivity.class);
                Bundle bundle = new Bundle();
                // The whole TravelDto goes as the "data" extra, the same key that onActivityResult
                // reads.
                bundle.putParcelable("data", dto);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * 获取旅游景点
     */
    private void OkHttpTourStations(final String url) {
        // The request is enqueued from a new thread. The OkHttp callback can run off the UI
        // thread, so parsing is posted to the UI thread with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(url).build();
                OkHttpUtil.enqueue(request, new Callback() {
                    // A failed request changes nothing, and travelList keeps what it had; on the
                    // first load that is an empty list.
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Unsuccessful replies are closed and ignored, which leaves the grid as it
                        // was.
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        // The body is read on the callback thread. An empty body makes the UI
                        // runnable do nothing.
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
                                        JSONArray array = new JSONArray(result);
                                        // The list is cleared only after the JSON array parses, so
                                        // unparseable text keeps the old items. A bad element
                                        // partway through leaves the items already added, and the
                                        // grid is told of them.
                                        travelList.clear();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jsonObject = array.getJSONObject(i);
                                            // Keys map onto differently named fields: cityCode to
                                            // cityId, picUrl to imgUrl, url to dataUrl, local to
                                            // position and addtime to time. A null or absent key
                                            // leaves the field at its default.
                                            TravelDto dto = new TravelDto();
                                            if (!jsonObject.isNull("id")) {
                                                dto.id = jsonObject.getString("id");
                                            }
                                            if (!jsonObject.isNull("title")) {
                                                dto.title = jsonObject.getString("title");
                                            }
                                            if (!jsonObject.isNull("cityCode")) {
                                                dto.cityId = jsonObject.getString("cityCode");
                                            }
                                            if (!jsonObject.isNull("picUrl")) {
                                                dto.imgUrl = jsonObject.getString("picUrl");
                                            }
                                            if (!jsonObject.isNull("url")) {
                                                dto.dataUrl = jsonObject.getString("url");
                                            }
                                            if (!jsonObject.isNull("brief")) {
                                                dto.brief = jsonObject.getString("brief");
                                            }
                                            if (!jsonObject.isNull("local")) {
                                                dto.position = jsonObject.getString("local");
                                            }
                                            if (!jsonObject.isNull("price")) {
                                                dto.price = jsonObject.getString("price");
                                            }
                                            if (!jsonObject.isNull("addtime")) {
                                                dto.time = jsonObject.getString("addtime");
                                            }
                                            // Empty lon/lat strings are skipped and leave the
                                            // DTO's default. Non-numeric text throws
                                            // NumberFormatException, a bad element like any other.
                                            if (!jsonObject.isNull("lon")) {
                                                String ln = jsonObject.getString("lon");
                                                if (!TextUtils.isEmpty(ln)) {
                                                    dto.lng = Double.parseDouble(ln);
                                                }
                                            }
                                            if (!jsonObject.isNull("lat")) {
                                                String lat = jsonObject.getString("lat");
                                                if (!TextUtils.isEmpty(lat)) {
                                                    dto.lat = Double.parseDouble(lat);
                                                }
                                            }
                                            travelList.add(dto);
                                        }
                                        if (travelAdapter != null) {
                                            travelAdapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException | NumberFormatException e) {
                                        e.printStackTrace();
                                        if (travelAdapter != null) {
                                            travelAdapter.notifyDataSetChanged();
                                        }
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
    public void onClick(View view) {
        // Each case opens a separate screen. Only tvAllTour expects a result, and its request code
        // 0 is handled in onActivityResult.
        switch (view.getId()) {
            case R.id.llTraffic: { // 交通气象
                startActivity(new Intent(getActivity(), TrafficWeatherActivity.class));
            }
            break;
            case R.id.llStation: { // 机场/汽车站气象
                startActivity(new Intent(getActivity(), AirportStationActivity.class));
            }
            break;
            case R.id.tvAllTour: { // 所有旅游
                startActivityForResult(new Intent(getActivity(), HotTourStationActivity.class), 0);
            }
            break;
            case R.id.tvRouteWeather: { // 路况气象
                startActivity(new Intent(getActivity(), RouteWeatherActivity.class));
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spot list (request 0) hands back the picked spot; its detail reads the title and id.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // With RESULT_OK the intent must carry a "data" TravelDto. Its tourName and tourId
            // overwrite title and id before the detail screen opens.
            TravelDto dto = data.getParcelableExtra("data");
            dto.title = dto.tourName;
            dto.id = dto.tourId;
            Intent intent = new Intent(getActivity(), TravelDetailActivity.class);
            intent.putExtra("data", dto);
            startActivity(intent);
        }
    }

    /**
     * These four overrides pass lifecycle events to the MapView, which relies on them and saves
     * its own state into outState.
     */
    @Override
    public void onResume() {
        super.onResume();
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
        mapView.onDestroy();
    }
}
