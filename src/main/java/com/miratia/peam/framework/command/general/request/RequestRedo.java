/*
 * Asks the attached EditDrawingView to redo its focused item, as an asynchronous request that
 * returns no response. If no view has been set, the request does nothing and still completes
 * normally.
 */
package com.miratia.peam.framework.command.general.request;

import android.content.Context;

import com.miratia.peam.framework.command.AbstractAsyncRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;

public class RequestRedo extends AbstractAsyncRequest {
    private EditDrawingView editDrawingView;

    public RequestRedo(Context context, IRequestListener requestListener) {
        super(context, RequestDefinition.REQUEST_ID.REQ_REDO, requestListener);
    }

    @Override
    protected AbstractResponse handleCommand() {
        if (editDrawingView != null) {
            editDrawingView.redoFocusedItem();
        }
        return null;
    }

    /**
     * Must be called before the request runs; otherwise handleCommand skips the redo.
     */
    public void setEditDrawingView(EditDrawingView view) {
        this.editDrawingView = view;
    }
}
