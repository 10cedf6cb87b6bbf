/*
 * Robolectric tests of OpenCVUtils' cropPath, floodFill, stamp and copyToMask, each on small
 * bitmaps built by the gradient and filled helpers so expected pixels can be worked out by hand.
 * The native OpenCV library is loaded before each test. A last test feeds bad inputs and checks
 * the calls return null or leave their bitmaps as they were.
 */
package com.miratia.peam.framework.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.miratia.peam.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The OpenCV routines behind crop, auto erase, fill colour and stamp, on bitmaps made here. */
@RunWith(RobolectricTestRunner.class)
public class OpenCVUtilsTest extends TestSupport {

    @Before
    public void loadOpenCv() {
        // The OpenCV calls below rely on the native library, so a failed load stops the test here.
        assertTrue(OpenCVLoader.initDebug());
    }

    /** Pixel (x, y) is (4x, 4y, 100) at alpha 200. */
    private static Bitmap gradient(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Channels reach 4 * 59 = 236 at the widest bitmap used, 60 pixels, so none passes
                // 255.
                bitmap.setPixel(x, y, Color.argb(200, 4 * x, 4 * y, 100));
            }
        }
        return bitmap;
    }

    /** One colour, with an optional top-left block (width, height, colour). */
    private static Bitmap filled(int w, int h, int color, int... block) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        if (block.length > 0) {
            int[] pixels = new int[block[0] * block[1]];
            Arrays.fill(pixels, block[2]);
            // The stride is the block width, so the array fills the block's rows exactly.
            bitmap.setPixels(pixels, 0, block[0], 0, 0, block[0], block[1]);
        }
        return bitmap;
    }

    private static void assertPixel(int expected, int actual) {
        // A margin of 2 per channel allows for rounding through alpha.
        assertEquals(Color.alpha(expected), Color.alpha(actual), 2);
        assertEquals(Color.red(expected), Color.red(actual), 2);
        assertEquals(Color.green(expected), Color.green(actual), 2);
        assertEquals(Color.blue(expected), Color.blue(actual), 2);
    }

    /** A blurred path hanging over the left edge: the crop is clipped and feathered. */
    @Test
    public void cropPathCopiesThePathAreaWithAFeatheredEdge() {
        Bitmap src = gradient(60, 40);
        Path path = new Path();
        path.addRect(-10, 10, 30, 30, Path.Direction.CW);
        RectF region = new RectF();
        Bitmap crop = OpenCVUtils.cropPath(src, path, region, 5);

        // The region grows by 5 on each side, from (-10, 10, 30, 30) to (-15, 5, 35, 35), and its
        // left edge is clipped at 0, giving 35x30.
        assertEquals(new RectF(0, 5, 35, 35), region);
        assertEquals(35, crop.getWidth());
        assertEquals(30, crop.getHeight());
        // Crop (10, 15) is source (10, 20) because the region starts 5 rows down.
        assertPixel(src.getPixel(10, 20), crop.getPixel(10, 15));
        int edge = Color.alpha(crop.getPixel(30, 15));
        // x = 30 is the path's right edge, where the blur leaves partial alpha.
        assertTrue(edge > 50 && edge < 150);
        assertEquals(0, Color.alpha(crop.getPixel(34, 15)), 30);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // The caller's path was moved by minus the region's top-left, here 5 up, into the crop's
        // coordinates.
        assertEquals(new RectF(-10, 5, 30, 25), bounds);
    }

    /**
     * Erase (colour 0) takes the pixels within the tolerance of the seed and hands back their
     * mask (0 = filled) and rectangle; a paint fill then stops at the erased pixels.
     */
    @Test
    public void floodFillErasesOrPaintsTheSeedRegion() {
        Bitmap bitmap = filled(20, 10, 0xFFFF1400, 10, 10, 0xFFFF0000);
        Rect rect = new Rect();
        // Seed (2, 2) lies in the left block; the right part differs from it by 20 in green, past
        // tolerance 10, so only the 10x10 block fills.
        Mat mask = OpenCVUtils.floodFill(bitmap, 2, 2, 0, 10, rect);
        assertEquals(new Rect(0, 0, 10, 10), rect);
        assertEquals(CvType.CV_8UC1, mask.type());
        assertEquals(10, mask.cols());
        assertEquals(0, mask.get(5, 5)[0], 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(9, 9)));
        assertEquals(0xFFFF1400, bitmap.getPixel(10, 0));
        mask.release();

        // Tolerance 30 covers the red block's difference of 20, yet the erased pixel at (9, 9)
        // stays clear; a null rect is accepted.
        mask = OpenCVUtils.floodFill(bitmap, 15, 5, 0x8000FF00, 30, null);
        assertPixel(0x8000FF00, bitmap.getPixel(19, 9));
        assertEquals(0, Color.alpha(bitmap.getPixel(9, 9)));
        mask.release();
    }

    /**
     * A brush centred at (5, 30) with radius 10 is clipped at the left edge; the copy origin says
     * by how much, and the patch takes the source's colour with the brush's alpha.
     */
    @Test
    public void stampCopiesTheClippedSquareThroughTheBrushAlpha() {
        Bitmap src = gradient(40, 40);
        Bitmap brush = filled(20, 20, 0, 10, 20, 0x80FFFFFF);
        Point origin = new Point();
        // The square spans x -5..15 and y 20..40; clipping the left 5 columns gives 15x20 and
        // origin (5, 0).
        Bitmap patch = OpenCVUtils.stamp(src, brush, 5, 30, 10, origin);

        assertEquals(new Point(5, 0), origin);
        assertEquals(15, patch.getWidth());
        assertEquals(20, patch.getHeight());
        // Patch (3, 5) is source (3, 25), colour (12, 100, 100) at alpha 200, and brush column 8
        // in the half-alpha white part, so alpha is about 200 * 128 / 255 = 100.
        assertPixel(Color.argb(100, 12, 100, 100), patch.getPixel(3, 5));
        // Patch column 5 is brush column 10, in the brush's transparent half.
        assertEquals(0, Color.alpha(patch.getPixel(5, 5)));
    }

    /** Restores the original wherever the mask is non-zero and leaves the rest as edited. */
    @Test
    public void copyToMaskRestoresTheOriginalOutsideTheMaskedPart() {
        Bitmap edited = filled(10, 10, 0);
        Bitmap original = filled(10, 10, 0xFF336699);
        Mat mask = new Mat(10, 10, CvType.CV_8UC1, new Scalar(255));
        mask.submat(new Rect(0, 0, 5, 10)).setTo(new Scalar(0));
        OpenCVUtils.copyToMask(edited, original, mask, new Rect(0, 0, 10, 10));

        // The left five columns, where the mask is 0, keep the edited transparent pixel; the rest
        // get the original.
        assertEquals(0, edited.getPixel(4, 4));
        assertEquals(0xFF336699, edited.getPixel(5, 4));
        mask.release();
    }

    @Test
    public void invalidInputsChangeNothing() {
        Bitmap src = gradient(20, 20);
        int[] before = new int[400];
        src.getPixels(before, 0, 20, 0, 0, 20, 20);
        Path outside = new Path();
        outside.addRect(30, 30, 40, 40, Path.Direction.CW);
        // A path outside the bitmap, and one only 0.5 wide, give no crop.
        assertNull(OpenCVUtils.cropPath(src, outside, new RectF(), 0));
        Path thin = new Path();
        thin.addRect(5, 5, 5.5f, 15, Path.Direction.CW);
        assertNull(OpenCVUtils.cropPath(src, thin, new RectF(), 0));

        Bitmap brush = filled(10, 10, 0xFFFFFFFF);
        assertNull(OpenCVUtils.stamp(null, brush, 5, 5, 5, new Point()));
        // Centre x -5 with radius 5 leaves the square at -10..0, with no column inside.
        assertNull(OpenCVUtils.stamp(src, brush, -5, 5, 5, new Point()));

        Rect rect = new Rect(1, 2, 3, 4);
        // x = 20 equals the width, one past the last column; the rectangle passed in stays
        // untouched.
        assertNull(OpenCVUtils.floodFill(src, 20, 5, 0, 30, rect));
        assertNull(OpenCVUtils.floodFill(src, -1, 5, 0x80FFFFFF, 30, rect));
        assertEquals(new Rect(1, 2, 3, 4), rect);
        Bitmap clear = filled(20, 20, 0);
        // An all-transparent bitmap has nothing to erase.
        assertNull(OpenCVUtils.floodFill(clear, 5, 5, 0, 30, null));

        Bitmap edited = filled(20, 20, 0);
        Mat small = new Mat(10, 10, CvType.CV_8UC1, new Scalar(255));
        // A 10x10 mask on 20x20 bitmaps leaves edited as it was.
        OpenCVUtils.copyToMask(edited, src, small, new Rect(0, 0, 10, 10));
        assertEquals(0, edited.getPixel(5, 5));
        small.release();
        int[] after = new int[400];
        src.getPixels(after, 0, 20, 0, 0, 20, 20);
        // None of the calls wrote to the source bitmap.
        assertArrayEquals(before, after);
    }
}
