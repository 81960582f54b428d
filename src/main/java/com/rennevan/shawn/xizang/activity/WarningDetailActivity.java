/*
 * Shows one warning passed as the data parcelable: its name, its reformatted time, an icon chosen
 * by warning type and colour, and its full text. The text is fetched by file name from the content
 * directory. Only that text needs the network; everything else is filled in synchronously in
 * initWidget. When there is no data extra, every field stays empty and no request is made.
 */
package com.rennevan.shawn.xizang.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.WarningDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.OkHttpUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 预警详情：the warning's name, time and icon, and the text of its document under content2/.
 */
@SuppressLint("SimpleDateFormat")
public class WarningDetailActivity extends BaseActivity implements View.OnClickListener {

    /** 预警正文所在目录，WarningDto.html 是其下的文件名 */
    private static final String CONTENT_URL = "http://data.skycast.example/alarm/content2/";

    private Context mContext = null;
    private LinearLayout llBack = null;
    private TextView tvTitle = null;
    private ImageView ivWarning = null;
    private TextView tvName = null;
    private TextView tvTime = null;
    private TextView tvContent = null;
    /**
     * The warning time is a 14-digit yyyyMMddHHmmss value; sdf2 drops the seconds. A value that
     * does not parse is shown raw.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_detail);
        mContext = this;
        initWidget();
    }

    private void initWidget() {
        llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("预警详情");
        ivWarning = (ImageView) findViewById(R.id.ivWarning);
        tvName = (TextView) findViewById(R.id.tvName);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvContent = (TextView) findViewById(R.id.tvContent);

        WarningDto data = getIntent().getParcelableExtra("data");
        if (data != null) {
            tvName.setText(data.name);
            try {
                tvTime.setText(sdf2.format(sdf1.parse(data.time)));
            } catch (ParseException e) {
                tvTime.setText(data.time);
            }

            // 按颜色取图标后缀，没有该类型的图标时用默认图标
            String suffix = null;
            // Each CONST colour array holds the colour value at index 0 and the file-name suffix
            // at index 1. A colour that matches none of the four leaves suffix null, so no icon is
            // set.
            if (TextUtils.equals(data.color, CONST.blue[0])) {
                suffix = CONST.blue[1];
            } else if (TextUtils.equals(data.color, CONST.yellow[0])) {
                suffix = CONST.yellow[1];
            } else if (TextUtils.equals(data.color, CONST.orange[0])) {
                suffix = CONST.orange[1];
            } else if (TextUtils.equals(data.color, CONST.red[0])) {
                suffix = CONST.red[1];
            }
            if (suffix != null) {
                // The icon path joins the type and the suffix, so type T with suffix S reads
                // warning/TS.png.
                Bitmap bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + data.type + suffix + ".png");
                // When the type-specific asset yields no bitmap, the default icon of the same
                // colour is used.
                if (bm == null) {
                    bm = CommonUtil.getImageFromAssetsFile(mContext, "warning/" + "default" + suffix + ".png");
                }
                ivWarning.setImageBitmap(bm);
            }

            // Without a file name no request is sent, so the dialog never appears and tvContent
            // stays empty.
            if (!TextUtils.isEmpty(data.html)) {
                showDialog();
                OkHttpContent(CONTENT_URL + data.html);
            }
        }
    }

    /**
     * 获取预警正文
     */
    private void OkHttpContent(final String url) {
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
                // An unsuccessful reply gives a null result. close releases the response in both
                // cases.
                final String result = response.isSuccessful() ? response.body().string() : null;
                response.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelDialog();
                        // The body is markup, which Html.fromHtml turns into styled text. An empty
                        // or failed reply leaves the content blank.
                        if (!TextUtils.isEmpty(result)) {
                            tvContent.setText(Html.fromHtml(result));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back bar uses this listener.
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }
}
