package com.miratia.peam.framework.commonui.drag;

/**
 * A view that receives a drag. In every call x and y are the finger position relative to the
 * target, xOffset and yOffset the finger position inside the drag view, and dragInfo the object
 * given to DragController.startDrag. The last three methods are implemented by View itself.
 */
public interface DropTarget {
    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void getLocationOnScreen(int[] outLocation);

    int getWidth();

    int getHeight();
}
