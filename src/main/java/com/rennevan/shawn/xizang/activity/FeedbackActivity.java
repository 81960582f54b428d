/*
 * Collects feedback text and sends it with CommonAPI.uploadFeedBack while a progress dialog is
 * shown. The title comes from the "activity_name" extra, and the title bar's control text serves
 * as the submit button. The callback closes the dialog on both paths. It leaves the screen only
 * when the reply's status is "SUCCESS", so a failed send keeps the text for another try.
 */
package com.rennevan.shawn.xizang.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dallanor.api.CommonAPI;
import cn.com.dallanor.listener.AsyncResponseHandler;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.utils.CommonUtil;

import org.json.JSONObject;

/**
 * 意见反馈: the text goes to the SDK's feedback upload
 */
public class FeedbackActivity extends BaseActivity implements OnClickListener {

    private EditText etContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        LinearLayout llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("activity_name"));
        TextView tvControl = findViewById(R.id.tvControl);
        tvControl.setText("提交");
        tvControl.setVisibility(View.VISIBLE);
        tvControl.setOnClickListener(this);
        etContent = findViewById(R.id.etContent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.tvControl:
                String content = etContent.getText().toString().trim();
                // Whitespace-only input trims to empty and is rejected with a toast before any
                // request is made.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The keyboard is hidden before the progress dialog appears.
                CommonUtil.hideInputSoft(etContent, this);
                showDialog();
                CommonAPI.uploadFeedBack(this, content, "", "", new AsyncResponseHandler() {
                    @Override
                    public void onComplete(JSONObject response) {
                        cancelDialog();
                        // Any other status counts as a failure, including a missing one, for which
                        // optString returns "".
                        if ("SUCCESS".equals(response.optString("status"))) {
                            Toast.makeText(FeedbackActivity.this, "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(FeedbackActivity.this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable error, String content) {
                        cancelDialog();
                        // Network or parse errors get the same message as a non-success status,
                        // and the screen stays open.
                        Toast.makeText(FeedbackActivity.this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }
}
