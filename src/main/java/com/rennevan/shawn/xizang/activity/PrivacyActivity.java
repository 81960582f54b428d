package com.rennevan.shawn.xizang.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.utils.CommonUtil;

/**
 * 隐私说明
 */
public class PrivacyActivity extends BaseActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        LinearLayout llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("隐私说明");
        TextView tvContent = findViewById(R.id.tvContent);
        tvContent.setText(CommonUtil.getFromAssets(this, "privacy.txt"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            finish();
        }
    }
}
