/*
 * Error logging forwards the tag, message and throwable to Android's Log.e.
 */
package com.miratia.peam.framework.utils;

import android.util.Log;

public class LogUtils {
    public LogUtils(){

    }

    public static  void logDebug(String tag,String msg){
    }

    public static void logError(String tag,String msg,Throwable tr){
        Log.e(tag,msg,tr);
    }
}
