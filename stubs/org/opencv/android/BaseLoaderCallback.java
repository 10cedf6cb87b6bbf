// Stand-in for OpenCV's Android glue (BaseLoaderCallback), written from the app's callers: Debian's
// OpenCV Java has no org.opencv.android package.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Subclasses handle SUCCESS; any other status reaches this method, which closes the calling
 * activity, as nothing OpenCV-based can work without the library.
 */
public class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
