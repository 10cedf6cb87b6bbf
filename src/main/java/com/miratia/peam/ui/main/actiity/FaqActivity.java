/*
 * Shows an online FAQ page in a WebView set up for script-driven pages, and keeps link navigation
 * inside that view. Back first steps through the page history held by the webView field and leaves
 * the screen only when none is left. The title bar's left action and a cancelled dialog both close
 * the screen at once.
 */
package com.miratia.peam.ui.main.actiity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.commonui.TitleView;

public class FaqActivity extends BaseActivity {
    private WebView webView;
    @Override
    public void onBackPressed() {
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        TitleView titleView = findViewById(R.id.activity_help_titleview);
        titleView.setOnActionTitleListener(new TitleView.TitleActionListener() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        webView = findViewById(R.id.activity_help_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        // Fixing text zoom at 100 percent keeps the page's text size independent of the system
        // font scale; the call is skipped on Ice Cream Sandwich and earlier.
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.setTextZoom(100);
        }

        // Setting a WebViewClient keeps clicked links loading in this WebView rather than in an
        // external browser; the overrides below only defer to the default behaviour.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.loadUrl("https://faq.example/?m=1");
    }
}
