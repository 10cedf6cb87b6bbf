package com.miratia.peam.ui.main.actiity;

import android.os.Bundle;
import android.webkit.WebView;

import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.commonui.TitleView;
import com.miratia.peam.framework.utils.AssetUtils;

/**
 * Shows the bundled license text from assets in a WebView.
 */
public class LicenseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        TitleView titleView = findViewById(R.id.activity_license_titleview);
        titleView.setOnActionTitleListener(new TitleView.TitleActionListener() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        WebView webView = findViewById(R.id.activity_license_wv_content);
        // The text is rendered as UTF-8 HTML, and a null encoding means it is passed as is rather
        // than as base64.
        webView.loadData(AssetUtils.readAssetText(getApplicationContext(), "license/licenses.txt"),
                "text/html; charset=UTF-8", null);
    }
}
