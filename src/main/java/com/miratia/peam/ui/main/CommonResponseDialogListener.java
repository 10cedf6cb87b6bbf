/*
 * Shows a message from the request framework to the user in a simple dialog whose single confirm
 * button only closes it.
 */
package com.miratia.peam.ui.main;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.RequestManager;

public class CommonResponseDialogListener implements RequestManager.OnCommonResponseListener {

    @Override
    public void onCommonResponse(Context context, RequestDefinition.REQUEST_ID requestId, int resultCode,
                                 String msg) {
        // Only an Activity context can host the dialog window, so with any other context the
        // message is not shown.
        if (context instanceof Activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.confirm, null);
            builder.show();
        }
    }
}
