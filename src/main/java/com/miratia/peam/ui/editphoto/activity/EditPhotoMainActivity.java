/*
 * Runs the photo-editing screen around an EditDrawingView and its work file. On each resume it
 * checks the write-storage permission and loads OpenCV. Once OpenCV is ready and the drawing view
 * has a non-zero size, it creates a blank work file, loads one by id from the intent, or restores
 * one from saved state. The menus start picker activities for results, and those results become
 * photo items or a new background. A result that arrives while a restore is pending is parked in
 * savedState and replayed after the restore. Back presses go through the menus first, then an exit
 * dialog that can save the file and prompt for a name.
 */
package com.miratia.peam.ui.editphoto.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.camera.ImageLoaderActvity;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.request.RequestGetWorkFileDetail;
import com.miratia.peam.framework.command.database.request.RequestSaveWorkFile;
import com.miratia.peam.framework.command.database.response.ResponseGetWorkFileDetail;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.general.request.RequestRestoreState;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.view.CursorView;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.ui.editphoto.popup.FileNameDialog;
import com.miratia.peam.ui.editphoto.view.BottomMenu;
import com.miratia.peam.ui.editphoto.view.TopMenu;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Needs a WorkFile on the drawing view before most actions work, so each menu handler and dialog
 * first checks drawingView.getWorkFile() for null.
 */
public class EditPhotoMainActivity extends BaseActivity {

    /**
     * Each request code below maps to one case in handleActivityResult, so the five values must
     * stay distinct.
     */
    private static final int REQUEST_CODE_LOAD_GALLERY_IMAGE = 100;
    private static final int REQUEST_CODE_LOAD_CAMERA_IMAGE = 101;
    private static final int REQUEST_CODE_LOAD_LIBRAY_ITEM = 102;
    private static final int REQUEST_CODE_LOAD_REPLACE_BACKGROUND_FROM_GALLERY = 103;
    private static final int REQUEST_CODE_LOAD_REPLACE_BACKGROUND_FROM_CAMERA = 104;

    /**
     * Created on the first out-of-memory broadcast and reused after that, with its message
     * replaced each time.
     */
    private AlertDialog outOfMemoryDialog;
    private AlertDialog exitDialog;
    private FileNameDialog nameDialog;
    private EditDrawingView drawingView;
    private TopMenu topMenu;
    /**
     * Non-null only from onCreate until the restore request ends, and only if the saved state held
     * a work file. While it is set, onActivityResult stores results in it instead of applying
     * them.
     */
    private Bundle savedState;
    private BottomMenu bottomMenu;
    /**
     * Guards against adding the layout listener twice. onManagerConnected runs on every resume,
     * but the work file must be set up only once per activity instance.
     */
    private boolean layoutListenerAdded;
    private AdView adView;
    private AdView popupAdView;

    /**
     * Applies a picker result to the drawing view. It reads the image path from
     * EXTRA_RESULT_IMAGE_PATH. A result that is not RESULT_OK, or that has no data, is ignored. An
     * unknown request code, such as the -1 default for a replayed bundle, matches no case and does
     * nothing.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOAD_GALLERY_IMAGE:
            // Gallery and camera results both become a new photo item.
            case REQUEST_CODE_LOAD_CAMERA_IMAGE: {
                if (resultCode == RESULT_OK && data != null) {
                    String resultImagePath = data.getStringExtra("EXTRA_RESULT_IMAGE_PATH");
                    drawingView.addPhotoItem(resultImagePath, AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO, 1f, 0, 0, 0f, Float.MIN_VALUE, Float.MIN_VALUE, false);
                    AppUtils.showOutOfAreaGuide(this);
                }

                break;
            }
            // A library pick is added exactly like a gallery or camera photo, with the same
            // arguments, and shows the same out-of-area guide.
            case REQUEST_CODE_LOAD_LIBRAY_ITEM: {
                if (resultCode == RESULT_OK && data != null) {
                    String resultImagePath = data.getStringExtra("EXTRA_RESULT_IMAGE_PATH");
                    drawingView.addPhotoItem(resultImagePath, AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO, 1f, 0, 0, 0f, Float.MIN_VALUE, Float.MIN_VALUE, false);
                    AppUtils.showOutOfAreaGuide(this);
                }
                break;
            }
            // Both background cases replace the work file's background instead of adding an item,
            // so no out-of-area guide is shown.
            case REQUEST_CODE_LOAD_REPLACE_BACKGROUND_FROM_GALLERY: {
                if (resultCode == RESULT_OK && data != null) {
                    String resultImagePath = data.getStringExtra("EXTRA_RESULT_IMAGE_PATH");
                    drawingView.setWorkFileBackground(resultImagePath);
                }

                break;
            }
            case REQUEST_CODE_LOAD_REPLACE_BACKGROUND_FROM_CAMERA: {
                if (resultCode == RESULT_OK && data != null) {
                    String resultImagePath = data.getStringExtra("EXTRA_RESULT_IMAGE_PATH");
                    drawingView.setWorkFileBackground(resultImagePath);
                }

                break;
            }
        }
    }


    /**
     * Called directly by initOpenCv when the bundled library loads, or later by OpenCV's async
     * loader. Either way it also closes the loading dialog that initOpenCv opened.
     */
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {

        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                // OpenCV loaded successfully
                case LoaderCallbackInterface.SUCCESS:
                    dismissLoading();

                    if (!layoutListenerAdded) {
                        layoutListenerAdded = true;

                        // Setup waits for a layout with a positive width and height because the
                        // load-by-id path sends the view's measured size as the canvas size. The
                        // listener then removes itself so setup runs only once.
                        drawingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                if (view.getWidth() > 0 && view.getHeight() > 0) {
                                    //remove layout change listener
                                    drawingView.removeOnLayoutChangeListener(this);

                                    //init work file
                                    if (savedState == null) {
                                        final Intent intent = getIntent();
                                        // -1 means the intent names no stored file, so a new
                                        // in-memory file is made. Its canvas size comes from the
                                        // extras, or 720 x 720 if they are missing.
                                        int workFileId = intent.getIntExtra("EXTRA_WORK_FILE_ID", -1);
                                        if (workFileId == -1) {
                                            //create new work file
                                            int canvasWidth = intent.getIntExtra("EXTRA_CANVAS_WIDTH", 720);
                                            int canvasHeight = intent.getIntExtra("EXTRA_CANVAS_HEIGHT", 720);
                                            // The name starts with "temp" followed by the current
                                            // millisecond count. The exit dialog still asks for a
                                            // name because the new file has no positive id.
                                            final WorkFile workFile = new WorkFile("temp" + System.currentTimeMillis(), canvasWidth, canvasHeight);
                                            drawingView.setWorkFile(workFile);
                                        } else {
                                            //load from file
                                            RequestGetWorkFileDetail request = new RequestGetWorkFileDetail(EditPhotoMainActivity.this,
                                                    new IRequestListener() {
                                                        @Override
                                                        public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestID, int errorCode, String message) {
                                                            dismissLoading();
                                                            // The load failure only closes the spinner. No work
                                                            // file is set, so the handlers that need one keep
                                                            // returning early.
                                                            return false;
                                                        }

                                                        @Override
                                                        public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestID, AbstractResponse response) {
                                                            dismissLoading();
                                                            if (response != null) {
                                                                WorkFile workFile = ((ResponseGetWorkFileDetail) response).getWorkFile();
                                                                if (workFile != null) {
                                                                    drawingView.setWorkFile(workFile);
                                                                }

                                                            }
                                                        }
                                                    });

                                            // Registering the request through showLoading lets
                                            // onCancel recognise it, so cancelling this load
                                            // finishes the activity.
                                            request.setCanvasSize(view.getWidth(), view.getHeight());
                                            request.setId(workFileId);
                                            request.execute();
                                            showLoading(request);
                                        }
                                    } else {
                                        // The serialized work file is handed to
                                        // RequestRestoreState. The view receives the file that the
                                        // request returns, not this copy.
                                        WorkFile workFile = (WorkFile) savedState.getSerializable("SAVED_INSTANCE_STATE_WORK_FILE");
                                        RequestRestoreState request = new RequestRestoreState(EditPhotoMainActivity.this, new IRequestListener() {
                                            @Override
                                            public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestID, int errorCode, String message) {
                                                dismissLoading();
                                                // Clearing savedState on failure ends buffering, so
                                                // later results go straight to handleActivityResult.
                                                // Any result already buffered is dropped.
                                                savedState = null;
                                                return false;
                                            }

                                            @Override
                                            public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestID, AbstractResponse response) {
                                                dismissLoading();
                                                drawingView.setWorkFile(((RequestRestoreState) request).getWorkFile());
                                                //handle activity result
                                                Bundle bundle = savedState.getBundle("BUNDLE_KEY_BUNDLE");
                                                if (bundle != null) {
                                                    int requestCode = bundle.getInt("BUNDLE_KEY_REQUESTCODE", -1);
                                                    int resultCode = bundle.getInt("BUNDLE_KEY_RESULTCODE", -1);
                                                    Intent data = bundle.getParcelable("BUNDLE_KEY_DATA");
                                                    handleActivityResult(requestCode, resultCode, data);
                                                }
                                                // Cleared last, so any result that arrived during
                                                // the restore was buffered and replayed above rather
                                                // than lost.
                                                savedState = null;
                                            }
                                        });
                                        request.setWorkFile(workFile);
                                        request.execute();
                                        showLoading(request);
                                    }
                                }
                            }
                        });

                        //request layout
                        drawingView.requestLayout();
                    }

                    break;
                // For any status other than SUCCESS, the base callback handles it and the spinner
                // is closed. layoutListenerAdded stays false, so a later resume can try again.
                default:
                    super.onManagerConnected(status);
                    dismissLoading();
                    break;
            }
        }
    };

    @Override
    protected void onPermissionResult(boolean completed) {
        super.onPermissionResult(completed);
        if (completed) {
            initOpenCv();
        } else {
            ToastHelper.getInstance().showResource(R.string.not_allowed_permission_read_write_external_storage_toast);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (savedState != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("BUNDLE_KEY_REQUESTCODE", requestCode);
            bundle.putInt("BUNDLE_KEY_RESULTCODE", resultCode);
            bundle.putParcelable("BUNDLE_KEY_DATA", data);
            savedState.putBundle("BUNDLE_KEY_BUNDLE", bundle);
            return;
        }

        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);

        // Kept until the restore finishes. While it is non-null, results are buffered. A state
        // saved before any work file was set holds none to restore, so the intent is read instead.
        this.savedState = savedInstanceState != null && savedInstanceState.containsKey("SAVED_INSTANCE_STATE_WORK_FILE") ? savedInstanceState : null;

        // validate input param
        if (getIntent() == null) {
            finish();
        }

        // init views
        drawingView = findViewById(R.id.activity_edit_photo_editphotoview);

        ((CursorView) findViewById(R.id.activity_edit_photo_cursorview)).setEditDrawingView(drawingView);

        topMenu = findViewById(R.id.activity_edit_photo_top_menu);
        topMenu.setEditDrawingView(drawingView);
        topMenu.setOnActoinTopMenuListener(new TopMenu.OnTopMenuActionListener() {
            @Override
            public void onAddPhoto() {
                WorkFile workFile = drawingView.getWorkFile();
                if (workFile == null) {
                    return;
                }

                if (!drawingView.checkMemoryAvailable(0, null, 0, false, 0f)) {
                    return;
                }

                Intent intent = new Intent(EditPhotoMainActivity.this, ImageLoaderActvity.class);
                intent.putExtra("EXTRA_LOAD_IMAGE_TYPE", 1);

                // The crop is a square on the longer canvas side. For example, a 1080 x 720 canvas
                // asks for a 1080 x 1080 crop.
                int maxSize = Math.max(workFile.getCanvasWidth(), workFile.getCanvasHeight());
                intent.putExtra("EXTRA_CROP_WIDTH", maxSize);
                intent.putExtra("EXTRA_CROP_HEIGHT", maxSize);
                startActivityForResult(intent, REQUEST_CODE_LOAD_GALLERY_IMAGE);
            }

            @Override
            public void onAddCameraPhoto() {
                WorkFile workFile = drawingView.getWorkFile();
                if (workFile == null) {
                    return;
                }

                if (!drawingView.checkMemoryAvailable(0, null, 0, false, 0f)) {
                    return;
                }

                Intent intent = new Intent(EditPhotoMainActivity.this, ImageLoaderActvity.class);
                intent.putExtra("EXTRA_LOAD_IMAGE_TYPE", 0);

                int maxSize = Math.max(workFile.getCanvasWidth(), workFile.getCanvasHeight());
                intent.putExtra("EXTRA_CROP_WIDTH", maxSize);
                intent.putExtra("EXTRA_CROP_HEIGHT", maxSize);
                startActivityForResult(intent, REQUEST_CODE_LOAD_CAMERA_IMAGE);
            }

            @Override
            public void onAddLibraryImage() {
                Intent intent = new Intent(EditPhotoMainActivity.this, LibraryListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_LOAD_LIBRAY_ITEM);
            }
        });

        bottomMenu = findViewById(R.id.activity_edit_photo_bottom_menu);
        bottomMenu.setEditDrawingView(drawingView);
        bottomMenu.setOnActoinBottomMenuListener(new BottomMenu.BottomMenuActionListener() {
            @Override
            public void onBackgroundFromGallery() {
                WorkFile workFile = drawingView.getWorkFile();
                if (workFile == null) {
                    return;
                }

                Intent intent = new Intent(EditPhotoMainActivity.this, ImageLoaderActvity.class);
                intent.putExtra("EXTRA_LOAD_IMAGE_TYPE", 1);
                intent.putExtra("EXTRA_CROP_WIDTH", workFile.getCanvasWidth());
                intent.putExtra("EXTRA_CROP_HEIGHT", workFile.getCanvasHeight());
                intent.putExtra("EXTRA_FIX_ASPECT_RATIO", true);
                EditPhotoMainActivity.this.startActivityForResult(intent, REQUEST_CODE_LOAD_REPLACE_BACKGROUND_FROM_GALLERY);
            }

            @Override
            public void onBackgroundFromCamera() {
                WorkFile workFile = drawingView.getWorkFile();
                if (workFile == null) {
                    return;
                }

                Intent intent = new Intent(EditPhotoMainActivity.this, ImageLoaderActvity.class);
                intent.putExtra("EXTRA_LOAD_IMAGE_TYPE", 0);
                intent.putExtra("EXTRA_CROP_WIDTH", workFile.getCanvasWidth());
                intent.putExtra("EXTRA_CROP_HEIGHT", workFile.getCanvasHeight());
                intent.putExtra("EXTRA_FIX_ASPECT_RATIO", true);
                startActivityForResult(intent, REQUEST_CODE_LOAD_REPLACE_BACKGROUND_FROM_CAMERA);
            }
        });

        adView = findViewById(R.id.activity_edit_photo_adView);
        adView.loadAd(new AdRequest.Builder().build());
        // The exit dialog is built once here and only shown later from onBackPressed.
        buildExitDialog();

        //register file edited receiver
        IntentFilter filters = new IntentFilter("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED");
        // One receiver handles both actions. It is registered here for the life of the activity
        // and unregistered in onDestroy.
        filters.addAction("OUT_OF_MEMORY_NOTI_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(fileReceiver, filters);
    }

    /**
     * Opens a loading dialog with no cancel listener, then starts OpenCV. If initDebug loads the
     * bundled library, the callback runs at once on this thread with SUCCESS. Otherwise the async
     * loader calls it later. The callback closes the dialog in both paths.
     */
    private void initOpenCv() {
        //show loading
        showLoading((DialogInterface.OnCancelListener) null);

        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.2.0", this, openCvCallback);
        } else {
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Saves the drawing view's work file in the background. A duplicate error shows the request's
     * own message, and any other error shows a generic failure toast. The editor stays open on
     * failure, so the user can retry or rename. On success the activity finishes.
     */
    private void saveWorkFile() {
        RequestSaveWorkFile request = new RequestSaveWorkFile(this, new IRequestListener() {
            @Override
            public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestID, int errorCode, String message) {
                dismissLoading();
                if (errorCode == RequestDefinition.ErrorCode.C_DUPLICATE) {
                    ToastHelper.getInstance().showText(message);
                } else {
                    ToastHelper.getInstance().showResource(R.string.fail_to_save_work_file);
                }

                return true;
            }

            @Override
            public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestID, AbstractResponse response) {
                dismissLoading();
                ToastHelper.getInstance().showResource(R.string.success_to_save_work_file);
                finish();
            }
        });

        request.setEditDrawingView(
                drawingView);
        request.execute();

        showLoadingCancelable(request, false);
    }

    /**
     * Builds the exit dialog. Cancel only closes it. The neutral button leaves without saving. The
     * positive button saves, and asks for a name first if the file has no positive id.
     */
    private void buildExitDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.popup_save_and_exit, null);
        popupAdView = dialogView.findViewById(R.id.popup_save_and_exit_adView);
        TextView tvMessage = dialogView.findViewById(R.id.popup_save_and_exit_tv_message);
        tvMessage.setText(R.string.check_exit);
        popupAdView.loadAd(new AdRequest.Builder().build());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setNeutralButton(R.string.exit_without_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls the superclass directly, because this class's onBackPressed would show the
                // dialog again while the file is still marked as edited.
                EditPhotoMainActivity.super.onBackPressed();
            }
        });
        builder.setPositiveButton(R.string.exit_with_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final WorkFile workFile = drawingView.getWorkFile();
                if (workFile != null) {
                    // A work file whose id is not positive is treated as never stored, so it must
                    // be named before saveWorkFile runs.
                    if (workFile.getId() <= 0) {
                        // The name dialog is created once. Its listener names the view's work
                        // file of the moment it is confirmed.
                        if (nameDialog == null) {
                            nameDialog = new FileNameDialog(EditPhotoMainActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        String fileName = nameDialog.getText();
                                        drawingView.getWorkFile().setName(fileName);
                                        saveWorkFile();
                                    }
                                }
                            });
                        }

                        // Stops a second tap from showing the same name dialog twice.
                        if (!nameDialog.isShown()) {
                            nameDialog.show();
                        }
                    } else {
                        //save work file
                        saveWorkFile();
                    }
                }
            }
        });
        exitDialog = builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        WorkFile workFile = drawingView.getWorkFile();
        if (workFile != null) {
            outState.putSerializable("SAVED_INSTANCE_STATE_WORK_FILE", workFile);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null && (cancelListener instanceof RequestGetWorkFileDetail || cancelListener instanceof RequestRestoreState)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PreferenceHelper.getInstance(this).getBoolean("PREF_KEY_SHOWN_SIMPLE_GUIDE")) {
            Intent guideIntent = new Intent(this, GuideActivity.class);
            startActivity(guideIntent);
            PreferenceHelper.getInstance(this).putBoolean("PREF_KEY_SHOWN_SIMPLE_GUIDE", true);
            return;
        }

        // This runs on every resume, and each time it shows a loading dialog. The
        // layoutListenerAdded flag keeps the work file from being set up again.
        if (checkAndRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            initOpenCv();
        }
    }

    @Override
    public void onBackPressed() {
        if (topMenu.handleBackPressed()) {
            return;
        }
        if (bottomMenu.dismissSubMenu()) {
            return;
        }

        //check work file edited
        WorkFile workFile = drawingView.getWorkFile();
        if (workFile != null && workFile.isEditedFile()) {
            if (exitDialog != null && !exitDialog.isShowing()) {
                exitDialog.show();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fileReceiver);
        }

        if (adView != null) {
            adView.destroy();
        }

        if (popupAdView != null) {
            popupAdView.destroy();
        }
    }

    /**
     * The edited action marks the current work file, so the next back press shows the exit dialog.
     * The out-of-memory action shows the sender's message in one reused dialog.
     */
    private BroadcastReceiver fileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED")) {
                    WorkFile workFile = drawingView.getWorkFile();
                    if (workFile != null) {
                        workFile.setIsEditedFile(true);
                    }
                } else if (action.equals("OUT_OF_MEMORY_NOTI_ACTION")) {
                    String message = intent.getStringExtra("OUT_OF_MEMORY_NOTI_MSG");
                    //show out memory dialog
                    if (outOfMemoryDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditPhotoMainActivity.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.confirm, null);
                        outOfMemoryDialog = builder.show();
                    } else {
                        outOfMemoryDialog.setMessage(message);
                    }

                    // builder.show() already shows the dialog the first time. This check re-shows
                    // a reused dialog that the user dismissed earlier.
                    if (!outOfMemoryDialog.isShowing()) {
                        outOfMemoryDialog.show();
                    }
                }
            }
        }
    };
}
