/*
 * Reorderable list of drawing items that acts as a drop target. onDragEnter records the dragged
 * item's adapter position. Each onDragOver maps the drag view's on-screen rectangle to a target
 * row and swaps items in the DrawingItemAdapter until the item sits there. onDrop only clears the
 * adapter's swap state. After each move the bound EditDrawingView is redrawn and the position
 * listener is notified. dragPosition is shared state, so onDragEnter must set it before any
 * onDragOver uses it.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.miratia.peam.framework.commonui.drag.DragSource;
import com.miratia.peam.framework.commonui.drag.DragView;
import com.miratia.peam.framework.commonui.drag.DropTarget;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.LogUtils;
import com.miratia.peam.ui.editphoto.adapter.DrawingItemAdapter;

/**
 * 绘图项列表视图，利用拖拽功能实现对绘图项的重新排序
 */
public class DrawingItemListView extends ListView implements DropTarget {
    private static final String TAG = DrawingItemListView.class.getSimpleName();

    /**
     * 绘图编辑的可视化视图实例
     */
    private EditDrawingView editDrawingView;

    /**
     * 拖拽位置更新监听器实例
     */
    private OnDragPositionChangedListener listener;

    /**
     * 被拖拽的列表项的位置
     */
    private int dragPosition;

    /**
     * 表示拖拽位置更新监听器的接口
     */
    public interface OnDragPositionChangedListener {
        /**
         * 拖拽位置被更新时调用
         */
        void onDragPositionChanged();
    }

    public DrawingItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the adapter position to move the dragged item to. It returns Integer.MIN_VALUE when
     * the drag view's rectangle, taken from its window layout params, does not touch the list's
     * on-screen bounds, or when no rows are visible. Only visible children are searched. The row
     * chosen is the one whose vertical center lies nearest the drag view's center in list
     * coordinates.
     */
    private int computeDropPosition(DragSource source, DragView dragView) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dragView.getLayoutParams();
        int x1 = lp.x;
        int y1 = lp.y;
        int x2 = x1 + dragView.getWidth();
        int y2 = y1 + dragView.getHeight();
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        int dropPosition = Integer.MIN_VALUE;
        if (rectsIntersect(x1, y1, x2, y2, pos[0], pos[1], pos[0] + getWidth(), pos[1] + getHeight())) {
            int bestDistance = Integer.MAX_VALUE;
            int childCount = getChildCount();
            int dragCenterY = y1 - pos[1];
            dragCenterY += dragView.getHeight() / 2;
            int targetY = 0;
            for (int i = 0; i < childCount; i++) {
                View target = getChildAt(i);
                int rowCenterY = target.getTop() + target.getHeight() / 2;
                int dist = Math.abs(rowCenterY - dragCenterY);
                if (dist < bestDistance) {
                    dropPosition = getPositionForView(target);
                    targetY = rowCenterY;
                    bestDistance = dist;
                }
            }
            // The nearest row is pulled back one step toward dragPosition until the drag center
            // passes that row's center. Dragging from 1 with row 3 nearest gives 2 while the
            // center is above row 3's center, and 3 once it is below.
            if (dragPosition < dropPosition) {
                if (dragCenterY <= targetY) {
                    --dropPosition;
                }
            } else if (dragPosition > dropPosition) {
                if (dragCenterY >= targetY) {
                    ++dropPosition;
                }
            }
        }
        return dropPosition;
    }

    /**
     * Edges that only touch count as intersecting, since every test uses >=. The asserts requiring
     * non-empty rectangles run only when assertions are enabled.
     */
    private boolean rectsIntersect(int x0, int y0, int x1, int y1, int a0, int b0, int a1, int b1) {
        assert x0 < x1;
        assert y0 < y1;
        assert a0 < a1;
        assert b0 < b1;
        return x1 >= a0 && a1 >= x0 && y1 >= b0 && b1 >= y0;
    }

    /**
     * The new order was already applied in onDragOver; dropping only clears the swap.
     */
    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.logDebug(TAG, "onDrop()");
        DrawingItemAdapter adapter = (DrawingItemAdapter) getAdapter();
        adapter.clearSwap();
    }

    /**
     * 为该列表绑定绘图编辑的可视化视图实例和拖拽位置更新的监听器实例
     *
     * @param editDrawingView 绘图编辑可视化视图实例
     * @param listener        拖拽位置更新监听器实例
     */
    public void setDropCallbacks(EditDrawingView editDrawingView, OnDragPositionChangedListener listener) {
        // Either argument may be null; onDragOver checks both before using them.
        this.editDrawingView = editDrawingView;
        this.listener = listener;
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.logDebug(TAG, "onDragEnter()");
        DrawingItemAdapter adapter = (DrawingItemAdapter) getAdapter();
        // Must run before onDragOver, which moves the item starting from this position.
        dragPosition = adapter.indexOfItem((AbstractDrawingItem) dragInfo);
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.logDebug(TAG, "onDragOver()");
        int dropPosition = computeDropPosition(source, dragView);
        LogUtils.logDebug(TAG, "onDragOver() dropPosition = " + dropPosition);
        if (dropPosition != Integer.MIN_VALUE) {
            // The item moves to the drop position one row at a time, shifting the rows between,
            // and dragPosition follows it, so each later event is measured from its new place.
            if (dragPosition != dropPosition) {
                DrawingItemAdapter adapter = (DrawingItemAdapter) getAdapter();
                // For example, moving from 1 to 3 swaps (1,2), then (2,3), leaving dragPosition at
                // 3.
                while (dragPosition != dropPosition) {
                    int nextPosition = dragPosition + (dropPosition > dragPosition ? 1 : -1);
                    adapter.swapItems(dragPosition, nextPosition);
                    dragPosition = nextPosition;
                }
                // Checks the moved row at its new position so the list's checked row follows the
                // item.
                setItemChecked(dragPosition, true);
                if (editDrawingView != null) {
                    editDrawingView.invalidate();
                }

                if (this.listener != null) {
                    this.listener.onDragPositionChanged();
                }
            }
        }
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.logDebug(TAG, "onDragExit()");
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        LogUtils.logDebug(TAG, "acceptDrop()");
        // Every drop is accepted, whatever the source or position.
        return true;
    }
}
