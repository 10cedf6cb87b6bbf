/*
 * FrameLayout base for views that show a loading dialog while work runs and pass a user's cancel
 * on to a listener. Subclasses call showDialog and later dismissDialog. The dialog is created on
 * first use and then reused. The frame itself is the dialog's cancel listener and relays to
 * whichever listener the latest showDialog call supplied.
 */
package com.miratia.peam.framework.commonui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miratia.peam.framework.commonui.a.LoadingDialog;

public class CancelableDialogFrame extends FrameLayout implements DialogInterface.OnCancelListener {

    /**
     * Listener from the most recent showDialog call; it is kept even when that call made the
     * dialog non-cancelable.
     */
    private DialogInterface.OnCancelListener cancelListener;
    private LoadingDialog dialog;

    public CancelableDialogFrame(Context context) {
        super(context);
    }

    public CancelableDialogFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the dialog as cancelable.
     */
    protected void showDialog(final DialogInterface.OnCancelListener onCancelListener) {
        showDialog(onCancelListener, true);
    }

    protected void showDialog(DialogInterface.OnCancelListener onCancelListener, boolean isCancelable) {
        if (dialog == null) {
            dialog = new LoadingDialog(getContext());
        }

        cancelListener = onCancelListener;
        dialog.setCancelable(isCancelable);
        // When the dialog is not cancelable its cancel listener is cleared, so onCancel cannot
        // fire with a listener left over from an earlier call.
        dialog.setOnCancelListener(isCancelable ? this : null);
        // A call while the dialog is already showing only updates the listener and cancelability.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }
}
