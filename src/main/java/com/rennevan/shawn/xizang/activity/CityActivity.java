/*
 * Lets the user pick a city from the city table of stations.db and returns it as the activity
 * result. initWidget reads the ids to leave out and hooks up the search box, and initListView
 * builds the list and runs the first query. queryCitys refills two parallel lists: nameList feeds
 * the adapter, and cityList holds the matching CityDto at the same position. The order of the
 * setup calls matters, because the first query needs both the excluded ids and the adapter to
 * exist.
 */
package com.rennevan.shawn.xizang.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.CityDto;
import com.rennevan.shawn.xizang.manager.DBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择：the cities of stations.db, filtered by what is typed. A tap returns cityName, cityId,
 * lat and lng. Cities already in the "cityIds" extra are not offered.
 */
public class CityActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private EditText etSearch = null;
    private ListView cityListView = null;
    /**
     * The adapter is built over nameList itself. queryCitys therefore changes that list in place
     * and notifies the adapter instead of replacing it.
     */
    private ArrayAdapter<String> cityAdapter = null;
    private List<String> nameList = new ArrayList<>();
    private List<CityDto> cityList = new ArrayList<>();
    /**
     * Ids of cities the caller already has. They are filled from the intent before the first query
     * runs.
     */
    private List<String> cityIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        mContext = this;
        initWidget();
        initListView();
    }

    private void initWidget() {
        llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("城市选择");
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the query with the trimmed text, and clearing the box lists
                // all cities again.
                queryCitys(s.toString().trim());
            }
        });

        // 设置界面传入已关注的城市，这些城市不再列出
        List<String> ids = getIntent().getStringArrayListExtra("cityIds");
        if (ids != null) {
            cityIds.addAll(ids);
        }
    }

    private void initListView() {
        cityListView = (ListView) findViewById(R.id.cityListView);
        cityAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, nameList);
        cityListView.setAdapter(cityAdapter);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // cityList and nameList are filled together, so the tapped row's position picks
                // the right CityDto.
                CityDto dto = cityList.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("cityName", dto.cityName);
                bundle.putString("cityId", dto.cityId);
                bundle.putDouble("lat", dto.lat);
                bundle.putDouble("lng", dto.lng);
                intent.putExtras(bundle);
                // The caller receives cityName, cityId, lat and lng in the result extras. The back
                // button instead finishes without setting a result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        queryCitys("");
    }

    /**
     * 按名称查询城市，空字符串列出全部
     */
    private void queryCitys(String keyword) {
        DBManager manager = new DBManager(mContext);
        manager.openDateBase();
        manager.closeDatabase();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/stations.db", null);
        // The keyword is bound as a parameter and wrapped in %, so it matches anywhere in the
        // name: "sa" matches "Lhasa".
        Cursor cursor = database.rawQuery("select * from city where name like ?",
                new String[]{"%" + keyword + "%"});
        nameList.clear();
        cityList.clear();
        while (cursor.moveToNext()) {
            CityDto dto = new CityDto();
            dto.cityId = cursor.getString(cursor.getColumnIndex("id"));
            dto.cityName = cursor.getString(cursor.getColumnIndex("name"));
            dto.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            dto.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
            // Excluded cities are read but skipped in both lists, which keeps the two lists the
            // same length.
            if (!cityIds.contains(dto.cityId)) {
                cityList.add(dto);
                nameList.add(dto.cityName);
            }
        }
        cursor.close();
        database.close();
        // Runs after the cursor and the database are closed, since the adapter only needs the
        // refilled nameList.
        cityAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }
}
