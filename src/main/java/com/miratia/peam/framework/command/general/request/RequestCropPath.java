/*
 * Cuts the region inside a path out of a drawing item's bitmap, using the set blur radius, and
 * saves the result as a PNG in dir_temp. It returns the file path, the crop bounds and the bitmap
 * together in a ResponseCrop. setDrawingItem and setCropPath must be called before the request
 * runs, because handleCommand reads both without checks.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.response.ResponseCrop;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;

public class RequestCropPath extends AbstractAsyncRequest {
    private AbstractDrawingItem drawingItem;
    private Path cropPath;
    private String fileNamePrefix;
    private float cropBlurRadius;

    public RequestCropPath(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_CROP_PATH, requestListener);
    }

    public AbstractDrawingItem getDrawingItem() {
        return drawingItem;
    }

    @Override
    protected AbstractResponse handleCommand() {
        Bitmap crop;
        RectF bounds;
        try {
            bounds = new RectF();
            // crop fills bounds with the rectangle of the cropped region. The false argument is
            // the same flag that RequestCropRectF exposes as cropInTemp. A null bitmap is reported
            // as C_ERROR_OUT_OF_AREA, with no response.
            crop = drawingItem.crop(cropPath, bounds, false, cropBlurRadius);
            if (crop == null) {
                mResultCode = RequestDefinition.ErrorCode.C_ERROR_OUT_OF_AREA;
                return null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            e.printStackTrace();
            AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_edit_photo);
            mResultCode = RequestDefinition.ErrorCode.C_ERROR;
            return null;
        }

        // Without a prefix, the file is named crop_path_ followed by the current time in
        // milliseconds.
        if (TextUtils.isEmpty(fileNamePrefix)) {
            fileNamePrefix = "crop_path_";
        }
        // The bitmap goes to the listener with the response, which recycles it when done.
        String cropImagePath = BitmapFileUtils.saveBitmap(Bitmap.CompressFormat.PNG, crop, "dir_temp", fileNamePrefix + System.currentTimeMillis());

        ResponseCrop responseCrop = new ResponseCrop();
        responseCrop.setCropImagePath(cropImagePath);
        responseCrop.setCropBounds(bounds);
        responseCrop.setCroppedBitmap(crop);
        return responseCrop;
    }

    /**
     * The path and the blur radius are set together, and the next run of handleCommand uses both.
     */
    public void setCropPath(Path path, float blurRadius) {
        this.cropPath = path;
        this.cropBlurRadius = blurRadius;
    }

    public void setDrawingItem(AbstractDrawingItem item) {
        drawingItem = item;
    }

    public void setFileNamePrefix(String prefix) {
        this.fileNamePrefix = prefix;
    }
}
