// Stand-in for the Android Image Cropper's crop screen. It is a stand-in with no UI: it crops the
// whole picture, or the largest centred region of the fixed aspect ratio, scales it down to fit the
// requested size, writes it to the output uri and finishes. Started by d.a_2.a(Activity).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops without showing any screen. On create it reads the extras set by d.a_2.a(Activity), keeps
 * the whole picture or the largest centred region of the given ratio, scales it down to fit the
 * requested size, writes it to the output uri and finishes at once. The library's activity instead
 * lets the user choose the region. Here the result is only RESULT_OK or RESULT_CANCELED, with no
 * data Intent.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(crop(getIntent()) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean crop(Intent intent) {
        Uri source = intent.getParcelableExtra(d.EXTRA_SOURCE);
        Uri output = intent.getParcelableExtra(d.EXTRA_OUTPUT);
        if (source == null || output == null) {
            return false;
        }
        String formatName = intent.getStringExtra(d.EXTRA_FORMAT);
        Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.PNG;
        int quality = intent.getIntExtra(d.EXTRA_QUALITY, 100);
        int reqWidth = intent.getIntExtra(d.EXTRA_REQ_WIDTH, 0);
        int reqHeight = intent.getIntExtra(d.EXTRA_REQ_HEIGHT, 0);
        int ratioX = intent.getIntExtra(d.EXTRA_RATIO_X, 0);
        int ratioY = intent.getIntExtra(d.EXTRA_RATIO_Y, 0);

        Bitmap bitmap = decode(source);
        if (bitmap == null) {
            return false;
        }

        // Crop region: the whole picture, or the largest centred region of the ratio.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (ratioX > 0 && ratioY > 0) {
            if ((long) width * ratioY > (long) height * ratioX) {
                cropWidth = clamp(Math.round((float) height * ratioX / ratioY), width);
            } else {
                cropHeight = clamp(Math.round((float) width * ratioY / ratioX), height);
            }
        }
        Bitmap result = bitmap;
        if (cropWidth != width || cropHeight != height) {
            result = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        }

        // Scale down only, keeping proportions; a side of 0 sets no bound.
        float scale = 1f;
        if (reqWidth > 0) {
            scale = Math.min(scale, (float) reqWidth / cropWidth);
        }
        if (reqHeight > 0) {
            scale = Math.min(scale, (float) reqHeight / cropHeight);
        }
        if (scale < 1f) {
            int scaledWidth = clamp(Math.round(cropWidth * scale), reqWidth > 0 ? reqWidth : cropWidth);
            int scaledHeight = clamp(Math.round(cropHeight * scale), reqHeight > 0 ? reqHeight : cropHeight);
            result = Bitmap.createScaledBitmap(result, scaledWidth, scaledHeight, true);
        }

        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(output);
            if (out == null || !result.compress(format, quality, out)) {
                return false;
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot write " + output, e);
            return false;
        } finally {
            close(out);
        }
    }

    private Bitmap decode(Uri source) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(source);
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot read " + source, e);
            return null;
        } finally {
            close(in);
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(1, Math.min(value, max));
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
