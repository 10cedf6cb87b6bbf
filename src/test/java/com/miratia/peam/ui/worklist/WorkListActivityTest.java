/*
 * Tests the saved works list: loading, thumbnails, opening a work, deleting in select-all and
 * single-choice modes, and recovery from a failed table creation. saveWork builds a laid-out
 * EditDrawingView holding a 600 by 400 WorkFile with a red background and runs the editor's
 * RequestSaveWorkFile on it, so rows and thumbnail files come from the app's own save path.
 * openList starts WorkListActivity and waits until its loading dialog is gone and the grid holds
 * the expected number of cells. The deletion tests then check the grid, the files and the database
 * rows left behind.
 */
package com.miratia.peam.ui.worklist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.request.RequestSaveWorkFile;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.commonui.TitleView;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.FileUtils;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.main.actiity.MainActivity;
import com.miratia.peam.ui.worklist.activity.WorkListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkListActivityTest extends TestSupport {

    /** Saves a work through the editor's own save request, as the editor does; returns it. */
    private static WorkFile saveWork(String name, String backgroundPath) throws Exception {
        // Polls the listener's done field, so the save request has finished before the work is
        // returned to the caller.
        Done done = new Done();
        WorkFile work = saveWork(name, backgroundPath, done);
        waitFor(() -> done.done);
        return work;
    }

    private static WorkFile saveWork(String name, String backgroundPath, IRequestListener listener) {
        Context app = RuntimeEnvironment.getApplication();
        EditDrawingView view = new EditDrawingView(app, null);
        // Laid out as in the editor, so the item dimensions stay those of a real screen.
        view.layout(0, 0, 600, 400);
        view.setWorkFile(new WorkFile(name, 600, 400));
        // The colour background is always set; a path given afterwards sets an image background,
        // whose file the delete test later expects to be removed.
        view.setWorkFileBackground(Color.RED);
        if (backgroundPath != null) view.setWorkFileBackground(backgroundPath);
        RequestSaveWorkFile request = new RequestSaveWorkFile(app, listener);
        request.setEditDrawingView(view);
        request.execute();
        // Callers read this WorkFile after the save ends for its id, save time and file paths.
        return view.getWorkFile();
    }

    /** A table that cannot be created on the first open is created on the next one. */
    @Test
    public void aFailedTableCreationIsTriedAgainOnTheNextOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A view named WorkFile takes the table's name, so creating the table fails on the first
        // save.
        SQLiteDatabase db = app.openOrCreateDatabase("peam_info.db", 0, null);
        db.execSQL("CREATE VIEW WorkFile AS SELECT 1");
        db.close();
        int[] failures = new int[1];
        saveWork("Sunset", null, new Done() {
            @Override
            public boolean onFail(AbstractRequest r, RequestDefinition.REQUEST_ID id, int code, String msg) {
                // Counting inside onFail lets the test wait for exactly one failure.
                return ++failures[0] > 0;
            }
        });
        waitFor(() -> failures[0] == 1);
        db = app.openOrCreateDatabase("peam_info.db", 0, null);
        // With the view dropped, the next save must create the table again and gets a positive id,
        // which shows the creation was retried.
        db.execSQL("DROP VIEW WorkFile");
        db.close();
        assertTrue(saveWork("Sunset", null).getId() > 0);
    }

    @Test
    public void savedWorkShowsAndATapOpensItInTheEditor() throws Exception {
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 8);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        WorkFile work = saveWork("Sunset", null);
        assertTrue(work.getId() > 0);

        home.findViewById(R.id.activity_main_btn_work_list).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The list is started for a result under request code 100, and the result is sent back
        // under that same intent.
        assertEquals(100, started.requestCode);
        assertEquals(WorkListActivity.class.getName(), started.intent.getComponent().getClassName());
        final WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class, started.intent).setup().get();
        final GridView grid = list.findViewById(R.id.activity_worklist_list_gv);
        // The thumbnail loads after its cell appears, so the wait also needs the drawable set
        // before the cell is read.
        waitFor(() -> grid.getChildCount() == 1
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.item_work_file_iv_thumbnail)).getDrawable() != null);
        android.view.View cell = grid.getChildAt(0);
        assertEquals("Sunset", ((TextView) cell.findViewById(R.id.item_work_file_tv_name)).getText().toString());
        // The date text uses the pattern yyyy.MM.dd HH:mm in the default time zone, formatted from
        // the work's save time.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(work.getTime())),
                ((TextView) cell.findViewById(R.id.item_work_file_tv_date)).getText().toString());
        assertEquals("(600x400)", ((TextView) cell.findViewById(R.id.item_work_file_tv_resolution)).getText().toString());
        Drawable thumb = ((ImageView) cell.findViewById(R.id.item_work_file_iv_thumbnail)).getDrawable();
        // The drawable is drawn into a bitmap of its own size so its centre pixel can be compared
        // with the red background.
        Bitmap shown = Bitmap.createBitmap(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        thumb.setBounds(0, 0, shown.getWidth(), shown.getHeight());
        thumb.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertTrue(new File(work.getThumbnailPath()).isFile());

        // Outside delete mode a tap finishes the list with RESULT_OK; the result intent is handed
        // to the home screen by hand, which then starts the editor with the tapped work's id.
        grid.performItemClick(cell, 0, grid.getItemIdAtPosition(0));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(EditPhotoMainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(work.getId(), editor.getIntExtra("EXTRA_WORK_FILE_ID", -1));
    }

    private static GridView grid(Activity list) {
        return list.findViewById(R.id.activity_worklist_list_gv);
    }

    /** Loads the list and waits until the loading is gone and the grid shows n cells. */
    private static WorkListActivity openList(final int n) throws Exception {
        final WorkListActivity list = Robolectric.setupActivity(WorkListActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && grid(list).getChildCount() == n);
        return list;
    }

    @Test
    public void selectAllDeletesTheCheckedWorksWithTheirFiles() throws Exception {
        // The background file in dir_temp becomes the first work's image background, so the delete
        // can be checked to remove it as well.
        File background = new File(FileUtils.getFilesRoot(RuntimeEnvironment.getApplication()), "dir_temp/bg");
        background.getParentFile().mkdirs();
        assertTrue(background.createNewFile());
        WorkFile first = saveWork("One", background.getPath());
        WorkFile second = saveWork("Two", null);
        assertTrue(new File(first.getBackgroundImagePath()).isFile());
        WorkListActivity list = openList(2);
        TitleView title = list.findViewById(R.id.activity_worklist_titleview);
        Button delete = list.findViewById(R.id.activity_worklist_list_btn_del);

        // The right title button enters delete mode: the title changes, the delete area appears,
        // and Delete stays disabled until a cell is checked.
        title.findViewById(R.id.view_title_btn_right).performClick();
        assertEquals("Select to delete", ((TextView) title.findViewById(R.id.view_title_tv_title)).getText().toString());
        assertTrue(list.findViewById(R.id.activity_worklist_list_area_delete).isShown());
        assertFalse(delete.isEnabled());
        // In delete mode the left title button checks all cells, here both.
        title.findViewById(R.id.view_title_btn_left).performClick();
        assertTrue(title.isLeftChecked());
        assertEquals(2, grid(list).getCheckedItemCount());
        // Idling lets the grid redraw, so each cell's checkbox is shown and reflects the checked
        // state.
        ShadowLooper.idleMainLooper();
        CheckBox box = grid(list).getChildAt(1).findViewById(R.id.item_work_file_checkbox);
        assertTrue(box.isShown() && box.isChecked());
        assertTrue(delete.isEnabled());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After deletion the empty view replaces the grid, the delete mode button is disabled, and
        // the thumbnails, background image and every row are gone.
        waitFor(() -> list.findViewById(R.id.activity_work_list_view_empty).isShown());

        assertFalse(grid(list).isShown());
        assertFalse(title.findViewById(R.id.view_title_btn_right).isEnabled());
        assertFalse(new File(first.getThumbnailPath()).exists());
        assertFalse(new File(second.getThumbnailPath()).exists());
        assertFalse(new File(first.getBackgroundImagePath()).exists());
        assertTrue(DababaseManager.getInstance(RuntimeEnvironment.getApplication()).getDao(WorkFile.class).queryForAll().isEmpty());
        assertFalse(list.isFinishing());
    }

    @Test
    public void newWorkFromTheListOpensTheEditorAndClosesTheList() throws Exception {
        // With no works the empty view shows; its new work button opens the size dialog, whose
        // default 720 by 720 goes to the editor while the list closes.
        WorkListActivity list = openList(0);
        assertTrue(list.findViewById(R.id.activity_work_list_view_empty).isShown());
        list.findViewById(R.id.activity_work_list_btn_new_work).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(EditPhotoMainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(720, editor.getIntExtra("EXTRA_CANVAS_WIDTH", 0));
        assertEquals(720, editor.getIntExtra("EXTRA_CANVAS_HEIGHT", 0));
        assertTrue(list.isFinishing());
    }

    @Test
    public void choiceModeDeletesOnlyTheTappedWorkAndBackLeavesIt() throws Exception {
        WorkFile kept = saveWork("Kept", null);
        // The short sleep gives the two works different save times, which the newest-first order
        // of the list depends on.
        Thread.sleep(5);
        WorkFile gone = saveWork("Gone", null);
        final WorkListActivity list = openList(2);
        TitleView title = list.findViewById(R.id.activity_worklist_titleview);
        Button delete = list.findViewById(R.id.activity_worklist_list_btn_del);
        // newest first: "Gone" is at position 0
        assertEquals("Gone", ((TextView) grid(list).getChildAt(0).findViewById(R.id.item_work_file_tv_name)).getText().toString());

        title.findViewById(R.id.view_title_btn_right).performClick();
        // Back in delete mode leaves the mode and restores the title instead of closing the list.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertFalse(list.findViewById(R.id.activity_worklist_list_area_delete).isShown());
        assertEquals("Work list", ((TextView) title.findViewById(R.id.view_title_tv_title)).getText().toString());

        title.findViewById(R.id.view_title_btn_right).performClick();
        // In delete mode a tap checks the cell instead of opening the work; one checked cell of
        // two leaves select-all unchecked.
        grid(list).performItemClick(grid(list).getChildAt(0), 0, grid(list).getItemIdAtPosition(0));
        assertFalse(list.isFinishing());
        assertFalse(title.isLeftChecked());
        assertTrue(delete.isEnabled());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && grid(list).getChildCount() == 1);

        assertEquals("Kept", ((TextView) grid(list).getChildAt(0).findViewById(R.id.item_work_file_tv_name)).getText().toString());
        assertTrue(new File(kept.getThumbnailPath()).isFile());
        assertFalse(new File(gone.getThumbnailPath()).exists());
        // Outside delete mode back closes the list.
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void cancellingTheLoadingClosesTheList() {
        WorkListActivity list = Robolectric.setupActivity(WorkListActivity.class);
        // Cancelling the loading dialog before the list has loaded finishes the activity.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
    }
}
