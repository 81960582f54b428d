/*
 * Lists the warnings passed in the "warningList" extra by name and opens WarningDetailActivity for
 * the one tapped. initWidget copies the warnings and builds nameList from them in the same order,
 * so a row position indexes both lists. initListView then shows the names and wires up the taps.
 */
package com.rennevan.shawn.xizang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.WarningDto;

import java.util.ArrayList;
import java.util.List;

/**
 * 预警列表：the warnings handed in "warningList"; a tap opens the warning's detail.
 */
public class HeadWarningActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private ListView listView = null;
    private List<WarningDto> warningList = new ArrayList<>();
    private List<String> nameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head_warning);
        mContext = this;
        initWidget();
        initListView();
    }

    private void initWidget() {
        llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("预警列表");

        List<WarningDto> list = getIntent().getParcelableArrayListExtra("warningList");
        // Without the extra, the list stays empty and the screen shows no rows.
        if (list != null) {
            warningList.addAll(list);
        }
        for (int i = 0; i < warningList.size(); i++) {
            // Each row shows only the warning's name. The full object stays in warningList at the
            // same index.
            nameList.add(warningList.get(i).name);
        }
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.listView);
        // The adapter is made once here. Neither list changes afterwards, so no refresh is ever
        // needed.
        listView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, nameList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, WarningDetailActivity.class);
                // The chosen WarningDto is passed under "data", the key the detail screen is
                // opened with.
                intent.putExtra("data", warningList.get(position));
                startActivity(intent);
            }
        });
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
