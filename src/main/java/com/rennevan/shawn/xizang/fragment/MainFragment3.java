/*
 * Shows the child columns of the "data" argument in a grid, and each item opens NewsActivity with
 * that column's name and dataUrl. Building the widgets also starts a one-shot AMap location
 * request. A successful location is stored and sent to WeatherAPI.getGeo, and a returned geo id
 * makes initGridView run again. The location client created for each view is destroyed in
 * onDestroyView.
 */
package com.rennevan.shawn.xizang.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.listener.AsyncResponseHandler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.activity.NewsActivity;
import com.rennevan.shawn.xizang.adapter.MainAdapter;
import com.rennevan.shawn.xizang.common.ColumnData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment3 extends Fragment implements AMapLocationListener {

    /**
     * Root of the inflated layout, kept so that initGridView can find the grid when it is called
     * later from the geo callback, which has no view at hand.
     */
    private View view = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private GridView gridView = null;
    private MainAdapter mAdapter = null;
    /**
     * Backs every MainAdapter this fragment builds. initWidget fills it before the first adapter
     * exists.
     */
    private List< ColumnData > dataList = new ArrayList<>();

    // 高德地图定位
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;

    /**
     * onLocationChanged fills the district name and the location's coordinates; cityId comes from
     * the geo reply.
     */
    private String cityName = null;
    private String cityId = null;
    private double lng = 0.0d;
    private double lat = 0.0d;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main3, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWidget(view);
        initGridView();
    }

    /**
     * 初始化组件
     */
    private void initWidget(View rootView) {
        llBack = rootView.findViewById(R.id.llBack);
        llBack.setVisibility(View.GONE);

        tvTitle = rootView.findViewById(R.id.tvTitle);
        ColumnData columnData = getArguments().getParcelable("data");
        if (columnData != null) {
            tvTitle.setText(columnData.name);
            dataList.clear();
            // columnData.child must be non-null, because addAll on null throws
            // NullPointerException. mAdapter is still null on the first view, because initGridView
            // runs after initWidget.
            dataList.addAll(columnData.child);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        startLocation();
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // 初始化client
        mLocationOption = new AMapLocationClientOption();
        mLocationClient = new AMapLocationClient(getActivity());
        // 设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        // 设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        // 设置是否强制刷新WIFI，默认为强制刷新
        mLocationOption.setWifiActiveScan(true);
        // 设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        // 设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        // The option must be set before startLocation is called. With once-location on, a single
        // result arrives in onLocationChanged.
        mLocationClient.setLocationOption(mLocationOption);
        // 设置定位回调监听
        mLocationClient.setLocationListener(this);
        // 启动定位
        mLocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null location or a nonzero error code is dropped. Only one location is requested and
        // nothing here asks again, so there is no second attempt.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                cityName = aMapLocation.getDistrict();
                lng = aMapLocation.getLongitude();
                lat = aMapLocation.getLatitude();

                // Passes longitude before latitude, matching getWeatherInfo's parameters. Both go
                // to getGeo as strings made with String.valueOf.
                getWeatherInfo(aMapLocation.getLongitude(), aMapLocation.getLatitude());
            }
        }
    }

    /**
     * 天气信息
     */
    private void getWeatherInfo(double lng, double lat) {
        WeatherAPI.getGeo(
                getActivity(),
                String.valueOf(lng),
                String.valueOf(lat),
                new AsyncResponseHandler() {
                    @Override
                    public void onComplete(JSONObject content) {
                        super.onComplete(content);
                        // Only a reply with a non-null geo object that has an id changes cityId;
                        // any other reply leaves the grid as it is. A JSONException is printed and
                        // ignored.
                        if (!content.isNull("geo")) {
                            try {
                                JSONObject geoInfo = content.getJSONObject("geo");
                                if (!geoInfo.isNull("id")) {
                                    cityId = geoInfo.getString("id");
                                    if (cityId != null) {
                                        // initGridView replaces the adapter and the click
                                        // listener; dataList itself is unchanged.
                                        initGridView();
                                    }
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
                }
        );
    }

    /**
     * 初始化gridview
     */
    private void initGridView() {
        // Each call creates a new adapter over dataList, so grid positions index dataList directly
        // in the click handler.
        gridView = view.findViewById(R.id.gridView);
        mAdapter = new MainAdapter(getActivity(), dataList);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
                ColumnData info = dataList.get(position);
                Intent intent = new Intent(getActivity(), NewsActivity.class);
                intent.putExtra("activity_name", info.name);
                intent.putExtra("web_Url", info.dataUrl);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view starts its own location client (startLocation in initWidget).
        mLocationClient.onDestroy();
    }
}
