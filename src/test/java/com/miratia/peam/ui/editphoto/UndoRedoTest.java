/*
 * Drives the photo editor with Robolectric to check the top menu Undo and Redo buttons and their
 * counters, which follow the focused item's own history. mergeBlueIntoRed builds the start state
 * both tests share: a 300 by 300 red image with a 100 by 100 blue image merged onto it, which
 * leaves one undo step, and then a tap that focuses the red photo. click presses a button and
 * polls until the counters read the expected text and the latest dialog is hidden, so each
 * assertion after it sees the finished step.
 */
package com.miratia.peam.ui.editphoto;

import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.RED;
import static com.miratia.peam.ui.editphoto.EditorFixture.*;
import static org.junit.Assert.*;

/** Top menu Undo / Redo on the focused item, with their counters. */
@RunWith(RobolectricTestRunner.class)
public class UndoRedoTest extends TestSupport {

    /**
     * Set by mergeBlueIntoRed; red is the lower photo, whose editing bitmap is read after each
     * step to see what undo and redo changed.
     */
    private EditPhotoMainActivity activity;
    private EditDrawingView view;
    private DrawingItemPhoto red;

    /** The layer panel merges the upper photo into the one below. */
    private void merge() {
        // Accepts the check_merge prompt before closing the popup, so the merge of the upper photo
        // into the lower one runs while the panel is still open.
        openLayers(activity).findViewById(R.id.item_drawing_item_layer_list_btn_merge).performClick();
        confirm(R.string.check_merge);
        closePopup();
    }

    /** Merges a small blue photo into a large red one below it, then focuses the red one. */
    private void mergeBlueIntoRed() throws Exception {
        activity = open(600, 600);
        view = view(activity);
        red = (DrawingItemPhoto) addPhoto(activity, png("red", 300, 300, RED, RED));
        addPhoto(activity, png("blue", 100, 100, BLUE, BLUE));
        merge();
        // The tap at (180, 420) on the 600 by 600 canvas must land on the red photo, so the
        // counters shown are those of its history.
        tapCanvas(view, 180, 420);
        assertTrue(red.isFocused());
    }

    /**
     * Joins the two counter texts as undo/redo, for example "1/0" after a single merge; when both
     * are blank, as for a text item, the result is "/".
     */
    private String counts() {
        return ((TextView) activity.findViewById(R.id.activity_edit_photo_tv_undo_count)).getText() + "/"
                + ((TextView) activity.findViewById(R.id.activity_edit_photo_tv_redo_count)).getText();
    }

    private void click(int id, String countsAfter) throws Exception {
        activity.findViewById(id).performClick();
        // Waiting on the dialog as well as on the counters means the bitmap is read only after the
        // undo or redo work is done.
        waitFor(() -> countsAfter.equals(counts()) && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void undoAndRedoTheMergeOfTheFocusedPhoto() throws Exception {
        mergeBlueIntoRed();
        assertEquals("1/0", counts());
        // Pixel (150, 150) of the red photo is blue, so the merge painted the blue photo into the
        // red photo's own bitmap.
        assertEquals(BLUE, red.getEditingPhotoBitmap().getPixel(150, 150));

        click(R.id.activity_edit_photo_btn_undo, "0/1");
        assertEquals(RED, red.getEditingPhotoBitmap().getPixel(150, 150));
        // With nothing left to undo the Undo button is disabled, while the step just undone makes
        // Redo available.
        assertFalse(activity.findViewById(R.id.activity_edit_photo_btn_undo).isEnabled());
        assertTrue(activity.findViewById(R.id.activity_edit_photo_btn_redo).isEnabled());

        click(R.id.activity_edit_photo_btn_redo, "1/0");
        assertEquals(BLUE, red.getEditingPhotoBitmap().getPixel(150, 150));
        // A pixel near the left edge stays red, so redo brings back the merged region and leaves
        // the rest of the red bitmap as it was.
        assertEquals(RED, red.getEditingPhotoBitmap().getPixel(20, 150));
        assertFalse(activity.findViewById(R.id.activity_edit_photo_btn_redo).isEnabled());
    }

    @Test
    public void aNewEditDropsTheRedoAndTextShowsNoCounts() throws Exception {
        mergeBlueIntoRed();
        click(R.id.activity_edit_photo_btn_undo, "0/1");
        // Undo with nothing left to undo changes nothing.
        click(R.id.activity_edit_photo_btn_undo, "0/1");
        assertEquals(RED, red.getEditingPhotoBitmap().getPixel(150, 150));

        // A new merge after an undo empties the red photo's redo history, so the counters go back
        // to one undo and no redo.
        merge();
        assertEquals("1/0", counts());
        assertEquals(0, red.getRedoableCount());

        // Inserting a text item moves focus to it; for a text item both counters are blank and the
        // Undo button is disabled.
        AbstractDrawingItem text = view.insertDrawingItem("T", BLUE, 0, false, 0, 0, 1, 1f, 0, 0, 0,
                Float.MIN_VALUE, Float.MIN_VALUE, false, 0);
        assertTrue(text.isFocused());
        assertEquals("/", counts());
        assertFalse(activity.findViewById(R.id.activity_edit_photo_btn_undo).isEnabled());
    }
}
