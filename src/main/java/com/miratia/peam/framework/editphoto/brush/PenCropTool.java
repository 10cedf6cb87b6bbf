/*
 * Lets the user draw a Bézier pen path over the focused photo item and then crop the photo along
 * that path. A cursor with a crosshair is drawn at centerX/centerY. Five handles (rotate, delete,
 * confirm, move, brush) are hit-tested in that order on touch down, and the pressed one steers the
 * following moves and the release. Brush presses add anchors at the cursor center or close the
 * path on the first anchor, and brush drags shape control handles or move anchors; a long press
 * removes an anchor. The path lives in the photo's PenToolElement stack, and confirm clones it
 * into item coordinates and sends it in an asynchronous RequestCropPath.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.request.RequestCropPath;
import com.miratia.peam.framework.command.general.response.ResponseCrop;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.drawingitem.PenToolElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class PenCropTool extends BaseEditTool {
    /**
     * Photo whose pen element stack is edited by moves, releases and long presses; set on a brush
     * press over a photo and kept afterwards, while clearPath and applyPenCrop look up the focused
     * item instead.
     */
    private DrawingItemPhoto targetItem;
    /**
     * Pen point found under the cursor at the brush press and marked pressed; while it is
     * non-null, a brush drag moves this point instead of shaping the last element's handles.
     */
    private PenToolElement.PenToolPoint hoveredPoint;
    /**
     * Set by reset while a pen gesture is active and cleared on the brush release; when true,
     * dragging one control handle no longer mirrors the opposite one, and the element is marked as
     * having edited handles.
     */
    private boolean handleBroken;
    /**
     * True only after a brush press that found a photo item; it gates brush drags and is what
     * hasPendingChange reports.
     */
    private boolean penActive;

    public PenCropTool(Context context, Callback callback, float centerX, float centerY) {
        super(CursorType.CURSOR_TYPE_CROP_PEN_TOOL, context, callback, centerX, centerY);
        // 初始化画笔并设置初始参数
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        // 设置一些初始参数
        startAngle = -(3 * Math.PI / 4);
        // 初始化所有手柄并设置一些基础属性
        handles = new ArrayList<>();
        // The order of this list is hit priority: onTouchDown acts on the first handle whose
        // hitTest passes, so rotate wins over brush where they overlap.
        handles.add(new Handle(HANDLE_TYPE_ROTATE));
        handles.add(new Handle(HANDLE_TYPE_DELETE));
        handles.add(new Handle(HANDLE_TYPE_CONFIRM));
        handles.add(new Handle(HANDLE_TYPE_MOVE));
        handles.add(new Handle(HANDLE_TYPE_BRUSH));
    }

    @Override
    public void draw(Canvas canvas) {
        // The dash set in the constructor is cleared here, so everything this method draws is
        // solid; the first pass is a soft dot 2*blurRadius wide that shows the current blur
        // radius.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-893936);
        // The blur filter is only built for a positive radius; at zero no mask filter is set.
        paint.setMaskFilter(blurRadius > 0 ? new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL) : null);
        paint.setStrokeWidth(blurRadius * 2);
        canvas.drawPoint(centerX, centerY, paint);
        // The mask filter is removed before the circle and cross so they stay sharp.
        paint.setMaskFilter(null);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(-2484993);
        canvas.drawCircle(centerX, centerY, crossSize, paint);
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(centerX - crossSize, centerY, centerX + crossSize, centerY, paint);
        canvas.drawLine(centerX, centerY - crossSize, centerX, centerY + crossSize, paint);
        // The base class draws last, so its output lies over the crosshair.
        super.draw(canvas);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        Handle handle;
        // Cleared on every press, so a press that hits nothing or hits a non-brush handle leaves
        // brush drags inert until the next brush press on a photo.
        penActive = false;
        for (int i = 0; i < handles.size(); i++) {
            // 检查焦点是否落在某手柄区域内
            handle = handles.get(i);
            if (handle.hitTest(x, y)) {
                handle.pressed = true;
                switch (handle.type) {
                    case HANDLE_TYPE_MOVE:
                    case HANDLE_TYPE_ROTATE:
                    case HANDLE_TYPE_DELETE:
                    case HANDLE_TYPE_CONFIRM:
                        // These four only record the press here: move and rotate act in
                        // onTouchMove, and delete and confirm act in onTouchUp only if released
                        // over the handle.
                        notifyBoundsChanged(null);
                        return true;

                    case HANDLE_TYPE_BRUSH:
                        AbstractDrawingItem item;
                        item = getFocusedItem();
                        if (item != null) {
                            if (item.getType() != AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                                showUnsupportedItemWarning();
                                return true;
                            }
                            targetItem = (DrawingItemPhoto) item;
                            // The pen works at the cursor center, not at the touch point, so the
                            // finger can rest away from the point being placed.
                            float penX = centerX;
                            float penY = centerY;
                            Stack<PenToolElement> penToolElementList;
                            penToolElementList = targetItem.getPenToolElementList();
                            hoveredPoint = null;
                            // Elements are searched oldest first, and the first point found is
                            // marked pressed.
                            for (PenToolElement element : penToolElementList) {
                                hoveredPoint = element.contains(penX, penY, true);
                                if (hoveredPoint != null) {
                                    hoveredPoint.isPressed = true;
                                    break;
                                }
                            }
                            if (hoveredPoint == null) {
                                PenToolElement element = penToolElementList.isEmpty() ? null
                                        : penToolElementList.lastElement();
                                // A closed path takes no more anchors; otherwise the backup list
                                // is cleared before a new anchor element is appended, and the
                                // history is told it changed.
                                if (element == null || !element.isClosedElement()) {
                                    targetItem.clearBackUpPenToolElementList();
                                    penToolElementList.add(new PenToolElement(penX, penY));
                                    targetItem.notifyHistoryChanged();
                                }
                            } else if (penToolElementList.size() > 1) {
                                PenToolElement element = penToolElementList.firstElement();
                                if (hoveredPoint == element.getAnchorPoint()) {
                                    PenToolElement lastElement = penToolElementList.lastElement();
                                    // Skipped when the last element already sits on the first
                                    // anchor, so repeated presses on the start do not push more
                                    // closing elements.
                                    if (!hoveredPoint.isSameData(lastElement.getAnchorPoint())) {
                                        // 回到起点时追加一个闭合元素, 沿用起点的控制柄
                                        PenToolElement closingElement = new PenToolElement(hoveredPoint);
                                        PenToolElement.PenToolPoint prevPoint, nextPoint;
                                        prevPoint = element.getPrevPoint();
                                        nextPoint = element.getNextPoint();
                                        if (prevPoint != null) {
                                            closingElement.setPrevPoint(prevPoint);
                                        }
                                        if (nextPoint != null) {
                                            closingElement.setNextPoint(nextPoint);
                                        }
                                        penToolElementList.push(closingElement);
                                        // The pressed point is dropped, so the drag that follows
                                        // goes to the last-element branch of onTouchMove and
                                        // shapes the new closing element's handles instead of
                                        // moving the first anchor.
                                        hoveredPoint.isPressed = false;
                                        hoveredPoint = null;
                                        targetItem.notifyHistoryChanged();
                                    }
                                }

                            }
                            // Set even when nothing was added, so a drag after hitting an existing
                            // point still moves that point.
                            penActive = true;
                        } else {
                            // With no focused item only a warning is shown, but the press is still
                            // consumed and the brush handle stays pressed.
                            showNoItemSelected();
                        }
                        notifyBoundsChanged(null);
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        Handle handle;
        for (int i = 0; i < handles.size(); i++) {
            handle = handles.get(i);
            if (handle.pressed) {
                switch (handle.type) {
                    case HANDLE_TYPE_MOVE:
                        dragTo(x, y);
                        notifyBoundsChanged(null);
                        return true;

                    case HANDLE_TYPE_BRUSH:
                        // Brush press that found no photo: moves are consumed but change nothing.
                        if (!penActive) {
                            return true;
                        }
                        dragTo(x, y);
                        // After dragTo the cursor center is the pen position; x and y are replaced
                        // so every edit below uses it.
                        x = centerX;
                        y = centerY;
                        if (hoveredPoint != null) {
                            PenToolElement element;
                            element = hoveredPoint.getMasterElement();
                            if (element != null) {
                                PenToolElement.PenToolPoint prevPoint, anchorPoint, nextPoint;
                                prevPoint = element.getPrevPoint();
                                anchorPoint = element.getAnchorPoint();
                                nextPoint = element.getNextPoint();
                                // A dragged control handle mirrors the other one through the
                                // anchor unless the mode is broken or the element was edited; for
                                // example anchor (100,100) with prev dragged to (80,90) puts next
                                // at (120,110).
                                if (hoveredPoint == prevPoint) {
                                    prevPoint.x = x;
                                    prevPoint.y = y;
                                    if (!handleBroken) {
                                        if (nextPoint != null && !element.isEditedHandler()) {
                                            nextPoint.x = 2 * anchorPoint.x - prevPoint.x;
                                            nextPoint.y = 2 * anchorPoint.y - prevPoint.y;
                                        }
                                    } else {
                                        // Marking the element makes later drags of either of its
                                        // handles stop mirroring, even after handleBroken is
                                        // cleared.
                                        element.setEditedHandler();
                                    }
                                } else if (hoveredPoint == anchorPoint) {
                                    // Dragging an anchor shifts the whole element, anchor and both
                                    // handles, by the pen's delta from the anchor.
                                    element.offset(x - anchorPoint.x, y - anchorPoint.y);
                                } else if (hoveredPoint == nextPoint) {
                                    nextPoint.x = x;
                                    nextPoint.y = y;
                                    if (!handleBroken) {
                                        if (prevPoint != null && !element.isEditedHandler()) {
                                            prevPoint.x = 2 * anchorPoint.x - nextPoint.x;
                                            prevPoint.y = 2 * anchorPoint.y - nextPoint.y;
                                        }
                                    } else {
                                        element.setEditedHandler();
                                    }
                                }
                            }
                            notifyBoundsChanged(null);
                            return true;
                        }
                        Stack<PenToolElement> penToolElementList;
                        if (targetItem != null) {
                            penToolElementList = targetItem.getPenToolElementList();
                            if (penToolElementList != null && !penToolElementList.isEmpty()) {
                                PenToolElement firstElement = penToolElementList.firstElement();
                                PenToolElement lastElement = penToolElementList.lastElement();
                                // No point is held, so the drag shapes the last element's handles;
                                // in broken mode only the outgoing handle follows the pen.
                                if (handleBroken) {
                                    lastElement.setNextPoint(x, y);
                                    lastElement.setEditedHandler();
                                } else if (!lastElement.isClosedElement()) {
                                    PenToolElement.PenToolPoint anchorPoint;
                                    anchorPoint = lastElement.getAnchorPoint();
                                    if (anchorPoint != null) {
                                        lastElement.setPrevPoint(2 * anchorPoint.x - x, 2 * anchorPoint.y - y);
                                        lastElement.setNextPoint(x, y);
                                        // When the last anchor equals the first one (a closing
                                        // element), the first element takes the same handles so
                                        // the curve leaving the start matches the curve arriving
                                        // at it.
                                        if (anchorPoint.equals(firstElement.getAnchorPoint())) {
                                            firstElement.setPrevPoint(lastElement.getPrevPoint());
                                            firstElement.setNextPoint(lastElement.getNextPoint());
                                        }
                                    }
                                }
                                notifyBoundsChanged(null);
                                return true;
                            }
                        }
                        // With no target or an empty stack the move is not consumed: the loop goes
                        // on and the method can return false.
                        break;

                    case HANDLE_TYPE_ROTATE:
                        rotateTo(x, y);
                        return true;

                    case HANDLE_TYPE_DELETE:
                    case HANDLE_TYPE_CONFIRM:
                        // Delete and confirm consume moves but act only on release.
                        return true;

                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        Handle handle;
        for (int i = 0; i < handles.size(); i++) {
            handle = handles.get(i);
            if (handle.pressed) {
                // Only the first pressed handle is released and processed, and the method then
                // always notifies and returns true.
                handle.pressed = false;
                Stack<PenToolElement> penToolElementList;
                PenToolElement firstElement, lastElement;
                switch (handle.type) {
                    case HANDLE_TYPE_BRUSH:
                        // Ends the broken-handle mode that reset may have set during this gesture.
                        if (penActive) {
                            handleBroken = false;
                        }
                        if (hoveredPoint != null)
                            hoveredPoint.isPressed = false;
                        if (targetItem != null) {
                            penToolElementList = targetItem.getPenToolElementList();
                            if (penToolElementList != null && penToolElementList.size() > 1) {
                                firstElement = penToolElementList.firstElement();
                                lastElement = penToolElementList.lastElement();
                                if (firstElement != null && lastElement != null) {
                                    // When the first and last elements are equal, the last is
                                    // marked closed, which stops onTouchDown from adding anchors
                                    // and stops unbroken drags from reshaping that element's
                                    // handles.
                                    if (firstElement.equals(lastElement)) {
                                        lastElement.setClosedElement(true);
                                    }
                                }
                            }
                        }
                        break;

                    case HANDLE_TYPE_DELETE:
                        // Delete and confirm act only if the finger is released still over the
                        // handle, so sliding off cancels them.
                        if (handle.hitTest(x, y)) {
                            clearPath();
                        }
                        break;

                    case HANDLE_TYPE_CONFIRM:
                        if (handle.hitTest(x, y)) {
                            applyPenCrop();
                        }
                        break;

                    default:
                        // 其他情况不进行操作
                        break;
                }
                notifyBoundsChanged(null);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // The cursor moves to the press point first, and the search uses the cursor center, like
        // the brush.
        dragTo(x, y);
        float targetX = centerX;
        float targetY = centerY;
        if (targetItem == null)
            return super.onLongPress(targetX, targetY);

        Stack<PenToolElement> penToolElementList = targetItem.getPenToolElementList();
        if (penToolElementList == null)
            return super.onLongPress(targetX, targetY);

        PenToolElement element;
        // Searched newest first; only a hit on an element's own anchor acts, and a hit on a
        // control handle moves on to older elements.
        for (int i = penToolElementList.size() - 1; i >= 0; i--) {
            element = penToolElementList.get(i);
            PenToolElement.PenToolPoint point = element.contains(targetX, targetY, false);
            if (point != null) {
                if (element.getAnchorPoint().isSameData(point)) {
                    // The closing element repeats the first anchor, so the first element is
                    // removed and, while more than two remain, the closing element takes the new
                    // first element's points; e.g. A,B,C,A' becomes B,C,A' with A' on B, while
                    // A,B,A' keeps only B,A' and then A' is removed too, leaving B.
                    if (element.isClosedElement()) {
                        penToolElementList.remove(0);
                        if (penToolElementList.size() > 2) {
                            PenToolElement firstElement = penToolElementList.firstElement();
                            element.setAnchorPoint(firstElement.getAnchorPoint());
                            element.setPrevPoint(firstElement.getPrevPoint());
                            element.setNextPoint(firstElement.getNextPoint());
                            return true;
                        }
                    }
                    penToolElementList.remove(element);
                    return true;
                }
            }
        }
        return super.onLongPress(targetX, targetY);
    }

    @Override
    public boolean hasPendingChange() {
        // Only the brush press state counts as a pending change.
        return penActive;
    }

    @Override
    public boolean reset() {
        // During a pen gesture reset switches to broken-handle mode instead of releasing handles;
        // it returns false in both cases.
        if (penActive) {
            handleBroken = true;
        } else if (handles != null) {
            Iterator<Handle> iterator = handles.iterator();
            while (iterator.hasNext()) {
                iterator.next().pressed = false;
            }
        }
        return false;
    }

    /**
     * 清除所有画布路径
     */
    public void clearPath() {
        AbstractDrawingItem item;
        item = getFocusedItem();
        // This works on the focused item, not on targetItem. notifyHistoryChanged runs only if either
        // list actually lost elements.
        if (item != null && item instanceof DrawingItemPhoto) {
            boolean changed = false;
            DrawingItemPhoto photo = (DrawingItemPhoto) item;
            Stack<PenToolElement> penToolElemList;
            penToolElemList = photo.getPenToolElementList();
            if (penToolElemList != null && !penToolElemList.isEmpty()) {
                penToolElemList.clear();
                changed = true;
            }
            // clearBackUpPenToolElementList is called first in the condition, so the backup list
            // is cleared even when the main list already changed.
            if (photo.clearBackUpPenToolElementList() || changed) {
                item.notifyHistoryChanged();
            }
        }
        notifyBoundsChanged(null);
    }

    public boolean applyPenCrop() {
        AbstractDrawingItem item;
        item = getFocusedItem();
        if (item != null) {
            if (item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                Stack<PenToolElement> penToolElemList;
                penToolElemList = ((DrawingItemPhoto) item).getPenToolElementList();
                // At least two elements are needed, because the path is built from segments
                // between neighbours: n elements give n-1 curves.
                if (penToolElemList != null && penToolElemList.size() > 1) {
                    PenToolElement prevElem, currElem;
                    Path bezierPath = new Path();
                    Matrix matrix = item.getConvertedMatrix();
                    prevElem = null;
                    for (PenToolElement element : penToolElemList) {
                        try {
                            // Each element is cloned before being transformed by the item's
                            // converted matrix, so the stored stack keeps its own coordinates.
                            currElem = (PenToolElement) element.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                            currElem = null;
                        }
                        currElem.transform(matrix);
                        if (prevElem != null) {
                            prevElem.getBezierPath(currElem, bezierPath);
                        }
                        prevElem = currElem;
                    }

                    RequestCropPath req = new RequestCropPath(context, new IRequestListener() {
                        @Override
                        public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID id, int errorCode,
                                              String errorMsg) {
                            hideProgress();
                            // Error code -2 is the only failure with a user message; other
                            // failures just hide the progress indicator.
                            if (errorCode == -2) {
                                showOutsidePhotoWarning();
                            }
                            return true;
                        }

                        @Override
                        public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID id,
                                              AbstractResponse response) {
                            hideProgress();
                            if (response != null) {
                                RequestCropPath cropRequest = (RequestCropPath) request;
                                AbstractDrawingItem item;
                                item = cropRequest.getDrawingItem();
                                ResponseCrop res = (ResponseCrop) response;
                                // The returned bitmap is recycled unused; only the saved image
                                // path and the crop bounds are used.
                                res.getCroppedBitmap().recycle();
                                RectF rectF = res.getCropBounds();
                                float preScale, preAngle;
                                preScale = item.getScale();
                                preAngle = item.getAngle();
                                // The top-left of the crop bounds is mapped through a copy of the
                                // item's drawing matrix into canvas coordinates and passed with
                                // the item's current scale and angle to notifyCropImage.
                                float[] corners = new float[]{rectF.left, rectF.top};
                                new Matrix(item.getDrawingMatrix()).mapPoints(corners);
                                notifyCropImage(res.getCropImagePath(),
                                        preScale, preAngle, 0, 0, corners[0], corners[1]);
                            }
                        }
                    });
                    req.setDrawingItem(item);
                    req.setCropPath(bezierPath, blurRadius);
                    req.setFileNamePrefix("crop_pen_tool_");
                    // The request runs asynchronously: progress is shown after execute and hidden
                    // in both callbacks, and the method returns false even when the request was
                    // sent.
                    req.execute();
                    showProgress();
                    return false;
                } else {
                    ToastHelper.getInstance().showResource(R.string.at_least_two_points_required);
                }
            } else {
                showUnsupportedItemWarning();
            }
        } else {
            showNoItemSelected();
        }
        return false;
    }

    public AbstractDrawingItem getTargetItem() {
        return targetItem;
    }

}
