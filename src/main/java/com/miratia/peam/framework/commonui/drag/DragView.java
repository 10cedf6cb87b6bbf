package com.miratia.peam.framework.commonui.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Snapshot of the dragged view, shown in its own window that follows the finger. The window's
 * layout params hold its top-left corner in screen coordinates (gravity TOP|LEFT). The window takes
 * no touches or focus, so the drag's events keep going to the DragLayer.
 */
public class DragView extends View {

    private final Bitmap bitmap;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;

    public DragView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams(bitmap.getWidth(), bitmap.getHeight(),
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        setLayoutParams(layoutParams);
        // Sized at once, so drop targets can read the size before the window's first layout.
        layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Adds the window with its top-left corner at the given screen position.
     */
    void show(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.addView(this, layoutParams);
    }

    void move(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(this, layoutParams);
    }

    void remove() {
        windowManager.removeView(this);
    }
}
