/*
 * Restores every drawing item of the set WorkFile by calling restoreState on each one in list
 * order, passing this request along. The check for cancel comes before each item. A null work file
 * or a null item list simply ends with no response.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;

import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;

import java.util.ArrayList;

public class RequestRestoreState extends AbstractAsyncRequest {
    private WorkFile workFile;

    public RequestRestoreState(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_RESTORE_STATE, requestListener);
    }

    public WorkFile getWorkFile() {
        return this.workFile;
    }

    @Override
    protected AbstractResponse handleCommand() {
        if (this.workFile != null) {
            ArrayList<AbstractDrawingItem> itemList = this.workFile.getDrawingItemList();
            if (itemList != null) {
                for (AbstractDrawingItem item : itemList) {
                    // A cancel stops before the next item. Items already handled stay restored,
                    // and the later ones are left untouched.
                    if (this.mIsCanceled) {
                        return null;
                    }
                    item.restoreState(this);
                }
            }
        }
        return null;
    }

    public void setWorkFile(WorkFile workFile) {
        this.workFile = workFile;
    }
}
