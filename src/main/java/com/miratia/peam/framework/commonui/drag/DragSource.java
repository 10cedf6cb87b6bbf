package com.miratia.peam.framework.commonui.drag;

import android.view.View;

/**
 * A view that can be dragged by a DragController.
 */
public interface DragSource {
    /**
     * Called with true when a drag of the view starts and with false when it ends.
     */
    void onDragStateChanged(View view, boolean isBegin);
}
