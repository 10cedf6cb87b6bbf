/*
 * Robolectric tests of what the user can do to the focused item on a 600x600 work: finger
 * gestures, the transform sub-menu and its nudge pad, and the item's own buttons for flip, copy,
 * delete, text edit, library and album. The photo helper opens the activity and stores it and its
 * drawing view in the fields the other helpers read, so it runs first, except in the text test,
 * which sets both itself. Buttons are reached through press, and results are read from item
 * geometry, screen pixels, dialogs, toasts, the database and files.
 */
package com.miratia.peam.framework.editphoto.drawingitem;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.view.TransitionButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.RED;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem.ControlButton.*;
import static com.miratia.peam.ui.editphoto.EditorFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Actions on the focused item: gestures, the transform sub-menu and nudge pad, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest extends TestSupport {

    /**
     * Set by photo() or directly by a test before any helper uses them.
     */
    private EditPhotoMainActivity activity;
    private EditDrawingView view;

    /** A new 600x600 work with one 200x100 photo in its middle, focused. */
    private DrawingItemPhoto photo(int left, int right) throws Exception {
        activity = open(600, 600);
        view = view(activity);
        // left and right colour the png's two halves: the flip test reads the left half at screen
        // x 250 and the right at 350, the photo spanning 200..400.
        return (DrawingItemPhoto) addPhoto(activity, png("photo", 200, 100, left, right));
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Taps the item's control button of that type where the last frame drew it. */
    private void press(AbstractDrawingItem item, int type) {
        // Drawing a frame first makes mX and mY the button's current place; without it a button
        // moved by the last transform would be tapped where it used to be.
        screen(view);
        for (AbstractDrawingItem.ControlButton button : item.mControlBtnList) {
            if (button.mType == type) {
                tapCanvas(view, button.mX, button.mY);
                return;
            }
        }
        // Reached only if the item has no button of that type.
        fail("no button " + type);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static float degrees(AbstractDrawingItem item) {
        float[] m = new float[9];
        item.getDrawingMatrix().getValues(m);
        // atan2 of skew-Y over scale-X gives the angle whatever the uniform scale: at 30 degrees
        // and scale 1.136, m holds 0.568 and 0.984, and atan2 gives 30.
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    @Test
    public void gesturesMoveScaleAndRotateTheFocusedPhoto() throws Exception {
        DrawingItemPhoto item = photo(RED, RED);
        drag(view, 300, 300, 40, 0);
        // The drag is in screen pixels, so the left edge at 200 moves by 40 / unit canvas units.
        assertEquals(200 + 40 / unit(view), item.getTransformedRectangleArea().left, 0.01f);
        assertEquals(RED, pixel(view, 210 + 40 / unit(view), 300));

        // Two fingers spread from 200 to 250 px: the scale starts once past the slop, at 220 px.
        touch(view, ACTION_DOWN, 60, 150);
        touch(view, ACTION_POINTER_DOWN, 60, 150, 260, 150);
        for (int i = 1; i <= 5; i++) {
            // Each step widens the 200 px gap by 10: 210, 220, 230, 240, 250, so the scale is 250
            // / 220, about 1.136, and the 200 wide photo grows to about 227.
            touch(view, ACTION_MOVE, 60 - 5 * i, 150, 260 + 5 * i, 150);
        }
        touch(view, ACTION_POINTER_UP, 35, 150, 285, 150);
        touch(view, ACTION_UP, 35, 150);
        assertEquals(250f / 220f, item.getScale(), 0.001f);
        assertEquals(200 * 250f / 220f, item.getTransformedRectangleArea().width(), 0.5f);

        // Two fingers turned clockwise by 30 degrees turn the photo with them.
        touch(view, ACTION_DOWN, 60, 150);
        touch(view, ACTION_POINTER_DOWN, 60, 150, 260, 150);
        for (int i = 1; i <= 6; i++) {
            double r = Math.toRadians(5 * i);
            float dx = (float) (100 * Math.cos(r));
            float dy = (float) (100 * Math.sin(r));
            // Both fingers stay 100 from (160, 150) at 5i degrees, so the gap stays 200 and the
            // scale is checked unchanged afterwards.
            touch(view, ACTION_MOVE, 160 - dx, 150 - dy, 160 + dx, 150 + dy);
        }
        assertEquals(30, degrees(item), 0.01f);
        assertEquals(250f / 220f, item.getScale(), 0.001f);

        // The item's rotate button snaps an odd angle back to 0, then turns 45 degrees left.
        press(item, BUTTON_RESTORE_ROTATE);
        assertEquals(0, degrees(item), 0.01f);
        press(item, BUTTON_RESTORE_ROTATE);
        assertEquals(-45, degrees(item), 0.01f);
    }

    @Test
    public void onlyTheFocusedPhotoFollowsTheFinger() throws Exception {
        DrawingItemPhoto item = photo(RED, RED);
        TextView size = (TextView) activity.findViewById(R.id.activity_edit_photo_tv_resolution);
        // The resolution label shows the focused photo's pixel size.
        assertEquals("200x100", size.getText().toString());

        // A tap beside the photo takes its focus away.
        tapCanvas(view, 50, 50);
        // (50, 50) lies outside the photo's area, 200..400 by 250..350, so the label hides as
        // well.
        assertFalse(item.isFocused());
        assertEquals(View.GONE, size.getVisibility());

        // Dragging an unfocused photo leaves it in place and unfocused; a tap on it focuses it.
        drag(view, 300, 300, 30, 0);
        assertEquals(new RectF(200, 250, 400, 350), item.getTransformedRectangleArea());
        assertFalse(item.isFocused());
        tapCanvas(view, 300, 300);
        assertTrue(item.isFocused());
        assertEquals(View.VISIBLE, size.getVisibility());
    }

    @Test
    public void transformSubMenuAndNudgePadStepTheFocusedItem() throws Exception {
        DrawingItemPhoto item = photo(RED, RED);
        click(R.id.view_bottom_menu_cb_transform);
        View pad = activity.findViewById(R.id.view_bottom_menu_view_transiton_button);
        // The pad is tapped at places taken from its size, so the test waits until it has been
        // laid out.
        waitFor(() -> pad.getWidth() > 0);

        click(R.id.view_bottom_menu_btn_scale_up);
        assertEquals(1.003f, item.getScale(), 1e-6f);
        click(R.id.view_bottom_menu_btn_scale_down);
        // Up then down multiplies by 1.003 and 0.997, giving 0.999991 rather than exactly 1.
        assertEquals(1.003f * 0.997f, item.getScale(), 1e-6f);
        // Each turn button steps a quarter of a degree; holding it repeats the step.
        click(R.id.view_bottom_menu_btn_rotate_clockwise);
        click(R.id.view_bottom_menu_btn_rotate_clockwise);
        assertEquals(0.5f, degrees(item), 1e-4f);
        click(R.id.view_bottom_menu_btn_rotate_counter_clockwise);
        assertEquals(0.25f, degrees(item), 1e-4f);

        // The pad is drawn turned by 45 degrees: its top wedge moves up, its right wedge right.
        RectF before = item.getTransformedRectangleArea();
        // Each tap moves the item one unit: the one near the top edge's middle raises it, the one
        // near the right edge's middle shifts it right.
        tap(pad, pad.getWidth() / 2f, 5);
        tap(pad, pad.getWidth() - 5, pad.getHeight() / 2f);
        assertEquals(before.left + 1, item.getTransformedRectangleArea().left, 1e-3f);
        assertEquals(before.top - 1, item.getTransformedRectangleArea().top, 1e-3f);

        // Without a focused item the buttons and the pad only say so.
        tapCanvas(view, 50, 50);
        click(R.id.view_bottom_menu_btn_scale_up);
        assertEquals(text(R.string.no_selected_target), ShadowToast.getTextOfLatestToast());
        // The reset clears the button's toast, so the next check can pass only on the pad's own
        // toast.
        ShadowToast.reset();
        tap(pad, 5, pad.getHeight() / 2f);
        assertEquals(text(R.string.no_selected_target), ShadowToast.getTextOfLatestToast());
        // Neither refused action changed the scale or place set above.
        assertEquals(1.003f * 0.997f, item.getScale(), 1e-6f);
        assertEquals(before.left + 1, item.getTransformedRectangleArea().left, 1e-3f);

        // A pad with no listener yet takes a touch and its release.
        TransitionButtonView bare = new TransitionButtonView(activity, null);
        // Laid out 100x100, the touch at (95, 50) lands near its right edge; the test passes if
        // down and up throw nothing.
        bare.layout(0, 0, 100, 100);
        touch(bare, ACTION_DOWN, 95, 50);
        touch(bare, ACTION_UP, 95, 50);
    }

    @Test
    public void flipCopyAndDeleteThroughTheItemButtons() throws Exception {
        DrawingItemPhoto item = photo(RED, BLUE);
        assertEquals(RED, pixel(view, 250, 300));
        press(item, BUTTON_FLIP);
        // The flip mirrors the halves: blue now shows at 250 and red at 350.
        assertEquals(BLUE, pixel(view, 250, 300));
        assertEquals(RED, pixel(view, 350, 300));

        // A copy of the turned photo lies exactly on it and takes the focus.
        press(item, BUTTON_RESTORE_ROTATE);
        // The press before this turned the unrotated photo to -45 degrees, the angle the copy must
        // match.
        press(item, BUTTON_COPY);
        waitFor(() -> view.getDrawingItemList().size() == 2);
        DrawingItemPhoto copy = (DrawingItemPhoto) view.getFocusedDrawingItem();
        // The copy goes to the front of the list and takes the focus from the original.
        assertEquals(copy, view.getDrawingItemList().get(0));
        assertFalse(item.isFocused());
        assertEquals(-45, degrees(copy), 0.01f);
        assertEquals(item.getTransformedRectangleArea().left, copy.getTransformedRectangleArea().left, 0.01f);
        assertEquals(item.getTransformedRectangleArea().bottom, copy.getTransformedRectangleArea().bottom, 0.01f);
        // The copy's own bitmap is blue at (10, 50), where the png's left half was red, so it
        // carries the flip.
        assertEquals(BLUE, copy.getEditingPhotoBitmap().getPixel(10, 50));

        press(copy, BUTTON_DEL);
        confirm(R.string.check_delete);
        assertEquals(1, view.getDrawingItemList().size());
        assertEquals(item, view.getDrawingItemList().get(0));
        // The removed copy's bitmap is recycled, and the original still shows its flipped blue
        // half.
        assertTrue(copy.getEditingPhotoBitmap().isRecycled());
        assertEquals(BLUE, pixel(view, 250, 300));
    }

    @Test
    public void editTextReopensThePopupWithTheItemsText() throws Exception {
        activity = open(600, 600);
        view = view(activity);
        // The add button opens a popup list; its entry at position 2 opens the text dialog filled
        // in next.
        click(R.id.activity_edit_photo_btn_add);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_list_menu_lv)).performItemClick(null, 2, 2);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_edit_text_item_et_name)).setText("Hi");
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button and an idle looper, the new text item is the focused one.
        DrawingItemText item = (DrawingItemText) view.getFocusedDrawingItem();
        assertEquals("Hi", item.getText());
        float width = item.getWidth();

        press(item, BUTTON_EDIT);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit button opens a new dialog, not the one used to add the text.
        assertNotEquals(popup, edit);
        EditText field = (EditText) edit.findViewById(R.id.popup_edit_text_item_et_name);
        assertEquals("Hi", field.getText().toString());
        // The field is not focused, so its clear button is hidden: a tap where it would be keeps
        // the text. The 20dp button ends the 8dp padding before the right padding's end.
        float dp = field.getResources().getDisplayMetrics().density;
        float x = field.getWidth() - field.getPaddingRight() + 18 * dp;
        // y is the top of the 20dp button centred in the scroll view's height, plus 4dp, so the
        // tap falls inside where it would be.
        float y = (edit.findViewById(R.id.popup_edit_text_item_sv_name).getHeight() - 20 * dp) / 2 + 4 * dp;
        assertFalse(field.isFocused());
        touch(field, ACTION_DOWN, x, y);
        touch(field, ACTION_UP, x, y);
        assertEquals("Hi", field.getText().toString());
        field.setText("Hi there");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Hi there", item.getText());
        // Longer text widens the item and marks the work file as edited.
        assertTrue(item.getWidth() > width);
        assertTrue(view.getWorkFile().isEditedFile());

        press(item, BUTTON_COPY);
        // As with photos, the copy is put first in the list and focused, with the same text and
        // rectangle.
        DrawingItemText copy = (DrawingItemText) view.getDrawingItemList().get(0);
        assertTrue(copy.isFocused());
        assertEquals("Hi there", copy.getText());
        assertEquals(item.getTransformedRectangleArea(), copy.getTransformedRectangleArea());
    }

    @Test
    public void addToLibraryWritesTheItemsImageAndARow() throws Exception {
        DrawingItemPhoto item = photo(RED, BLUE);
        press(item, BUTTON_REGI_LIBRARY);
        confirm(R.string.check_add_library);
        // The test waits for the add_to_library toast before checking the dialog and the database.
        waitFor(() -> text(R.string.add_to_library).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        List<LibraryItem> rows = DababaseManager.getInstance(activity).getDao(LibraryItem.class).queryForAll();
        // One save added one row, whose image lies under a dir_library folder.
        assertEquals(1, rows.size());
        String path = rows.get(0).getImageFilePath();
        assertTrue(path, path.contains("dir_library"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved image is the photo as added: 200 wide, red at left and blue at right.
        assertEquals(200, saved.getWidth());
        assertEquals(RED, saved.getPixel(10, 50));
        assertEquals(BLUE, saved.getPixel(190, 50));
    }

    @Test
    public void saveToAlbumWritesAPngAndAFailureClosesTheSpinner() throws Exception {
        DrawingItemPhoto item = photo(RED, BLUE);
        press(item, BUTTON_SAVE);
        confirm(R.string.check_save_to_album2);
        // Right after confirming, the latest dialog is the progress spinner.
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(spinner.isShowing());
        // The success toast's text is the saved file's path, which must sit directly in the album
        // folder.
        File saved = new File(ShadowToast.getTextOfLatestToast());
        File album = new File(BitmapFileUtils.IMAGE_DIR);
        assertEquals(album, saved.getParentFile());
        assertEquals(BLUE, BitmapFactory.decodeFile(saved.getPath()).getPixel(190, 50));

        // With a plain file in the album folder's place nothing is written; the spinner closes.
        for (File file : album.listFiles()) {
            assertTrue(file.delete());
        }
        // Replacing the emptied folder with a plain file of the same name makes the next save
        // fail.
        assertTrue(album.delete() && album.createNewFile());
        try {
            ShadowToast.reset();
            press(item, BUTTON_SAVE);
            confirm(R.string.check_save_to_album2);
            // The same spinner dialog is shown again, and the test waits for it to close with no
            // toast shown.
            assertEquals(spinner, ShadowDialog.getLatestDialog());
            waitFor(() -> !spinner.isShowing());
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            // The plain file is removed even if an assertion above fails.
            assertTrue(album.delete());
        }
    }
}
