package com.miratia.peam.framework.commonui.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Drives a drag and drop started by startDrag: a snapshot of the view (DragView) follows the
 * finger, the DropTarget under the finger gets enter, over and exit calls, the DragScrollable is
 * scrolled while the finger rests near an edge of the scroll view, and on release the target gets
 * the drop. Touch events come from a DragLayer in screen coordinates.
 */
public class DragController {

    /**
     * Drag action passed to startDrag; there is only one kind of drag.
     */
    public static final int DRAG_FLAGS = 0;

    private static final long SCROLL_DELAY = 300L;
    private static final int SCROLL_ZONE_DP = 20;

    public interface OnDragDropListener {
        /**
         * Called on release.
         *
         * @param target index (in the order added) of the drop target that accepted the drop, or
         *               -1 when none did
         */
        void onDragDrop(DragSource source, Object dragObject, int target);

        /**
         * Called when a drag has ended, dropped or not.
         */
        void refreshState();
    }

    private final Context context;
    private final Handler handler = new Handler();
    private final ArrayList<DropTarget> dropTargets = new ArrayList<>();
    private final int scrollZone;
    private OnDragDropListener listener;
    private View scrollView;
    private DragScrollable dragScrollable;

    private boolean touchActive;
    private float lastX;
    private float lastY;

    private boolean dragging;
    private View originator;
    private DragSource dragSource;
    private Object dragInfo;
    private DragView dragView;
    private int touchOffsetX;
    private int touchOffsetY;
    private DropTarget lastTarget;
    private int scrollDirection;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (dragging && dragScrollable != null && scrollDirection != 0) {
                if (scrollDirection < 0) {
                    dragScrollable.scrollUp();
                } else {
                    dragScrollable.scrollDown();
                }
                handler.postDelayed(this, SCROLL_DELAY);
            }
        }
    };

    public DragController(Context context) {
        this.context = context;
        scrollZone = (int) (SCROLL_ZONE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnDragDropListener(OnDragDropListener listener) {
        this.listener = listener;
    }

    public void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    public void setScrollView(View view) {
        this.scrollView = view;
    }

    public void setDragScrollable(DragScrollable scrollable) {
        this.dragScrollable = scrollable;
    }

    /**
     * Starts dragging a snapshot of v, grabbed at the current finger position. It does nothing
     * when no touch is in progress, because the drag would then never receive its release.
     *
     * @param dragInfo   object handed to the drop targets and the listener
     * @param dragAction DRAG_FLAGS
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        if (dragging || !touchActive || v.getWidth() <= 0 || v.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        touchOffsetX = (int) lastX - location[0];
        touchOffsetY = (int) lastY - location[1];

        originator = v;
        dragSource = source;
        this.dragInfo = dragInfo;
        dragView = new DragView(context, bitmap);
        dragView.show(location[0], location[1]);
        dragging = true;
        source.onDragStateChanged(v, true);
        handleMove(lastX, lastY);
    }

    /**
     * @return true once a drag is in progress, so the DragLayer takes over the touch stream
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onTouchEvent(ev);
    }

    /**
     * @param ev event in screen coordinates
     * @return true while dragging
     */
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        lastX = ev.getX();
        lastY = ev.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            touchActive = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchActive = false;
        }
        if (!dragging) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                handleMove(lastX, lastY);
                break;
            case MotionEvent.ACTION_UP:
                handleMove(lastX, lastY);
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Key events are swallowed while dragging.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return dragging;
    }

    private void handleMove(float x, float y) {
        dragView.move((int) x - touchOffsetX, (int) y - touchOffsetY);

        int[] location = new int[2];
        DropTarget target = findTarget((int) x, (int) y, location);
        int tx = (int) x - location[0];
        int ty = (int) y - location[1];
        if (target != lastTarget) {
            if (lastTarget != null) {
                exitLastTarget(x, y);
            }
            if (target != null) {
                target.onDragEnter(dragSource, tx, ty, touchOffsetX, touchOffsetY, dragView, dragInfo);
            }
        }
        if (target != null) {
            target.onDragOver(dragSource, tx, ty, touchOffsetX, touchOffsetY, dragView, dragInfo);
        }
        lastTarget = target;
        updateScroll(y);
    }

    private void exitLastTarget(float x, float y) {
        int[] location = new int[2];
        lastTarget.getLocationOnScreen(location);
        lastTarget.onDragExit(dragSource, (int) x - location[0], (int) y - location[1], touchOffsetX, touchOffsetY,
                dragView, dragInfo);
    }

    /**
     * @return the last added target containing the screen point, with its screen position in
     *         location, or null
     */
    private DropTarget findTarget(int x, int y, int[] location) {
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            DropTarget target = dropTargets.get(i);
            target.getLocationOnScreen(location);
            if (x >= location[0] && x < location[0] + target.getWidth()
                    && y >= location[1] && y < location[1] + target.getHeight()) {
                return target;
            }
        }
        location[0] = 0;
        location[1] = 0;
        return null;
    }

    private void updateScroll(float y) {
        int direction = 0;
        if (scrollView != null && dragScrollable != null) {
            int[] location = new int[2];
            scrollView.getLocationOnScreen(location);
            if (y < location[1] + scrollZone) {
                direction = -1;
            } else if (y > location[1] + scrollView.getHeight() - scrollZone) {
                direction = 1;
            }
        }
        if (direction != scrollDirection) {
            handler.removeCallbacks(scrollRunnable);
            scrollDirection = direction;
            if (direction != 0) {
                handler.postDelayed(scrollRunnable, SCROLL_DELAY);
            }
        }
    }

    /**
     * Drops on the target under the finger when asked and accepted, then ends the drag.
     */
    private void endDrag(boolean drop) {
        handler.removeCallbacks(scrollRunnable);
        scrollDirection = 0;
        DropTarget target = lastTarget;
        lastTarget = null;
        int targetIndex = -1;
        if (target != null) {
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            int tx = (int) lastX - location[0];
            int ty = (int) lastY - location[1];
            target.onDragExit(dragSource, tx, ty, touchOffsetX, touchOffsetY, dragView, dragInfo);
            if (drop && target.acceptDrop(dragSource, tx, ty, touchOffsetX, touchOffsetY, dragView, dragInfo)) {
                target.onDrop(dragSource, tx, ty, touchOffsetX, touchOffsetY, dragView, dragInfo);
                targetIndex = dropTargets.indexOf(target);
            }
        }
        dragging = false;
        if (listener != null) {
            if (drop) {
                listener.onDragDrop(dragSource, dragInfo, targetIndex);
            }
            listener.refreshState();
        }
        dragSource.onDragStateChanged(originator, false);
        dragView.remove();
        dragView = null;
        originator = null;
        dragSource = null;
        dragInfo = null;
    }
}
