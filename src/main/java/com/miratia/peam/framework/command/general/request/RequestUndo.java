/*
 * Undoes the focused item of the EditDrawingView given to setEditDrawingView. handleCommand always
 * returns null, and it does nothing when no view was set.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;

import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;

public class RequestUndo extends AbstractAsyncRequest {

    /**
     * Must be set before the request runs, or the request completes without touching any view.
     */
    private EditDrawingView editDrawingView;

    public RequestUndo(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_UNDO, requestListener);
    }

    @Override
    protected AbstractResponse handleCommand() {
        if (editDrawingView != null) {
            editDrawingView.undoFocusedItem();
        }
        return null;
    }

    public void setEditDrawingView(EditDrawingView editDrawingView) {
        this.editDrawingView = editDrawingView;
    }
}
