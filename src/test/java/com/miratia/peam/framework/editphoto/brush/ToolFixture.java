package com.miratia.peam.framework.editphoto.brush;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.activity.GuideActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the editor on a new 500x500 canvas the way a user reaches it, adds a photo the test drew,
 * and drives the bottom-menu tools with clicks and touches on the drawing view. Points are given
 * in canvas coordinates and mapped to the view the way the view maps them back.
 */
public abstract class ToolFixture extends TestSupport {
    protected static final int CANVAS = 500;

    protected EditPhotoMainActivity activity;
    protected EditDrawingView view;
    private long eventTime;

    /** Opens the editor as MainActivity's New work does, through the first-run guide. */
    @Before
    public void openEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 100);
        prefs.putBoolean("PREF_KEY_SHOWN_SIMPLE_GUIDE", false);
        Intent intent = new Intent(app, EditPhotoMainActivity.class)
                .putExtra("EXTRA_CANVAS_WIDTH", CANVAS).putExtra("EXTRA_CANVAS_HEIGHT", CANVAS);
        ActivityController<EditPhotoMainActivity> controller = Robolectric.buildActivity(EditPhotoMainActivity.class, intent).setup();
        activity = controller.get();
        assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        view = activity.findViewById(R.id.activity_edit_photo_editphotoview);
        waitFor(() -> view.getWorkFile() != null);
        eventTime = SystemClock.uptimeMillis();
    }

    /** Writes the photo as a PNG and adds it as the editor adds a library image. */
    protected DrawingItemPhoto addPhoto(Bitmap bitmap) throws Exception {
        return addPhoto(bitmap, 1f, Float.MIN_VALUE, Float.MIN_VALUE);
    }

    /** The same at a given scale with its top-left corner at (left, top); MIN_VALUE fits it in. */
    protected DrawingItemPhoto addPhoto(Bitmap bitmap, float scale, float left, float top) throws Exception {
        File file = new File(activity.getFilesDir(), "photo" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return (DrawingItemPhoto) view.addPhotoItem(file.getAbsolutePath(), 0, scale, 0, 0, 0f, left, top, false);
    }

    /** A w x h photo of one colour with rectangles given as x0, y0, x1, y1, colour. */
    protected static Bitmap photo(int w, int h, int color, int... rects) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        for (int i = 0; i < rects.length; i += 5) {
            for (int y = rects[i + 1]; y < rects[i + 3]; y++) {
                for (int x = rects[i]; x < rects[i + 2]; x++) {
                    bitmap.setPixel(x, y, rects[i + 4]);
                }
            }
        }
        return bitmap;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Draws a frame of the editor, which also places the tool handles. */
    protected Bitmap frame() {
        return render(view, activity.findViewById(R.id.activity_edit_photo_cursorview));
    }

    private Bitmap render(View... views) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View each : views) {
            each.draw(canvas);
        }
        return bitmap;
    }

    /** Where a handle of the current tool was last drawn, in canvas coordinates. */
    protected PointF handle(int type) {
        frame();
        BaseEditTool.Handle handle = view.getCurrentCursor().findHandle(type);
        return new PointF(handle.handleX, handle.handleY);
    }

    protected PointF center() {
        return new PointF(view.getCurrentCursor().centerX, view.getCurrentCursor().centerY);
    }

    /** Drags the current tool's move handle so that the tool's centre lands on (x, y). */
    protected void moveToolTo(float x, float y) {
        trace(BaseEditTool.HANDLE_TYPE_MOVE, x, y);
    }

    /** Drags a handle of the current tool so that the tool's centre runs through the points. */
    protected void trace(int type, float... centres) {
        PointF h = handle(type);
        PointF c = center();
        float[] points = new float[centres.length + 2];
        points[0] = h.x;
        points[1] = h.y;
        for (int i = 0; i < centres.length; i++) {
            points[i + 2] = centres[i] + (i % 2 == 0 ? h.x - c.x : h.y - c.y);
        }
        drag(points);
    }

    protected void tapHandle(int type) {
        PointF h = handle(type);
        tap(h.x, h.y);
    }

    /** Alpha of what the cursor overlay alone draws at a canvas point. */
    protected int cursorAlpha(float x, float y) {
        float[] p = toView(x, y);
        return alpha(render(activity.findViewById(R.id.activity_edit_photo_cursorview)), (int) p[0], (int) p[1]);
    }

    protected void seek(int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    /** Taps a place in the grid of the popup just opened. */
    protected void pickFromPopup(int gridId, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GridView grid = dialog.findViewById(gridId);
        grid.performItemClick(null, position, position);
    }

    protected void pickPen(int id) {
        click(R.id.view_bottom_menu_btn_plus_pencil_type);
        click(id);
    }

    protected void pickColour(int index) {
        click(R.id.view_bottom_menu_btn_plus_pencil_color);
        pickFromPopup(R.id.popup_choice_text_color_gridview, index);
    }

    /** Waits for a tool's crop request to add the cropped part as a second, top item. */
    protected DrawingItemPhoto awaitNewItem() throws Exception {
        waitFor(() -> view.getDrawingItemList().size() == 2);
        return (DrawingItemPhoto) view.getDrawingItemList().get(0);
    }

    /** Presses and releases at one canvas point; gestures are half a second apart. */
    protected void tap(float x, float y) {
        long down = eventTime += 500;
        float[] p = toView(x, y);
        send(down, MotionEvent.ACTION_DOWN, p[0], p[1]);
        send(down, MotionEvent.ACTION_UP, p[0], p[1]);
    }

    /**
     * Drags through canvas points (x0,y0, x1,y1, ...). The drawing view takes the first move past
     * the touch slop as the start, so every move carries that same offset and the tool follows
     * exactly the given points.
     */
    protected void drag(float... points) {
        long down = eventTime += 500;
        float[] start = toView(points[0], points[1]);
        send(down, MotionEvent.ACTION_DOWN, start[0], start[1]);
        float slop = 30;
        send(down, MotionEvent.ACTION_MOVE, start[0] + slop, start[1]);
        for (int i = 2; i < points.length; i += 2) {
            float[] p = toView(points[i], points[i + 1]);
            send(down, MotionEvent.ACTION_MOVE, p[0] + slop, p[1]);
        }
        float[] end = toView(points[points.length - 2], points[points.length - 1]);
        send(down, MotionEvent.ACTION_UP, end[0] + slop, end[1]);
    }

    /** Two taps within the double-tap time. */
    protected void doubleTap(float x, float y) {
        tap(x, y);
        eventTime -= 440;
        tap(x, y);
    }

    private void send(long downTime, int action, float x, float y) {
        eventTime += 10;
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Canvas to view pixels: EditDrawingView fits the canvas into itself, centred. */
    protected float[] toView(float x, float y) {
        float scale = Math.min(view.getWidth() / (float) CANVAS, view.getHeight() / (float) CANVAS);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(Math.abs(view.getWidth() - CANVAS * scale) / 2, Math.abs(view.getHeight() - CANVAS * scale) / 2);
        float[] p = {x, y};
        matrix.mapPoints(p);
        return p;
    }

    /** Clicks the top menu's undo and waits for its request to finish. */
    protected void undo() throws Exception {
        click(R.id.activity_edit_photo_btn_undo);
        waitForRequest();
    }

    /** Waits for the loading shown by a request to close. */
    protected void waitForRequest() throws Exception {
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    protected static int alpha(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }
}
