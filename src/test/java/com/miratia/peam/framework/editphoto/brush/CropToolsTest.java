/*
 * Drives each crop tool through the fixture's clicks and drags, waits for the cut to appear as a
 * new top item, and checks its size, colours and edge alpha. The photo sits at canvas (100,100),
 * so photo coordinates are canvas coordinates minus 100. A cut grows by the blur radius on every
 * side, so a 100-pixel shape becomes 100 + 2 * blur wide. The last test calls the request directly
 * and waits on the main looper for its listener.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.request.RequestCropPath;
import com.miratia.peam.framework.command.general.response.ResponseCrop;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The four crop tools on a 300x300 blue photo with a red square from 100 to 200, placed at
 * canvas (100,100) at scale 1: each cut becomes a new item over the same place.
 */
@RunWith(RobolectricTestRunner.class)
public class CropToolsTest extends ToolFixture {
    private static final int BLUE = 0xFF0000FF;
    private static final int RED = 0xFFFF0000;
    /**
     * Added fresh before each test; cut coordinates are compared against its pixels.
     */
    private DrawingItemPhoto photo;

    @Before
    public void openPhoto() throws Exception {
        photo = addPhoto(photo(300, 300, BLUE, 100, 100, 200, 200, RED));
        // The first test uses whichever crop mode is active right after this click, without
        // choosing a radio button.
        click(R.id.view_bottom_menu_cb_crop);
    }

    @Test
    public void pathCropCutsAlongTheTracedPathWithItsBlur() throws Exception {
        seek(R.id.view_bottom_menu_sb_crop_blur_radius, 25);
        assertEquals((int) (BaseEditTool.maxBlurRadius / 4), view.getCurrentCursor().getBlurRadius());
        // Canvas (200,200) is the red square's top-left corner in the photo.
        moveToolTo(200, 200);
        PointF brush = handle(BaseEditTool.HANDLE_TYPE_BRUSH);
        assertTrue(cursorAlpha(brush.x, brush.y) > 0);
        // Runs clockwise round canvas 200..300, the red square, in 50-pixel steps and back to the
        // start, which closes the path.
        trace(BaseEditTool.HANDLE_TYPE_BRUSH, 250, 200, 300, 200, 300, 250, 300, 300, 250, 300, 200, 300, 200, 250, 200, 200);

        // The cut is inserted at index 0, above the source photo.
        DrawingItemPhoto cut = awaitNewItem();
        int blur = view.getCurrentCursor().getBlurRadius();
        Bitmap b = cut.getEditingPhotoBitmap();
        // For example, a blur of 10 gives a 120-pixel-wide cut.
        assertEquals(100 + 2 * blur, b.getWidth());
        // The photo point (150,150), the square's centre, lands at 50 + blur in the cut.
        assertEquals(RED, b.getPixel(50 + blur, 50 + blur));
        // The corner lies a full blur radius outside the path, so only a faint tail of the feather
        // may remain.
        assertTrue(alpha(b, 0, 0) < 8);
        // The path edge itself sits in the feather, neither cleared nor opaque.
        int edge = alpha(b, blur, 50 + blur);
        assertTrue(edge > 0 && edge < 255);
        // The source keeps its red square, so the cut is a copy of it, not a hole in it.
        assertEquals(RED, photo.getEditingPhotoBitmap().getPixel(150, 150));
    }

    /** Anchors round the red square plus two more: undo takes back the last, a double tap another. */
    @Test
    public void penToolCutsAlongItsAnchorsAndDoubleTapRemovesOne() throws Exception {
        click(R.id.view_bottom_menu_rb_crop_pen_tool);
        seek(R.id.view_bottom_menu_sb_crop_blur_radius, 25);
        int blur = view.getCurrentCursor().getBlurRadius();
        // Four corners of the red square, then (250,350) and (150,250).
        float[] anchors = {200, 200, 300, 200, 300, 300, 250, 350, 200, 300, 150, 250};
        for (int i = 0; i < anchors.length; i += 2) {
            moveToolTo(anchors[i], anchors[i + 1]);
            tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        }
        // The outline preview is drawn at the second anchor.
        assertTrue(cursorAlpha(300, 200) > 0);
        undo();
        // Undo drops the last anchor, (150,250), which leaves five.
        assertEquals(5, photo.getPenToolElementList().size());
        moveToolTo(250, 350);
        doubleTap(250, 130);
        // The cut asserted below is exactly the red square, so the four anchors left must be its
        // corners; the double tap removed (250,350), where the tool stands.
        assertEquals(4, photo.getPenToolElementList().size());
        moveToolTo(200, 200);
        // Tapping again on the first anchor closes the outline; confirm then starts the crop.
        tapHandle(BaseEditTool.HANDLE_TYPE_BRUSH);
        tapHandle(BaseEditTool.HANDLE_TYPE_CONFIRM);

        Bitmap b = awaitNewItem().getEditingPhotoBitmap();
        assertEquals(100 + 2 * blur, b.getWidth());
        assertEquals(100 + 2 * blur, b.getHeight());
        assertEquals(RED, b.getPixel(50 + blur, 50 + blur));
        int edge = alpha(b, blur, 50 + blur);
        assertTrue(edge > 0 && edge < 255);
    }

    @Test
    public void circleCropCutsAnOvalWithItsBlur() throws Exception {
        click(R.id.view_bottom_menu_rb_crop_circle);
        seek(R.id.view_bottom_menu_sb_crop_blur_radius, 50);
        int blur = view.getCurrentCursor().getBlurRadius();
        // The initial frame reaches m on each side of the tool centre, here canvas (250,250).
        float m = BaseEditTool.initialCropHalfSize;
        assertTrue(cursorAlpha(250 - m, 250) > 0);
        // The done button sits above the frame's top-right corner: half a button left of its right
        // edge and one button above its top.
        tap(250 + m - BaseEditTool.doneButtonSize / 2, 250 - m - BaseEditTool.doneButtonSize);

        Bitmap b = awaitNewItem().getEditingPhotoBitmap();
        // The frame's left edge in photo coordinates (150 - m) minus the blur margin gives the
        // cut's left in the photo.
        int left = (int) (150 - m) - blur;
        assertEquals(RED, b.getPixel(150 - left, 150 - left));
        assertEquals(0, alpha(b, 5, 5));
        // The oval's leftmost point at mid-height falls inside the feather.
        int edge = alpha(b, (int) (150 - m) - left, 150 - left);
        assertTrue(edge > 0 && edge < 255);
    }

    @Test
    public void rectangleCropCutsTheResizedFrameWithAHardEdge() throws Exception {
        click(R.id.view_bottom_menu_rb_crop_rect);
        // Zero blur, so the cut has no feathered margin.
        seek(R.id.view_bottom_menu_sb_crop_blur_radius, 0);
        float m = BaseEditTool.initialCropHalfSize;
        // Dragging the bottom-right corner to (300,300) makes the frame span canvas 250 - m..300,
        // which is 50 + m wide.
        drag(250 + m, 250 + m, 300, 300);
        // The frame's right edge at its vertical middle, (250 - m + 300) / 2.
        assertTrue(cursorAlpha(300, (550 - m) / 2) > 0);
        tap(300 - BaseEditTool.doneButtonSize / 2, 250 - m - BaseEditTool.doneButtonSize);

        Bitmap b = awaitNewItem().getEditingPhotoBitmap();
        assertEquals((int) (50 + m), b.getWidth());
        assertEquals(BLUE, b.getPixel(1, 1));
        assertEquals(RED, b.getPixel(b.getWidth() - 2, b.getHeight() - 2));
        // With no blur, the pixel just inside the left edge is fully opaque.
        assertEquals(255, alpha(b, 1, b.getHeight() / 2));
    }

    /** The path crop request hands its listener the cut as a live bitmap. */
    @Test
    public void pathCropRequestHandsOnTheCutBitmap() throws Exception {
        Path square = new Path();
        square.addRect(100, 100, 200, 200, Path.Direction.CW);
        ResponseCrop[] result = new ResponseCrop[1];
        RequestCropPath request = new RequestCropPath(activity, new Done() {
            @Override
            public void onSuccess(AbstractRequest r, RequestDefinition.REQUEST_ID id, AbstractResponse res) {
                result[0] = (ResponseCrop) res;
            }
        });
        request.setDrawingItem(photo);
        // The square is given in photo coordinates, and the second argument is a blur of 0, so
        // pixel (50,50) of the cut is the square's centre.
        request.setCropPath(square, 0);
        request.execute();
        waitFor(() -> result[0] != null);
        Bitmap cut = result[0].getCroppedBitmap();
        // The listener's bitmap must still be usable once the request has finished.
        assertFalse(cut.isRecycled());
        assertEquals(RED, cut.getPixel(50, 50));
    }
}
