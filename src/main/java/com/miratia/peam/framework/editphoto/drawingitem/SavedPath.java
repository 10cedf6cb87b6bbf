package com.miratia.peam.framework.editphoto.drawingitem;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <span class="en">A Path object that saves its start point, end point and curves so it can be restored</span>
 * <span class="zh-CN">保存起点、终点和曲线以便恢复的路径</span>
 */
public class SavedPath extends Path implements Serializable {
    private static final long serialVersionUID = 8013595255592449557L;
    /**
     * One entry per curve as {controlX, controlY, endX, endY}, kept in drawing order so
     * restoreData can replay the path after the native geometry is lost.
     */
    private ArrayList<float[]> mQuadToList;
    private float mMoveToX;
    private float mMoveToY;
    private float mLastX;
    private float mLastY;
    /**
     * Last raw touch point. It is the control point of the next segment, and reset() leaves it
     * untouched.
     */
    private float mX;
    private float mY;

    public SavedPath() {
        super();
        mQuadToList = new ArrayList<>();
    }

    /**
     * The list is new, but it holds the same float[] arrays as the source. Flipping one path's
     * curves therefore also moves the other's.
     */
    public SavedPath(SavedPath path) {
        super(path);
        mMoveToX = path.mMoveToX;
        mMoveToY = path.mMoveToY;
        mLastX = path.mLastX;
        mLastY = path.mLastY;
        mQuadToList = new ArrayList<>();
        mQuadToList.addAll(path.mQuadToList);
    }

    /**
     * Shapes added this way would not be recorded in the saved data and would vanish on restore.
     */
    @Override
    public void addOval(RectF oval, Direction dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addRect(RectF rect, Direction dir) {
        throw new UnsupportedOperationException();
    }

    /**
     * <span class="en">Append a new curve path</span>
     * <span class="zh-CN">追加新的曲线路径</span>
     */
    public void appendBezierCurves(float x, float y) {
        // The segment ends at the midpoint and uses the previous point as control. For example,
        // from (0,0) to (10,20) the curve ends at (5,10), which smooths the joints.
        float xm = (mX + x) / 2;
        float ym = (mY + y) / 2;
        quadTo(mX, mY, xm, ym);
        mX = x;
        mY = y;
    }

    /**
     * <span class="en">Reset then begin a new cure path</span>
     * <span class="zh-CN">重置并开始一段新的曲线路径</span>
     */
    public void beginBezierCurves(float x, float y) {
        mX = x;
        mY = y;
        // This clears the stored start, end and curves. mX and mY were set above and survive it.
        reset();
        setStartPosition(mX, mY);
    }

    /**
     * <span class="en">Complete the current curve path</span>
     * <span class="zh-CN">完成当前画线</span>
     */
    public void completeBezierCurves(float x, float y) {
        setEndPosition(x, y);
    }

    /**
     * <span class="en">Mirror flip the path</span>
     * <span class="zh-CN">将路径进行水平翻转</span>
     */
    public void flip(float boundWidth){
        // Flip start position and end position
        float centerX = boundWidth / 2;
        // Mirror x about the center: x' = 2c - x. For example, width 100 and x 30 gives 70. y is
        // unchanged.
        float distance = centerX - mMoveToX;
        mMoveToX += 2 * distance;
        distance = centerX - mLastX;
        mLastX += 2 * distance;
        // Flip every quadTo
        for (float[] quadTo : mQuadToList) {
            distance = centerX - quadTo[0];
            quadTo[0] += 2 * distance;
            distance = centerX - quadTo[2];
            quadTo[2] += 2 * distance;
        }
        // The value of x will be used by the next call, so it is flipped too
        distance = centerX - mX;
        mX += 2 * distance;
        // Using parent class reset method to keep mQuadToList
        super.reset();
        restoreData();
    }

    /**
     * <span class="en">Get all quadTo</span>
     * <span class="zh-CN">返回所有quadTo</span>
     */
    public ArrayList<float[]> getQuadToList() {
        // This is the live list, not a copy.
        return mQuadToList;
    }

    /**
     * <span class="en">rewrite the method of inherit, add saved quadTo</span>
     * <span class="zh-CN">重写继承的方法,需要保存曲线两点</span>
     */
    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        float[] data = {x1, y1, x2, y2};
        mQuadToList.add(data);
    }

    @Override
    public void reset(){
        super.reset();
        mMoveToX = 0;
        mMoveToY = 0;
        mLastX = 0;
        mLastY = 0;
        mQuadToList.clear();
    }

    /**
     * <span class="en">Restore data</span>
     * <span class="zh-CN">恢复数据</span>
     */
    public void restoreData() {
        setStartPosition(mMoveToX, mMoveToY);
        for (float[] quadTo : mQuadToList) {
            // super.quadTo is used so replaying does not append each curve to the list again.
            super.quadTo(quadTo[0], quadTo[1], quadTo[2], quadTo[3]);
        }
        setEndPosition(mLastX, mLastY);
    }

    /**
     * <span class="en">Set end position of the path</span>
     * <span class="zh-CN">设置路径的结束位置</span>
     */
    public void setEndPosition(float x, float y) {
        // The line goes to a point 0.1 off the end, but the unshifted end is what gets stored.
        super.lineTo(x + 0.1f, y + 0.1f);
        mLastX = x;
        mLastY = y;
    }

    /**
     * <span class="en">Set start position of the path</span>
     * <span class="zh-CN">设置路径的起始位置</span>
     */
    public void setStartPosition(float x, float y) {
        super.moveTo(x, y);
        // To draw at least a point
        super.lineTo(x + 0.1f, y + 0.1f);
        mMoveToX = x;
        mMoveToY = y;
    }
}
