/*
 * Singleton holding the common response listener that requests fall back to when their own onFail
 * returns false. release clears that listener, drops the singleton, and releases the AsyncManager
 * queue and the database manager. MainActivity sets the listener in onCreate and calls release in
 * onDestroy.
 */
package com.miratia.peam.framework.command;

import android.content.Context;

import com.miratia.peam.PeamApplication;
import com.miratia.peam.framework.command.database.DababaseManager;

public class RequestManager {
    private static RequestManager sCommandManager;
    private OnCommonResponseListener mOnCommonResponseListener;

    private RequestManager() {

    }

    public static RequestManager getInstance() {
        if (sCommandManager == null) {
            sCommandManager = new RequestManager();
        }

        return sCommandManager;
    }

    public OnCommonResponseListener getOnCommonResponseListener() {
        return mOnCommonResponseListener;
    }

    public void release() {
        mOnCommonResponseListener = null;
        // After release, getInstance returns a new manager with no listener until
        // setOnCommonResponseListener is called again.
        sCommandManager = null;
        AsyncManager.getInstance().release();
        // The application context is used because the releasing activity is being destroyed.
        DababaseManager.getInstance(PeamApplication.getAppContext()).release();
    }

    public void setOnCommonResponseListener(OnCommonResponseListener mOnCommonResponseListener) {
        this.mOnCommonResponseListener = mOnCommonResponseListener;
    }

    public interface OnCommonResponseListener {
        void onCommonResponse(Context context, RequestDefinition.REQUEST_ID requestID, int resultCode, String resultString);
    }
}
