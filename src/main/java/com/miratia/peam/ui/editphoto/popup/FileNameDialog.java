/*
 * Popup with a text field for a file name; its Cancel and Confirm buttons both report to the same
 * listener, which tells them apart by button id. The Confirm button is enabled only while the
 * field is not empty. This is checked again after every edit and each time the popup is shown,
 * through dialogBuilder and dialog inherited from BasePopupView.
 */
package com.miratia.peam.ui.editphoto.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.a.BasePopupView;

public class FileNameDialog extends BasePopupView {

    private EditText nameEditText;

    public FileNameDialog(Context context, DialogInterface.OnClickListener listener) {
        super(context);

        dialogBuilder.setNegativeButton(R.string.cancel, listener);
        dialogBuilder.setPositiveButton(R.string.confirm, listener);

        LayoutInflater.from(context).inflate(R.layout.popup_work_file_name, this);
        nameEditText = findViewById(R.id.popup_work_file_name_et_name);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton();
            }
        });
    }

    private void updateOkButton() {
        // dialog is checked for null, so edits made before it exists are skipped; show() runs the
        // check again once super.show() has returned.
        if( dialog != null ) {
            // Only an empty string disables Confirm; a name made only of spaces still enables it.
            boolean available = !TextUtils.isEmpty(nameEditText.getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(available);
        }
    }

    @Override
    public void show() {
        super.show();

        updateOkButton();
    }

    public String getText() {
        return nameEditText.getText().toString();
    }

    public void setText(String name) {
        nameEditText.setText(name);
        // name must not be null: its length is read to place the cursor after the last character.
        nameEditText.setSelection(name.length());        // Caret를 Text의 끝으로 이동한다.
    }
}
