/*
 * Robolectric tests that drive the photo editor's bottom menu and edit tools, then read the
 * results from the photo's editing bitmap, the view's current cursor and the toasts shown. Each
 * test adds its own photo, picks a tool by clicking its menu box, places the tool, and taps or
 * traces one of its handles. Toast checks go through assertToast, whose running count means they
 * must come in the order the toasts appear.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ViewFlipper;

import com.miratia.peam.R;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the tools rest on: one tool at a time, refusals, photo pixels at any scale, the last fill. */
@RunWith(RobolectricTestRunner.class)
public class ToolRulesTest extends ToolFixture {
    /**
     * Toasts this test has checked so far; JUnit builds a fresh instance for each test, so it
     * starts at 0 in each one.
     */
    private int toasts;

    private void assertToast(int resId) {
        // The pre-increment makes each call demand exactly one new toast since the last, so a
        // refusal that shows none, or two, fails here.
        assertEquals(++toasts, ShadowToast.shownToastCount());
        assertEquals(activity.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuKeepsOneToolAtATime() {
        View auto = activity.findViewById(R.id.view_bottom_menu_cb_auto_erase);
        ViewFlipper subMenu = activity.findViewById(R.id.view_bottom_menu_vf_sub_menu);
        click(R.id.view_bottom_menu_cb_auto_erase);
        assertEquals(1, subMenu.getDisplayedChild());
        // Tolerance 80 and position (100, 100) are set here so the re-selection below can show
        // both survive the tool being switched off.
        seek(R.id.view_bottom_menu_sb_high_diff, 80);
        moveToolTo(100, 100);
        click(R.id.view_bottom_menu_cb_stamp);
        // Picking the stamp unchecks auto erase, so only one tool box is selected at a time.
        assertFalse(auto.isSelected());
        assertTrue(view.getCurrentCursor() instanceof StampTool);
        // Clicking the checked box again closes the tool: no cursor and a hidden sub-menu.
        click(R.id.view_bottom_menu_cb_stamp);
        assertNull(view.getCurrentCursor());
        assertEquals(View.GONE, subMenu.getVisibility());

        click(R.id.view_bottom_menu_cb_auto_erase);
        assertEquals(80, ((FloodFillTool) view.getCurrentCursor()).getTolerance());
        assertEquals(100, center().x, 0.01);
        auto.performLongClick();
        assertEquals(250, center().x, 0);
        // Back closes the open tool first and leaves the activity running.
        activity.onBackPressed();
        assertNull(view.getCurrentCursor());
        assertEquals(View.GONE, subMenu.getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** A 100x100 white photo at canvas (200,200): each refusal says why and changes no pixel. */
    @Test
    public void toolsRefuseOutsideAPhotoAndSayWhy() throws Exception {
        click(R.id.view_bottom_menu_cb_auto_erase);
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        assertToast(R.string.no_selected_photo_item);
        DrawingItemPhoto photo = addPhoto(photo(100, 100, 0xFFFFFFFF));
        // (120, 120) lies above and left of the photo's corner at (200, 200), so the tap misses
        // it.
        moveToolTo(120, 120);
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        assertToast(R.string.retry_in_photo_area);

        click(R.id.view_bottom_menu_cb_stamp);
        // Tapping handle 1 before any source was picked is refused with no_stamp.
        tapHandle(1);
        assertToast(R.string.no_stamp);
        moveToolTo(120, 120);
        tapHandle(BaseEditTool.HANDLE_TYPE_PICK_SOURCE);
        assertToast(R.string.stamp_in_photo_area);

        click(R.id.view_bottom_menu_cb_crop);
        moveToolTo(100, 100);
        // The traced square spans 100..140 on both axes, wholly outside the photo, and its toast
        // is only looked for once waitForRequest returns.
        trace(BaseEditTool.HANDLE_TYPE_BRUSH, 140, 100, 140, 140, 100, 140, 100, 100);
        waitForRequest();
        assertToast(R.string.retry_in_photo_area);
        click(R.id.view_bottom_menu_rb_crop_pen_tool);
        // The pen tool gets one point before confirm, one short of the two it needs.
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        tapHandle(BaseEditTool.HANDLE_TYPE_CONFIRM);
        assertToast(R.string.at_least_two_points_required);

        // The refusals added no item and left the photo white; i runs 0, 9, ..., 99, twelve points
        // on its diagonal.
        assertEquals(1, view.getDrawingItemList().size());
        Bitmap b = photo.getEditingPhotoBitmap();
        for (int i = 0; i < 100; i += 9) {
            assertEquals(0xFFFFFFFF, b.getPixel(i, i));
        }
    }

    /**
     * A 1000x1000 photo shows at scale 0.5: the fill lands on the photo pixel under the cursor
     * and the eraser's radius is taken in canvas units, twice as many photo pixels.
     */
    @Test
    public void toolsActOnThePhotoPixelsUnderTheCursorAtAnyScale() throws Exception {
        DrawingItemPhoto photo = addPhoto(photo(1000, 1000, 0xFF0000FF, 200, 200, 400, 400, 0xFFFF0000));
        assertEquals(0.5f, photo.getScale(), 0);
        click(R.id.view_bottom_menu_cb_auto_erase);
        moveToolTo(150, 150);
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        Bitmap b = photo.getEditingPhotoBitmap();
        // The fill cleared the red block it started in and stopped at the blue column x = 199 just
        // left of it.
        assertEquals(0, alpha(b, 300, 300));
        assertEquals(255, alpha(b, 199, 300));

        click(R.id.view_bottom_menu_cb_manual_erase);
        seek(R.id.view_bottom_menu_sb_erase_radius, 10);
        // The radius is read in canvas units and doubled, since one canvas unit spans two photo
        // pixels at scale 0.5.
        int radius = (int) (2 * ((EraserTool) view.getCurrentCursor()).getEraseRadius());
        moveToolTo(150, 400);
        trace(1, 250, 400, 350, 400);
        // Pixels 4 inside and 4 outside the doubled radius below the stroke's row 800 tell the
        // units apart: with the radius taken in photo pixels, the inner one would stay opaque.
        assertEquals(0, alpha(b, 500, 800 + radius - 4));
        assertEquals(255, alpha(b, 500, 800 + radius + 4));
    }

    /**
     * The tolerance bar re-erases the last auto erase even when a colour fill came after it: a
     * pale red ground, a red square (100..200 x 70..130) and a green one (100..200 x 200..260).
     */
    @Test
    public void toleranceBarReadjustsTheLastAutoEraseAfterAColourFill() throws Exception {
        DrawingItemPhoto photo = addPhoto(photo(300, 300, 0xFFC86464, 100, 70, 200, 130, 0xFFC80000, 100, 200, 200, 260, 0xFF00C800));
        click(R.id.view_bottom_menu_cb_auto_erase);
        moveToolTo(250, 200);
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        click(R.id.view_bottom_menu_cb_draw_pencil);
        pickPen(R.id.view_bottom_menu_btn_pen_flood_fill);
        pickColour(99);
        moveToolTo(250, 330);
        tapHandle(1);
        Bitmap b = photo.getEditingPhotoBitmap();
        // The colour fill turned the green square to this colour, while the earlier auto erase had
        // cleared the red one.
        int painted = b.getPixel(150, 230);
        assertEquals(0xFF0000CD, painted);
        assertEquals(0, alpha(b, 150, 100));

        click(R.id.view_bottom_menu_cb_auto_erase);
        // Moving the tolerance bar to 150 redoes that erase with the new tolerance, so it now
        // reaches the pale ground at (150, 30) as well.
        seek(R.id.view_bottom_menu_sb_high_diff, 150);
        b = photo.getEditingPhotoBitmap();
        assertEquals(0, alpha(b, 150, 30));
        // The colour fill that came after the erase is left as it was.
        assertEquals(painted, b.getPixel(150, 230));
    }

    /** A 4x4 photo shown 30 times its size: the smallest mask eraser and stamp still work on it. */
    @Test
    public void smallestMaskEraserAndStampWorkOnAPhotoZoomedFarIn() throws Exception {
        // At 30 times, the 4x4 photo placed at (190, 190) spans 120 canvas units, so the cursor at
        // (250, 250) lies over photo pixel (2, 2): (250 - 190) / 30 = 2.
        DrawingItemPhoto photo = addPhoto(photo(4, 4, 0xFFFFFFFF), 30f, 190, 190);
        click(R.id.view_bottom_menu_cb_manual_erase);
        click(R.id.view_bottom_menu_btn_choice_eraser);
        click(R.id.view_bottom_menu_rb_eraser2);
        seek(R.id.view_bottom_menu_sb_erase_radius, 0);
        moveToolTo(250, 250);
        // The trace moves 20 units, less than one photo pixel at this zoom.
        trace(1, 260, 250, 270, 250);
        waitForRequest();
        assertTrue(alpha(photo.getEditingPhotoBitmap(), 2, 2) < 255);

        click(R.id.view_bottom_menu_cb_stamp);
        seek(R.id.view_bottom_menu_sb_stamp_radius, 0);
        moveToolTo(250, 250);
        tapHandle(BaseEditTool.HANDLE_TYPE_PICK_SOURCE);
        // No toast at all in this test means the source pick was accepted.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
