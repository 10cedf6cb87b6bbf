package com.miratia.peam.ui.main.actiity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.commonui.TitleView;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;

public class AppInfoActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        TitleView titleView = findViewById(R.id.activity_app_info_titleview);
        titleView.setOnActionTitleListener(new TitleView.TitleActionListener() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        TextView tvVersion = findViewById(R.id.activity_app_info_tv_version);
        tvVersion.setText(AppUtils.getVersionName(getApplicationContext()));

        findViewById(R.id.activity_app_info_btn_license).setOnClickListener(this);
        findViewById(R.id.activity_app_info_btn_copyright).setOnClickListener(this);
        findViewById(R.id.activity_app_info_btn_privacy).setOnClickListener(this);

        TextView albumDirTextView = findViewById(R.id.activity_app_info_tv_album_directory);
        albumDirTextView.setText(BitmapFileUtils.IMAGE_DIR);
    }

    @Override
    public void onClick(View view) {
        // Each known button assigns an intent before the shared startActivity call below, and the
        // default case returns first, so an unknown view never reaches that call without an
        // intent.
        Intent intent;
        switch (view.getId()) {
            case R.id.activity_app_info_btn_license:{
                intent = new Intent(this, LicenseActivity.class);
                break;
            }

            case R.id.activity_app_info_btn_copyright:{
                intent = new Intent(this, CopyrightActivity.class);
                break;
            }

            case R.id.activity_app_info_btn_privacy:{
                // ACTION_VIEW with a web address hands the privacy page to whichever installed app
                // handles such addresses, usually a browser, instead of to an activity of this
                // app.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/privacy"));
                break;
            }
            default:
                return;
        }
        startActivity(intent);
    }
}
