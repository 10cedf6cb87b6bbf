package com.miratia.peam.ui.editphoto.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

/**
 * PopupWindow for the top menu's drop-downs; its context comes from the content view. The extra
 * showAtLocation keeps the popup's height within vertical screen margins.
 */
public class PopupMenuWindow extends PopupWindow {

    /**
     * Height as set by the caller. While bounding, the popup is shown with a smaller one.
     */
    private int requestedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean bounding;

    public PopupMenuWindow() {
        super();
    }

    @Override
    public void setHeight(int height) {
        if (!bounding) {
            requestedHeight = height;
        }
        super.setHeight(height);
    }

    /**
     * Shows the popup like showAtLocation(parent, gravity, x, y). When a top or bottom margin is
     * given, a popup laid out taller than the parent's window minus both margins is shrunk to that
     * height, so a long content scrolls instead of running off the screen. The content's size is
     * only known after layout (the layer panel loads its rows when its window appears), so the
     * check runs on every layout while the popup shows.
     *
     * @param left   left margin in pixels (the width is not bounded)
     * @param top    top margin in pixels
     * @param right  right margin in pixels (the width is not bounded)
     * @param bottom bottom margin in pixels
     */
    public void showAtLocation(View parent, int gravity, int x, int y, int left, int top, int right, int bottom) {
        // A bound from an earlier show must not carry over to new content.
        super.setHeight(requestedHeight);
        super.showAtLocation(parent, gravity, x, y);

        final View content = getContentView();
        if (content == null || top + bottom <= 0) {
            return;
        }
        View root = parent.getRootView();
        int windowHeight = root.getHeight() > 0 ? root.getHeight() : parent.getResources().getDisplayMetrics().heightPixels;
        final int maxHeight = Math.max(0, windowHeight - top - bottom);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isShowing() || getContentView() != content) {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else if (content.getRootView().getHeight() > maxHeight) {
                    bounding = true;
                    update(-1, maxHeight);
                    bounding = false;
                }
            }
        });
    }
}
