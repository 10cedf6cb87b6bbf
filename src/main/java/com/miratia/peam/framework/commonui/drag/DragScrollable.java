package com.miratia.peam.framework.commonui.drag;

/**
 * Scrolls the drag's scroll view while the finger rests near its top or bottom edge.
 */
public interface DragScrollable {
    void scrollUp();

    void scrollDown();
}
