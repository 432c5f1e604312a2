/*
 * Help screen that loads a bundled HTML page, chosen by the current language setting, into a
 * WebView; the back button and the back key both close it.
 */
package com.eldebex.smsparser3.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.Settings2;

public class HelpActivity extends BaseActivity
{
    WebView webView;

    @Override
    protected final void initContent() { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        webView = (WebView)findViewById(R.id.webViewHelp);

        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        Settings2 settings = Settings2.getInstance();
        final String language = settings.getLanguage();

        webView.loadUrl("file:///android_asset/help/" + language + ".html");

        findViewById(R.id.buttonBack).setOnClickListener(new HelpBackListener(this));
    };

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onDestroy()
    {
        webView.destroy();
        super.onDestroy();
    }
}
