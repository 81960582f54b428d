/*
 * Lists the weather at points along main roads. onCreate sets the title and binds an adapter to
 * mList, then fetches a JSON array of points. The fetch starts from a new thread, and its callback
 * hands the response body to the UI thread. There mList is refilled in place and the adapter is
 * notified. The adapter and the activity share the same list object, so changes to it must happen
 * on the UI thread and be followed by notifyDataSetChanged.
 */
package com.rennevan.shawn.xizang.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.adapter.RouteWeatherAdapter;
import com.rennevan.shawn.xizang.dto.RouteWeatherDto;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;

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
 * 路况气象：西藏主要公路沿线各点的天气
 */
public class RouteWeatherActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private ListView listView = null;
    private RouteWeatherAdapter mAdapter = null;
    /**
     * mAdapter holds this same list by reference. Change its contents rather than assigning a new
     * list to the field, or the list view will no longer see updates.
     */
    private List<RouteWeatherDto> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_weather);
        mContext = this;
        initWidget();
        initListView();
    }

    private void initWidget() {
        llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("路况气象");
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        mAdapter = new RouteWeatherAdapter(mContext, mList);
        listView.setAdapter(mAdapter);

        // Each callback path dismisses this dialog, whether the request fails or succeeds.
        showDialog();
        OkHttpRouteWeather("http://travel-api.example/home/api/xz_lkqx_data");
    }

    /**
     * 获取公路沿线各点天气
     */
    private void OkHttpRouteWeather(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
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
                        // A non-2xx reply is closed and sent through onFailure, so the dialog is
                        // still dismissed.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        // The body is read inside the callback, and only the resulting string is
                        // handed to the UI thread.
                        final String result = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelDialog();
                                // An empty body leaves the previous rows on screen.
                                if (TextUtils.isEmpty(result)) {
                                    return;
                                }
                                try {
                                    // The array is parsed before mList is cleared, so a body that
                                    // is not a JSON array keeps the old rows.
                                    JSONArray array = new JSONArray(result);
                                    mList.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        RouteWeatherDto dto = new RouteWeatherDto();
                                        // For absent keys, optString gives an empty string and
                                        // optDouble gives NaN. A point with missing fields
                                        // therefore still becomes a row.
                                        dto.cityId = obj.optString("cityId");
                                        dto.lng = obj.optDouble("lng");
                                        dto.lat = obj.optDouble("lat");
                                        dto.code = obj.optString("code");
                                        dto.time = obj.optString("time");
                                        dto.position = obj.optString("position");
                                        dto.temp = obj.optString("temp");
                                        dto.visible = obj.optString("visible");
                                        dto.humidity = obj.optString("humidity");
                                        dto.pressure = obj.optString("pressure");
                                        dto.windSpeed = obj.optString("windSpeed");
                                        dto.rain = obj.optString("rain");
                                        mList.add(dto);
                                    }
                                    // One notify call after the loop redraws the whole list at
                                    // once, rather than once per row.
                                    mAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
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
        // Only the back bar uses this listener, so a click just closes the screen.
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }

}
