package com.miratia.peam.ui.editphoto;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import static com.miratia.peam.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the editor as the home screen leaves it after the first launch (memory probe stored, simple
 * guide seen, storage permission granted) and drives its top menus.
 */
public final class EditorTestSupport {

    private EditorTestSupport() {
    }

    /** Stores what the first launch leaves behind and grants the storage permission. */
    public static void firstLaunchDone() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        // As RequestCheckCreatableImageCount stores it on a large heap.
        prefs.putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 400);
        prefs.putBoolean("PREF_KEY_SHOWN_SIMPLE_GUIDE", true);
        prefs.putBoolean("PREF_KEY_SHOW_OUT_OF_AREA_GUIDE", true);
        prefs.putInt("PREF_KEY_SETTING_KALMAN_FILTER_LEVEL", 0);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots it parsed once per process; each test has new directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static Intent newWorkIntent(int width, int height) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPhotoMainActivity.class);
        intent.putExtra("EXTRA_CANVAS_WIDTH", width);
        intent.putExtra("EXTRA_CANVAS_HEIGHT", height);
        return intent;
    }

    /** Opens the editor on a new canvas of the given size. */
    public static EditPhotoMainActivity openEditor(int width, int height) throws Exception {
        firstLaunchDone();
        return openEditor(newWorkIntent(width, height));
    }

    /** Opens the editor with the given intent and waits for its work file. */
    public static EditPhotoMainActivity openEditor(Intent intent) throws Exception {
        return editorController(intent).get();
    }

    public static ActivityController<EditPhotoMainActivity> editorController(Intent intent) throws Exception {
        ActivityController<EditPhotoMainActivity> controller = Robolectric.buildActivity(EditPhotoMainActivity.class, intent).setup();
        final EditPhotoMainActivity activity = controller.get();
        waitFor(() -> drawingView(activity).getWorkFile() != null);
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static EditDrawingView drawingView(Activity activity) {
        return (EditDrawingView) activity.findViewById(R.id.activity_edit_photo_editphotoview);
    }

    /** Taps a top-menu button and then the entry at position of the list it drops down. */
    public static void chooseMenu(Activity activity, int buttonId, int position) {
        activity.findViewById(buttonId).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.view_list_menu_lv);
        list.performItemClick(null, position, position);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Writes a one-colour PNG. */
    public static File writePng(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            writePng(out, width, height, color);
        }
        return file;
    }

    public static void writePng(OutputStream out, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
}
