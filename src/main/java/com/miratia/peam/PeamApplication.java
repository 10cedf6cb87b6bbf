package com.miratia.peam;

import android.app.Application;
import android.content.Context;

import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.editphoto.EditPhotoConstants;

public class PeamApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before the preference read so that getAppContext works from then on.
        appContext = this;

        // getInt returns Integer.MIN_VALUE for a missing key, so on first launch kalmanFilterLevel
        // receives that value.
        EditPhotoConstants.kalmanFilterLevel = PreferenceHelper.getInstance(this).getInt("PREF_KEY_SETTING_KALMAN_FILTER_LEVEL");
    }

}
