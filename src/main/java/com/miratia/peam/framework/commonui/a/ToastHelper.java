/*
 * Shows short toasts through one shared Toast built from the application context, setting its text
 * before each show.
 */
package com.miratia.peam.framework.commonui.a;

import android.widget.Toast;

import com.miratia.peam.PeamApplication;

public class ToastHelper {

    private static final ToastHelper instance;

    public static ToastHelper getInstance() {
        return instance;
    }

    static {
        // This eager creation calls Toast.makeText, so the first use of this class must come from
        // a thread with a Looper.
        instance = new ToastHelper();
    }

    private Toast toast;

    private ToastHelper() {
        toast = Toast.makeText(PeamApplication.getAppContext(), "", Toast.LENGTH_SHORT);
    }

    public void showResource(int resId) {
        toast.setText(resId);
        toast.show();
    }

    public void showText(String text) {
        toast.setText(text);
        toast.show();
    }
}
