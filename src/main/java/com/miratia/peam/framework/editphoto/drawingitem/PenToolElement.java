/*
 * Models one point of a pen-tool path: an anchor plus optional previous and next direction handles
 * that shape the curves entering and leaving it. getBezierPath joins consecutive elements with a
 * line, a quadratic or a cubic segment, depending on which handles exist. contains hit-tests the
 * anchor and handles, and offset and transform move all present points together. The drawing and
 * hit sizes are static fields shared by every element and rescaled through initDimenConstants.
 * Points are an inner class, so each one keeps a reference to its owning element.
 */
package com.miratia.peam.framework.editphoto.drawingitem;

import android.graphics.Matrix;
import android.graphics.Path;

import com.miratia.peam.framework.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

// 패스에서 구성되는 하나의 엘러먼트 관리 클래스
public class PenToolElement implements Serializable, Cloneable{
    private static final long serialVersionUID = -8702532585270879192L;

    // Dimen definitions related to anchor point
    private static final float BEZIER_CURVE_WIDTH_CONSTANT = 1f;
    private static final float ANCHOR_LINE_WIDTH_CONSTANT = 1f;
    private static final float ANCHOR_POINT_SIZE_CONSTANT = 4f;
    /**
     * Start at their dp size for scale 1; initDimenConstants overwrites them for all elements at
     * once.
     */
    public static float BEZIER_CURVE_WIDTH = AppUtils.dpToPx(BEZIER_CURVE_WIDTH_CONSTANT);
    public static float ANCHOR_LINE_WIDTH = AppUtils.dpToPx(ANCHOR_LINE_WIDTH_CONSTANT);
    public static float ANCHOR_POINT_SIZE = AppUtils.dpToPx(ANCHOR_POINT_SIZE_CONSTANT); // 패스의 앵커 or 핸들러 포인트 머리부분 길이

    private PenToolPoint mAnchorPoint;
    /**
     * Handles stay null until they are set; getBezierPath and contains skip a null handle, and
     * setPrevPoint(null) or setNextPoint(null) removes one.
     */
    private PenToolPoint mPrevDirectionPoint;
    private PenToolPoint mNextDirectionPoint;
    private boolean mIsEditedHandler;
    private boolean mIsClosedElement;

    /**
     * Inner, not static, class: each point holds its owning element, which getMasterElement
     * returns and which Java serialization writes along with the point.
     */
    public class PenToolPoint implements Serializable, Cloneable {
        private static final long serialVersionUID = 203768140562140986L;
        public float x;
        public float y;
        public boolean isPressed;

        public PenToolPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public PenToolElement getMasterElement() {
            return PenToolElement.this;
        }

        /**
         * Compares coordinates only, ignoring isPressed, and returns false for null; equals
         * applies the same rule to any PenToolPoint.
         */
        public boolean isSameData(PenToolPoint point) {
            return point != null && x == point.x && y == point.y;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public boolean equals(Object obj) {
            boolean equals = false;
            if(obj != null && obj instanceof PenToolPoint) {
                PenToolPoint point = (PenToolPoint) obj;
                if(x == point.x && y == point.y)
                    equals = true;
            }
            return equals;
        }
    }

    public PenToolElement(float x, float y) {
        mAnchorPoint = new PenToolPoint(x, y);
    }

    public PenToolElement(PenToolPoint anchor) {
        mAnchorPoint = anchor;
    }

    // 앵커 포인터 조정
    // 핸들러가 존재하는 앵커포인터는 핸들러도 같이 offset 조정을 한다.
    public void offset(float offsetX, float offsetY) {
        if(mAnchorPoint != null) {
            mAnchorPoint.x += offsetX;
            mAnchorPoint.y += offsetY;
        }
        if(mPrevDirectionPoint != null) {
            mPrevDirectionPoint.x += offsetX;
            mPrevDirectionPoint.y += offsetY;
        }
        if(mNextDirectionPoint != null) {
            mNextDirectionPoint.x += offsetX;
            mNextDirectionPoint.y += offsetY;
        }
    }

    /**
     * Divides the dp sizes by scale, so lines and hit boxes on a canvas scaled by scale keep their
     * dp size on screen; at scale 2 each size is half its pixel value.
     */
    public static void initDimenConstants(float scale) {
        BEZIER_CURVE_WIDTH = AppUtils.dpToPx(BEZIER_CURVE_WIDTH_CONSTANT) / scale;
        ANCHOR_LINE_WIDTH = AppUtils.dpToPx(ANCHOR_LINE_WIDTH_CONSTANT) / scale;
        ANCHOR_POINT_SIZE = AppUtils.dpToPx(ANCHOR_POINT_SIZE_CONSTANT) / scale;
    }

    public PenToolPoint getAnchorPoint() {
        return mAnchorPoint;
    }

    public void setAnchorPoint(PenToolPoint anchorPoint) {
        mAnchorPoint = anchorPoint;
    }

    public PenToolPoint getPrevPoint() {
        return mPrevDirectionPoint;
    }

    public PenToolPoint getNextPoint() {
        return mNextDirectionPoint;
    }

    // 자신(this)의 앵커 포인트부터 대상 엘러먼트의 앵커 포인트까지의 패스(직선, 2차 또는 3차 베지어 커브)를 path에 추가
    public boolean getBezierPath(PenToolElement targetElement, Path path) {
        if(targetElement == null)
            return false;
        if(path == null)
            return false;

        ArrayList<PenToolPoint> anchors = new ArrayList<>();
        if(mAnchorPoint != null)
            anchors.add(mAnchorPoint);
        if(mNextDirectionPoint != null)
            anchors.add(mNextDirectionPoint);
        if(targetElement.mPrevDirectionPoint != null)
            anchors.add(targetElement.mPrevDirectionPoint);
        if(targetElement.mAnchorPoint != null)
            anchors.add(targetElement.mAnchorPoint);

        int count = anchors.size();
        if(count > 0) {
            PenToolPoint origin = anchors.get(0);
            // An empty path starts here; otherwise lineTo links the segment to the current path
            // end, which is a zero-length line when the previous segment ended at this anchor.
            if (path.isEmpty()) {
                path.moveTo(origin.x, origin.y);
            } else {
                path.lineTo(origin.x, origin.y);
            }
            if (count == 2) {
                PenToolPoint end = anchors.get(1);
                path.lineTo(end.x, end.y);
            } else if (count == 3) {
                PenToolPoint handlePoint = anchors.get(1);
                PenToolPoint end = anchors.get(2);
                path.quadTo(handlePoint.x, handlePoint.y, end.x, end.y);
            } else if (count == 4) {
                PenToolPoint handlePoint = anchors.get(1);
                PenToolPoint targetHandlePoint = anchors.get(2);
                PenToolPoint end = anchors.get(3);
                path.cubicTo(handlePoint.x, handlePoint.y, targetHandlePoint.x, targetHandlePoint.y, end.x, end.y);
            }
        }

        // Returns true even when no point was added; only a null target or path gives false.
        return true;
    }

    public boolean isClosedElement() {
        return mIsClosedElement;
    }

    public void setClosedElement(boolean closedElement) {
        mIsClosedElement = closedElement;
    }

    public void setNextPoint(PenToolPoint nextPoint) {
        mNextDirectionPoint = nextPoint;
    }

    public void setPrevPoint(PenToolPoint prevPoint) {
        mPrevDirectionPoint = prevPoint;
    }

    /**
     * Moves an existing handle in place, so a reference taken earlier, such as one returned by
     * contains, sees the new position.
     */
    public void setNextPoint(float x, float y) {
        if(mNextDirectionPoint == null)
            mNextDirectionPoint = new PenToolPoint(x, y);
        else {
            mNextDirectionPoint.x = x;
            mNextDirectionPoint.y = y;
        }
    }

    public void setPrevPoint(float x, float y) {
        if(mPrevDirectionPoint == null)
            mPrevDirectionPoint = new PenToolPoint(x, y);
        else {
            mPrevDirectionPoint.x = x;
            mPrevDirectionPoint.y = y;
        }
    }

    // 해당 앵커나 핸들러 클릭이 타당한지
    public PenToolPoint contains(float x, float y, boolean isLargeControlMode) {
        PenToolPoint pointResult = null;
        // Half-size of the square hit box: 1.2 × ANCHOR_POINT_SIZE in large control mode and 4 ×
        // otherwise, so a size of 10 gives 12 versus 40.
        float containPadding = isLargeControlMode ? ANCHOR_POINT_SIZE * 1.2f : ANCHOR_POINT_SIZE * 4f;

        ArrayList<PenToolPoint> anchors = new ArrayList<>();
        if(mNextDirectionPoint != null)
            anchors.add(mNextDirectionPoint);
        if(mAnchorPoint != null)
            anchors.add(mAnchorPoint);
        if(mPrevDirectionPoint != null)
            anchors.add(mPrevDirectionPoint);

        float curDiff;
        float gap = Float.MAX_VALUE;
        // Keeps the nearest point by Euclidean distance; because the comparison is strict, a tie
        // goes to the earlier point in the order next handle, anchor, previous handle.
        for(PenToolPoint anchor : anchors) {
            curDiff = (float) Math.sqrt((anchor.x - x) * (anchor.x - x) + (anchor.y - y) * (anchor.y - y));
            if(curDiff < gap) {
                pointResult = anchor;
                gap = curDiff;
            }
        }

        // Only that nearest point is checked against its box, so no other point is returned even
        // when the touch lies inside its own box.
        return (pointResult != null && pointResult.x - containPadding <= x && x <= pointResult.x + containPadding && pointResult.y - containPadding <= y && y <= pointResult.y + containPadding) ? pointResult : null;
    }

    // 편집 상태 지정
    public void setEditedHandler() {
        mIsEditedHandler = true;
    }

    // 핸들러 편집되었는지 여부 획득
    public boolean isEditedHandler() {
        return mIsEditedHandler;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the two flags; each point is then cloned, so moving the copy leaves
        // this element's points unchanged.
        PenToolElement penToolElement = (PenToolElement) super.clone();
        if(mAnchorPoint != null)
            penToolElement.mAnchorPoint = (PenToolPoint) mAnchorPoint.clone();
        if(mPrevDirectionPoint != null)
            penToolElement.mPrevDirectionPoint = (PenToolPoint) mPrevDirectionPoint.clone();
        if(mNextDirectionPoint != null)
            penToolElement.mNextDirectionPoint = (PenToolPoint) mNextDirectionPoint.clone();
        return penToolElement;
    }

    /**
     * Maps each present point through matrix and writes the result back into the same point
     * object.
     */
    public void transform(Matrix matrix) {
        if(mAnchorPoint != null) {
            float[] pts = new float[] {mAnchorPoint.x, mAnchorPoint.y};
            matrix.mapPoints(pts);
            mAnchorPoint.x = pts[0];
            mAnchorPoint.y = pts[1];
        }

        if(mPrevDirectionPoint != null) {
            float[] pts = new float[] {mPrevDirectionPoint.x, mPrevDirectionPoint.y};
            matrix.mapPoints(pts);
            mPrevDirectionPoint.x = pts[0];
            mPrevDirectionPoint.y = pts[1];
        }

        if(mNextDirectionPoint != null) {
            float[] pts = new float[] {mNextDirectionPoint.x, mNextDirectionPoint.y};
            matrix.mapPoints(pts);
            mNextDirectionPoint.x = pts[0];
            mNextDirectionPoint.y = pts[1];
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof PenToolElement))
            return false;

        PenToolElement element = (PenToolElement) obj;
        if(mPrevDirectionPoint != null && element.mPrevDirectionPoint != null && !mPrevDirectionPoint.equals(element.mPrevDirectionPoint))
            return false;
        if(mAnchorPoint != null && element.mAnchorPoint != null && !mAnchorPoint.equals(element.mAnchorPoint))
            return false;
        if(mNextDirectionPoint != null && element.mNextDirectionPoint != null && !mNextDirectionPoint.equals(element.mNextDirectionPoint))
            return false;

        return true;
    }
}
