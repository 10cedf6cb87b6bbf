// Stand-in for OpenCV's Android glue (OpenCVLoader), written from the app's callers: it loads
// Debian's OpenCV Java library (libopencv_java460) from java.library.path.
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class OpenCVLoader {
    private static final String LIBRARY = "opencv_java460";
    private static boolean loaded;

    private OpenCVLoader() {
    }

    /**
     * Loads the OpenCV library once; returns whether it is loaded.
     */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                System.loadLibrary(LIBRARY);
                loaded = true;
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("OpenCVLoader", "cannot load " + LIBRARY, e);
            }
        }
        return loaded;
    }

    /**
     * Loads like initDebug, then reports SUCCESS or INIT_FAILED to callback from the main looper.
     * The version is ignored.
     */
    public static boolean initAsync(String version, Context context, final LoaderCallbackInterface callback) {
        final boolean ok = initDebug();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onManagerConnected(ok ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
            }
        });
        return true;
    }
}
