/*
 * Base for a layer on the photo editing canvas that can be moved, rotated and scaled; it keeps its
 * screen transform in mDrawMatrix and its edit history in undo and redo stacks of HistoryItem.
 * Touch input arrives as touchDownEvent, then touchMoveEvent, then touchUpEvent: a press inside an
 * unfocused item focuses it on release, while a focused item is dragged by moves and draws a guide
 * frame with a row of control buttons whose actions run on release. Gesture scaling (scaleBegin,
 * then scale) and rotate update mDrawMatrix, mRealScale and mAngle together, and every geometric
 * change is also passed to the stamp tool through transform. Undo pops the top history item and
 * then replays the remaining ones from the bottom, and pushing a new item drops the redo branch
 * and asks the listener to delete its image files. Subclasses supply the pixel work: drawing,
 * erasing, cropping, stamping and flood fill.
 */
package com.miratia.peam.framework.editphoto.drawingitem;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.miratia.peam.PeamApplication;
import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.brush.BaseEditTool;
import com.miratia.peam.framework.editphoto.brush.StampTool;
import com.miratia.peam.framework.editphoto.history.BitmapHistory;
import com.miratia.peam.framework.editphoto.history.CreateHistoryItem;
import com.miratia.peam.framework.editphoto.history.HistoryItem;
import com.miratia.peam.framework.editphoto.history.MergeHistory;
import com.miratia.peam.framework.editphoto.view.ScaleDetector;
import com.miratia.peam.framework.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Serializable: angle, scale, type, flags and both history stacks are written, while the matrix,
 * sizes, paint, listeners and buttons are transient and must be set up again after reading; mPaint
 * is recreated by init.
 */
public abstract class AbstractDrawingItem implements Serializable {
    private static final long serialVersionUID = 2600028335883406601L;

    /**
     * 사진 식별자
     */
    public static final int DRAWING_ITEM_TYPE_PHOTO = 0;
    public static final int DRAWING_ITEM_TYPE_TEXT = 1;

    /**
     * 콤파스
     */
    // 콤파스크기 변환을 위한 상수
    private static final float RADIUS_OF_BUTTON_CONSTANT = 12F;
    private static final float MARGIN_BETWEEN_LINE_AND_BUTTONS_CONSTANT = 2.5F;
    /**
     * Control-frame sizes in pixels, first computed at class load for an unzoomed canvas and later
     * replaced by initDimenConstants; they are static, so every item shares them.
     */
    protected static float RADIUS_OF_BUTTON = AppUtils.dpToPx(RADIUS_OF_BUTTON_CONSTANT), MARGIN_BETWEEN_LINE_AND_BUTTONS = AppUtils.dpToPx(MARGIN_BETWEEN_LINE_AND_BUTTONS_CONSTANT);
    /**
     * Button centres sit 2.6 radii apart, so two neighbouring circles of radius RADIUS_OF_BUTTON
     * leave a gap of 0.6 radius between them.
     */
    private static float MARGIN_BETWEEN_BUTTONS = RADIUS_OF_BUTTON * 2.6F;
    // 콤파스선
    private static final float GUIDE_LINE_WIDTH_CONSTANT = 1.2F;
    private static float GUIDE_LINE_WIDTH = AppUtils.dpToPx(GUIDE_LINE_WIDTH_CONSTANT);
    // 콤파스단추테두리
    private static final float BUTTON_CIRCLE_LINE_WIDTH_CONSTANT = 1.5F;
    private static float BUTTON_CIRCLE_LINE_WIDTH = AppUtils.dpToPx(BUTTON_CIRCLE_LINE_WIDTH_CONSTANT);

    /**
     * 텍스트도구
     */
    // Text layer 가 쓸 처음크기값
    private static final float TEXT_SIZE_CONSTANT = 45F;
    /**
     * Text defaults are public and mutable; initDimenConstants rescales only TEXT_SIZE and
     * TEXT_LINE_SPACE, and the stroke and shadow values keep their dp-based pixel values.
     */
    public static float TEXT_SIZE = AppUtils.dpToPx(TEXT_SIZE_CONSTANT);
    // Text layer 선밀도크기
    private static final float TEXT_LINE_SPACE_CONSTANT = 2.5F;
    public static float TEXT_LINE_SPACE = AppUtils.dpToPx(TEXT_LINE_SPACE_CONSTANT);
    // Text layer 문자윤곽이 가질 기정맞두름
    private static final float TEXT_DEFAULT_STROKE_WIDTH_CONSTANT = 5F;
    public static float TEXT_DEFAULT_STROKE_WIDTH = AppUtils.dpToPx(TEXT_DEFAULT_STROKE_WIDTH_CONSTANT);
    // Text layer 문자윤곽-가장적은값
    private static final float TEXT_MIN_STROKE_WIDTH_CONSTANT = 1F;
    public static float TEXT_MIN_STROKE_WIDTH = AppUtils.dpToPx(TEXT_MIN_STROKE_WIDTH_CONSTANT);
    // Text layer 문자윤곽-가장큰값
    private static final float TEXT_MAX_STROKE_WIDTH_CONSTANT = 10F;
    public static float TEXT_MAX_STROKE_WIDTH = AppUtils.dpToPx(TEXT_MAX_STROKE_WIDTH_CONSTANT);
    // Text layer 그림자
    private static final float TEXT_SHADOW_LAYER_RADIUS_CONSTANT = 1.0F;
    public static float TEXT_SHADOW_LAYER_RADIUS = AppUtils.dpToPx(TEXT_SHADOW_LAYER_RADIUS_CONSTANT);

    /**
     * Maps the item's own coordinates, from (0,0) to (mOriginalWidth, mOriginalHeight), to canvas
     * coordinates; nearly every geometric method returns early, or returns null, while it is null.
     */
    protected transient Matrix mDrawMatrix;
    protected transient float mOriginalWidth;
    protected transient float mOriginalHeight;
    /**
     * Pivot for rotate; init sets both to -1, which makes the next rotate use the item centre, and
     * scale(ScaleDetector) moves it to the gesture focus.
     */
    protected transient float mRotatePivotX;
    protected transient float mRotatePivotY;

    /**
     * Gesture focus of the previous scale step, seeded by scaleBegin; scale(ScaleDetector) moves
     * the item by how far the focus has moved from this point.
     */
    protected transient float mLastFocusX;
    protected transient float mLastFocusY;
    // Paint
    protected transient Paint mPaint;
    /**
     * Buttons drawn along the top edge of a focused item; when null, no buttons are drawn or
     * hit-tested.
     */
    protected transient ArrayList<ControlButton> mControlBtnList;
    // flags
    protected transient boolean mIsPressedPhoto;

    /**
     * Set by any drag, rotate or scale and cleared on touch down, so touchUpEvent can keep focus
     * after a drag.
     */
    protected transient boolean mIsMoving;
    /**
     * Holds the negative of the total rotation applied through rotate: rotate(angle) turns the
     * matrix by angle and subtracts angle here, so turning by mAngle about the centre cancels the
     * on-screen rotation.
     */
    protected float mAngle;
    /**
     * Cumulative scale from the scale methods; it starts at 1 and each accepted step keeps it
     * within 0.15 to 30. The converters divide by it to undo the scale held in mDrawMatrix.
     */
    protected float mRealScale;
    protected transient OnActoinDrawingItemListener mOnActoinDrawingItemListener;
    protected transient OnActionChangedHistoryListener mOnActionChangedHistoryListener;
    /**
     * Oldest item at the bottom; undo never pops the bottom item, so it needs at least two items.
     * Iteration over a Stack runs from bottom to top, which is the replay order.
     */
    protected Stack<HistoryItem> mUndoHistoryStack;
    protected Stack<HistoryItem> mRedoHistoryStack;
    protected final int mType;
    /**
     * Toggled by flip; the matrix itself is not changed there.
     */
    protected boolean mIsFlipped;
    protected boolean mIsFocused;
    private boolean mIsEditable;
    private boolean mIsVisible;

    /**
     * Item bounds with scale and rotation removed, rewritten by convertRelativeCoordinate(PointF).
     */
    protected transient RectF mRectOrgSize;
    /**
     * Bounds on mRealScale; a step that would leave this range is skipped entirely, not clamped.
     */
    private static final float MIN_SCALE_FACTOR = 0.15F;
    private static final float MAX_SCALE_FACTOR = 30F;


    /**
     * Constructor
     * @param type
     */
    public AbstractDrawingItem(int type) {
        this.mRealScale =1.0F;
        this.mIsEditable = true;
        this.mIsVisible = true;
        mType = type;
        // Only the undo stack is created here; the redo stack stays null until undo creates it.
        mUndoHistoryStack = new Stack<>();
    }

    /**
     * Divides the dp-based pixel sizes by zoomRate, so they keep a fixed on-screen size when drawn
     * on a canvas zoomed by that rate. Example: a radius that is 24 px on the device becomes 12 px
     * at zoomRate 2 and shows as 24 px after the zoom. A zoomRate of 0 would make every size
     * infinite.
     */
    public static void initDimenConstants(float zoomRate) {
        RADIUS_OF_BUTTON = AppUtils.dpToPx(RADIUS_OF_BUTTON_CONSTANT) / zoomRate;
        MARGIN_BETWEEN_LINE_AND_BUTTONS = AppUtils.dpToPx(MARGIN_BETWEEN_LINE_AND_BUTTONS_CONSTANT) / zoomRate;
        // Recomputed from the new radius; without this the button spacing and the hit radius in
        // pointInButton would stay at the old zoom.
        MARGIN_BETWEEN_BUTTONS = RADIUS_OF_BUTTON * 2.6F;

        GUIDE_LINE_WIDTH = AppUtils.dpToPx(GUIDE_LINE_WIDTH_CONSTANT) / zoomRate;
        BUTTON_CIRCLE_LINE_WIDTH = AppUtils.dpToPx(BUTTON_CIRCLE_LINE_WIDTH_CONSTANT) / zoomRate;

        TEXT_SIZE = AppUtils.dpToPx(TEXT_SIZE_CONSTANT) / zoomRate;
        TEXT_LINE_SPACE = AppUtils.dpToPx(TEXT_LINE_SPACE_CONSTANT) / zoomRate;

    }
    /**
     * 이동
     *
     * @param moveX 이동할 xValue
     * @param moveY 이동할 yValue
     */
    private void move(float moveX, float moveY) {
        // Drags by a canvas delta: the same translation goes into mDrawMatrix and, through
        // transform, to the stamp tool so both stay aligned; with no matrix nothing moves.
        if(mDrawMatrix == null)
            return;
        mDrawMatrix.postTranslate(moveX, moveY);
        Matrix transform = new Matrix();
        transform.postTranslate(moveX, moveY);
        transform(transform);
        // The same local broadcast is sent after drags, gesture rotation and scaling, rotation
        // resets, flips, and changes to lock or visibility.
        LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));

    }

    /**
     * Passes a delta transform applied to this item on to the stamp tool: the current cursor is
     * used if it is a stamp cursor, otherwise the listener is asked for one, and with no listener
     * or no stamp cursor nothing happens. The cast assumes the stamp cursor is a StampTool.
     */
    protected void transform(Matrix transform) {
        if(mOnActoinDrawingItemListener != null) {
            BaseEditTool cursor = mOnActoinDrawingItemListener.getCurrentCursor();
            if(cursor == null || cursor.getCursorType() != BaseEditTool.CursorType.CURSOR_TYPE_STAMP) {
                cursor = mOnActoinDrawingItemListener.retrieveCursor(BaseEditTool.CursorType.CURSOR_TYPE_STAMP);
                if(cursor == null)
                    return;
            }
            ((StampTool) cursor).applyTransform(this, transform);
        }
    }

    public abstract Bitmap getStampImage(int centerX, int centerY, final int radius, Bitmap copyBitmap, Point copyOrigin);
    public abstract void release();

    public float getScale() {
        return mRealScale;
    }

    public float getAngle() {
        return mAngle;
    }

    /**
     * 주어진 점의 수평정렬공간(상대공간)에서의 좌표값을 돌려준다. 앵커사각형이 기준
     */
    public void convertRelativeCoordinate(PointF point) {
        // Rewrites point in place from canvas coordinates to the item's unrotated, unscaled frame,
        // with its origin at that frame's top-left, and stores the frame in mRectOrgSize; with no
        // matrix the point is left as it is.
        if(mDrawMatrix == null)
            return;
        // 00현재 화면출력간격 중심점을 계산한다.00
        float[] matrixCalculatedXY = new float[]{0.0F, 0.0F, mOriginalWidth, mOriginalHeight};
        // Only (0,0) and (w,h) are mapped; they are opposite corners, so their midpoint is the
        // item centre even when the item is rotated.
        mDrawMatrix.mapPoints(matrixCalculatedXY);
        float centerX = (matrixCalculatedXY[0] + matrixCalculatedXY[2]) / 2;
        float centerY = (matrixCalculatedXY[1] + matrixCalculatedXY[3]) / 2;

        // 회전,확대축소 배렬을 걸여서 기초배렬을 계산한다.
        Matrix attach = new Matrix();
        // Scaling by 1/mRealScale and then turning by mAngle about the centre undoes the scale and
        // rotation held in mDrawMatrix, leaving only its translation.
        attach.postScale(1 / mRealScale, 1 / mRealScale, centerX, centerY);
        attach.postRotate(mAngle, centerX, centerY);
        attach.mapPoints(matrixCalculatedXY);
        float[] mappedPoint = {point.x, point.y};
        attach.mapPoints(mappedPoint);
        // 00 앵커사각형크기값00
        mRectOrgSize = new RectF(matrixCalculatedXY[0], matrixCalculatedXY[1], matrixCalculatedXY[2], matrixCalculatedXY[3]);

        //-값으로 상대크기를 얻는다.
        mappedPoint[0] -= matrixCalculatedXY[0];
        mappedPoint[1] -= matrixCalculatedXY[1];

        point.set(mappedPoint[0], mappedPoint[1]);

    }
    /**
     * 인수로 받은 drawArea(rect or line 등 사각좌표 정보) 수평정렬공간크기값을 돌려준다.
     *
     * @param drawArea    인수값 4float(x, y, x+drawArea, y + drawArea)
     */

    public void convertRelativeCoordinate(float[] drawArea) {
        // Same conversion, in place, for a flat x,y array such as a rectangle or line: every pair
        // is unscaled and unrotated, shifted to the frame's top-left, then turned by -mAngle about
        // the midpoint of the first two pairs. Needs at least four values and, unlike the PointF
        // version, leaves mRectOrgSize unchanged.
        if(mDrawMatrix == null)
            return;
        // 00현재 화면출력간격 중심점을 계산한다.00
        float[] matrixCalculatedXY = new float[]{0.0F, 0.0F, mOriginalWidth, mOriginalHeight};
        mDrawMatrix.mapPoints(matrixCalculatedXY);
        float centerX = (matrixCalculatedXY[0] + matrixCalculatedXY[2]) / 2;
        float centerY = (matrixCalculatedXY[1] + matrixCalculatedXY[3]) / 2;

        // 회전,확대축소 배렬을 걸여서 기초배렬을 계산한다.
        Matrix attach = new Matrix();
        attach.postScale(1 / mRealScale, 1 / mRealScale, centerX, centerY);
        attach.postRotate(mAngle, centerX, centerY);
        attach.mapPoints(matrixCalculatedXY);
        // drawArea goes through the same unscale and unrotate matrix as the corners, before that
        // matrix is reset.
        attach.mapPoints(drawArea);
        // reset is needed before each reuse, because post calls build on the matrix's current
        // contents.
        attach.reset();
        attach.postTranslate(-matrixCalculatedXY[0], -matrixCalculatedXY[1]);
        attach.mapPoints(drawArea);
        attach.reset();

        // 00정렬공간에서의 상대크기를 얻는다.00
        centerX = (drawArea[0] + drawArea[2]) / 2;
        centerY = (drawArea[1] + drawArea[3]) / 2;
        // The two turns by mAngle and -mAngle cancel out, so the shape keeps its on-screen
        // orientation and only its size and position are converted into item space.
        attach.postRotate(-mAngle, centerX, centerY);
        attach.mapPoints(drawArea);
    }

    /**
     * 화면에 화소를 그린다.
     * @param canvas
     */
    public abstract void drawContents(Canvas canvas);

    public abstract void drawForMerge(Canvas canvas, Matrix matrix);

    /**
     * 초점맞춤상태이면 안내선과 조종단추(콤파스)들을 그린다.
     */
    public void drawGuideArea(Canvas canvas) {
        // Needs init to have created mPaint. The frame is drawn only when the item is focused,
        // editable and visible, and buttons are laid out only when mControlBtnList is set.
        if(mDrawMatrix == null)
            return;
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        // 안내선은 사진테두리에서 일정한 간격을 두고 그린다.
        float margin = MARGIN_BETWEEN_LINE_AND_BUTTONS / mRealScale;
        // Corners in item space, in order top-left, top-right, bottom-right, bottom-left; the four
        // lines join them in that order.
        float[] corners = {
                0.0F - margin, 0.0F - margin,
                mOriginalWidth + margin, 0.0F - margin,
                mOriginalWidth + margin, mOriginalHeight + margin,
                0.0F - margin, mOriginalHeight + margin
        };
        mDrawMatrix.mapPoints(corners);
        if(mIsFocused && mIsEditable && mIsVisible) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(GUIDE_LINE_WIDTH);
            mPaint.setColor(-893936);
            canvas.drawLine(corners[0], corners[1], corners[2], corners[3], mPaint);
            canvas.drawLine(corners[2], corners[3], corners[4], corners[5], mPaint);
            canvas.drawLine(corners[4], corners[5], corners[6], corners[7], mPaint);
            canvas.drawLine(corners[6], corners[7], corners[0], corners[1], mPaint);
            if(mControlBtnList != null) {
                double radian = mAngle * Math.PI / 180.0;
                double sin = Math.sin(radian);
                double cos = Math.cos(radian);
                // 오른쪽 위 모서리를 기준으로 회전각에 맞추어 단추들을 왼쪽으로 늘어놓는다.
                float anchorX = (float) (corners[2] - (RADIUS_OF_BUTTON + RADIUS_OF_BUTTON / 3.0F) * sin);
                float anchorY = (float) (corners[3] - (RADIUS_OF_BUTTON + RADIUS_OF_BUTTON / 3.0F) * cos);
                float firstX = (float) (anchorX - RADIUS_OF_BUTTON * cos);
                float firstY = (float) (anchorY + RADIUS_OF_BUTTON * sin);
                mPaint.setStrokeWidth(BUTTON_CIRCLE_LINE_WIDTH);
                for(int i = 0; i < mControlBtnList.size(); i++) {
                    ControlButton button = mControlBtnList.get(i);
                    float btnX = (float) (firstX - MARGIN_BETWEEN_BUTTONS * (float) i * cos);
                    float btnY = (float) (firstY + MARGIN_BETWEEN_BUTTONS * (float) i * sin);
                    // Each button is a filled circle, then an outline whose colour depends on the
                    // pressed flag, then its icon; ControlButton.draw also records the centre that
                    // hit tests use, so hits are checked against where a button was last drawn.
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(-855638017);
                    canvas.drawCircle(btnX, btnY, RADIUS_OF_BUTTON, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(button.mIsPressed ? -13092808 : -7960954);
                    canvas.drawCircle(btnX, btnY, RADIUS_OF_BUTTON, mPaint);
                    button.draw(btnX, btnY, canvas);
                }
            }
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void drawPenToolElements(Canvas canvas) {
    }

    /**
     * 현재 변환도형을 이해하기 위한 matrix를 돌려준다.
     * 만일 회전,확대축소,이동처리된 DrawingItem라면, 변환된 matrix가 발생될수 있다.
     * 그것을 련산처리하고 넘기우는 일을 한다.
     */
    public Matrix getConvertedMatrix() {
        // Builds, without applying it, the canvas-to-item matrix that
        // convertRelativeCoordinate(PointF) uses: unscale by 1/mRealScale and turn by mAngle about
        // the item centre, then shift the unscaled frame's top-left to the origin. Returns null
        // while mDrawMatrix is null. In the 100x50 example scaled by 2 at (10,20), it maps
        // (110,70) to (50,25).
        float[] corners = null;
        if(mDrawMatrix == null)
            return null;

        corners = new float[]{0.0F, 0.0F, mOriginalWidth, mOriginalHeight};
        mDrawMatrix.mapPoints(corners);
        float centerX = (corners[0] + corners[2]) / 2.0F;
        float centerY = (corners[1] + corners[3]) / 2.0F;
        Matrix attach = new Matrix();
        attach.postScale(1.0F / this.mRealScale, 1.0F / this.mRealScale, centerX, centerY);
        attach.postRotate(mAngle, centerX, centerY);
        // The corners are mapped before the translation is added, so left and top are the frame's
        // top-left after unscaling, not the raw mapped corner.
        attach.mapPoints(corners);
        float left = corners[0];
        float top = corners[1];
        attach.postTranslate(-left, -top);


        return attach;
    }

    protected void copy() {
        // Reports a copy request with the translation part of mDrawMatrix, which is where the
        // item's (0,0) lands on the canvas; that is the top-left only when the item is not
        // rotated. Does nothing without a listener.
        if(mOnActoinDrawingItemListener == null)
            return;

        float[] matrixValues = new float[9];
        mDrawMatrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];
        // Copy
        mOnActoinDrawingItemListener.onDrawingItemActoinCopy(this, x, y);
    }

    /**
     * 좌우뒤집고 항다발 history stack값을 바꾸어준다.
     */
    protected void flip() {
        // Only the flag and the history change: each stored undo and redo item is mirrored
        // horizontally across mOriginalWidth, so replayed history matches the flipped flag.
        mIsFlipped = !mIsFlipped;
        if(mUndoHistoryStack != null)
            for(HistoryItem item : mUndoHistoryStack)
                item.flipHorizontally(mOriginalWidth);
        if(mRedoHistoryStack != null)
            for(HistoryItem item : mRedoHistoryStack)
                item.flipHorizontally(mOriginalWidth);

        LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
    }

    /**
     * Hook for the edit button; does nothing here.
     */
    protected void editItem() {
        /**
         * implemented by subclass members
         */
    }

    public Matrix getDrawingMatrix() {
        return mDrawMatrix;
    }

    /**
     * 회전각이 45도의 배수이면 -45도 회전시키고, 그렇지 않으면 회전각을 0으로 되돌린다.
     * 회전원점은 항상 정중심을 충분조건으로 한다.
     */
    public boolean resetRotate() {
        // When the float remainder is exactly 0 (0, 45, 90, -45 and so on), the work goes to
        // rotate(-45, true), which turns the matrix by -45, adds 45 to mAngle, and returns false
        // if the item is not focused. Any other angle is cancelled in one step, with no focus
        // check.
        if(mAngle % 45 == 0)
            return rotate(-45, true);
        if(mDrawMatrix == null)
            return false;

        PointF pivotPoint;
        RectF rectOrgSize = null;
        // 변형되여있는 matrix를 기초로 회전축을 고찰해본다.
        rectOrgSize = new RectF(0.0F, 0.0F, mOriginalWidth, mOriginalHeight);
        mDrawMatrix.mapRect(rectOrgSize);
        pivotPoint = new PointF(rectOrgSize.centerX(), rectOrgSize.centerY());
        // 변환된 drawArea에 처음각만큼 돌려보낸다. 기정으로는 변환된 screen size의 앵커사각형에 중심에서 회전량만큼 주였다가 채회전각을 0으로 초기화한다.
        mDrawMatrix.postRotate(mAngle, pivotPoint.x, pivotPoint.y);
        Matrix transform = new Matrix();
        transform.postRotate(mAngle, pivotPoint.x, pivotPoint.y);
        mAngle = 0;
        transform(transform);
        LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
        return true;
    }

    /**
     * history 항목들의 상태를 보존한다
     */
    public void saveState() {
        // Asks every history item in both stacks to save its own state; restoreState is the
        // counterpart.
        if(mUndoHistoryStack != null)
            for(HistoryItem each : mUndoHistoryStack)
                each.saveState();
        if(mRedoHistoryStack != null)
            for(HistoryItem each : mRedoHistoryStack)
                each.saveState();
    }

    /**
     * history 항목들의 상태를 복귀하고 undo stack 항목들을 다시 실행한다
     *
     * @param request 요구객체
     */
    public void restoreState(AbstractRequest request) {
        // Works bottom to top: undo items are restored and run, which rebuilds the current
        // content, while redo items are only restored because they are not part of that content.
        // Once the request is cancelled, the remaining items of both stacks are skipped and the
        // content stays partly rebuilt. request must not be null.
        if(mUndoHistoryStack != null)
            for(HistoryItem each : mUndoHistoryStack) {
                if(!request.isCanceled()) {
                    each.restoreState(this);
                    each.run();
                }
            }
        if(mRedoHistoryStack != null)
            for(HistoryItem each : mRedoHistoryStack) {
                if(!request.isCanceled()) {
                    each.restoreState(this);
                }
            }
    }


    /**
     * 현재도형을 angle만큼 돌려준다.
     *
     * @param angle 돌려줄 각
     * @return 처리여부
     */
    public boolean rotate(float angle, boolean isFromOutside) {
        // 도형이 초점맞춤상태에 있지 않으면 그렇그 아무것도 없다.
        if(mIsFocused && mDrawMatrix != null) {
            // Needs focus and a matrix; otherwise it returns false and drops any pending press.
            // isFromOutside forces the pivot to the current centre; resetRotate passes true.
            PointF pivotPoint;
            RectF rectOrgSize;
            // 조종단추가 눌리운 상태이면 수행하지 않는다.
            if(mControlBtnList != null)
                for(ControlButton each : mControlBtnList) {
                    // Any held button blocks the turn, so a gesture that started on a button does
                    // not also turn the item.
                    if(each.mIsPressed)
                        return false;
                }
            mIsMoving = true;
            // The moving callback fires only when the gesture did not start with a press inside
            // this item.
            if(!mIsPressedPhoto && mOnActoinDrawingItemListener != null)
                mOnActoinDrawingItemListener.onDrawingItemActionMoving(this);
            // 변형되여있는 matrix를 기초로 회전축을 고찰해본다.
            mAngle -= angle;
            rectOrgSize = new RectF(0.0F, 0.0F, mOriginalWidth, mOriginalHeight);
            mDrawMatrix.mapRect(rectOrgSize);
            pivotPoint = new PointF(rectOrgSize.centerX(), rectOrgSize.centerY());
            // 받은 각도값으로만큼씩 회전주기를 한다.
            if(mRotatePivotX == -1 || isFromOutside == true) {
                mRotatePivotX = pivotPoint.x;
            }
            if(mRotatePivotY == -1 || isFromOutside == true) {
                mRotatePivotY = pivotPoint.y;
            }
            mDrawMatrix.postRotate(angle, mRotatePivotX, mRotatePivotY);
            Matrix transform = new Matrix();
            transform.postRotate(angle, mRotatePivotX, mRotatePivotY);
            transform(transform);
            LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
            return true;
        }
        // An unfocused item drops its pending press, so the following touch up will not focus it.
        if(mIsPressedPhoto)
            mIsPressedPhoto = false;
        return false;
    }

    /**
     * 도형의 x, y크기를 factor만큼 확대축소한다.
     */
    public boolean scale(float factor) {
        // 도형이 초점맞춤상태에 있지 않으면 그렇그 아무것도 없다.
        if(mIsFocused && mDrawMatrix != null) {
            // Scales about the bounding-box centre when the new mRealScale stays in range. It
            // returns true even when the step is rejected, because the out-and-back translation
            // matrix is still concatenated and passed on. Example: at mRealScale 20, factor 1.4
            // gives 28 and is applied; factor 2 would give 40 and is skipped.
            mIsMoving = true;

            // 확대축소를 기정설정한다.
            Matrix currentMatrix = null;
            RectF rectOrgSize = null;
            currentMatrix = new Matrix();
            rectOrgSize = new RectF(0.0F, 0.0F, mOriginalWidth, mOriginalHeight);
            mDrawMatrix.mapRect(rectOrgSize);

            PointF pivotPoint = new PointF(rectOrgSize.centerX(), rectOrgSize.centerY());
            // matrix에 이동주기
            currentMatrix.postTranslate(-pivotPoint.x, -pivotPoint.y);
            float scaleFactor = mRealScale * factor;

            // A factor of exactly 1 counts as no change; shrinking is checked only against the
            // minimum and growing only against the maximum.
            if((factor != 1.0F) && ((factor < 1.0F) ? (scaleFactor >= MIN_SCALE_FACTOR) : (scaleFactor <= MAX_SCALE_FACTOR))) {
                mRealScale *= factor;
                currentMatrix.postScale(factor, factor);
            }

            currentMatrix.postTranslate(pivotPoint.x, pivotPoint.y);
            //보류가 걸린 사진에 결과적용을 한다.
            mDrawMatrix.postConcat(currentMatrix);
            transform(currentMatrix);
            return true;
        }
        return false;
    }

    /**
     * 도형을 확대축소한다.
     * <p>
     * - 오직 focused 된 photo / text 객체만이 수행할수 있다.
     *
     * @param detector scaleGesturedetector
     * @return 처리여부
     */
    public boolean scale(ScaleDetector detector) {
        // 도형이 초점맞춤상태에 있지 않으면 그렇그 아무것도 없다.
        if(mIsFocused && mDrawMatrix != null) {
            // 조종단추가 눌리운 상태이면 수행하지 않는다.
            if(mControlBtnList != null)
                for(ControlButton each : mControlBtnList) {
                    if(each.mIsPressed)
                        return false;
                }
            // One pinch step: needs focus, a matrix and no held button. The item is scaled about
            // the current focus and also moved by how far the focus travelled since the last step,
            // so it follows the fingers; scaleBegin must run first to seed mLastFocusX and
            // mLastFocusY.
            mIsMoving = true;
            if(!mIsPressedPhoto && mOnActoinDrawingItemListener != null)
                mOnActoinDrawingItemListener.onDrawingItemActionMoving(this);
            // 확대축소를 기정설정한다.
            Matrix currentMatrix = new Matrix();
            float focusedPivotX = detector.getFocusX();
            float focusedPivotY = detector.getFocusY();
            // matrix에 이동주기 :- 화상의 사이즈를 이동/회전할것이므로 이동량을 -로 넣어야 한다.
            currentMatrix.postTranslate(-focusedPivotX, -focusedPivotY);
            // Same range rule as scale(float): a step that would pass 0.15 or 30 is skipped, but
            // the move from focus travel still applies.
            float factorScale = detector.getScaleFactor();
            float scaleFactor = mRealScale * factorScale;
            // scale 최대치, 최소치 안에서만 확대축소한다.
            if((factorScale != 1.0F) && (factorScale < 1.0F ? (scaleFactor >= MIN_SCALE_FACTOR) : (scaleFactor <= MAX_SCALE_FACTOR))) {
                mRealScale *= factorScale;
                currentMatrix.postScale(factorScale, factorScale);
            }

            // 기존 초점이 변형되였다면 변형된 초점에 의한 scaling 처리까지 진행해준다.
            float difX = focusedPivotX - mLastFocusX;
            float difY = focusedPivotY - mLastFocusY;
            float currentPivotX = difX + focusedPivotX;
            float currentPivotY = difY + focusedPivotY;
            currentMatrix.postTranslate(currentPivotX, currentPivotY);
            // 초점값을 갱신해준다.
            mDrawMatrix.postConcat(currentMatrix);
            mLastFocusX = focusedPivotX;
            mLastFocusY = focusedPivotY;
            // 회전축 갱신해주기
            mRotatePivotX = currentPivotX;
            mRotatePivotY = currentPivotY;
            // 속에 선언된 list 요소등에도 transform을 적용시킨다.
            transform(currentMatrix);
            LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
            return true;
        }
        // As in rotate, an unfocused item drops its pending press.
        if(mIsPressedPhoto)
            mIsPressedPhoto = false;
        return false;
    }

    /**
     * 확대축소 시작시 초점값을 기억한다.
     */
    public boolean scaleBegin(ScaleDetector detector) {
        // Returns false and leaves the baseline unchanged when the item is not focused.
        if(mIsFocused) {
            mLastFocusX = detector.getFocusX();
            mLastFocusY = detector.getFocusY();
            return true;
        }
        return false;
    }

    /**
     * 현재 사진의 크기를 돌려준다.
     */
    public RectF getOriginRectangleArea() {
        return new RectF(0, 0, mOriginalWidth, mOriginalHeight);
    }

    /**
     * 현재 사진의 transform 처리된 크기를 돌려준다.
     */
    public RectF getTransformedRectangleArea() {
        // Axis-aligned bounds on the canvas; for a rotated item, mapRect gives the box around the
        // turned rectangle, which is larger than the item. Null while the matrix is null.
        if(mDrawMatrix == null)
            return null;


        RectF transformedArea = new RectF(0f, 0f, mOriginalWidth, mOriginalHeight);
        mDrawMatrix.mapRect(transformedArea);
        return transformedArea;
    }

    /**
     * 현재 사진의 transform 처리된 왼쪽 위 좌표를 돌려준다.
     */
    public PointF getTransformedLeftAndTop() {
        // Translation part of mDrawMatrix, where the item's (0,0) lands; it equals the visual
        // top-left only without rotation. Returns (0,0) when there is no matrix.
        if(mDrawMatrix != null) {
            float[] matrixValues = new float[9];
            mDrawMatrix.getValues(matrixValues);
            float x = matrixValues[Matrix.MTRANS_X];
            float y = matrixValues[Matrix.MTRANS_Y];
            return new PointF(x, y);
        } else
            return new PointF(0, 0);
    }

    /**
     * 현재사진의 transform 처리된 오른쪽 아래 좌표를 돌려준다.
     */
    public PointF getTransformedRightAndBottom() {
        // Mapped corner (w,h), at indices 4 and 5 of the four-corner array; under rotation it is
        // not the bottom-right of the bounding box.
        if(mDrawMatrix != null) {
            float[] corners = {
                    0.0F, 0.0F,
                    mOriginalWidth, 0.0F,
                    mOriginalWidth, mOriginalHeight,
                    0.0F, mOriginalHeight
            };
            mDrawMatrix.mapPoints(corners);
            float x = corners[4];
            float y = corners[5];
            return new PointF(x, y);
        } else
            return new PointF(0, 0);
    }

    /**
     * 주어진 screen좌표(x, y)가 현재 한 아이템(photo/text) element가 포함하고있는 drawArea에 포함되면 True
     */
    public boolean pointInPhoto(float x, float y) {
        // Editability is checked by default.
        return pointInPhoto(x, y, true);
    }

    /**
     * 주어진 좌표를 중심으로 한 size 크기의 사각형이 사진영역과 겹치면 True
     */
    public boolean pointInPhoto(float x, float y, float size) {
        // Hit test with a tolerance: a square reaching size on each side of the point, so 2*size
        // wide, must overlap the item. Locked or hidden items never match, and because
        // RectF.intersects is strict, a square that only touches an edge does not count.
        if(mDrawMatrix == null || !mIsEditable)
            return false;

        if(!mIsVisible)
            return false;

        float[] corners = {
                0.0F, 0.0F,
                mOriginalWidth, mOriginalHeight
        };
        mDrawMatrix.mapPoints(corners);

        float currentCenterX = (corners[0] + corners[2]) / 2;
        float currentCenterY = (corners[1] + corners[3]) / 2;
        Matrix currentMatrix = new Matrix();
        // Turning both the item corners and the query point by mAngle about the item centre
        // cancels the rotation, so a plain axis-aligned test is enough afterwards.
        currentMatrix.postRotate(mAngle, currentCenterX, currentCenterY);
        currentMatrix.mapPoints(corners);

        float[] pivot = {x, y};
        currentMatrix.mapPoints(pivot);

        RectF orgArea = new RectF(corners[0], corners[1], corners[2], corners[3]);
        RectF targetArea = new RectF(pivot[0] - size, pivot[1] - size, pivot[0] + size, pivot[1] + size);
        return RectF.intersects(orgArea, targetArea);
    }

    /**
     * checkEditable 가 true이면 편집가능한 경우에만 판정한다.
     */
    public boolean pointInPhoto(float x, float y, boolean checkEditable) {
        // With checkEditable false, locked items still register hits; touchDownEvent and
        // touchUpEvent rely on this so a locked item can show its locked message. Hidden items
        // never match.
        if(mDrawMatrix == null || (checkEditable && !mIsEditable))
            return false;

        if(!mIsVisible)
            return false;

        float[] corners = {
                0.0F, 0.0F,
                mOriginalWidth, mOriginalHeight
        };
        mDrawMatrix.mapPoints(corners);

        float currentCenterX = (corners[0] + corners[2]) / 2;
        float currentCenterY = (corners[1] + corners[3]) / 2;
        Matrix currentMatrix = new Matrix();
        currentMatrix.postRotate(mAngle, currentCenterX, currentCenterY);
        currentMatrix.mapPoints(corners);

        float[] pivot = {x, y};
        currentMatrix.mapPoints(pivot);

        RectF orgArea = new RectF(corners[0], corners[1], corners[2], corners[3]);
        // RectF.contains counts the left and top edges but not the right and bottom ones. Example:
        // for an unrotated item at (10,20)-(110,70), (10,20) hits and (110,70) misses.
        return orgArea.contains(pivot[0], pivot[1]);
    }

    /**
     * 시작점,사진의 정보가 바뀔때 이 함수를 호출하여 정보를 갱신한다.
     */
    public void init(String sourcePath, int width, int height,
                     float left, float top,
                     float angle, float scale,
                     float viewWidth, float viewHeight) {
        // Resets the rotate pivot to the -1 marker, so the next rotate uses the centre, and
        // creates the paint only once, keeping it on later calls; drawGuideArea needs this to have
        // run.
        mRotatePivotX = -1F;
        mRotatePivotY = -1F;// reset rotate coefficent
        // Paint 객체를 생성한다.
        if(mPaint == null) {
            mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
            mPaint.setStyle(Paint.Style.STROKE);
        }
    }
    /**
     * touch down 단계에서 호출되는 이벤트처리이다.
     *
     * @param sx           x좌표값
     * @param sy           y좌표값
     * @param buttonsOnly  true to handle only the control buttons of a focused item
     * @return 처리여부
     */
    public boolean touchDownEvent(float sx, float sy, boolean buttonsOnly) {
        // Cleared here so touchUpEvent can tell a tap from a drag.
        mIsMoving = false;
        // 도형이 초점맞춤상태에 있으면 compass touchdown처리를 수행한다.
        boolean handled = false;
        if(mIsFocused) {
            // 주어진 touch좌표가 눌리운 곳들이 compass단추면 '눌려졌다'처리
            if(mControlBtnList != null)
                for(ControlButton each : mControlBtnList) {
                    // Each button's pressed flag is set from this touch, which clears earlier
                    // flags; a hit must lie within half the button spacing of a centre, so at most
                    // one button can match.
                    if(each.pointInButton(sx, sy)) {
                        handled = true;
                        each.mIsPressed = true;
                    } else
                        each.mIsPressed = false;
                }

            // compass에 touch가 반응된거면 나머지 조종을 멈춘다.
            if(handled) {
                return true;
            }
            // buttonsOnly 이면 사진영역검사를 하지 않는다.
            if(buttonsOnly) {
                // With buttonsOnly set, a focused item does not claim touches on its own area.
                return false;
            }
        }

        // 사진당 선(앵커사각형)안에 드는 touchX이면 눌러졌다처리를 one-time으로 끝낸다.
        if(pointInPhoto(sx, sy, false)) {
            mIsPressedPhoto = true;
            return true;
        }
        return false;
    }

    /**
     * touch move 단계에서 호출되는 이벤트처리이다.
     * 초점맞춤상태이면 도형을 이동시킨다.
     *
     * @param dx x 이동량
     * @param dy y 이동량
     * @return 처리여부
     */
    public boolean touchMoveEvent(float dx, float dy) {
        // 도형이 초점맞춤상태에 있으면 compass내부와 photo edge관련 touchMove값처리를 수행한다.
        if(mIsFocused) {
            // dx and dy are deltas that are passed on to move().
            if(mControlBtnList != null)
                for(ControlButton each : mControlBtnList) {
                    // While a button is held, moves are ignored and reported as unhandled;
                    // touchUpEvent handles the release.
                    if(each.mIsPressed) {
                        return false;
                    }
                }
            mIsMoving = true;
            // Moves arrive as deltas; the moving callback fires only when this item was not
            // pressed at touch down.
            if(!mIsPressedPhoto && mOnActoinDrawingItemListener != null)
                mOnActoinDrawingItemListener.onDrawingItemActionMoving(this);
            move(dx, dy);
            return true;
        } else {
            // 초점이 없는 상태에서 이동량이 없으면 눌림상태를 해제한다.
            if(mIsPressedPhoto && dx == 0F && dy == 0F) {
                mIsPressedPhoto = false;
            }
        }
        return false;
    }

    /**
     * touch up 단계에서 호출되는 이벤트처리이다.
     * 눌리운 조종단추의 동작을 수행하거나 초점상태를 갱신한다.
     *
     * @param sx           x좌표값
     * @param sy           y좌표값
     * @param buttonsOnly  true to handle only the control buttons of a focused item
     * @return 처리여부
     */
    public boolean touchUpEvent(float sx, float sy, boolean buttonsOnly) {
        // For a focused item, the first held button decides the result: its flag is cleared, its
        // action runs only if the release is still on the button, and the release is consumed
        // either way, so sliding off a button cancels it.
        if(mIsFocused) {
            if(mControlBtnList != null) {
                for(ControlButton each : mControlBtnList) {
                    // 누른점에 해당요소가 있는가 검토해본다.
                    if(each.mIsPressed) {
                        each.mIsPressed = false;
                        if(each.pointInButton(sx, sy)) {
                            // Save, library and delete go to the listener and do nothing without
                            // one; copy, flip, edit and the rotation reset run here.
                            switch(each.mType) {
                                case ControlButton.BUTTON_SAVE:
                                    if(mOnActoinDrawingItemListener != null)
                                        mOnActoinDrawingItemListener.onDrawingItemActoinSaveToAlbum(this);
                                    break;
                                case ControlButton.BUTTON_COPY:
                                    copy();
                                    break;
                                case ControlButton.BUTTON_REGI_LIBRARY:
                                    if(mOnActoinDrawingItemListener != null)
                                        mOnActoinDrawingItemListener.onDrawingItemActoinRegiToLibrary(this);
                                    break;
                                case ControlButton.BUTTON_FLIP:
                                    flip();
                                    break;
                                case ControlButton.BUTTON_DEL:
                                    if(mOnActoinDrawingItemListener != null)
                                        mOnActoinDrawingItemListener.onDrawingItemActoinDelete(this);
                                    break;
                                case ControlButton.BUTTON_EDIT:
                                    editItem();
                                    break;
                                case ControlButton.BUTTON_RESTORE_ROTATE:
                                    resetRotate();
                                    break;
                            }
                        }
                        return true;
                    }
                }
            }
            // A release after a press on the item or after any movement keeps focus; a tap with
            // neither removes focus and returns false, so the touch can go to another item. In
            // buttonsOnly mode focus is kept and false is returned.
            if(!buttonsOnly) {
                if(mIsPressedPhoto) {
                    mIsPressedPhoto = false;
                    return true;
                }
                if(mIsMoving)
                    return true;
                // 누름이나 이동이 없었으면 초점상태를 해제한다.
                mIsFocused = false;
                return false;
            }
        } else {
            // For an unfocused item, a press followed by a release still inside it gives focus and
            // tells the listener, but only when editable; a locked item shows the locked-item
            // message instead and returns false.
            if(mIsPressedPhoto) {
                mIsPressedPhoto = false;
                //사진당 경계가 있는 xy값이여야 하며 현재 editable이여야 한다.
                if(pointInPhoto(sx, sy, false)) {
                    if(mIsEditable) {
                        mIsFocused = true;
                        if(mOnActoinDrawingItemListener != null)
                            mOnActoinDrawingItemListener.onDrawingItemActionFocused(this);
                        return true;
                    } else {
                        ToastHelper.getInstance().showResource(R.string.locked_item);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 마지막 history 항목을 취소한다.
     */
    public boolean undo() {
        // Moves the top item to the redo stack, lets the subclass prepare through preProcessUndo,
        // then replays every remaining item from the bottom. The bottom item is never popped, so
        // with a single item this returns false. Example: with [create, A, B], B moves to redo and
        // then create and A run.
        if(mUndoHistoryStack != null && mUndoHistoryStack.size() > 1) {
            HistoryItem undo = mUndoHistoryStack.pop();
            preProcessUndo();
            if(mRedoHistoryStack == null)
                mRedoHistoryStack = new Stack<>();
            mRedoHistoryStack.push(undo);
            for(HistoryItem each : mUndoHistoryStack) {
                each.run();
            }
            if(mOnActionChangedHistoryListener != null)
                mOnActionChangedHistoryListener.onActionChangedHistory(this);
            return true;
        }
        return false;
    }

    /**
     * Called by undo after the top item is popped and before the remaining items are replayed.
     */
    protected abstract void preProcessUndo();

    /**
     * undo처리된 풀의 요소들을 redo해주는 함수
     */
    public boolean redo() {
        // Runs only the top redo item on the current content, with no full replay, then puts it
        // back on the undo stack so a later undo can pop it.
        if(mRedoHistoryStack != null && !mRedoHistoryStack.isEmpty()) {
            HistoryItem redo = mRedoHistoryStack.pop();
            redo.run();
            mUndoHistoryStack.push(redo);
            if(mOnActionChangedHistoryListener != null)
                mOnActionChangedHistoryListener.onActionChangedHistory(this);
            return true;
        }
        return false;
    }

    /**
     * history 항목을 undo stack에 넣고, redo stack을 비우면서 redo stack 항목들의 파일삭제를 요청한다.
     */
    public void pushItemToStack(HistoryItem item) {
        // Null items are ignored, and no listener is notified.
        if(item == null)
            return;
        // undo history가 없는 객체면 초기로 시작해준다.
        if(mUndoHistoryStack == null)
            mUndoHistoryStack = new Stack<>();
        // 접근stack에 append시켜준다.
        mUndoHistoryStack.push(item);

        // redo stack 항목들은 더는 쓰이지 않으므로 해당 파일경로들을 모은다.
        if(mRedoHistoryStack != null && !mRedoHistoryStack.isEmpty()) {
            ArrayList<String> fileList = new ArrayList<>();
            for(HistoryItem e : mRedoHistoryStack) {
                String filePath;
                switch(e.getAction()) {
                    case HistoryItem.HISTORY_ACTION_MERGE:
                        filePath = ((MergeHistory) e).getMergeImagePath();
                        if(TextUtils.isEmpty(filePath))
                            continue;
                        break;
                    case HistoryItem.HISTORY_ACTION_STAMP:
                        filePath = ((BitmapHistory) e).getStampImagePath();
                        if(TextUtils.isEmpty(filePath))
                            continue;
                        break;
                    default:
                        continue;
                }
                fileList.add(filePath);
            }
            // 스탬프파일list가 있다면 disk에서 지워줄 요청기록을 남겨보낸다.
            if(!fileList.isEmpty() && mOnActoinDrawingItemListener != null) {
                mOnActoinDrawingItemListener.onDrawingItemActionRemoveFiles(fileList);
            }
            // The redo stack is cleared even when no listener is set to receive the file list.
            mRedoHistoryStack.clear();
        }
        // history변경을 알린다.
        if(mOnActionChangedHistoryListener != null)
            mOnActionChangedHistoryListener.onActionChangedHistory(this);
    }

    // undo, redo 가능한가?를 판별한다.
    public boolean isUndoable() {
        // Needs more than one item, matching undo, which never pops the bottom item.
        return (mUndoHistoryStack != null) && (mUndoHistoryStack.size() > 1);
    }

    public boolean isRedoable() {
        return (mRedoHistoryStack != null) && !(mRedoHistoryStack.isEmpty());
    }

    /**
     * undo/redo가능한 횟수를 돌려준다.
     */
    public int getUndoableCount() {
        // The bottom item is not counted; a non-null but empty stack, as right after construction,
        // gives -1.
        if(mUndoHistoryStack == null)
            return 0;
        else
            return mUndoHistoryStack.size() - 1;
    }

    public int getRedoableCount() {
        if(mRedoHistoryStack == null)
            return 0;
        else
            return mRedoHistoryStack.size();
    }

    /**
     * Sets the flag directly, with none of the focus callback, editability check or visibility
     * check that touchUpEvent applies.
     */
    public void setFocus(boolean isFocused) {
        mIsFocused = isFocused;
    }

    public boolean isFocused() {
        return mIsFocused;
    }

    public void setPressed(boolean pressed) {
        mIsPressedPhoto = pressed;
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    /**
     * 편집가능상태를 바꾼다. 편집불가능해지면 초점을 해제한다.
     */
    public void setIsEditable(boolean isEditable) {
        // Acts only on an actual change. Locking unfocuses the item and calls the focus callback
        // with null; unlocking does not restore focus. Both directions send the edited broadcast.
        if(mIsEditable != isEditable) {
            mIsEditable = isEditable;
            if(!isEditable) {
                mIsFocused = false;
                if(mOnActoinDrawingItemListener != null)
                    mOnActoinDrawingItemListener.onDrawingItemActionFocused(null);
            }
            LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
        }
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * 보임상태를 바꾼다. 보이지 않게 되면 초점을 해제한다.
     */
    public void setIsVisible(boolean isVisible) {
        // Same pattern as setIsEditable: hiding unfocuses the item and reports null focus, and
        // pointInPhoto never matches a hidden item.
        if(mIsVisible != isVisible) {
            mIsVisible = isVisible;
            if(!isVisible) {
                mIsFocused = false;
                if(mOnActoinDrawingItemListener != null)
                    mOnActoinDrawingItemListener.onDrawingItemActionFocused(null);
            }
            LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
        }
    }

    public void setOnActionChangedHistoryListener(OnActionChangedHistoryListener listener) {
        mOnActionChangedHistoryListener = listener;
    }

    public void setOnActionDrawingItemListener(OnActoinDrawingItemListener listener) {
        mOnActoinDrawingItemListener = listener;
    }

    public int getType() {
        return mType;
    }

    public boolean isFlipped() {
        return mIsFlipped;
    }

    /**
     * Collects the merge and stamp image paths of both stacks, undo first and then redo, skipping
     * empty paths and other actions; unlike pushItemToStack, it only builds the list, neither
     * asking the listener to delete files nor changing the stacks.
     */
    public ArrayList<String> getRemoveHistoryFileList() {
        ArrayList<String> fileList = new ArrayList<>();
        // undo stack 항목들의 파일경로를 모은다.
        if(mUndoHistoryStack != null) for(HistoryItem each : mUndoHistoryStack) {
            String filePath;
            switch(each.getAction()) {
                case HistoryItem.HISTORY_ACTION_MERGE:
                    filePath = ((MergeHistory) each).getMergeImagePath();
                    if(TextUtils.isEmpty(filePath))
                        continue;
                    break;
                case HistoryItem.HISTORY_ACTION_STAMP:
                    filePath = ((BitmapHistory) each).getStampImagePath();
                    if(TextUtils.isEmpty(filePath))
                        continue;
                    break;
                default:
                    continue;
            }
            fileList.add(filePath);
        }
        // redo stack 항목들의 파일경로를 모은다.
        if(mRedoHistoryStack != null) for(HistoryItem each : mRedoHistoryStack) {
            String filePath;
            switch(each.getAction()) {
                case HistoryItem.HISTORY_ACTION_MERGE:
                    filePath = ((MergeHistory) each).getMergeImagePath();
                    if(TextUtils.isEmpty(filePath))
                        continue;
                    break;
                case HistoryItem.HISTORY_ACTION_STAMP:
                    filePath = ((BitmapHistory) each).getStampImagePath();
                    if(TextUtils.isEmpty(filePath))
                        continue;
                    break;
                default:
                    continue;
            }
            fileList.add(filePath);
        }
        return fileList;
    }

    /**
     * Searches the undo stack from the bottom and returns the data of the first create item; null
     * when there is none.
     */
    public String getData() {
        if(mUndoHistoryStack != null)
            for(HistoryItem each : mUndoHistoryStack) {
                if(each.getAction() == HistoryItem.HISTORY_ACTION_CREATE)
                    return ((CreateHistoryItem) each).getData();
            }
        return null;
    }

    public float getWidth() {
        return mOriginalWidth;
    }

    public float getHeight() {
        return mOriginalHeight;
    }

    /**
     * history변경을 알린다.
     */
    public void notifyHistoryChanged() {
        // Lets callers report history changes made outside undo, redo and pushItemToStack.
        if(mOnActionChangedHistoryListener != null) {
            mOnActionChangedHistoryListener.onActionChangedHistory(this);
            return;
        }
    }

    public abstract RectF drawStamp(Bitmap stampBitmap, float sourceAngle, int centerX, int centerY, int drawStartX, int drawStartY, float scale);

    public abstract Bitmap crop(Path path, RectF area, boolean isTempPhoto, float blurRadius);

    /**
     * Draw a path
     */
    public abstract boolean drawPath(float[] line, SavedPath path, int color, int alpha, float width, boolean useTemp, boolean isReplay);

    /**
     * 지정된 점들과 넓이로 화소들지우기(칠벗기기)를 한다.
     **/
    public abstract boolean erase(SavedPath path, float eraseWidth, boolean isReplay, boolean isShape);

    /**
     * 주어진 eraser좌표값에 기초하여 erase처리한다.
     */
    public abstract RectF erase(Bitmap eraserBitmap, float x, float y, float radius);

    public abstract void drawBitmap(Bitmap bitmap, RectF rect, boolean isDrawOnTempBitmap, boolean isEraseRect);

    public abstract boolean drawBitmap(Bitmap bitmap, float[] points, SavedPath path);

    /**
     * 같은색의 내부 요소들을 지정한 새로운 색으로 바꾼다.
     *
     * @return 처리여부
     */
    public abstract boolean floodFill(float x, float y, int color, int tolerance);

    /**
     * @return 처리여부
     */
    public abstract boolean floodFillWithChangedDiff(int tolerance, int color);

    /**
     * Callbacks from the item to its host: control-button actions, focus and moving changes,
     * removal of files from dropped history, and lookup of the current tool cursor or a tool
     * cursor of a given type, as used by transform.
     */
    public interface OnActoinDrawingItemListener {
        void onDrawingItemActoinCopy(AbstractDrawingItem drawingItem, float x, float y);

        void onDrawingItemActoinRegiToLibrary(AbstractDrawingItem drawingItem);

        void onDrawingItemActoinDelete(AbstractDrawingItem drawingItem);

        void onDrawingItemActionRemoveFiles(ArrayList<String> pathList);

        void onDrawingItemActoinSaveToAlbum(AbstractDrawingItem drawingItem);

        void onDrawingItemActoinEditText(AbstractDrawingItem drawingItem);

        void onDrawingItemActionFocused(AbstractDrawingItem drawingItem);

        void onDrawingItemActionMoving(AbstractDrawingItem drawingItem);

        BaseEditTool retrieveCursor(BaseEditTool.CursorType cursorType);

        BaseEditTool getCurrentCursor();
    }

    /**
     * Inner class, so it reads the shared static button sizes; mX and mY hold the centre from the
     * last draw and are the only position pointInButton knows.
     */
    class ControlButton {
        static final int BUTTON_SAVE = 0;
        static final int BUTTON_COPY = 1;
        static final int BUTTON_REGI_LIBRARY = 2;
        static final int BUTTON_FLIP = 3;
        static final int BUTTON_RESTORE_ROTATE = 4;
        static final int BUTTON_DEL = 5;
        static final int BUTTON_EDIT = 6;

        final int mType;
        float mX, mY;
        boolean mIsPressed;
        StateListDrawable mDrawable;

        ControlButton(int type) {
            mType = type;
            // The flip icon is the default, which the flip case relies on; an unknown type also
            // gets it.
            int resId = R.drawable.selector_ic_flip;
            switch(mType) {
                case ControlButton.BUTTON_SAVE:
                    resId = R.drawable.selector_ic_save;
                    break;
                case ControlButton.BUTTON_COPY:
                    resId = R.drawable.selector_ic_content_copy;
                    break;
                case ControlButton.BUTTON_REGI_LIBRARY:
                    resId = R.drawable.selector_ic_add_to_library;
                    break;
                case ControlButton.BUTTON_FLIP:
                    break;
                case ControlButton.BUTTON_DEL:
                    resId = R.drawable.selector_ic_delete_forever;
                    break;
                case ControlButton.BUTTON_EDIT:
                    resId = R.drawable.selector_ic_edit;
                    break;
                case ControlButton.BUTTON_RESTORE_ROTATE:
                    resId = R.drawable.selector_ic_rotate_90_degrees_ccw;
                    break;
            }

            // Context.getDrawable needs API level 21, and the cast requires each resource to be a
            // state-list drawable.
            mDrawable = (StateListDrawable) PeamApplication.getAppContext().getDrawable(resId);
        }

        public void draw(float btnX, float btnY, Canvas canvas) {
            mX = btnX;
            mY = btnY;
            // Picks the pressed or normal image of the selector from the button's pressed flag.
            mDrawable.setState(new int[] {mIsPressed ? android.R.attr.state_pressed : android.R.attr.state_empty});
            // The icon spans 0.8 radius on each side of the centre, inside the circle drawn at
            // RADIUS_OF_BUTTON; with a 12 px radius that is 9.6 px each way before the bounds are
            // truncated to int.
            float radius = 0.8F * RADIUS_OF_BUTTON;
            mDrawable.setBounds((int) (btnX - radius), (int) (btnY - radius), (int) (btnX + radius), (int) (btnY + radius));
            mDrawable.draw(canvas);
        }

        // 버튼간 간격의 절반에 비해작으면 True이다.
        boolean pointInButton(float x, float y) {
            // The hit radius is half the button spacing, 1.3 times RADIUS_OF_BUTTON, so it reaches
            // a little beyond the drawn circle and neighbouring hit areas never overlap. Example:
            // with a 12 px radius, a touch 15 px from the centre hits and one 16 px away misses.
            return (Math.sqrt((Math.pow((this.mX - x), 2) + Math.pow((this.mY - y), 2))) < MARGIN_BETWEEN_BUTTONS / 2);
        }
    }

    /**
     * Called after undo, redo, pushItemToStack and notifyHistoryChanged, with the item whose
     * history changed.
     */
    public interface OnActionChangedHistoryListener {
        void onActionChangedHistory(AbstractDrawingItem item);
    }


}
