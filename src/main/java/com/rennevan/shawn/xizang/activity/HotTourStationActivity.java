/*
 * Shows a grid of tour spots loaded from a string-array resource, grouped by city, and returns the
 * tapped spot to the caller. onCreate first binds the title bar. It then calls initPGridView,
 * which parses each resource entry into a TravelDto. That method numbers the cities as sections in
 * the order they first appear and gives the list to the grid adapter. A tap ends the activity and
 * returns that TravelDto as its result.
 */
package com.rennevan.shawn.xizang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.adapter.TourStationAdapter;
import com.rennevan.shawn.xizang.dto.TravelDto;
import com.rennevan.shawn.xizang.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 景点站点
 */
public class HotTourStationActivity extends BaseActivity implements OnClickListener {

    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private StickyGridHeadersGridView pGridView = null;
    private TourStationAdapter pAdapter = null;
    private List<TravelDto> pList = new ArrayList<TravelDto>();
    /**
     * Next section number to hand out. It starts at 1 and grows by one for each city name not yet
     * seen.
     */
    private int section = 1;
    /**
     * Maps each city name to the section number it got on first appearance, so later spots of the
     * same city reuse that number.
     */
    private HashMap<String, Integer> sectionMap = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_station);
        mContext = this;
        initWidget();
        initPGridView();
    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        llBack = findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("景点查询");
    }

    /**
     * 初始化景点GridView，按城市分组
     */
    private void initPGridView() {
        // 景点信息，逗号分隔
        String[] ids = getResources().getStringArray(R.array.tour_station);
        // Each entry must hold at least 11 comma-separated fields in this fixed order. A shorter
        // entry throws ArrayIndexOutOfBoundsException. A non-numeric field 7 or 8 throws
        // NumberFormatException from Double.valueOf. Neither is caught here, so either one ends
        // onCreate.
        for (int i = 0; i < ids.length; i++) {
            String[] cityArray = ids[i].split(",");
            TravelDto dto = new TravelDto();
            dto.cityId = cityArray[0];
            dto.tourId = cityArray[1];
            dto.tourName = cityArray[2];
            dto.district = cityArray[3];
            dto.cityName = cityArray[4];
            dto.province = cityArray[5];
            dto.tourLevel = cityArray[6];
            dto.lat = Double.valueOf(cityArray[7]);
            dto.lng = Double.valueOf(cityArray[8]);
            dto.height = cityArray[9];
            dto.stationId = cityArray[10];
            pList.add(dto);
        }

        // Sections follow the order in which cities first appear. For spots in cities A, A, B, A
        // the sections are 1, 1, 2, 1, and section is left at 3.
        for (int i = 0; i < pList.size(); i++) {
            TravelDto dto = pList.get(i);
            if (sectionMap.containsKey(dto.cityName)) {
                dto.section = sectionMap.get(dto.cityName);
            } else {
                dto.section = section;
                sectionMap.put(dto.cityName, section);
                section++;
            }
            pList.set(i, dto);
        }

        pGridView = (StickyGridHeadersGridView) findViewById(R.id.pGridView);
        pAdapter = new TourStationAdapter(mContext, pList);
        pGridView.setAdapter(pAdapter);
        pGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The grid position is used directly as an index into pList, the same list the
                // adapter was built from.
                TravelDto dto = pList.get(position);
                Intent intent = new Intent();
                // The whole TravelDto goes back under the key "data", so the caller must read that
                // key.
                intent.putExtra("data", dto);
                HotTourStationActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled. It finishes without calling setResult, so the caller
        // receives RESULT_CANCELED.
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            default:
                break;
        }
    }
}
