/*
 * Opens a WebView screen from two intent extras. startWithUrl puts the "url" and "title" extras
 * into the intent, and onCreate reads them back to load the page and set the title.
 */
package com.zalritra.radar.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.zalritra.radar.R;

import common.DebugLog;

public class WebViewActivity extends BaseActivity {

    public WebView webView;

    public static void startWithUrl(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview2);
        webView = (WebView) findViewById(R.id.webview);
        String urlStr = getIntent().getStringExtra("url");
        DebugLog.log("url====>", urlStr);
        // If the intent carries no "url" extra, a null URL is passed to loadUrl.
        webView.loadUrl(urlStr);
        setTitle(getIntent().getStringExtra("title"));
    }
}
