/*
 * Shows a satellite map centred on the lat and lng passed in the intent, marks that point, and
 * lays the newest radar frame over it. onCreate builds the views and the map, then starts a single
 * request for the frame list. Its callback picks the frame with the largest time, downloads that
 * frame's image before leaving the callback, and then posts to the UI thread with runOnUiThread.
 * That UI step hides the dialog, sets the time label and adds the ground overlay. The overrides at
 * the end forward each lifecycle call to the MapView, which the map needs.
 */
package com.rennevan.shawn.xizang.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.MinuteFallDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 分钟级降水：a map centred on the given lat/lng with the latest radar frame laid over it.
 */
@SuppressLint("SimpleDateFormat")
public class MinuteFallActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private TextView tvTime = null;
    private MapView mapView = null;
    private AMap aMap = null;
    /**
     * Parses the frame time, a 12-digit yyyyMMddHHmm number, before sdf2 reformats it for tvTime.
     * Both formats are used only inside the UI runnable, so they are never shared across threads.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmm");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minute_fall);
        mContext = this;
        initWidget();
        initMap(savedInstanceState);
    }

    private void initWidget() {
        llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("分钟级降水");
        tvTime = (TextView) findViewById(R.id.tvTime);
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        aMap.getUiSettings().setZoomControlsEnabled(false);

        // Missing extras default to 0, so the camera and the marker then fall back to latitude 0,
        // longitude 0.
        LatLng latLng = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 7));
        // The marker icon is drawn from the inflated layout_location view, not from a bitmap
        // resource.
        aMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromView(getLayoutInflater().inflate(R.layout.layout_location, null))));

        // Every path of the callback dismisses this dialog, on failure as well as on success.
        showDialog();
        OkHttpRadar("http://api.tianqi.cn:8070/v1/img.py");
    }

    /**
     * 获取雷达图列表，取时间最新的一帧
     */
    private void OkHttpRadar(String url) {
        Request request = new Request.Builder().url(url).build();
        OkHttpUtil.enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelDialog();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is closed and sent through onFailure, so the dialog is still
                // dismissed.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // latest and latestTime hold the running maximum. The first row is always taken,
                // and a later row replaces it only if it is strictly newer, so with times 5, 9, 9
                // the first row with 9 wins.
                MinuteFallDto latest = null;
                long latestTime = 0;
                try {
                    // A missing status, a status other than ok, or a null radar_img leaves latest
                    // null. A JSONException partway through keeps whichever frame had been picked
                    // before the bad row.
                    JSONObject object = new JSONObject(response.body().string());
                    if (TextUtils.equals(object.optString("status"), "ok") && !object.isNull("radar_img")) {
                        // radar_img is parsed from its string form. Each row is [image URL, time,
                        // [p1, p2, p3, p4]].
                        JSONArray radarImg = new JSONArray(object.getString("radar_img"));
                        for (int i = 0; i < radarImg.length(); i++) {
                            JSONArray jsonArray = radarImg.getJSONArray(i);
                            if (latest == null || jsonArray.optLong(1) > latestTime) {
                                MinuteFallDto dto = new MinuteFallDto();
                                dto.setImgUrl(jsonArray.optString(0));
                                dto.setTime(jsonArray.optLong(1));
                                JSONArray area = jsonArray.getJSONArray(2);
                                dto.setP1(area.optDouble(0));
                                dto.setP2(area.optDouble(1));
                                dto.setP3(area.optDouble(2));
                                dto.setP4(area.optDouble(3));
                                latest = dto;
                                latestTime = jsonArray.optLong(1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 下载图片在当前工作线程完成
                final MinuteFallDto dto = latest;
                final String time = String.valueOf(latestTime);
                final Bitmap bitmap = dto == null ? null : CommonUtil.getHttpBitmap(dto.getImgUrl());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelDialog();
                        // With no frame or no image, the map keeps only the marker and tvTime
                        // keeps its layout text.
                        if (dto == null || bitmap == null) {
                            return;
                        }
                        try {
                            // If the number does not fit the pattern, the raw value is shown
                            // instead.
                            tvTime.setText(sdf2.format(sdf1.parse(time)));
                        } catch (ParseException e) {
                            tvTime.setText(time);
                        }
                        // p1、p3 为纬度，p2、p4 为经度
                        LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(dto.getP3(), dto.getP2()))
                                .include(new LatLng(dto.getP1(), dto.getP4())).build();
                        // The builder makes the box that spans both corners, and the image is
                        // stretched over that area. The overlay is added once per request and is
                        // never removed here.
                        aMap.addGroundOverlay(new GroundOverlayOptions()
                                .anchor(0.5f, 0.5f)
                                .positionFromBounds(bounds)
                                .image(BitmapDescriptorFactory.fromBitmap(bitmap)));
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back bar is registered with this listener, so a click just closes the screen.
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView has to receive the host's lifecycle calls to manage its rendering and resources.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the map's own state into the bundle that is later passed to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map after the activity is destroyed; the view must not be used after this.
        mapView.onDestroy();
    }
}
