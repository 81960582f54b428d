/*
 * Shows a web page under a title, both taken from the intent extras, with the back bar closing the
 * screen.
 */
package com.rennevan.shawn.xizang.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;

/**
 * 栏目详情: the "web_Url" page under the "activity_name" title
 */
public class NewsActivity extends BaseActivity implements OnClickListener {

    private WebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        LinearLayout llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tvTitle);
        // If the extra is absent, the title is set to null and shows as empty.
        tvTitle.setText(getIntent().getStringExtra("activity_name"));

        webView = findViewById(R.id.webView);
        // links open inside this page, not in a browser
        webView.setWebViewClient(new WebViewClient());
        // The page is loaded once, when the screen is created; nothing here reloads or clears it.
        webView.loadUrl(getIntent().getStringExtra("web_Url"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            finish();
        }
    }
}
