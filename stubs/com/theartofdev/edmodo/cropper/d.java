// Stand-in for the Android Image Cropper's entry point (obfuscated name d, the CropImage class, and
// its builder d.a_2), under the names ImageLoaderActvity uses. It starts CropImageActivity, the
// stand-in cropper, which crops without any UI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class d {
    static final int REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_OUTPUT = "com.theartofdev.edmodo.cropper.OUTPUT";
    static final String EXTRA_FORMAT = "com.theartofdev.edmodo.cropper.FORMAT";
    static final String EXTRA_QUALITY = "com.theartofdev.edmodo.cropper.QUALITY";
    static final String EXTRA_REQ_WIDTH = "com.theartofdev.edmodo.cropper.REQ_WIDTH";
    static final String EXTRA_REQ_HEIGHT = "com.theartofdev.edmodo.cropper.REQ_HEIGHT";
    static final String EXTRA_RATIO_X = "com.theartofdev.edmodo.cropper.RATIO_X";
    static final String EXTRA_RATIO_Y = "com.theartofdev.edmodo.cropper.RATIO_Y";

    private d() {
    }

    /**
     * Starts a crop of the image at source.
     */
    public static a_2 a(Uri source) {
        return new a_2(source);
    }

    /**
     * Crop options; a(Activity) starts the cropper for result with request code 203.
     */
    public static final class a_2 {
        private final Uri source;
        private Uri output;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        private int quality = 100;
        private int reqWidth;
        private int reqHeight;
        private int ratioX;
        private int ratioY;

        a_2(Uri source) {
            this.source = source;
        }

        /** Output uri. */
        public a_2 a(Uri output) {
            this.output = output;
            return this;
        }

        /** Output format. */
        public a_2 a(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        /** Output quality, 0..100. */
        public a_2 a(int quality) {
            this.quality = quality;
            return this;
        }

        /** Requested size: the result is scaled down (never up) to fit inside it. */
        public a_2 b(int width, int height) {
            this.reqWidth = width;
            this.reqHeight = height;
            return this;
        }

        /** Fixed aspect ratio: the largest centred region of this ratio is kept. */
        public a_2 a(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
            return this;
        }

        public void a(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_OUTPUT, output);
            intent.putExtra(EXTRA_FORMAT, format.name());
            intent.putExtra(EXTRA_QUALITY, quality);
            intent.putExtra(EXTRA_REQ_WIDTH, reqWidth);
            intent.putExtra(EXTRA_REQ_HEIGHT, reqHeight);
            intent.putExtra(EXTRA_RATIO_X, ratioX);
            intent.putExtra(EXTRA_RATIO_Y, ratioY);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
