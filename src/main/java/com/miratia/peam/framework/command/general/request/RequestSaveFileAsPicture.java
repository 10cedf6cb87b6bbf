/*
 * Renders the attached EditDrawingView to a bitmap and saves it as a PNG named after the work file
 * plus a yyyyMMddHHmmss timestamp. It then broadcasts a media-scanner intent for the new file. The
 * saved path is returned in a ResponseSaveAsPicture. A missing view, a null render, a failed
 * compress or an exception all give null, and only an exception sets an error code.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.general.response.ResponseSaveAsPicture;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.AssetUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class RequestSaveFileAsPicture extends AbstractAsyncRequest {
    private EditDrawingView editDrawingView;

    public RequestSaveFileAsPicture(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_SAVE_FILE_AS_PICTURE, requestListener);
    }

    @Override
    protected AbstractResponse handleCommand() {
        if (editDrawingView == null) {
            return null;
        }

        Bitmap bitmap = editDrawingView.renderToBitmap();

        if (bitmap == null) {
            return null;
        }

        FileOutputStream fos = null;
        ResponseSaveAsPicture responseSaveAsPicture = null;
        try {
            String fileName = null;
            WorkFile workFile = editDrawingView.getWorkFile();
            // The work file's name is used only when its id is above zero; otherwise the file is
            // named by the timestamp alone.
            if (workFile != null && workFile.getId() > 0) {
                fileName = workFile.getName();
            }

            String time = AssetUtils.formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            // For example, the name sketch gives sketch_ followed by the 14-digit timestamp, and
            // an empty name gives the timestamp alone.
            if (TextUtils.isEmpty(fileName)) {
                fileName = time;
            } else {
                fileName = String.format(Locale.getDefault(), "%s_%s", fileName, time);
            }
            File outFile = BitmapFileUtils.createPngFile(fileName);
            fos = new FileOutputStream(outFile);
            // Quality 100 has no effect for PNG, which is lossless. If compress returns false, the
            // response stays null and no error code is set.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                responseSaveAsPicture = new ResponseSaveAsPicture();
                responseSaveAsPicture.setSavedRoute(outFile.getAbsolutePath());

                // Notify observers such as the system gallery of the new file
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(outFile));
                mContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = RequestDefinition.ErrorCode.C_ERROR;
            responseSaveAsPicture = null;
        } finally {
            // Once the stream is opened, it is closed on every path; a failure to close is only
            // printed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return responseSaveAsPicture;
    }

    /**
     * Only calls the base class. A picture already written stays on disk, while
     * RequestSaveBitmapToTempFile removes its file on cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public void setEditDrawingView(EditDrawingView drawingView) {
        this.editDrawingView = drawingView;
    }
}
