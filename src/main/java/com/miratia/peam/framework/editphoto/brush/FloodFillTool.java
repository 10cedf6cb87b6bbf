/*
 * Flood-fills the focused photo item at the cursor centre when the brush handle is released. The
 * centre is first checked with pointInPhoto in canvas coordinates, then converted in place to item
 * coordinates and passed to floodFill together with fillColor and tolerance. A fill that returns
 * true is recorded by pushing a FloodFillHistoryItem holding the same converted point, colour and
 * tolerance onto the item's stack. setTolerance passes a new tolerance to the item's
 * floodFillWithChangedDiff and, when that reports true, redraws and sends a local
 * ACTION_FILE_EDITED broadcast.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.history.FloodFillHistoryItem;

import java.util.ArrayList;

/**
 * Cursor tool with rotate, move and brush handles at −45°, 0° and 45°. Releasing the brush handle
 * flood-fills the focused item at the cursor centre.
 */
public class FloodFillTool extends BaseEditTool {

    /**
     * Always Color.TRANSPARENT, since nothing in this class assigns it again.
     */
    private int fillColor = Color.TRANSPARENT;
    /**
     * Starts at 30; used for every new fill and stored in its history item.
     */
    private int tolerance = 30;

    public FloodFillTool(final Context context, final Callback callback, float centerX, float centerY) {
        super(CursorType.CURSOR_TYPE_AUTO, context, callback, centerX, centerY);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF00FF00);

        handles = new ArrayList<>();
        handles.add(new Handle(HANDLE_TYPE_ROTATE));
        handles.add(new Handle(HANDLE_TYPE_MOVE));
        handles.add(new Handle(HANDLE_TYPE_BRUSH));
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFF25C10);

        paint.setMaskFilter(blurRadius <= 0 ? null : new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        paint.setStrokeWidth(blurRadius * 2);
        canvas.drawPoint(centerX, centerY, paint);

        paint.setMaskFilter(null);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFDA14FF);
        canvas.drawCircle(centerX, centerY, crossSize, paint);

        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(centerX - crossSize, centerY, centerX + crossSize, centerY, paint);
        canvas.drawLine(centerX, centerY - crossSize, centerX, centerY + crossSize, paint);

        super.draw(canvas);
    }

    /**
     * Stores the value even when no item is focused or nothing changes; the return value is only
     * what floodFillWithChangedDiff reported.
     */
    public boolean setTolerance(int value) {
        tolerance = value;

        AbstractDrawingItem item = getFocusedItem();
        if (item != null && item.floodFillWithChangedDiff(value, fillColor)) {
            notifyBoundsChanged(null);

            // LocalBroadcastManager delivers this intent only to receivers registered in the same
            // process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        // Records the drag offset so a later dragTo keeps the grab point under the finger.
        super.onTouchDown(x, y);
        // The first handle hit wins, so the list order rotate, move, brush decides overlaps.
        for (Handle handle : handles) {
            if (handle.hitTest(x, y)) {
                handle.pressed = true;

                switch (handle.type) {
                    case HANDLE_TYPE_MOVE:
                        notifyBoundsChanged(null);
                        break;
                    case HANDLE_TYPE_BRUSH:
                        AbstractDrawingItem item = getFocusedItem();
                        if (null != item) {
                            // A non-photo item only triggers a warning, but the brush handle still
                            // stays pressed until release.
                            if (item.getType() != AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                                showUnsupportedItemWarning();
                            }
                        } else {
                            showNoItemSelected();
                        }
                        notifyBoundsChanged(null);
                        break;
                    case HANDLE_TYPE_ROTATE:
                        notifyBoundsChanged(null);
                        break;
                    default:
                        continue;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        for (Handle handle : handles) {
            if (!handle.pressed) {
                continue;
            }
            switch (handle.type) {
                case HANDLE_TYPE_MOVE:
                    dragTo(x, y);
                    break;
                case HANDLE_TYPE_BRUSH: {
                    AbstractDrawingItem item = getFocusedItem();
                    // Brush drags move the cursor only over a photo item; otherwise the switch
                    // breaks to the common notification and the cursor stays put.
                    if (item != null && item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                        dragTo(x, y);
                        notifyBoundsChanged(null);
                        return true;
                    }
                    break;
                }
                case HANDLE_TYPE_ROTATE:
                    rotateTo(x, y);
                    return true;
                default:
                    return true;
            }
            notifyBoundsChanged(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        for (Handle handle : handles) {
            if (!handle.pressed) {
                continue;
            }
            handle.pressed = false;
            switch (handle.type) {
                case HANDLE_TYPE_MOVE:
                    notifyBoundsChanged(null);
                    break;
                case HANDLE_TYPE_BRUSH: {
                    AbstractDrawingItem item = getFocusedItem();
                    if (item != null && item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                        // Applies the release position, so the fill point includes any motion
                        // after the last move event.
                        dragTo(x, y);
                        PointF point = new PointF(centerX, centerY);
                        // pointInPhoto is tested in canvas coordinates, before
                        // convertRelativeCoordinate rewrites the point in place.
                        if (item.pointInPhoto(point.x, point.y)) {
                            item.convertRelativeCoordinate(point);
                            // History is pushed only when floodFill returns true, and it stores
                            // the converted item coordinates, not the canvas point.
                            if (item.floodFill(point.x, point.y, fillColor, tolerance)) {
                                notifyBoundsChanged(null);
                                item.pushItemToStack(new FloodFillHistoryItem(item, point.x, point.y, fillColor, tolerance));
                            }
                        } else {
                            showOutsidePhotoWarning();
                        }
                    }
                    // Notifies on every brush release, including when no photo is focused, so the
                    // released handle is redrawn.
                    notifyBoundsChanged(null);
                    break;
                }
                case HANDLE_TYPE_ROTATE:
                    notifyBoundsChanged(null);
                    break;
                default:
                    continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears only the pressed flags; tolerance and fillColor keep their values.
     */
    @Override
    public boolean reset() {
        if (null != handles) {
            for (Handle handle : handles) {
                handle.pressed = false;
            }
        }
        notifyBoundsChanged(null);
        return true;
    }

    public int getTolerance() {
        return tolerance;
    }
}
