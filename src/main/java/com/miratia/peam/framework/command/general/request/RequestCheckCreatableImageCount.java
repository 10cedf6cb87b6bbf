/*
 * Measures how many 720x720 ARGB_8888 images fit in the remaining heap and stores that number in
 * preferences. It allocates byte arrays the size of one such bitmap until an OutOfMemoryError
 * occurs, and counts how many were made. It then releases them and writes the count, trying up to
 * three times. The response is always null; only the result code reports a failed write.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.utils.LogUtils;

import java.util.ArrayList;

public class RequestCheckCreatableImageCount extends AbstractAsyncRequest {

    public RequestCheckCreatableImageCount(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_CHECK_CREATABLE_IMAGE_COUNT, requestListener);
    }

    @Override
    protected AbstractResponse handleCommand() {
        int count = 0;
        int size = 0;
        int multiplier = 0;
        ArrayList<byte[]> list = new ArrayList<>();
        try {
            Bitmap dummy = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
            size = 720 * 720;
            // Bytes per pixel are taken from a real allocation. For ARGB_8888 that is 4, so each
            // buffer holds 720*720*4 = 2,073,600 bytes.
            multiplier = dummy.getAllocationByteCount() / size;
            dummy.recycle();

            LogUtils.logDebug("RequestCheckCreatableImageCount", "byte count(720x720) : " + multiplier);

            // Allocate image-sized buffers until memory runs out
            while(true) {
                list.add(new byte[size * multiplier]);
            }
        } catch (OutOfMemoryError e) {
            // The endless loop ends only through this error. list.size() is the number of buffers
            // that fit, and clearing the list lets them be collected. If createBitmap itself runs
            // out of memory, the count stays 0.
            e.printStackTrace();
            count = list.size();
            list.clear();

            LogUtils.logDebug("RequestCheckCreatableImageCount", "creatable image count(720x720) : " + count);
        }

        int retryCount = 3;
        boolean checkSuccess = false;
        // Each attempt first asks for garbage collection, so that the freed buffers can be
        // reclaimed before the preference write allocates. If all three attempts fail, the result
        // code is set to out of memory.
        while (retryCount-- > 0) {
            Runtime.getRuntime().gc();
            try {
                PreferenceHelper.getInstance(mContext).putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", count);
                checkSuccess = true;
                break;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        if (!checkSuccess) {
            mResultCode = RequestDefinition.ErrorCode.C_ERROR_OUT_OF_MEMORY;
        }

        return null;
    }
}
