/*
 * Crops a rectangular area of a drawing item. It turns the rectangle into a clockwise path and
 * passes it to the item's crop with a blur radius of 0 and the cropInTemp flag. A crop that
 * succeeds is saved as a PNG in dir_temp and returned with its bounds and bitmap; any failure
 * gives a null response.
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

public class RequestCropRectF extends AbstractAsyncRequest {
    private AbstractDrawingItem drawingItem;
    private RectF cropArea;
    private String fileNamePrefix;
    private boolean cropInTemp;

    public RequestCropRectF(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_CROP_RECTF, requestListener);
    }

    public AbstractDrawingItem getDrawingItem() {
        return drawingItem;
    }

    @Override
    protected AbstractResponse handleCommand() {
        // cropArea must be set before the request runs, because addRect reads it directly.
        Path path = new Path();
        path.addRect(cropArea, Path.Direction.CW);

        Bitmap crop = null;
        RectF bounds = new RectF();
        try {
            // A null bitmap sets no result code here, so the caller sees only a null response,
            // while the path crop reports it as out of area.
            crop = drawingItem.crop(path, bounds, cropInTemp, 0);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_edit_photo);
            mResultCode = RequestDefinition.ErrorCode.C_ERROR_OUT_OF_MEMORY;
        }

        if (crop != null) {
            // A missing prefix falls back to "stamp_", with a millisecond timestamp appended.
            // As with the path crop, the listener recycles the bitmap.
            if (TextUtils.isEmpty(fileNamePrefix)) {
                fileNamePrefix = "stamp_";
            }
            String cropImagePath = BitmapFileUtils.saveBitmap(Bitmap.CompressFormat.PNG, crop, "dir_temp", fileNamePrefix + System.currentTimeMillis());

            ResponseCrop responseCrop = new ResponseCrop();
            responseCrop.setCropImagePath(cropImagePath);
            responseCrop.setCropBounds(bounds);
            responseCrop.setCroppedBitmap(crop);
            return responseCrop;
        }
        return null;
    }

    public void setCropArea(RectF cropArea) {
        this.cropArea = cropArea;
    }

    /**
     * Passed unchanged as the third argument of crop, which decides where the item performs the
     * crop.
     */
    public void setCropInTemp(boolean cropInTemp) {
        this.cropInTemp = cropInTemp;
    }

    public void setDrawingItem(AbstractDrawingItem item) {
        drawingItem = item;
    }

    public void setFileNamePrefix(String prefix) {
        this.fileNamePrefix = prefix;
    }
}
