/*
 * Checks the flood-fill and brush erasers by reading the edited photo's alpha at fixed points
 * after each touch, tolerance change and undo. Canvas points map to photo points by subtracting
 * 100. Steps that run through a request, such as the second eraser and undo, are followed by
 * waiting for the loading dialog to close before pixels are read.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.graphics.Bitmap;

import com.miratia.peam.R;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Auto and manual erase on a 300x300 photo placed at canvas (100,100) at scale 1. */
@RunWith(RobolectricTestRunner.class)
public class EraseToolsTest extends ToolFixture {
    /**
     * Set by each test and read by assertAlphas.
     */
    private DrawingItemPhoto photo;

    /**
     * A blue band (x < 60), a pale red ground and a red square (100..200 x 70..130) that differs
     * from the ground by 100 in green and blue: the fill takes what lies within the tolerance bar
     * of the touched colour, and moving the bar redoes the newest fill only.
     */
    @Test
    public void autoEraseFillsFromTheTouchedPointWithTheToleranceBar() throws Exception {
        // The ground (200,100,100) and the square (200,0,0) differ by 100 in green and blue, and
        // the band is far from both.
        photo = addPhoto(photo(300, 300, 0xFFC86464, 100, 70, 200, 130, 0xFFC80000, 0, 0, 60, 300, 0xFF0000FF));
        click(R.id.view_bottom_menu_cb_auto_erase);
        // Canvas (130,250) is photo (30,150), inside the band.
        moveToolTo(130, 250);
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        // Canvas (250,200) is photo (150,100), inside the square.
        moveToolTo(250, 200);
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        // At the default tolerance, the square's fill does not spread into the ground 100 away.
        assertAlphas(0, 0, 255);

        // A bar of 150 exceeds the difference of 100, so the square's fill now spreads into the
        // ground. The band's earlier fill stays as it was.
        seek(R.id.view_bottom_menu_sb_high_diff, 150);
        assertAlphas(0, 0, 0);
        // Lowering the bar to 30 redoes the newest fill at that tolerance, and the ground comes
        // back.
        seek(R.id.view_bottom_menu_sb_high_diff, 30);
        assertAlphas(0, 0, 255);

        // Each fill is its own undo step, newest first.
        undo();
        assertAlphas(0, 255, 255);
        undo();
        assertAlphas(255, 255, 255);
    }

    /**
     * Sample points: band (30,150), square (150,100) and ground (150,250), in photo pixels.
     */
    private void assertAlphas(int band, int square, int ground) {
        Bitmap b = photo.getEditingPhotoBitmap();
        assertEquals(band, alpha(b, 30, 150));
        assertEquals(square, alpha(b, 150, 100));
        assertEquals(ground, alpha(b, 150, 250));
    }

    @Test
    public void manualEraseClearsAlongTheStrokeWithEitherEraserAndRadius() throws Exception {
        photo = addPhoto(photo(300, 300, 0xFFFFFFFF));
        click(R.id.view_bottom_menu_cb_manual_erase);
        seek(R.id.view_bottom_menu_sb_erase_radius, 10);
        float radius = ((EraserTool) view.getCurrentCursor()).getEraseRadius();
        // Progress 10 gives a tenth of the radius span above the minimum, within half a pixel.
        assertEquals((EraserTool.maxEraseRadius - EraserTool.minEraseRadius) / 10 + EraserTool.minEraseRadius, radius, 0.5f);
        moveToolTo(150, 150);
        // The stroke runs along photo row 50 from x 50 to 250.
        trace(1, 250, 150, 350, 150);
        Bitmap b = photo.getEditingPhotoBitmap();
        // Points 3 pixels inside and outside the radius below the stroke bound its cleared width.
        assertEquals(0, alpha(b, 150, 50 + (int) radius - 3));
        assertEquals(255, alpha(b, 150, 50 + (int) radius + 3));

        click(R.id.view_bottom_menu_btn_choice_eraser);
        click(R.id.view_bottom_menu_rb_eraser2);
        seek(R.id.view_bottom_menu_sb_erase_radius, 20);
        radius = ((EraserTool) view.getCurrentCursor()).getEraseRadius();
        moveToolTo(150, 300);
        // Twenty points at canvas y 300 (photo row 200), x from 160 to 350 in steps of 10.
        float[] stroke = new float[40];
        for (int i = 0; i < 40; i += 2) {
            stroke[i] = 160 + 5 * i;
            stroke[i + 1] = 300;
        }
        trace(1, stroke);
        // This eraser finishes through a request, so its result is read only after the loading
        // closes.
        waitForRequest();
        b = photo.getEditingPhotoBitmap();
        // Below half alpha is accepted, since this eraser may leave a pixel only partly cleared.
        assertTrue(alpha(b, 150, 200) < 128);
        assertEquals(255, alpha(b, 150, 200 + (int) radius + 3));
        // One undoable step per stroke.
        assertEquals(2, photo.getUndoableCount());

        // Undo takes back the second stroke only; the first one stays cleared.
        undo();
        b = photo.getEditingPhotoBitmap();
        assertEquals(255, alpha(b, 150, 200));
        assertEquals(0, alpha(b, 150, 50));
        undo();
        assertEquals(255, alpha(photo.getEditingPhotoBitmap(), 150, 50));
    }
}
