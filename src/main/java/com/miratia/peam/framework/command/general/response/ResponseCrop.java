/*
 * Holds the result of a crop: the crop bounds, the path of the cropped image and the cropped
 * bitmap. Each field is set and read through its own accessor with no checks, so any of them is
 * null if never set.
 */
package com.miratia.peam.framework.command.general.response;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.miratia.peam.framework.command.AbstractResponse;

public class ResponseCrop extends AbstractResponse {

    private RectF cropBounds;
    private String cropImagePath;
    private Bitmap croppedBitmap;

    public RectF getCropBounds() {
        return cropBounds;
    }

    public String getCropImagePath() {
        return cropImagePath;
    }

    public Bitmap getCroppedBitmap() {
        return croppedBitmap;
    }

    public void setCropBounds(RectF cropBounds) {
        this.cropBounds = cropBounds;
    }

    public void setCropImagePath(String cropImagePath) {
        this.cropImagePath = cropImagePath;
    }

    public void setCroppedBitmap(Bitmap croppedBitmap) {
        this.croppedBitmap = croppedBitmap;
    }
}
