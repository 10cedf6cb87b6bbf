/*
 * Acts as the home screen, whose four buttons start a new canvas, open the work list, offer help
 * or show app information. A new work goes to the photo editor with a width and height picked in a
 * SelectResolutionView dialog. A work picked from the work list comes back through
 * onActivityResult under request code 100 and is opened in the editor by its id. On creation the
 * activity clears the temporary directory and, when the stored creatable image count is negative,
 * runs the count check behind a loading indicator, closing the whole app if that check fails.
 */
package com.miratia.peam.ui.main.actiity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Size;
import android.view.View;
import android.widget.ArrayAdapter;

import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.request.RequestCheckCreatableImageCount;
import com.miratia.peam.framework.command.general.request.RequestClearTempDirectory;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.activity.GuideActivity;
import com.miratia.peam.ui.main.view.SelectResolutionView;
import com.miratia.peam.ui.worklist.activity.WorkListActivity;

public class MainActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Both dialogs are built on first use and then kept, so later clicks reshow the same instance
     * with its earlier state, such as the resolution chosen last time.
     */
    private AlertDialog newWorkDialog;
    private AlertDialog helpDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100, which is used for the work list, is handled; results under any
        // other code are ignored.
        switch (requestCode) {
            case 100: {
                if(resultCode == RESULT_OK && data != null){
                    // -1 marks a missing id, so a result without the extra opens nothing; an id of
                    // 7, for example, starts the editor with EXTRA_WORK_FILE_ID set to 7.
                    int workFileId = data.getIntExtra("EXTRA_RESULT_WORK_FILE_ID", -1);
                    if(workFileId != -1){
                        Intent intent = new Intent(this, EditPhotoMainActivity.class);
                        intent.putExtra("EXTRA_WORK_FILE_ID", workFileId);
                        startActivity(intent);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        switch (view.getId()) {
            case R.id.activity_main_btn_new_work: {
                // builder.show() both creates and shows the dialog on the first click, so the
                // isShowing check below only matters on later clicks, after the dialog was closed.
                if (newWorkDialog == null) {
                    final SelectResolutionView selectResolutionView = new SelectResolutionView(MainActivity.this);

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.select_resolution);
                    builder.setView(selectResolutionView);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The resolution is read at confirm time rather than when the dialog
                            // is built, so the editor gets whatever the seek bars show; at their
                            // initial values that is 720 by 720.
                            Size resolution = selectResolutionView.getResolution();
                            Intent intent = new Intent(MainActivity.this, EditPhotoMainActivity.class);
                            intent.putExtra("EXTRA_CANVAS_WIDTH", resolution.getWidth());
                            intent.putExtra("EXTRA_CANVAS_HEIGHT", resolution.getHeight());
                            startActivity(intent);
                        }
                    });
                    newWorkDialog = builder.show();
                }
                dialog = newWorkDialog;
                if(!dialog.isShowing()){
                    dialog.show();
                }
                break;
            }
            case R.id.activity_main_btn_work_list: {
                Intent intent = new Intent(this, WorkListActivity.class);
                // Started for a result so that the chosen work comes back to onActivityResult
                // under code 100.
                startActivityForResult(intent, 100);
                break;
            }
            case R.id.activity_main_btn_help: {
                if (helpDialog == null) {
                    builder = new AlertDialog.Builder(this);
                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, R.layout.item_list_dialog_view);
                    listAdapter.add(getString(R.string.simple_guide));
                    listAdapter.add(getString(R.string.faq));
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            // which is the item's position in the adapter, so cases 0 and 1 must
                            // follow the order in which the two strings were added above; any
                            // other position starts nothing.
                            switch (which) {
                                case 0: {
                                    intent = new Intent(MainActivity.this, GuideActivity.class);
                                    break;
                                }

                                case 1: {
                                    intent = new Intent(MainActivity.this, FaqActivity.class);
                                    break;
                                }

                                default:
                                    return;
                            }
                            startActivity(intent);
                        }
                    });
                    helpDialog = builder.show();
                }
                dialog = helpDialog;
                if(!dialog.isShowing()){
                    dialog.show();
                }
                break;
            }

            case R.id.activity_main_btn_app_info: {
                Intent intent = new Intent(this, AppInfoActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.activity_main_btn_new_work).setOnClickListener(this);
        findViewById(R.id.activity_main_btn_work_list).setOnClickListener(this);
        findViewById(R.id.activity_main_btn_help).setOnClickListener(this);
        findViewById(R.id.activity_main_btn_app_info).setOnClickListener(this);



        // Started with no listener, so nothing waits for the clearing result or reacts to it.
        new RequestClearTempDirectory(this, null).execute();


        PreferenceHelper prefs = PreferenceHelper.getInstance(this);
        // A negative stored count means the check still has to run; the loading indicator stays up
        // until one of the two callbacks dismisses it.
        if(prefs.getInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720") < 0){
            showLoadingCancelable(null, false);
            new RequestCheckCreatableImageCount(MainActivity.this, new IRequestListener() {
                @Override
                public void onSuccess(AbstractRequest request,
                                      RequestDefinition.REQUEST_ID requestId, AbstractResponse response) {
                    // On success only the indicator is dismissed; the new count is not read here.
                    dismissLoading();
                }

                @Override
                public boolean onFail(AbstractRequest request,
                                      RequestDefinition.REQUEST_ID requestId, int resultCode, String resultMessage) {
                    // Whether this message is cancelled or confirmed, every activity of the task
                    // is finished and then the process exits, so the app cannot go on after a
                    // failed check.
                    dismissLoading();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.fail_check_memory);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ActivityCompat.finishAffinity(MainActivity.this);
                            System.exit(0);
                        }
                    });
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.finishAffinity(MainActivity.this);
                            System.exit(0);
                        }
                    });
                    builder.show();
                    return true;
                }
            }).execute();
        }
    }
}
