/*
 * Hosts this view inside an AlertDialog that is built lazily: the constructor hands the view to a
 * builder, subclasses add buttons to that builder, and the first show() creates the dialog, which
 * later calls reuse.
 */
package com.miratia.peam.framework.commonui.a;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    protected final AlertDialog.Builder dialogBuilder;
    protected AlertDialog dialog;

    public BasePopupView(Context context) {
        super(context);
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(this);
    }

    public void show() {
        if (dialog == null) {
            // AlertDialog.Builder.show() both creates and shows the dialog, so all builder setup
            // must be done before the first call.
            dialog = dialogBuilder.show();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
