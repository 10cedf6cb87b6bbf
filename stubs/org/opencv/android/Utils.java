// Stand-in for OpenCV's Android glue (Utils), written from the app's callers: Bitmap <-> Mat
// conversion on top of Android's Bitmap pixels and Debian's OpenCV Java Mat. The Mat is CV_8UC4 in
// RGBA byte order, rows = bitmap height, cols = bitmap width.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {

    private Utils() {
    }

    /**
     * Same as bitmapToMat(bitmap, mat, false): the Mat gets premultiplied RGBA.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        bitmapToMat(bitmap, mat, false);
    }

    /**
     * Fills mat (re-created as CV_8UC4) with the bitmap's pixels as RGBA; premultiplied unless
     * unPremultiplyAlpha is true, in which case the colour values are straight.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat, boolean unPremultiplyAlpha) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives ARGB ints with straight (unpremultiplied) colour values.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int p = pixels[i];
            int a = p >>> 24;
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            if (!unPremultiplyAlpha) {
                r = premultiply(r, a);
                g = premultiply(g, a);
                b = premultiply(b, a);
            }
            data[j] = (byte) r;
            data[j + 1] = (byte) g;
            data[j + 2] = (byte) b;
            data[j + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /**
     * Same as matToBitmap(mat, bitmap, false): the Mat is taken as premultiplied RGBA.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        matToBitmap(mat, bitmap, false);
    }

    /**
     * Writes mat (CV_8UC4 RGBA, or CV_8UC1 grey) into the bitmap, which must be mutable and of the
     * Mat's size. The RGBA data is taken as premultiplied unless premultiplyAlpha is true, in which
     * case it is taken as straight.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.rows() != height || mat.cols() != width) {
            throw new IllegalArgumentException("Mat is " + mat.cols() + "x" + mat.rows()
                    + " but Bitmap is " + width + "x" + height);
        }
        int type = mat.type();
        if (type != CvType.CV_8UC4 && type != CvType.CV_8UC1) {
            throw new IllegalArgumentException("Mat type must be CV_8UC4 or CV_8UC1: " + CvType.typeToString(type));
        }
        int[] pixels = new int[width * height];
        if (type == CvType.CV_8UC1) {
            byte[] data = new byte[pixels.length];
            mat.get(0, 0, data);
            for (int i = 0; i < pixels.length; i++) {
                int v = data[i] & 0xff;
                pixels[i] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        } else {
            byte[] data = new byte[pixels.length * 4];
            mat.get(0, 0, data);
            for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
                int r = data[j] & 0xff;
                int g = data[j + 1] & 0xff;
                int b = data[j + 2] & 0xff;
                int a = data[j + 3] & 0xff;
                if (!premultiplyAlpha) {
                    r = unpremultiply(r, a);
                    g = unpremultiply(g, a);
                    b = unpremultiply(b, a);
                }
                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        // setPixels takes straight ARGB ints.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int premultiply(int c, int a) {
        return (c * a + 127) / 255;
    }

    private static int unpremultiply(int c, int a) {
        if (a == 0) {
            return 0;
        }
        return Math.min(255, (c * 255 + a / 2) / a);
    }
}
