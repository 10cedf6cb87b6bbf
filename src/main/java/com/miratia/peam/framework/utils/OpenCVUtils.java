/*
 * Region operations on images that convert Android bitmaps to OpenCV Mats and hand them to native
 * routines in the native-lib library. Each public method converts its bitmaps with
 * Utils.bitmapToMat and calls one native method with the Mats' native addresses. It copies the
 * result back with Utils.matToBitmap only when the native call returns true. Regions found by the
 * native code come back through int arrays and are copied into the caller's RectF or OpenCV Rect.
 * Mats created here are released before returning, except the flood-fill mask, which goes to the
 * caller.
 */
package com.miratia.peam.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class OpenCVUtils {
    private static final String TAG = "OpenCVUtils";

    static {
        // Runs when the class is initialised, so the native library is loaded before any public
        // method can reach a native call.
        System.loadLibrary("native-lib");
    }

    /**
     * Builds a square of side 2*radius around the centre, clips it to srcBitmap and returns a new
     * bitmap of the clipped size. With radius 30 and centre (10, 50) on a 100x100 bitmap, the
     * square is (-20, 20, 40, 80). Clipping sets left to 20 and the rect to (0, 20, 40, 80), so
     * the result is 40x60 and copyOrigin becomes (20, 0). If the native call fails, the returned
     * bitmap keeps its freshly created contents.
     */
    public static Bitmap stamp(Bitmap srcBitmap, Bitmap copyBitmap, int centerX, int centerY, int radius, Point copyOrigin) {
        if (srcBitmap == null || copyBitmap == null || copyOrigin == null) {
            return null;
        }
        Rect rect = new Rect(centerX - radius, centerY - radius, centerX - radius + 2 * radius, centerY - radius + 2 * radius);
        Rect bitmapRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

        if (!rect.intersects(bitmapRect.left, bitmapRect.top, bitmapRect.right, bitmapRect.bottom)) {
            return null;
        }

        int left = 0;
        int top = 0;

        // Clip the stamp area to the bitmap and remember how far it was shifted
        if (rect.left < bitmapRect.left) {
            // Only clipping at the left and top shifts the read position in copyBitmap; clipping
            // at the right and bottom just shrinks the area.
            left = -rect.left;
            rect.left = bitmapRect.left;
        }
        if (rect.top < bitmapRect.top) {
            top = -rect.top;
            rect.top = bitmapRect.top;
        }
        if (rect.right > bitmapRect.right) {
            rect.right = bitmapRect.right;
        }
        if (rect.bottom > bitmapRect.bottom) {
            rect.bottom = bitmapRect.bottom;
        }

        copyOrigin.x = left;
        copyOrigin.y = top;

        int width = rect.width();
        int height = rect.height();
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap newBitmap = Bitmap.createBitmap(width, height, srcBitmap.getConfig());
        Bitmap brushBitmap = Bitmap.createBitmap(newBitmap);


        Canvas canvas = new Canvas(brushBitmap);
        // The part of copyBitmap starting at (left, top) is drawn at the brush's origin, so
        // copyBitmap is read in the square's own coordinates.
        canvas.drawBitmap(copyBitmap, new Rect(left, top, left + width, top + height), new Rect(0, 0, width, height), null);

        Mat srcMat = new Mat();
        Mat newMat = new Mat();
        Mat brushMat = new Mat();

        Utils.bitmapToMat(srcBitmap, srcMat, true);
        Utils.bitmapToMat(newBitmap, newMat, true);
        Utils.bitmapToMat(brushBitmap, brushMat, true);

        // rect.left and rect.top tell the native side where the clipped area sits in srcMat.
        boolean result = nativeStamp(srcMat.getNativeObjAddr(), newMat.getNativeObjAddr(), brushMat.getNativeObjAddr(), rect.left, rect.top, width, height);
        if (result) {
            Utils.matToBitmap(newMat, newBitmap, true);
        }

        srcMat.release();
        newMat.release();
        brushMat.release();
        brushBitmap.recycle();

        return newBitmap;
    }

    /**
     * Builds a mask covering the path's bounds clipped to srcBitmap, with the path filled white,
     * optionally blurred, on black. It passes the mask with the source to nativeCopy, which writes
     * into that same mask bitmap, and the method returns that bitmap. Returns null when the bounds
     * miss the bitmap or clip to zero size.
     */
    public static Bitmap cropPath(Bitmap srcBitmap, Path path, RectF retRegion, float blurRadius) {
        RectF rectF = new RectF();
        path.computeBounds(rectF, true);

        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();
        if (rectF.intersects(0, 0, bitmapWidth, bitmapHeight)) {
            if (blurRadius > 0) {
                // Widen the bounds so the blurred edge is not cut off
                float margin = (int) blurRadius;
                // With blurRadius 5.5 the margin is 5, because the int cast truncates.
                rectF.left -= margin;
                rectF.top -= margin;
                rectF.right += margin;
                rectF.bottom += margin;
            }

            // The shift makes the crop's top-left corner the mask's origin. When a side was
            // clipped at 0, the crop already starts at 0, so the shift is 0. For path bounds (10,
            // 10, 60, 40) and a margin of 5, the crop is (5, 5, 65, 45) and the path moves by (-5,
            // -5).
            float shiftW = -rectF.left;
            float shiftH = -rectF.top;
            if (rectF.left < 0) {
                rectF.left = 0;
                shiftW = 0;
            }
            if (rectF.top < 0) {
                rectF.top = 0;
                shiftH = 0;
            }
            if (rectF.right > bitmapWidth) {
                rectF.right = (float) bitmapWidth;
            }
            if (rectF.bottom > bitmapHeight) {
                rectF.bottom = (float) bitmapHeight;
            }

            int newW = (int) rectF.width();
            int newH = (int) rectF.height();
            if (newW == 0 || newH == 0) {
                return null;
            }

            Bitmap newBitmap = Bitmap.createBitmap(newW, newH, srcBitmap.getConfig());
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.BLACK);

            Paint paint = new Paint();
            if (blurRadius > 0) {
                paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            }
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // The caller's Path object itself is moved, not a copy.
            path.offset(shiftW, shiftH);
            canvas.drawPath(path, paint);

            Mat srcMat = new Mat();
            Mat newMat = new Mat();
            Utils.bitmapToMat(srcBitmap, srcMat, true);
            Utils.bitmapToMat(newBitmap, newMat, true);
            // Filled by the native side as x, y, width, height
            int[] region = new int[4];
            boolean result = nativeCopy(srcMat.getNativeObjAddr(), newMat.getNativeObjAddr(), (int) rectF.left, (int) rectF.top, (int) rectF.width(), (int) rectF.height(), region);
            if (result) {
                Utils.matToBitmap(newMat, newBitmap, true);

                // The native x, y, width and height become left, top, right and bottom; retRegion
                // is left unchanged when the native call fails.
                if (retRegion != null) {
                    retRegion.left = region[0];
                    retRegion.top = region[1];
                    retRegion.right = region[0] + region[2];
                    retRegion.bottom = region[1] + region[3];
                }
            }

            srcMat.release();
            newMat.release();
            return newBitmap;
        } else {
            return null;
        }
    }

    /**
     * Runs the native flood fill from the seed point on a Mat copy of the bitmap and, on success,
     * writes the filled pixels back into the bitmap. It then returns the mask Mat, which the
     * caller must release. On failure both Mats are released, the bitmap is left as it was and
     * null is returned.
     */
    public static Mat floodFill(Bitmap bitmap, int seedX, int seedY, int color, int tolerance, org.opencv.core.Rect returnRect) {
        int[] returnRegion = new int[4];
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat, true);
        Mat maskMat = new Mat();
        boolean result = nativeFloodFill(srcMat.getNativeObjAddr(), maskMat.getNativeObjAddr(), seedX, seedY, color, tolerance, returnRegion);
        if (result) {
            if (returnRect != null) {
                returnRect.x = returnRegion[0];
                returnRect.y = returnRegion[1];
                returnRect.width = returnRegion[2];
                returnRect.height = returnRegion[3];
            }

            Utils.matToBitmap(srcMat, bitmap, true);
            srcMat.release();

            return maskMat;
        } else {
            srcMat.release();
            maskMat.release();

            return null;
        }
    }

    /**
     * Mirrors the bitmap left to right in place; flip code 1 flips around the vertical axis.
     */
    public static void invert(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat, true);
        Core.flip(mat, mat, 1);
        Utils.matToBitmap(mat, bitmap, true);
        mat.release();
    }

    /**
     * Passes the source, the original and the mask with the mask region to the native code, and
     * writes the result back into srcBitmap when it succeeds. maskMat is not released here, so the
     * caller keeps ownership of it.
     */
    public static void copyToMask(Bitmap srcBitmap, Bitmap origBitmap, Mat maskMat, org.opencv.core.Rect maskRegion) {
        Mat srcMat = new Mat();
        Utils.bitmapToMat(srcBitmap, srcMat);
        Mat origMat = new Mat();
        Utils.bitmapToMat(origBitmap, origMat);
        boolean result = nativeCopyToMask(srcMat.getNativeObjAddr(), origMat.getNativeObjAddr(), maskMat.getNativeObjAddr(), maskRegion.x, maskRegion.y, maskRegion.width, maskRegion.height);
        if (result) {
            Utils.matToBitmap(srcMat, srcBitmap);
        }
        srcMat.release();
        origMat.release();
    }

    /**
     * Each native method takes Mat native addresses and returns whether it succeeded; the Java
     * callers copy results back only on true.
     */
    private static native boolean nativeCopyToMask(long srcMat, long origMat, long maskMat, int left, int top, int width, int height);

    private static native boolean nativeFloodFill(long srcMat, long maskMat, int seedX, int seedY, int color, int tolerance, int[] retRegion);

    private static native boolean nativeCopy(long srcMat, long dstMat, int left, int top, int width, int height, int[] retRegion);

    private static native boolean nativeStamp(long srcMat, long newMat, long brushMat, int left, int top, int width, int height);

}
