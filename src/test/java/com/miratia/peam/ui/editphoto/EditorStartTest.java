/*
 * Drives the photo editor's start-up under Robolectric: a new work begun from the home screen's
 * resolution dialog, the one-time simple guide, each outcome of the storage-permission request,
 * restoring after recreation, and the out-of-memory notice. Each test first stores the
 * first-launch preferences and grants storage through EditorTestSupport, then builds the editor
 * from an intent that carries the canvas size. A non-null work file on the drawing view marks that
 * the canvas is ready, so tests poll for it with waitFor instead of assuming setup has finished.
 * The preference helper outlives each test, which is why the out-of-memory test puts its count
 * back.
 */
package com.miratia.peam.ui.editphoto;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;
import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.activity.GuideActivity;
import com.miratia.peam.ui.main.actiity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.miratia.peam.ui.editphoto.EditorTestSupport.drawingView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends TestSupport for waitFor, which polls a condition until it holds; the editor may finish
 * building its work file after setup returns.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorStartTest extends TestSupport {

    @Test
    public void newWorkFromHomeShowsGuideOnceThenBlankCanvasOfChosenSize() throws Exception {
        EditorTestSupport.firstLaunchDone();
        // firstLaunchDone marks the simple guide as seen, so the flag is cleared again here to
        // make this editor the first one to show it.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putBoolean("PREF_KEY_SHOWN_SIMPLE_GUIDE", false);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The new-work button opens the resolution dialog, which is then the latest dialog.
        home.findViewById(R.id.activity_main_btn_new_work).performClick();
        AlertDialog resolution = (AlertDialog) EditorTestSupport.latestDialog();
        ((SeekBar) resolution.findViewById(R.id.view_select_resolution_sb_width)).setProgress(300);
        resolution.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the positive button's handling start the editor before the
        // started intent is read.
        EditorTestSupport.idle();
        // The intent home sent is reused to build the editor, so the canvas size arrives exactly
        // as it would from the home screen.
        Intent intent = shadowOf(home).getNextStartedActivity();

        ActivityController<EditPhotoMainActivity> controller = Robolectric.buildActivity(EditPhotoMainActivity.class, intent).setup();
        EditPhotoMainActivity editor = controller.get();
        // With the guide flag cleared, the editor starts the guide on its first setup instead of
        // building a canvas.
        assertEquals(GuideActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        EditorTestSupport.idle();
        // Even after idling, no work file exists while the guide is up.
        assertNull(drawingView(editor).getWorkFile());

        // Back from the guide: the editor sets up its canvas, and the guide is not shown again.
        controller.pause().resume();
        // Pausing and resuming acts as the return from the guide; only then does the editor build
        // its canvas.
        waitFor(() -> drawingView(editor).getWorkFile() != null);
        // The guide flag is now set, so nothing else is started.
        assertNull(shadowOf(editor).getNextStartedActivity());
        WorkFile workFile = drawingView(editor).getWorkFile();
        assertEquals(800, workFile.getCanvasWidth());
        assertEquals(720, workFile.getCanvasHeight());
        assertTrue(workFile.getDrawingItemList().isEmpty());
        Bitmap canvas = drawingView(editor).renderToBitmap();
        assertEquals(800, canvas.getWidth());
        // The centre of the 800 by 720 canvas, at (400, 360), is transparent because a new work
        // has no items yet.
        assertEquals(Color.TRANSPARENT, canvas.getPixel(400, 360));
        assertTrue(editor.findViewById(R.id.activity_edit_photo_adView) instanceof AdView);
        // The banner ad is laid out and visible once the canvas is up.
        assertTrue(editor.findViewById(R.id.activity_edit_photo_adView).isShown());
    }

    @Test
    public void storagePermissionGrantedStartsEditorRefusedClosesIt() throws Exception {
        EditorTestSupport.firstLaunchDone();
        // Undoes the grant from firstLaunchDone so the editor has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        final EditPhotoMainActivity granted = Robolectric.buildActivity(EditPhotoMainActivity.class,
                EditorTestSupport.newWorkIntent(600, 500)).setup().get();
        // Setup asks for storage with request code 500, the code each result below must carry.
        assertEquals(500, shadowOf(granted).getLastRequestedPermission().requestCode);
        // The shadow is granted before the result is delivered, so any later permission check in
        // the editor agrees with that result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        granted.onRequestPermissionsResult(500, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the editor build its 600-wide canvas.
        waitFor(() -> drawingView(granted).getWorkFile() != null);
        assertEquals(600, drawingView(granted).getWorkFile().getCanvasWidth());

        // Denied again so the next editor also has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        EditPhotoMainActivity refused = Robolectric.buildActivity(EditPhotoMainActivity.class,
                EditorTestSupport.newWorkIntent(600, 500)).setup().get();
        refused.onRequestPermissionsResult(500, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result closes the editor and explains why in a toast.
        assertTrue(refused.isFinishing());
        assertEquals(refused.getString(R.string.not_allowed_permission_read_write_external_storage_toast), ShadowToast.getTextOfLatestToast());

        // Once refused, the rationale is shown; dismissing it closes the editor too.
        shadowOf(refused.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        // With the rationale flag set for storage, setup shows the explanation dialog that holds
        // the message checked next.
        EditPhotoMainActivity explained = Robolectric.buildActivity(EditPhotoMainActivity.class,
                EditorTestSupport.newWorkIntent(600, 500)).setup().get();
        Dialog rationale = EditorTestSupport.latestDialog();
        assertEquals(explained.getString(R.string.not_allowed_permission_read_write_external_storage), EditorTestSupport.dialogMessage(rationale));
        // Cancelling, as Back or a tap outside would, counts as dismissing; idling runs its
        // listener.
        rationale.cancel();
        EditorTestSupport.idle();
        assertTrue(explained.isFinishing());
    }

    @Test
    public void recreatedEditorRestoresItsItemsAndAppliesResultThatArrivedMeanwhile() throws Exception {
        EditorTestSupport.firstLaunchDone();
        // editorController waits for the work file, so the first editor is complete before
        // anything is added.
        ActivityController<EditPhotoMainActivity> controller = EditorTestSupport.editorController(EditorTestSupport.newWorkIntent(600, 400));
        EditPhotoMainActivity editor = controller.get();
        // A 100-pixel red square and a 40-pixel blue square, written to the cache directory so
        // their paths outlive the recreation.
        File red = EditorTestSupport.writePng(new File(editor.getCacheDir(), "red.png"), 100, 100, Color.RED);
        File blue = EditorTestSupport.writePng(new File(editor.getCacheDir(), "blue.png"), 40, 40, Color.BLUE);
        // The red photo goes into the first editor, so it can reach the recreated one only through
        // the saved state.
        drawingView(editor).addPhotoItem(red.getPath(), 0, 1f, 0, 0, 0f, Float.MIN_VALUE, Float.MIN_VALUE, false);

        // recreate saves state, destroys the activity and creates a new one from that state.
        final EditPhotoMainActivity recreated = controller.recreate().get();
        // A gallery result arriving before the restore has finished is kept and applied after it.
        shadowOf(recreated).callOnActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT_IMAGE_PATH", blue.getPath()));
        waitFor(() -> drawingView(recreated).getWorkFile() != null);
        EditDrawingView view = drawingView(recreated);
        // Two items: the restored red photo and the blue one from the gallery result.
        assertEquals(2, view.getDrawingItemList().size());
        Bitmap canvas = view.renderToBitmap();
        // The checks expect both photos centred at (300, 200) on the 600 by 400 canvas: the
        // 40-wide blue covers the centre, the 100-wide red reaches 50 pixels either side, so 45
        // left of centre is red and 55 left is past its edge and transparent.
        assertEquals(Color.BLUE, canvas.getPixel(300, 200));
        assertEquals(Color.RED, canvas.getPixel(300 - 45, 200));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(300 - 55, 200));
    }

    /** Recreated before it had set its work (as while a saved one loads), it opens the intent's. */
    @Test
    public void editorRecreatedBeforeItsWorkWasSetOpensTheIntentsWork() throws Exception {
        EditorTestSupport.firstLaunchDone();
        Intent intent = EditorTestSupport.newWorkIntent(600, 400);
        Bundle state = new Bundle();
        // Only create runs, so the state is saved before the editor has set its work file.
        Robolectric.buildActivity(EditPhotoMainActivity.class, intent).create().saveInstanceState(state);
        // The new editor restores from that state, which holds no work, and opens the intent's 600
        // by 400 canvas instead.
        final EditPhotoMainActivity recreated = Robolectric.buildActivity(EditPhotoMainActivity.class, intent).setup(state).get();
        waitFor(() -> drawingView(recreated).getWorkFile() != null);
        assertEquals(600, drawingView(recreated).getWorkFile().getCanvasWidth());
        assertEquals(400, drawingView(recreated).getWorkFile().getCanvasHeight());
    }

    @Test
    public void outOfMemoryNoticeShowsItsMessage() throws Exception {
        // openEditor runs firstLaunchDone itself and waits for the canvas.
        EditPhotoMainActivity editor = EditorTestSupport.openEditor(1200, 1200);
        // As the probe stores it on a small heap: a new photo no longer fits and is refused.
        PreferenceHelper.getInstance(editor).putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 10);
        // Picks the first entry of the add menu while the lowered count is stored.
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_add, 0);
        EditorTestSupport.idle();
        // The preference helper outlives the test.
        PreferenceHelper.getInstance(editor).putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 400);
        // Refused: no screen was started for the new photo.
        assertNull(shadowOf(editor).getNextStartedActivity());
        Dialog notice = EditorTestSupport.latestDialog();
        assertTrue(notice.isShowing());
        // The notice carries the photo-item message.
        assertEquals(editor.getString(R.string.out_of_memory_create_photo_item), EditorTestSupport.dialogMessage(notice));

        // A later notice reuses the dialog with its own message.
        notice.dismiss();
        // The editor also listens for this local broadcast; its message extra replaces the
        // dialog's text.
        android.support.v4.content.LocalBroadcastManager.getInstance(editor).sendBroadcast(
                new Intent("OUT_OF_MEMORY_NOTI_ACTION").putExtra("OUT_OF_MEMORY_NOTI_MSG", "low"));
        // LocalBroadcastManager delivers through the main looper, so idling is needed before the
        // dialog shows.
        EditorTestSupport.idle();
        // The same dialog instance shows again, now with the broadcast's message.
        assertTrue(notice.isShowing());
        assertEquals("low", EditorTestSupport.dialogMessage(notice));
    }
}
