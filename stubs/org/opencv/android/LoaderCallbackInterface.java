// Stand-in for OpenCV's Android glue (LoaderCallbackInterface), written from the app's callers:
// Debian's OpenCV Java has no org.opencv.android package.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
