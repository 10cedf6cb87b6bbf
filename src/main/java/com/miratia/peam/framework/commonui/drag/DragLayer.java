package com.miratia.peam.framework.commonui.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Container whose touch and key events are forwarded to a DragController. Touches are handed on
 * in screen coordinates. Once a drag has started it intercepts the rest of the touch stream, so
 * the moves and the release reach the controller instead of the children.
 */
public class DragLayer extends FrameLayout {

    private DragController dragController;
    private final int[] location = new int[2];

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        this.dragController = controller;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (dragController != null && dragController.dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return forward(ev, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return forward(ev, false);
    }

    private boolean forward(MotionEvent ev, boolean intercept) {
        if (dragController == null) {
            return false;
        }
        getLocationOnScreen(location);
        MotionEvent screenEvent = MotionEvent.obtain(ev);
        screenEvent.offsetLocation(location[0], location[1]);
        boolean handled = intercept ? dragController.onInterceptTouchEvent(screenEvent)
                : dragController.onTouchEvent(screenEvent);
        screenEvent.recycle();
        return handled;
    }
}
