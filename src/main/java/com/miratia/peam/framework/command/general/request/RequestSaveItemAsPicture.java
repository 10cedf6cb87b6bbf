/*
 * Writes the bitmap given to setBitmap to a new PNG file and asks the media scanner to index it.
 * It returns a ResponseSaveAsPicture that carries the file's absolute path. Callers set the bitmap
 * and an optional name before the request runs, and handleCommand reads both fields. A null
 * bitmap, a failed compression or any exception ends in a null response, and only the exception
 * path sets mResultCode to C_ERROR.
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
import com.miratia.peam.framework.command.general.response.ResponseSaveAsPicture;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.utils.AssetUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 把编辑的图片保存到相册
 *
 */
public class RequestSaveItemAsPicture extends AbstractAsyncRequest {

    private Bitmap bitmap;
    /**
     * Optional prefix for the file title; null or empty means the title is the timestamp alone.
     */
    private String name;

    public RequestSaveItemAsPicture(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_SAVE_ITEM_AS_PICTURE, requestListener);
    }

    @Override
    protected AbstractResponse handleCommand() {
        if (bitmap != null) {
            FileOutputStream fileOutputStream = null;
            try {
                String date = AssetUtils.formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                // The title is the timestamp when name is empty, otherwise name_timestamp; e.g.
                // name "card" gives "card_" followed by the 14-digit yyyyMMddHHmmss stamp.
                String title = TextUtils.isEmpty(name)
                        ? date : String.format(Locale.getDefault(), "%s_%s", name, date);
                //将要存储图片的路径
                File pngFile = BitmapFileUtils.createPngFile(title);
                fileOutputStream = new FileOutputStream(pngFile);
                // The quality argument has no effect on lossless PNG output.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                    ResponseSaveAsPicture response = new ResponseSaveAsPicture();
                    response.setSavedRoute(pngFile.getAbsolutePath());
                    // The scan broadcast lets gallery apps list the new file.
                    Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scannerIntent.setData(Uri.fromFile(pngFile));
                    mContext.sendBroadcast(scannerIntent);    //发送广播，通知图库更新
                    return response;
                }
                // A failed compression returns null but leaves mResultCode unchanged, unlike the
                // exception path.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                mResultCode = RequestDefinition.ErrorCode.C_ERROR;
                return null;
            } finally {
                // The close runs on every path, the successful return included, so the stream is
                // released before the response reaches the caller.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setName(String name) {
        this.name = name;
    }
}
