/*
 * Tests the home screen: what happens at startup, the new-work size dialog, and how the work list
 * result is handled. home() stores a positive memory count before MainActivity starts, which the
 * tests treat as a later launch with no loading dialog. The startup test instead stores
 * Integer.MIN_VALUE and expects the loading dialog, a positive count afterwards and the temporary
 * folder removed. openNewWork and confirm share the path into the editor: the dialog sets width
 * and height, and its positive button starts EditPhotoMainActivity with them as extras.
 */
package com.miratia.peam.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.commonui.a.LoadingDialog;
import com.miratia.peam.framework.utils.FileUtils;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.main.actiity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * Preference key for the stored memory count; a positive value written here before start makes
     * the home screen skip its startup probe.
     */
    private static final String COUNT = "PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720";

    /** The home screen of a later launch: the memory count is already stored. */
    private static MainActivity home() {
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putInt(COUNT, 8);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static AlertDialog openNewWork(MainActivity home) {
        home.findViewById(R.id.activity_main_btn_new_work).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Intent confirm(MainActivity home, AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditPhotoMainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startShowsHomeClearsTempAndProbesMemory() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With Integer.MIN_VALUE stored the count counts as not measured, so startup runs the
        // probe behind a loading dialog.
        PreferenceHelper.getInstance(app).putInt(COUNT, Integer.MIN_VALUE);
        File temp = new File(FileUtils.getFilesRoot(app), "dir_temp");
        File left = new File(temp, "crop/left.png");
        // The file sits in a nested folder under dir_temp, so the check below proves startup
        // removes the whole temp folder and not only its top-level files.
        assertTrue(left.getParentFile().mkdirs() && left.createNewFile());

        final MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertTrue(home.findViewById(R.id.activity_main_btn_new_work).isShown());
        assertTrue(home.findViewById(R.id.activity_main_btn_work_list).isShown());
        assertTrue(home.findViewById(R.id.activity_main_btn_help).isShown());
        assertTrue(home.findViewById(R.id.activity_main_btn_app_info).isShown());
        // The first dialog shown is the probe's loading dialog; it cannot be cancelled, and
        // waitFor blocks until the probe hides it.
        final Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof LoadingDialog);
        assertFalse(shadowOf(loading).isCancelable());
        waitFor(() -> !loading.isShowing());

        // After the probe a positive count is stored, which is what lets later launches skip it.
        assertTrue(PreferenceHelper.getInstance(home).getInt(COUNT) > 0);
        assertFalse(temp.exists());
    }

    @Test
    public void newWorkOpensTheEditorAtTheChosenSize() {
        MainActivity home = home();
        assertNull("a later launch skips the memory probe", ShadowDialog.getLatestDialog());
        AlertDialog dialog = openNewWork(home);
        assertEquals("720px", text(dialog, R.id.view_select_resolution_tv_width));
        assertEquals("720px", text(dialog, R.id.view_select_resolution_tv_height));
        // Each plus or minus click moves a side by one pixel: two plus clicks take the width from
        // 720 to 722, one minus takes the height to 719.
        dialog.findViewById(R.id.view_select_resolution_btn_plus_width).performClick();
        dialog.findViewById(R.id.view_select_resolution_btn_plus_width).performClick();
        dialog.findViewById(R.id.view_select_resolution_btn_minus_height).performClick();
        assertEquals("722px", text(dialog, R.id.view_select_resolution_tv_width));
        assertEquals("719px", text(dialog, R.id.view_select_resolution_tv_height));

        Intent editor = confirm(home, dialog);
        assertEquals(722, editor.getIntExtra("EXTRA_CANVAS_WIDTH", 0));
        assertEquals(719, editor.getIntExtra("EXTRA_CANVAS_HEIGHT", 0));
        assertFalse(dialog.isShowing());
        // The same dialog instance reopens and keeps the last chosen width instead of going back
        // to 720.
        assertSame(dialog, openNewWork(home));
        assertEquals("722px", text(dialog, R.id.view_select_resolution_tv_width));
    }

    @Test
    public void resolutionStaysWithin500And1200AndRepeatsWhileHeld() {
        MainActivity home = home();
        AlertDialog dialog = openNewWork(home);
        ((SeekBar) dialog.findViewById(R.id.view_select_resolution_sb_width)).setProgress(0);
        ((SeekBar) dialog.findViewById(R.id.view_select_resolution_sb_height)).setProgress(700);
        // Height progress 700 shows 1200px and width progress 0 shows 500px; at those bounds the
        // minus and plus buttons leave the values unchanged.
        assertEquals("1200px", text(dialog, R.id.view_select_resolution_tv_height));
        dialog.findViewById(R.id.view_select_resolution_btn_minus_width).performClick();
        dialog.findViewById(R.id.view_select_resolution_btn_plus_height).performClick();
        assertEquals("500px", text(dialog, R.id.view_select_resolution_tv_width));
        assertEquals("1200px", text(dialog, R.id.view_select_resolution_tv_height));
        Intent editor = confirm(home, dialog);
        assertEquals(500, editor.getIntExtra("EXTRA_CANVAS_WIDTH", 0));
        assertEquals(1200, editor.getIntExtra("EXTRA_CANVAS_HEIGHT", 0));

        openNewWork(home);
        // openNewWork reuses the same dialog, so the earlier dialog reference still finds the plus
        // button.
        android.view.View plus = dialog.findViewById(R.id.view_select_resolution_btn_plus_width);
        plus.setPressed(true);
        // A long click while pressed starts repeated steps; after one second the width is expected
        // above 510, more than ten steps from 500.
        assertTrue(plus.performLongClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        plus.setPressed(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int held = Integer.parseInt(text(dialog, R.id.view_select_resolution_tv_width).replace("px", ""));
        assertTrue("steps while held: " + held, held > 510);
        // A further second after release leaves the width unchanged, so the repeats stop once the
        // button is no longer pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(held + "px", text(dialog, R.id.view_select_resolution_tv_width));
    }

    @Test
    public void workListResultOpensTheEditorOnlyWithAWorkId() {
        MainActivity home = home();
        home.findViewById(R.id.activity_main_btn_work_list).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        // A cancelled result and an OK result without a work id start nothing; only an id, here 3,
        // is passed to the editor as EXTRA_WORK_FILE_ID.
        shadowOf(home).receiveResult(list, Activity.RESULT_CANCELED, null);
        shadowOf(home).receiveResult(list, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(home).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT_WORK_FILE_ID", 3));
        assertEquals(3, shadowOf(home).getNextStartedActivity().getIntExtra("EXTRA_WORK_FILE_ID", -1));
    }
}
