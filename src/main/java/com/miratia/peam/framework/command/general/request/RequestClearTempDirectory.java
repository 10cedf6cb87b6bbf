/*
 * Deletes the dir_temp directory under the app's files root, together with everything inside it,
 * as an asynchronous request that returns no response. A cancel can stop the walk part way,
 * leaving some files in place.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;

import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.utils.FileUtils;

import java.io.File;

public class RequestClearTempDirectory extends AbstractAsyncRequest {
    public RequestClearTempDirectory(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_CLEAR_TEMP_DIRECTORY, requestListener);
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a directory that is
     * not empty. When a cancel is seen, the method returns before deleting the current directory,
     * and each enclosing level stops at its next child check.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (mIsCanceled) {
                    return;
                }
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    @Override
    protected AbstractResponse handleCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append(FileUtils.getFilesRoot(mContext))
                .append(File.separator)
                .append("dir_temp");
        File dir = new File(builder.toString());
        if (dir.exists()) {
            deleteRecursive(dir);
        }
        return null;
    }
}
