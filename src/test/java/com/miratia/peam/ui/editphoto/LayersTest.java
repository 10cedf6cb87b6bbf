/*
 * Tests the layer panel and the editor's Up and Down buttons on a 600 by 600 canvas built with
 * EditorFixture. redUnderBlue sets the activity, view and the two photos, and layers opens the
 * panel and finds its list, so every test calls redUnderBlue first and opens the panel only after
 * adding any further items, so its rows match. Rows read top first: the drawing item list puts the
 * topmost item first, and list position 0 is that item. Results are checked through item order,
 * focus, the front/back counters, merged bitmaps and pixels rendered at canvas points.
 */
package com.miratia.peam.ui.editphoto;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.view.LayerPanelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.RED;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.miratia.peam.ui.editphoto.EditorFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Top menu Layer (the layer panel) and the Up/Down buttons with their counters. */
@RunWith(RobolectricTestRunner.class)
public class LayersTest extends TestSupport {

    /**
     * Set by redUnderBlue, as are the view and both photos; view is the editor's drawing view.
     */
    private EditPhotoMainActivity activity;
    private EditDrawingView view;
    private DrawingItemPhoto red;
    private DrawingItemPhoto blue;
    /**
     * Set by layers, with list; both stay null until the panel is opened.
     */
    private LayerPanelView panel;
    private ListView list;

    /** A large red photo under a small blue one, both centred; the blue one is focused. */
    private void redUnderBlue() throws Exception {
        activity = open(600, 600);
        view = view(activity);
        // The 300-pixel red square spans 150 to 450 on each axis and the 100-pixel blue one 250 to
        // 350, as the taps and pixel checks below expect.
        red = (DrawingItemPhoto) addPhoto(activity, png("red", 300, 300, RED, RED));
        // Added last, blue is on top and takes the focus.
        blue = (DrawingItemPhoto) addPhoto(activity, png("blue", 100, 100, BLUE, BLUE));
    }

    private void layers() {
        panel = openLayers(activity);
        list = (ListView) panel.findViewById(R.id.view_edit_layer_page_list_view);
    }

    private View row(int position, int id) {
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    private void merge(int position) {
        row(position, R.id.item_drawing_item_layer_list_btn_merge).performClick();
        // Merging asks first; confirm accepts the dialog showing that message.
        confirm(R.string.check_merge);
    }

    private String counters() {
        // Front is the number of items above the focused one and back the number below: with green
        // on top of blue and red the text reads 0/2.
        return ((TextView) activity.findViewById(R.id.activity_edit_photo_tv_front_count)).getText() + "/"
                + ((TextView) activity.findViewById(R.id.activity_edit_photo_tv_back_count)).getText();
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    @Test
    public void panelListsTheItemsAndTogglesVisibilityAndEditing() throws Exception {
        redUnderBlue();
        layers();
        assertEquals(2, list.getChildCount());
        // Row 0 is the top item, blue, and is checked because blue has the focus.
        assertEquals(0, list.getCheckedItemPosition());
        ImageView thumbnail = (ImageView) row(0, R.id.item_drawing_item_layer_list_view_iv_image);
        // The thumbnail shows the item's own editing bitmap, the same instance.
        assertSame(blue.getEditingPhotoBitmap(), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, row(0, R.id.item_drawing_item_layer_list_btn_merge).getVisibility());
        // The top row offers a merge and the bottom row, with no item under it, does not.
        assertEquals(View.INVISIBLE, row(1, R.id.item_drawing_item_layer_list_btn_merge).getVisibility());
        assertEquals(BLUE, pixel(view, 300, 300));

        // Hiding the blue photo shows the red one, drops the focus, and its row cannot take it back.
        row(0, R.id.item_drawing_item_layer_list_btn_visible).performClick();
        // With blue hidden, the centre pixel falls through to red.
        assertEquals(RED, pixel(view, 300, 300));
        assertFalse(blue.isFocused());
        // The resolution label is gone once no item has the focus.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_edit_photo_tv_resolution).getVisibility());
        // Tapping the hidden item's row leaves it unfocused.
        list.performItemClick(null, 0, 0);
        assertFalse(blue.isFocused());
        row(0, R.id.item_drawing_item_layer_list_btn_visible).performClick();
        assertEquals(BLUE, pixel(view, 300, 300));

        // A row tap focuses a visible item; a locked item cannot be focused on the canvas.
        list.performItemClick(null, 1, 1);
        assertTrue(red.isFocused());
        CheckBox editable = (CheckBox) row(1, R.id.item_drawing_item_layer_list_btn_editable);
        // Unchecking editable locks red and drops its focus.
        editable.performClick();
        assertFalse(red.isFocused());
        // (200, 200) lies inside red but outside blue, so the tap reaches the locked item and only
        // shows the toast.
        tapCanvas(view, 200, 200);
        assertFalse(red.isFocused());
        assertEquals(activity.getString(R.string.locked_item), ShadowToast.getTextOfLatestToast());
        editable.performClick();
        tapCanvas(view, 200, 200);
        // Once unlocked, the same tap focuses red.
        assertTrue(red.isFocused());
    }

    @Test
    public void mergeDrawsTheUpperPhotoIntoTheOneBelow() throws Exception {
        redUnderBlue();
        layers();
        // Merges the top row, blue, into red beneath it.
        merge(0);
        // In red's 300-pixel bitmap the centred blue square covers 100 to 200, so (150, 150) is
        // blue and (90, 150) is still red.
        assertEquals(BLUE, red.getEditingPhotoBitmap().getPixel(150, 150));
        assertEquals(RED, red.getEditingPhotoBitmap().getPixel(90, 150));
        // A merge marks the work as edited.
        assertTrue(view.getWorkFile().isEditedFile());
        // Hidden, the upper photo still shows: it is now part of the lower one.
        row(0, R.id.item_drawing_item_layer_list_btn_visible).performClick();
        assertEquals(BLUE, pixel(view, 300, 300));
        // (200, 300) on the canvas is inside red only.
        assertEquals(RED, pixel(view, 200, 300));
    }

    @Test
    public void mergeRefusesPhotosApartAndTextBelow() throws Exception {
        redUnderBlue();
        // Drags blue to the right; the check shows its left edge moved from 250 to 550, past red's
        // right edge at 450.
        drag(view, 300, 300, 300 * unit(view), 0);
        assertEquals(550, blue.getTransformedRectangleArea().left, 0.01f);
        layers();
        merge(0);
        assertEquals(activity.getString(R.string.outside_target_area), ShadowToast.getTextOfLatestToast());
        // Red's pixel near its right edge is untouched and no undo step was recorded.
        assertEquals(RED, red.getEditingPhotoBitmap().getPixel(290, 150));
        assertEquals(0, red.getUndoableCount());
        // The panel is closed before items change, then reopened so it lists them.
        closePopup();

        // A green text item goes above red and blue, and a green photo above it, so the top
        // photo's neighbour below is text.
        view.insertDrawingItem("Text", GREEN, 0, false, 0, 0, 1, 1f, 0, 0, 0, Float.MIN_VALUE, Float.MIN_VALUE, false, 0);
        AbstractDrawingItem top = addPhoto(activity, png("green", 50, 50, GREEN, GREEN));
        layers();
        merge(0);
        assertEquals(activity.getString(R.string.only_photos_can_be_merged), ShadowToast.getTextOfLatestToast());
        // The refused merge leaves no undo step on the top photo.
        assertEquals(0, top.getUndoableCount());
    }

    @Test
    public void upAndDownMoveTheFocusedItemAndCountTheLayers() throws Exception {
        redUnderBlue();
        // Green, added last, is on top and focused, above blue and red.
        AbstractDrawingItem green = addPhoto(activity, png("green", 100, 100, GREEN, GREEN));
        assertEquals("0/2", counters());
        // Up is disabled while the focused item is already on top.
        assertFalse(activity.findViewById(R.id.activity_edit_photo_btn_up).isEnabled());

        // The activity's Down button moves green one step, under blue.
        click(activity.getWindow().getDecorView(), R.id.activity_edit_photo_btn_down);
        assertEquals(Arrays.asList(blue, green, red), view.getDrawingItemList());
        assertEquals("1/1", counters());
        // Blue is on top again at the centre.
        assertEquals(BLUE, pixel(view, 300, 300));
        click(activity.getWindow().getDecorView(), R.id.activity_edit_photo_btn_down);
        assertEquals("2/0", counters());
        // Green is now at the bottom, so Down is disabled.
        assertFalse(activity.findViewById(R.id.activity_edit_photo_btn_down).isEnabled());

        // The panel's buttons do the same, and its check mark follows the item.
        layers();
        // The check mark sits on green in the bottom row.
        assertEquals(2, list.getCheckedItemPosition());
        assertFalse(panel.findViewById(R.id.view_drawing_item_layer_btn_down).isEnabled());
        click(panel, R.id.view_drawing_item_layer_btn_up);
        click(panel, R.id.view_drawing_item_layer_btn_up);
        // Two presses of the panel's Up take green back to the top.
        assertEquals(Arrays.asList(green, blue, red), view.getDrawingItemList());
        assertEquals(0, list.getCheckedItemPosition());
        assertFalse(panel.findViewById(R.id.view_drawing_item_layer_btn_up).isEnabled());
        assertEquals("0/2", counters());
        // Green is rendered on top at the centre.
        assertEquals(GREEN, pixel(view, 300, 300));
    }

    /** Long-presses the top row of the panel, moves the finger down by each distance, lifts it. */
    private void dragTopRow(float... distances) {
        // Touches go to the drag layer laid over the list, not to the rows.
        View layer = panel.findViewById(R.id.view_edit_layer_page_drag_layer);
        View row = list.getChildAt(0);
        int[] layerAt = new int[2];
        int[] rowAt = new int[2];
        layer.getLocationOnScreen(layerAt);
        row.getLocationOnScreen(rowAt);
        // The row's centre is converted from screen coordinates to coordinates inside the drag
        // layer.
        float x = rowAt[0] - layerAt[0] + row.getWidth() / 2f;
        float y = rowAt[1] - layerAt[1] + row.getHeight() / 2f;

        touch(layer, ACTION_DOWN, x, y);
        // Running the looper for a second lets the long press fire, so the row is picked up before
        // any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (float distance : distances) {
            // Each distance is measured from the starting point, not from the previous move.
            touch(layer, ACTION_MOVE, x, y + distance);
        }
        // The finger lifts where the last move left it.
        touch(layer, ACTION_UP, x, y + distances[distances.length - 1]);
        idle();
    }

    @Test
    public void longPressAndDragReordersTheRows() throws Exception {
        redUnderBlue();
        layers();
        view.getWorkFile().setIsEditedFile(false); // as a work just opened from the list
        // Moves the top row down in steps of 10 pixels up to 70.
        dragTopRow(10, 20, 30, 40, 50, 60, 70);

        // Red is now on top; the dragged blue keeps the focus and the check, now on row 1.
        assertEquals(Arrays.asList(red, blue), view.getDrawingItemList());
        assertTrue(blue.isFocused());
        assertEquals(1, list.getCheckedItemPosition());
        // With one item above and none below, the counters read 1/0.
        assertEquals("1/0", counters());
        assertEquals(RED, pixel(view, 300, 300));
        assertTrue(view.getWorkFile().isEditedFile()); // Back will offer to save the new order
    }

    /** A fast drag past two rows in one move shifts the rows between, as a slow one does. */
    @Test
    public void fastDragPastTwoRowsShiftsTheRowsBetween() throws Exception {
        redUnderBlue();
        AbstractDrawingItem green = addPhoto(activity, png("green", 100, 100, GREEN, GREEN));
        layers();
        // After a 10-pixel start, one move jumps two row heights further, taking green from the
        // top past blue and red to the bottom.
        dragTopRow(10, 10 + 2 * list.getChildAt(0).getHeight());
        assertEquals(Arrays.asList(blue, red, green), view.getDrawingItemList());
    }

    @Test
    public void moveToCentreNeedsACheckedRow() throws Exception {
        redUnderBlue();
        // Drags blue right and up; its centre ends at x 400, as the next checks show.
        drag(view, 300, 300, 100 * unit(view), -50 * unit(view));
        // (20, 20) misses both photos, so the tap clears the focus.
        tapCanvas(view, 20, 20);
        assertFalse(blue.isFocused());

        layers();
        click(panel, R.id.view_edit_layer_page_btn_move_to_center);
        // With no checked row, the panel shows the no-focused-item message and blue stays where it
        // is.
        confirm(R.string.no_focused_drawing_item);
        assertEquals(400, blue.getTransformedRectangleArea().centerX(), 0.01f);

        // Checking the top row, blue, gives the button an item to move.
        list.performItemClick(null, 0, 0);
        click(panel, R.id.view_edit_layer_page_btn_move_to_center);
        confirm(R.string.check_move_to_center);
        assertEquals(300, blue.getTransformedRectangleArea().centerX(), 0.01f);
        // Centred on the 600 by 600 canvas, blue is back at (300, 300).
        assertEquals(300, blue.getTransformedRectangleArea().centerY(), 0.01f);
        assertEquals(BLUE, pixel(view, 300, 300));
    }
}
