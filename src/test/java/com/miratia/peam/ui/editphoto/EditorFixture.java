package com.miratia.peam.ui.editphoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.view.LayerPanelView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Opens the editor on a new canvas as a returning user reaches it, and acts on it by touch. */
public final class EditorFixture {

    private static long downTime;

    private EditorFixture() {
    }

    /** Storage granted, guide already seen, memory probe stored as MainActivity leaves it. */
    public static EditPhotoMainActivity open(int width, int height) throws Exception {
        return EditorTestSupport.openEditor(width, height);
    }

    public static EditDrawingView view(Activity activity) {
        return (EditDrawingView) activity.findViewById(R.id.activity_edit_photo_editphotoview);
    }

    /** A PNG in the app's temp folder, as the image loader leaves it: left and right halves. */
    public static String png(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(right);
        File file = BitmapFileUtils.getCacheFile("dir_temp", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Top menu Add ▸ Library, the library screen answering with the image's path. */
    public static AbstractDrawingItem addPhoto(Activity activity, String path) {
        activity.findViewById(R.id.activity_edit_photo_btn_add).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.view_list_menu_lv);
        menu.performItemClick(null, 3, 3);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT_IMAGE_PATH", path));
        Dialog guide = ShadowDialog.getLatestDialog(); // the one-time "out of area" guide
        if (guide != null && guide.isShowing()) {
            guide.dismiss();
        }
        return view(activity).getFocusedDrawingItem();
    }

    /** Top menu Layer: the panel listing the items, laid out in its popup window. */
    public static LayerPanelView openLayers(Activity activity) {
        activity.findViewById(R.id.activity_edit_photo_btn_layer).performClick();
        idle();
        return (LayerPanelView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Closes the open drop-down, as a touch outside it does. */
    public static void closePopup() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
    }

    /** Answers Yes (or Confirm) to the dialog on screen, which must ask the given question. */
    public static void confirm(int questionId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(questionId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user sees of the canvas: the drawing view drawn into a bitmap of its size. */
    public static Bitmap screen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour the user sees at a canvas point. */
    public static int pixel(EditDrawingView view, float x, float y) {
        float[] at = onScreen(view, x, y);
        return screen(view).getPixel((int) at[0], (int) at[1]);
    }

    /** Where a canvas point shows in the drawing view: the canvas is fitted and centred. */
    public static float[] onScreen(EditDrawingView view, float x, float y) {
        float cw = view.getWorkFile().getCanvasWidth();
        float ch = view.getWorkFile().getCanvasHeight();
        float scale = Math.min(view.getWidth() / cw, view.getHeight() / ch);
        return new float[]{x * scale + (view.getWidth() - cw * scale) / 2, y * scale + (view.getHeight() - ch * scale) / 2};
    }

    /** View pixels per canvas unit. */
    public static float unit(EditDrawingView view) {
        return onScreen(view, 1, 0)[0] - onScreen(view, 0, 0)[0];
    }

    /**
     * Sends one touch event with a pointer per x,y pair (ids 0, 1, ...) in view pixels; for
     * ACTION_POINTER_DOWN/UP the last pointer is the one going down or up.
     */
    public static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
            if (view instanceof EditDrawingView) {
                screen(view); // a frame is on screen before the finger lands: item buttons are placed
            }
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** A finger down and up at one place, then the posted click runs. */
    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** A tap at a canvas point. */
    public static void tapCanvas(EditDrawingView view, float x, float y) {
        float[] at = onScreen(view, x, y);
        tap(view, at[0], at[1]);
    }

    /**
     * One finger from a canvas point, moved by dx, dy view pixels in steps of at most 10 after a
     * first 10 px step that only takes up the touch slop.
     */
    public static void drag(EditDrawingView view, float x, float y, float dx, float dy) {
        float[] at = onScreen(view, x, y);
        float length = (float) Math.hypot(dx, dy);
        float sx = at[0] + 10 * dx / length;
        float sy = at[1] + 10 * dy / length;
        int steps = (int) Math.ceil(length / 10);
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int i = 0; i <= steps; i++) {
            touch(view, MotionEvent.ACTION_MOVE, sx + dx * i / steps, sy + dy * i / steps);
        }
        touch(view, MotionEvent.ACTION_UP, sx + dx, sy + dy);
        idle();
    }
}
