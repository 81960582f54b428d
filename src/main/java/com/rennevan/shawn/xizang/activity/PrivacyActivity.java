/*
 * Shows the privacy notice, read from the privacy.txt asset, in a single text view. The back bar
 * closes the screen.
 */
package com.rennevan.shawn.xizang.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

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
        // read line by line here: CommonUtil.getFromAssets joins the lines without their breaks
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("privacy.txt"), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                // A break is added only between lines, so the three lines a, b, c become a\nb\nc
                // with no trailing break.
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
            tvContent.setText(text);
        } catch (IOException e) {
            // On a read error, tvContent keeps whatever text the layout gave it.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            finish();
        }
    }
}
