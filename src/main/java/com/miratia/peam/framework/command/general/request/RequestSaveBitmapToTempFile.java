/*
 * Writes a bitmap set by the caller into dir_temp as a PNG named copy_ plus the current
 * milliseconds. The path is returned in a ResponseSaveBitmapToFile. If the dialog is canceled
 * while a response is held, the file it names is deleted, so the copy does not stay behind.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.response.ResponseSaveBitmapToFile;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.utils.BitmapFileUtils;

import java.io.File;

public class RequestSaveBitmapToTempFile extends AbstractAsyncRequest {
    private Bitmap bitmap;

    public RequestSaveBitmapToTempFile(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_SAVE_BITMAP_TO_FILE, requestListener);
    }

    @Override
    protected AbstractResponse handleCommand() {
        // bitmap must be set through setBitmap before the request runs. The path that saveBitmap
        // returns is passed on without a check.
        String filePath = BitmapFileUtils.saveBitmap(Bitmap.CompressFormat.PNG, bitmap, "dir_temp", "copy_" + System.currentTimeMillis());
        ResponseSaveBitmapToFile responseSaveBitmapToFile = new ResponseSaveBitmapToFile();
        responseSaveBitmapToFile.setImagePath(filePath);
        return responseSaveBitmapToFile;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A file is removed only when a response is held. An empty path, or a file that is already
        // gone, is skipped.
        if (mResponseData != null) {
            String imagePath = ((ResponseSaveBitmapToFile) mResponseData).getImagePath();
            if (!TextUtils.isEmpty(imagePath)) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
        }
    }

    public void setBitmap(Bitmap original) {
        this.bitmap = original;
    }
}
