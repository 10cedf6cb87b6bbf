/*
 * Exercises the pencil menu's pen, pencil and flood fill, and the stamp. Each test picks a pen,
 * colour, alpha and width through clicks and seek bars, touches the photo through the fixture, and
 * reads the photo's pixels. Canvas points map to photo points by subtracting 100. Tools that
 * finish through a request are followed by waiting for its loading, and every test ends by
 * checking that undo restores the pixels.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.miratia.peam.R;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pen, pencil, fill colour and stamp on a 300x300 photo placed at canvas (100,100) at scale 1. */
@RunWith(RobolectricTestRunner.class)
public class PaintToolsTest extends ToolFixture {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFFF0000;
    private DrawingItemPhoto photo;

    /**
     * Every test starts with the pencil menu open.
     */
    @Before
    public void open() throws Exception {
        click(R.id.view_bottom_menu_cb_draw_pencil);
    }

    @Test
    public void penAndPencilDrawWithTheirColourWidthAndAlpha() throws Exception {
        photo = addPhoto(photo(300, 300, WHITE));
        pickColour(15);
        seek(R.id.view_bottom_menu_sb_pencil_strokealpha, 128);
        seek(R.id.view_bottom_menu_sb_pencil_strokewidth, 10);
        float width = ((PenTool) view.getCurrentCursor()).getWidthRatio();
        // Closing and reopening the menu must keep the width, within a pixel.
        click(R.id.view_bottom_menu_cb_draw_pencil);
        click(R.id.view_bottom_menu_cb_draw_pencil);
        assertEquals(width, ((PenTool) view.getCurrentCursor()).getWidthRatio(), 1f);
        moveToolTo(150, 150);
        // A pen line along photo row 50 from x 50 to 250.
        trace(1, 250, 150, 350, 150);
        Bitmap b = photo.getEditingPhotoBitmap();
        int pen = b.getPixel(150, 50);
        assertEquals(255, Color.red(pen));
        // Red at alpha 128 over white gives green 255 * (1 - 128 / 255), about 127.
        assertEquals(127, Color.green(pen), 2);
        // 8 pixels from the line is still inside it and 20 pixels is outside, which bounds half
        // the width.
        assertEquals(pen, b.getPixel(150, 58));
        assertEquals(WHITE, b.getPixel(150, 70));

        pickPen(R.id.view_bottom_menu_btn_pen_pencil);
        pickColour(15);
        seek(R.id.view_bottom_menu_sb_pencil_strokewidth, 20);
        moveToolTo(150, 300);
        trace(1, 250, 300, 350, 300);
        waitForRequest();
        b = photo.getEditingPhotoBitmap();
        int reddened = 0;
        // The pencil's mark need not be solid, so only more than half of the 100 pixels on row 200
        // have to be reddened.
        for (int x = 100; x < 200; x++) {
            reddened += Color.green(b.getPixel(x, 200)) < 200 ? 1 : 0;
        }
        assertTrue(reddened > 50);
        assertEquals(WHITE, b.getPixel(150, 240));

        undo();
        assertEquals(WHITE, photo.getEditingPhotoBitmap().getPixel(150, 200));
        undo();
        assertEquals(WHITE, photo.getEditingPhotoBitmap().getPixel(150, 50));
    }

    /** A red square (100..200) in a blue photo, ringed by a red 30 away from its (225,30,30) core. */
    @Test
    public void fillColourPaintsTheTouchedRegionWithColourAlphaAndWidthAsTolerance() throws Exception {
        // The core (225,30,30) lies 30 from the square's red in each channel, and the blue around
        // the square is much farther away.
        photo = addPhoto(photo(300, 300, 0xFF0000FF, 100, 100, 200, 200, RED, 130, 130, 170, 170, 0xFFE11E1E));
        pickPen(R.id.view_bottom_menu_btn_pen_flood_fill);
        pickColour(60);
        seek(R.id.view_bottom_menu_sb_pencil_strokealpha, 200);
        seek(R.id.view_bottom_menu_sb_pencil_strokewidth, 60);
        // Handle 1 at the tool's starting place, the photo centre inside the core.
        tapHandle(1);
        Bitmap b = photo.getEditingPhotoBitmap();
        for (int p : new int[]{b.getPixel(150, 150), b.getPixel(110, 110)}) {
            // Alpha stays at 200 rather than reaching 255, so the fill writes the pixel with its
            // alpha instead of drawing over the opaque photo.
            assertEquals(200, Color.alpha(p));
            assertEquals(0, Color.red(p));
            assertEquals(255, Color.green(p), 1);
        }
        // Blue lies beyond a tolerance of 60, so the fill stops at the square.
        assertEquals(0xFF0000FF, b.getPixel(50, 50));

        undo();
        assertEquals(RED, photo.getEditingPhotoBitmap().getPixel(110, 110));
    }

    /** The radius is set after the source is picked: the stamp takes the new size. */
    @Test
    public void stampClonesThePickedSourceWithItsRadiusAndGradientPosition() throws Exception {
        photo = addPhoto(photo(300, 300, WHITE, 100, 100, 200, 200, RED));
        click(R.id.view_bottom_menu_cb_stamp);
        seek(R.id.view_bottom_menu_sb_stamp_position, 100);
        // Radius 0 while the source is picked, so a stamp that used the pick-time radius would
        // leave no mark.
        seek(R.id.view_bottom_menu_sb_stamp_radius, 0);
        tapHandle(BaseEditTool.HANDLE_TYPE_PICK_SOURCE);
        seek(R.id.view_bottom_menu_sb_stamp_radius, 50);
        float radius = ((StampTool) view.getCurrentCursor()).getStampRadius();
        // Progress 50 gives the midpoint of the radius range, within half a pixel.
        assertEquals((StampTool.maxStampRadius + StampTool.minStampRadius) / 2, radius, 0.5f);
        // Canvas (250,350) is photo (150,250), on white below the square.
        moveToolTo(250, 350);
        tapHandle(1);
        waitForRequest();
        Bitmap b = photo.getEditingPhotoBitmap();
        assertTrue(Color.green(b.getPixel(150, 250)) < 64);
        // Red still appears at 0.8 of the radius, and 4 pixels past the radius it is white, so the
        // stamp uses the radius set after the pick.
        assertTrue(Color.green(b.getPixel(150 + (int) (radius * 0.8f), 250)) < 64);
        assertEquals(WHITE, b.getPixel(150 + (int) radius + 4, 250));

        undo();
        assertEquals(WHITE, photo.getEditingPhotoBitmap().getPixel(150, 250));
    }

    /** A pick that fails on a second, focused photo keeps the first photo as the stamp's source. */
    @Test
    public void stampKeepsItsSourceWhenAPickOnAnotherPhotoFails() throws Exception {
        addPhoto(photo(300, 300, WHITE, 100, 100, 200, 200, RED));
        click(R.id.view_bottom_menu_cb_stamp);
        tapHandle(BaseEditTool.HANDLE_TYPE_PICK_SOURCE);
        // A 200x200 photo fitted centred as the larger one would span canvas 150..350, so
        // (110,110) misses it.
        photo = addPhoto(photo(200, 200, WHITE));
        moveToolTo(110, 110);
        tapHandle(BaseEditTool.HANDLE_TYPE_PICK_SOURCE);
        moveToolTo(250, 250);
        tapHandle(1);
        waitForRequest();
        // Photo (100,100) is the second photo's centre, and it turns red from the first photo's
        // source.
        assertTrue(Color.green(photo.getEditingPhotoBitmap().getPixel(100, 100)) < 64);
    }
}
