/*
 * Robolectric tests for the editor's Save drop-down and its Back handling. Entry 0 saves the work
 * as a WorkFile row: the first save asks for a name, a later save updates the same row, and a save
 * is refused when the name is taken. Entry 1 exports the canvas to the album. rows() reads the
 * database back through its DAO, so the checks see what was stored rather than the editor's own
 * objects. Saving finishes asynchronously, so waitForToast polls for the success or error text and
 * then clears the toast, which keeps an earlier toast from satisfying a later wait.
 */
package com.miratia.peam.ui.editphoto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.miratia.peam.ui.editphoto.EditorTestSupport.drawingView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditorSaveTest extends TestSupport {

    private static List<WorkFile> rows() throws Exception {
        // Reads every stored row on each call, so a count taken after a save includes that save.
        return DababaseManager.getInstance(RuntimeEnvironment.getApplication()).getDao(WorkFile.class).queryForAll();
    }

    /** Puts a one-colour photo of the given size in the middle of the canvas. */
    private static void addPhoto(EditPhotoMainActivity editor, String name, int size, int color) throws Exception {
        File file = EditorTestSupport.writePng(new File(editor.getCacheDir(), name), size, size, color);
        // Adds the photo straight to the drawing view, bypassing the Add menu, with the arguments
        // that centre it on the canvas.
        drawingView(editor).addPhotoItem(file.getPath(), 0, 1f, 0, 0, 0f, Float.MIN_VALUE, Float.MIN_VALUE, false);
    }

    /** Types the name into the open name dialog and confirms it. */
    private static void enterName(String name) {
        AlertDialog dialog = (AlertDialog) EditorTestSupport.latestDialog();
        EditText field = dialog.findViewById(R.id.popup_work_file_name_et_name);
        // Clearing the field first checks that confirm is disabled on an empty name, before a
        // valid name enables it.
        field.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText(name);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitForToast(final int text) throws Exception {
        final String expected = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Without the reset, the next waitForToast with the same text would pass at once on this
        // toast.
        ShadowToast.reset();
    }

    @Test
    public void newWorkIsNamedSavedWithThumbnailUpdatedAndReopenedById() throws Exception {
        EditPhotoMainActivity editor = EditorTestSupport.openEditor(600, 400);
        addPhoto(editor, "red.png", 100, Color.RED);
        // Entry 0 is save. An unnamed work opens the name dialog first.
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_save, 0);
        enterName("Trip");
        waitForToast(R.string.success_to_save_work_file);

        List<WorkFile> rows = rows();
        assertEquals(1, rows.size());
        WorkFile row = rows.get(0);
        assertEquals("Trip", row.getName());
        assertEquals(600, row.getCanvasWidth());
        assertEquals(1, row.getDrawingItemList().size());
        Bitmap thumbnail = BitmapFactory.decodeFile(row.getThumbnailPath());
        // The thumbnail is half the canvas size: 600x400 becomes 300x200.
        assertEquals(300, thumbnail.getWidth());
        assertEquals(200, thumbnail.getHeight());
        // The 100-pixel red square is centred at canvas (300, 200), which is (150, 100) in the
        // half-size thumbnail.
        assertEquals(Color.RED, thumbnail.getPixel(150, 100));
        assertEquals(Color.TRANSPARENT, thumbnail.getPixel(20, 20));
        // Saving keeps the editor open; only save and exit finishes it.
        assertFalse(editor.isFinishing());

        // Saving again updates the same row without asking for a name.
        addPhoto(editor, "blue.png", 40, Color.BLUE);
        Dialog nameDialog = EditorTestSupport.latestDialog();
        // Dismissing the earlier name dialog means isShowing below could only be true again if the
        // second save reopened it.
        nameDialog.dismiss();
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_save, 0);
        waitForToast(R.string.success_to_save_work_file);
        assertFalse(nameDialog.isShowing());
        rows = rows();
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getDrawingItemList().size());
        // The second save writes over the same thumbnail file. The 40-pixel blue square now covers
        // the thumbnail's centre.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(row.getThumbnailPath()).getPixel(150, 100));

        // Opened by id, as the work list does, the saved work shows again.
        Intent open = new Intent(editor, EditPhotoMainActivity.class).putExtra("EXTRA_WORK_FILE_ID", row.getId());
        // The work is reopened from the stored row, as the work list opens it.
        EditPhotoMainActivity reopened = EditorTestSupport.openEditor(open);
        EditDrawingView view = drawingView(reopened);
        assertEquals("Trip", view.getWorkFile().getName());
        assertEquals(2, view.getDrawingItemList().size());
        Bitmap canvas = view.renderToBitmap();
        assertEquals(600, canvas.getWidth());
        assertEquals(Color.BLUE, canvas.getPixel(300, 200));
        // The blue square spans x 280 to 320 and the red one 250 to 350. So x 255 shows only red
        // and x 245 shows neither.
        assertEquals(Color.RED, canvas.getPixel(300 - 45, 200));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(300 - 55, 200));
    }

    @Test
    public void duplicateNameIsRefused() throws Exception {
        EditPhotoMainActivity first = EditorTestSupport.openEditor(500, 500);
        EditorTestSupport.chooseMenu(first, R.id.activity_edit_photo_btn_save, 0);
        enterName("Trip");
        waitForToast(R.string.success_to_save_work_file);

        EditPhotoMainActivity second = EditorTestSupport.openEditor(500, 500);
        addPhoto(second, "red.png", 100, Color.RED);
        // The background picture is moved into the work's folder only by a save that goes through.
        File picture = EditorTestSupport.writePng(BitmapFileUtils.getCacheFile("dir_temp", "background.png"), 10, 10, Color.BLUE);
        // A background taken from the temp folder is expected to be moved into the work's folder
        // only when a save completes.
        drawingView(second).setWorkFileBackground(picture.getPath());
        EditorTestSupport.chooseMenu(second, R.id.activity_edit_photo_btn_save, 0);
        enterName("Trip");
        // The name is already used by the first editor's work, so this save must be refused.
        waitForToast(R.string.duplicate_work_file_name);
        assertEquals(picture.getPath(), drawingView(second).getWorkFile().getBackgroundImagePath());
        // The refused save left the background path and the temp file unchanged.
        assertTrue(picture.exists());
        List<WorkFile> rows = rows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getDrawingItemList().isEmpty());
        // The single row is still the first, empty work, so its thumbnail centre at (125, 125) of
        // 250x250 is transparent.
        assertEquals(Color.TRANSPARENT, BitmapFactory.decodeFile(rows.get(0).getThumbnailPath()).getPixel(125, 125));
        // The refused work stays marked as edited, so Back will still offer to save it.
        assertTrue(drawingView(second).getWorkFile().isEditedFile());
    }

    /** A name dialog left open or cancelled names the work shown when it is confirmed. */
    @Test
    public void nameDialogNamesTheWorkShownWhenConfirmed() throws Exception {
        EditPhotoMainActivity editor = EditorTestSupport.openEditor(500, 500);
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_save, 0);
        // The cancelled name dialog must not save anything later, and a new dialog must bind to
        // the work shown at that time.
        EditorTestSupport.latestDialog().cancel();
        WorkFile other = new WorkFile("temp", 400, 400);
        drawingView(editor).setWorkFile(other);
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_save, 0);
        enterName("Other");
        waitForToast(R.string.success_to_save_work_file);
        assertEquals("Other", rows().get(0).getName());
        // Canvas width 400 shows that the confirmed name was applied to the work set after the
        // first dialog was cancelled.
        assertEquals(400, rows().get(0).getCanvasWidth());

        // So does the one of Back's save & exit.
        saveAndExit(editor, new WorkFile("temp", 300, 300));
        EditorTestSupport.latestDialog().cancel();
        saveAndExit(editor, new WorkFile("temp", 200, 200));
        enterName("Exit");
        waitForToast(R.string.success_to_save_work_file);
        assertEquals("Exit", rows().get(1).getName());
        assertEquals(200, rows().get(1).getCanvasWidth());
    }

    /** Shows the edited work and answers Back's dialog with save & exit. */
    private static void saveAndExit(EditPhotoMainActivity editor, WorkFile work) {
        drawingView(editor).setWorkFile(work);
        // The work is marked as edited so that Back asks whether to save rather than finishing at
        // once.
        work.setIsEditedFile(true);
        editor.onBackPressed();
        ((AlertDialog) EditorTestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorTestSupport.idle();
    }

    @Test
    public void canvasIsExportedToAlbum() throws Exception {
        EditPhotoMainActivity editor = EditorTestSupport.openEditor(400, 300);
        addPhoto(editor, "red.png", 100, Color.RED);
        // Entry 1 exports the canvas, after a confirmation that must show the save-to-album
        // question.
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_save, 1);
        AlertDialog ask = (AlertDialog) EditorTestSupport.latestDialog();
        assertEquals(editor.getString(R.string.check_save_to_album), EditorTestSupport.dialogMessage(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast text is the path of the exported file, which the next lines check and decode.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        File saved = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(BitmapFileUtils.IMAGE_DIR, saved.getParent());
        assertTrue(BitmapFileUtils.IMAGE_DIR.endsWith(File.separator + "FunnyP"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The export is full canvas size, 400x300, not the half-size thumbnail.
        assertEquals(400, picture.getWidth());
        assertEquals(300, picture.getHeight());
        assertEquals(Color.RED, picture.getPixel(200, 150));
        // The red square spans x 150 to 250, so (100, 150) lies outside it.
        assertEquals(Color.TRANSPARENT, picture.getPixel(100, 150));
    }

    @Test
    public void backOnEditedWorkOffersExitWithOrWithoutSaving() throws Exception {
        EditPhotoMainActivity unedited = EditorTestSupport.openEditor(500, 500);
        // A work that has not been edited finishes on Back without any dialog.
        unedited.onBackPressed();
        assertTrue(unedited.isFinishing());

        EditPhotoMainActivity discarded = EditorTestSupport.openEditor(500, 500);
        addPhoto(discarded, "red.png", 100, Color.RED);
        // The posted work from the add runs before Back, so the work counts as edited.
        EditorTestSupport.idle();
        discarded.onBackPressed();
        AlertDialog exit = (AlertDialog) EditorTestSupport.latestDialog();
        assertTrue(exit.isShowing());
        // The neutral button exits without saving, which leaves the table empty.
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditorTestSupport.idle();
        assertTrue(discarded.isFinishing());
        assertTrue(rows().isEmpty());

        EditPhotoMainActivity kept = EditorTestSupport.openEditor(500, 500);
        addPhoto(kept, "red.png", 100, Color.RED);
        EditorTestSupport.idle();
        kept.onBackPressed();
        exit = (AlertDialog) EditorTestSupport.latestDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorTestSupport.idle();
        // The positive button saves and exits. For an unnamed work it first opens the name dialog,
        // which replaces the exit dialog.
        assertNotEquals(exit, EditorTestSupport.latestDialog());
        enterName("Kept");
        waitForToast(R.string.success_to_save_work_file);
        // The editor finishes only after the named save succeeds.
        assertTrue(kept.isFinishing());
        assertEquals("Kept", rows().get(0).getName());
        assertEquals(1, rows().get(0).getDrawingItemList().size());
    }
}
