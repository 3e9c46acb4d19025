/*
 * Privacy screen built on BaseActivity. It supplies its layout id through getLayoutId, and
 * initView loads the privacy policy page into a WebView.
 */
package com.zalbenor.usuarios.ui.activity;

import android.webkit.WebView;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.base.BaseActivity;

public class PrivacyActivity extends BaseActivity {

    WebView webView;

    public PrivacyActivity() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy;
    }

    @Override
    public void initView() {
        webView = findViewById(R.id.web_view);
        webView.loadUrl("https://app.example/privacy");
    }

}
