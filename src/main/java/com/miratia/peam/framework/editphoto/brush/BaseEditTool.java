/*
 * Base class for on-canvas cursor tools: a cursor at (centerX, centerY) with round handles laid
 * out on a circle around it, 45 degrees apart, starting at startAngle. Subclasses fill handles in
 * their constructor and implement onTouchMove, onTouchUp and reset, calling onTouchDown and draw
 * here so the grab offset and the handle positions get recorded. All sizes are static fields
 * shared by every tool, so one setZoomScale call resizes them all at once. Redraws and crop
 * results go through the optional Callback, and every use of callback checks it for null.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import com.miratia.peam.PeamApplication;
import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.a.LoadingDialog;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.utils.AppUtils;

import java.util.ArrayList;

public abstract class BaseEditTool {

    /**
     * Tag passed to the constructor and returned by getCursorType; CropPathTool passes
     * CURSOR_TYPE_CROP_PATH and FloodFillTool passes CURSOR_TYPE_AUTO.
     */
    public enum CursorType {
        CURSOR_TYPE_AUTO,
        CURSOR_TYPE_MANUAL,

        CURSOR_TYPE_PEN,

        CURSOR_TYPE_CROP_SHAPE_RECT,
        CURSOR_TYPE_CROP_SHAPE_OVAL,
        CURSOR_TYPE_CROP_PEN_TOOL,
        CURSOR_TYPE_CROP_PATH,

        CURSOR_TYPE_STAMP,
        CURSOR_TYPE_NONE
    }

    /**
     * Host hooks; getFocusedDrawingItem supplies the item that the brush handles act on, and in
     * these tools onBoundsChanged is always called with null.
     */
    public interface Callback {
        void onBoundsChanged(RectF rect);

        void onCropImageReady(String cropImagePath, float scale, float angle, float imageCenterX,
                              float imageCenterY, float pivotX, float pivotY);

        AbstractDrawingItem getFocusedDrawingItem();
    }

    /**
     * One tappable button around the cursor; its position is not laid out here but written by
     * draw, so hitTest always tests against where the handle was last painted, and before the
     * first draw it sits at (0, 0).
     */
    class Handle {
        final int type;
        float handleX;
        float handleY;
        StateListDrawable icon;
        boolean pressed;

        Handle(int type) {
            this.type = type;
            // Starts from the rotate icon, so a type value not listed in the switch still gets an
            // icon.
            int id = R.drawable.selector_ic_rotate;
            switch (type) {
                case HANDLE_TYPE_MOVE:
                    id = R.drawable.selector_ic_move_arrows;
                    break;
                case HANDLE_TYPE_ROTATE:
                    id = R.drawable.selector_ic_rotate;
                    break;
                case HANDLE_TYPE_CONFIRM:
                    id = R.drawable.selector_ic_done;
                    break;
                case HANDLE_TYPE_DELETE:
                    id = R.drawable.selector_ic_delete_forever;
                    break;
                case HANDLE_TYPE_BRUSH:
                    id = R.drawable.selector_ic_brush;
                    break;
                case HANDLE_TYPE_PICK_SOURCE:
                    id = R.drawable.selector_ic_stamp_line;
                    break;
            }
            // The cast requires each selector resource to load as a StateListDrawable; any other
            // drawable type throws ClassCastException here.
            icon = (StateListDrawable) PeamApplication.getAppContext().getDrawable(id);
        }

        public void draw(float centerX, float centerY, Canvas canvas) {
            handleX = centerX;
            handleY = centerY;
            icon.setState(new int[]{(pressed ? android.R.attr.state_pressed : android.R.attr.state_empty)});
            // The icon is a square with half-side 0.8 × handleRadius, so it fits inside the circle
            // of radius handleRadius drawn behind it; with handleRadius 40 px the icon is 64 × 64
            // px.
            float length = handleRadius * 0.8f;
            icon.setBounds((int) (centerX - length), (int) (centerY - length), (int) (centerX + length), (int) (centerY + length));
            icon.draw(canvas);
        }

        boolean hitTest(float x, float y) {
            // Euclidean distance with an inclusive edge: a handle at (100, 100) with radius 40 is
            // hit by (124, 132), since sqrt(24² + 32²) = 40.
            return Math.sqrt(Math.pow(handleX - x, 2) + Math.pow(handleY - y, 2)) <= handleRadius;
        }
    }

    /**
     * The values are only compared for equality and used to pick an icon; the on-screen order of
     * handles comes from the order a subclass adds them.
     */
    protected final static int HANDLE_TYPE_PICK_SOURCE = 5;
    protected final static int HANDLE_TYPE_CONFIRM = 4;
    protected final static int HANDLE_TYPE_DELETE = 3;
    protected final static int HANDLE_TYPE_MOVE = 0;
    protected final static int HANDLE_TYPE_ROTATE = 2;
    protected final static int HANDLE_TYPE_BRUSH = 1;

    /**
     * Static, so these sizes are shared by every tool instance and any setZoomScale call changes
     * them for all tools.
     */
    protected static float handleRadius = AppUtils.dpToPx(17);
    public static float crossSize = AppUtils.dpToPx(25);
    public static float strokeWidth = AppUtils.dpToPx(1.2f);
    public static float lineWidth = AppUtils.dpToPx(0.5f);
    public static float dashLength = AppUtils.dpToPx(3.5f);
    public static float maxEraseRadius = AppUtils.dpToPx(100);
    public static float minEraseRadius = AppUtils.dpToPx(5);
    public static float mediumSize = AppUtils.dpToPx(10);
    public static float iconOffset = AppUtils.dpToPx(20);
    public static float maxBlurRadius = AppUtils.dpToPx(25);
    public static float maxStampRadius = AppUtils.dpToPx(60);
    public static float minStampRadius = AppUtils.dpToPx(10);
    public static int minCropSize = (int) AppUtils.dpToPx(25);
    public static float touchRadius = AppUtils.dpToPx(8);
    public static float initialCropHalfSize = AppUtils.dpToPx(50);
    public static float doneButtonSize = AppUtils.dpToPx(24);
    public static float hairline = AppUtils.dpToPx(1);
    public static float maxPenWidth = AppUtils.dpToPx(30);

    // Rescales the on-screen sizes so they stay constant under the given zoom.
    public static void setZoomScale(float zoomScale) {
        // At zoomScale 2, handleRadius becomes dpToPx(17) / 2. A zoomScale of 0 makes every size
        // infinite, and minCropSize becomes Integer.MAX_VALUE.
        handleRadius = AppUtils.dpToPx(17) / zoomScale;
        crossSize = AppUtils.dpToPx(25) / zoomScale;
        strokeWidth = AppUtils.dpToPx(1.2f) / zoomScale;
        lineWidth = AppUtils.dpToPx(0.5f) / zoomScale;
        dashLength = AppUtils.dpToPx(3.5f) / zoomScale;
        maxEraseRadius = AppUtils.dpToPx(100) / zoomScale;
        minEraseRadius = AppUtils.dpToPx(5) / zoomScale;
        mediumSize = AppUtils.dpToPx(10) / zoomScale;
        iconOffset = AppUtils.dpToPx(20) / zoomScale;
        maxBlurRadius = AppUtils.dpToPx(25) / zoomScale;
        maxStampRadius = AppUtils.dpToPx(60) / zoomScale;
        minStampRadius = AppUtils.dpToPx(10) / zoomScale;
        // The int cast truncates: if dpToPx(25) is 75 and zoomScale is 2, minCropSize becomes 37.
        minCropSize = (int) (AppUtils.dpToPx(25) / zoomScale);
        touchRadius = AppUtils.dpToPx(8) / zoomScale;
        initialCropHalfSize = AppUtils.dpToPx(50) / zoomScale;
        doneButtonSize = AppUtils.dpToPx(24) / zoomScale;
        hairline = AppUtils.dpToPx(1) / zoomScale;
        maxPenWidth = AppUtils.dpToPx(30) / zoomScale;
    }

    /**
     * May be null; each notify method and getFocusedItem then does nothing or returns null.
     */
    protected final Callback callback;

    /**
     * Created on the first showProgress call and reused afterwards.
     */
    private LoadingDialog progressDialog;
    protected ArrayList<Handle> handles;
    protected final Paint paint;
    protected float centerX;
    protected float centerY;
    protected final Context context;

    /**
     * Used by the subclasses as the radius of the BlurMaskFilter on the cursor dot, which is drawn
     * with stroke width 2 × blurRadius.
     */
    protected int blurRadius;

    /**
     * Angle in radians of the first handle in handles; with screen y pointing down, −π/4 puts it
     * up and to the right of the cursor.
     */
    protected double startAngle = -Math.PI / 4;
    protected RectF bounds;
    protected RectF dirtyRect;
    /**
     * Offset from the cursor centre to the touch-down point, written by onTouchDown and read by
     * dragTo.
     */
    protected float dragOffsetX;
    protected float dragOffsetY;

    protected CursorType cursorType;

    /**
     * Subclasses must assign handles after this constructor runs and before draw, findHandle or
     * getBoundingRect, since those loop over it with no null check; the stroke width used is
     * strokeWidth as of construction.
     */
    public BaseEditTool(CursorType cursorType, final Context context, final Callback callback,
                        float centerX, float centerY) {
        this.cursorType = cursorType;
        this.context = context;
        this.callback = callback;
        this.centerX = centerX;
        this.centerY = centerY;
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }


    public CursorType getCursorType() {
        return cursorType;
    }

    public void setPosition(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * Notifies the callback so the cursor dot is redrawn at its new blur size.
     */
    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        notifyBoundsChanged(null);
    }

    protected void notifyBoundsChanged(RectF bounds) {
        if (null != callback) {
            callback.onBoundsChanged(bounds);
        }
    }

    protected void notifyCropImage(String cropImagePath, float scale, float angle, float imageCenterX,
                                   float imageCenterY, float pivotX, float pivotY) {
        if (null != callback) {
            callback.onCropImageReady(cropImagePath, scale, angle, imageCenterX, imageCenterY, pivotX, pivotY);
        }
    }

    /**
     * Returns the first handle with a matching type, or null if none has it.
     */
    protected Handle findHandle(int type) {
        for (Handle handle : handles) {
            if (type == handle.type) {
                return handle;
            }
        }
        return null;
    }

    protected AbstractDrawingItem getFocusedItem() {
        if (null == callback) {
            return null;
        }
        return callback.getFocusedDrawingItem();
    }

    /**
     * Keeps the grab point under the finger: cursor at (200, 300) and touch down at (230, 280)
     * give offset (30, −20), so a move to (250, 290) puts the centre at (220, 310) instead of
     * jumping to the finger.
     */
    protected void dragTo(float x, float y) {
        centerX = x - dragOffsetX;
        centerY = y - dragOffsetY;
    }

    /**
     * Marks the dialog non-cancelable on every call and shows it only when it is hidden, so
     * repeated calls open one dialog.
     */
    protected void showProgress() {
        if (null == progressDialog) {
            progressDialog = new LoadingDialog(context);
        }
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Points the first handle at the finger, since draw places handles[0] at startAngle; a touch
     * straight to the right of the centre gives 0, and one straight below gives π/2.
     */
    protected void rotateTo(float x, float y) {
        startAngle = Math.atan2(y - centerY, x - centerX);
        notifyBoundsChanged(null);
    }

    /**
     * Does nothing if showProgress has never been called.
     */
    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only records the drag offset and reports no hit; subclasses call this first and then run
     * their own handle hit tests.
     */
    public boolean onTouchDown(float x, float y) {
        dragOffsetX = x - centerX;
        dragOffsetY = y - centerY;
        return false;
    }

    protected void showNoItemSelected() {
        ToastHelper.getInstance().showResource(R.string.no_selected_photo_item);
    }

    public abstract boolean onTouchMove(float x, float y);

    protected void showOutsidePhotoWarning() {
        ToastHelper.getInstance().showResource(R.string.retry_in_photo_area);
    }

    public abstract boolean onTouchUp(float x, float y);

    protected void showUnsupportedItemWarning() {
        ToastHelper.getInstance().showResource(R.string.photo_specific_features);
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public boolean hasPendingChange() {
        return false;
    }

    public int getBlurRadius() {
        return this.blurRadius;
    }

    /**
     * Covers every handle's circle plus half a stroke, using the same circle layout as draw; with
     * an empty handles list the rect stays inverted, left Float.MAX_VALUE and right
     * −Float.MAX_VALUE.
     */
    protected RectF getBoundingRect() {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        // Before any zoom this is 25 dp + 1.7 × 17 dp = 53.9 dp from the cursor centre to each
        // handle centre.
        float radius = crossSize + handleRadius * 1.7f;
        double angle = startAngle;
        float adjust = handleRadius + strokeWidth / 2;
        for (Handle handle : handles) {
            float x = (float) (centerX + Math.cos(angle) * radius);
            float y = (float) (centerY + Math.sin(angle) * radius);

            float l = x - adjust;
            float t = y - adjust;
            float r = x + adjust;
            float b = y + adjust;

            if (l < minX) {
                minX = l;
            }
            if (t < minY) {
                minY = t;
            }
            if (r > maxX) {
                maxX = r;
            }
            if (b > maxY) {
                maxY = b;
            }
            // This step must stay equal to the one in draw, or the rect no longer matches the
            // painted handles.
            angle += Math.PI / 4;
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    public abstract boolean reset();

    /**
     * Subclasses call this after their own cursor drawing so the handles paint on top; it is also
     * what gives each handle the position hitTest uses.
     */
    public void draw(Canvas canvas) {
        paint.setStrokeWidth(strokeWidth);
        // Handles sit on a circle around the cursor, 45 degrees apart.
        float radius = crossSize + handleRadius * 1.7f;
        double angle = startAngle;
        Handle brushHandle = findHandle(HANDLE_TYPE_BRUSH);
        boolean brushPressed = brushHandle != null && brushHandle.pressed;
        for (Handle handle : handles) {
            float x = (float) (centerX + Math.cos(angle) * radius);
            float y = (float) (centerY + Math.sin(angle) * radius);

            paint.setStyle(Paint.Style.FILL);
            // While the brush handle is pressed, the other handles fade to alpha 0x33 (about 20%)
            // instead of 0xCC (about 80%).
            paint.setColor(handle.type != HANDLE_TYPE_BRUSH && brushPressed ? 0x33FFFFFF : 0xCCFFFFFF);
            canvas.drawCircle(x, y, handleRadius, paint);

            paint.setStyle(Paint.Style.STROKE);
            // The outline turns darker while the handle is pressed.
            paint.setColor(handle.pressed ? 0xFF383838 : 0xFF868686);
            canvas.drawCircle(x, y, handleRadius, paint);

            // Handle.draw stores (x, y) so that the next hitTest uses this painted position.
            handle.draw(x, y, canvas);
            angle += Math.PI / 4;
        }
    }
}
