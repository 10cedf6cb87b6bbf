/*
 * Shows the credits text bundled in the app's assets inside a WebView; the title bar's left action
 * closes the screen and the right action does nothing.
 */
package com.miratia.peam.ui.main.actiity;

import android.os.Bundle;
import android.webkit.WebView;

import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.commonui.TitleView;
import com.miratia.peam.framework.utils.AssetUtils;

public class CopyrightActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copyright);

        TitleView titleView = findViewById(R.id.activity_copyright_titleview);
        titleView.setOnActionTitleListener(new TitleView.TitleActionListener() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });
        WebView webView = findViewById(R.id.activity_copyright_wv_content);
        // The asset text is given to loadData as HTML in UTF-8, so markup in the file is rendered
        // and plain line breaks collapse unless the file marks them up.
        webView.loadData(AssetUtils.readAssetText(getApplicationContext(), "license/creadits.txt"),
                "text/html; charset=UTF-8", null);
    }
}
