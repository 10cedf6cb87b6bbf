/*
 * Plain Dialog that shows the loading layout with the loading_dialog style and adds no behavior.
 */
package com.miratia.peam.framework.commonui.a;

import android.app.Dialog;
import android.content.Context;

import com.miratia.peam.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        setContentView(R.layout.dialog_loading);
    }
}
