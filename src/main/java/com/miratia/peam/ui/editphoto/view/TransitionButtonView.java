/*
 * Round four-way arrow control. The view is split into four quarter wedges, drawn on a canvas
 * turned -45 degrees so they point up, right, down and left. Each wedge holds a state-list arrow
 * icon that looks pressed when its wedge is. A touch is mapped back through the inverse rotation
 * and its wedge is picked on ACTION_DOWN; the usual click and long-click handling then reports it
 * as segment 0 up, 1 right, 2 down or 3 left. Each lift or cancel also sends
 * onSegmentLongClick(-1), and setPressed(false) clears the pressed wedge.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miratia.peam.PeamApplication;
import com.miratia.peam.R;

public class TransitionButtonView extends View {

    public interface OnSegmentSelectedListener{
        void onSegmentClick(int segment);
        void onSegmentLongClick(int segment);
    }

    private Paint paint;
    /**
     * Wedge under the current press, 0 to 3, or -1 when none; set on touch down and cleared when
     * the view stops being pressed.
     */
    private int pressedSegment = -1;

    private Matrix rotationMatrix; // 绘制时按此矩阵旋转画布，触摸事件需经其逆矩阵变换后再判定区域

    private OnSegmentSelectedListener listener;

    private StateListDrawable upDrawable;
    private StateListDrawable downDrawable;
    private StateListDrawable leftDrawable;
    private StateListDrawable rightDrawable;

    public TransitionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        rotationMatrix = new Matrix();

        upDrawable = (StateListDrawable) PeamApplication.getAppContext().getDrawable(R.drawable.selector_ic_arrow_up);
        downDrawable = (StateListDrawable) PeamApplication.getAppContext().getDrawable(R.drawable.selector_ic_arrow_down);
        leftDrawable = (StateListDrawable) PeamApplication.getAppContext().getDrawable(R.drawable.selector_ic_arrow_left);
        rightDrawable = (StateListDrawable) PeamApplication.getAppContext().getDrawable(R.drawable.selector_ic_arrow_right);

        setClickable(true); // 在OnTouchEvent里自行处理Press
        setLongClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.concat(rotationMatrix);
        // Each wedge is a 90-degree slice of the bounding oval. Before rotation, segment 0 is the
        // top-right quarter, starting at -90 degrees.
        float w = getWidth(), h = getHeight();
        // The pressed wedge gets a lower alpha, so it looks dimmer than the others.
        paint.setColor(pressedSegment == 0 ? 0x4CFFFFFF : 0x99FFFFFF);
        canvas.drawArc(0, 0, w, h, -90, 90, true, paint);
        canvas.save();
        // Rotating +45 degrees about the centre of the wedge's quarter box undoes the canvas turn,
        // keeping the icon upright inside its wedge.
        canvas.rotate(45, 3f * w / 4f, h / 4f);
        upDrawable.setState(new int[]{(pressedSegment == 0 ? android.R.attr.state_pressed : android.R.attr.state_empty)});
        upDrawable.setBounds((int) (w / 2), 0, (int) w, (int) (h / 2));
        upDrawable.draw(canvas);
        canvas.restore();

        paint.setColor(pressedSegment == 1 ? 0x4CFFFFFF : 0x99FFFFFF);
        canvas.drawArc(0, 0, w, h, 0, 90, true, paint);
        canvas.save();
        canvas.rotate(45, 3f * w / 4f, 3f * h / 4f);
        rightDrawable.setState(new int[]{(pressedSegment == 1 ? android.R.attr.state_pressed : android.R.attr.state_empty)});
        rightDrawable.setBounds((int) (w / 2), (int) (h / 2), (int) w, (int) h);
        rightDrawable.draw(canvas);
        canvas.restore();

        paint.setColor(pressedSegment == 2 ? 0x4CFFFFFF : 0x99FFFFFF);
        canvas.drawArc(0, 0, w, h, 90, 90, true, paint);
        canvas.save();
        canvas.rotate(45, w / 4f, 3f * h / 4f);
        downDrawable.setState(new int[]{(pressedSegment == 2 ? android.R.attr.state_pressed : android.R.attr.state_empty)});
        downDrawable.setBounds(0, (int) (h / 2), (int) (w / 2), (int) h);
        downDrawable.draw(canvas);
        canvas.restore();

        paint.setColor(pressedSegment == 3 ? 0x4CFFFFFF : 0x99FFFFFF);
        canvas.drawArc(0, 0, w, h, 180, 90, true, paint);
        canvas.save();
        canvas.rotate(45, w / 4f, h / 4f);
        leftDrawable.setState(new int[]{(pressedSegment == 3 ? android.R.attr.state_pressed : android.R.attr.state_empty)});
        leftDrawable.setBounds(0, 0, (int) (w / 2), (int) (h / 2));
        leftDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rotation about the view centre, recomputed on each size change so drawing and hit tests
        // match the current size.
        rotationMatrix.setRotate(-45, w / 2, h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy is inverted so the drawing matrix stays unchanged. The event's coordinates become
        // unrotated, and super.onTouchEvent sees them that way too.
        Matrix matrix = new Matrix(rotationMatrix);
        matrix.invert(matrix);
        event.transform(matrix);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Fires on every lift or cancel, even after a plain click, so a listener can end a
                // held action.
                if (null != listener) {
                    listener.onSegmentLongClick(-1);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Worked example for a 200 by 200 view: a touch at (100, 10) near the top edge
                // maps to about (164, 36), right of and above the centre, so segment 0, the up
                // wedge.
                float x = event.getX();
                float y = event.getY();
                float w = getWidth();
                float h = getHeight();
                // A point exactly on a centre line, or outside the box after mapping, matches no
                // branch and leaves pressedSegment as it was.
                if (x >= 0&&x < w / 2&&y >= 0&&y< h / 2) {
                    pressedSegment = 3;
                } else if (x > w / 2&&x <= w&&y >= 0&&y< h / 2) {
                    pressedSegment = 0;
                } else if (x > w / 2&&x <= w&&y > h / 2&&y<= h) {
                    pressedSegment = 1;
                } else if (x >= 0&&x < w / 2&&y > h / 2&&y<= h) {
                    pressedSegment = 2;
                }
                invalidate();
                // Passed to the superclass so that press state, click and long-click detection run
                // as usual.
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Reports the click only when a segment is pressed and a listener is set; otherwise the
        // default handling runs.
        if (null != listener && pressedSegment != -1) {
            listener.onSegmentClick(pressedSegment);
            return true;
        }
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        // Same rule as performClick, for the long-click callback.
        if (null != listener && pressedSegment != -1) {
            listener.onSegmentLongClick(pressedSegment);
            return true;
        }
        return super.performLongClick();
    }

    public void setOnActionTranstionButtonListener(OnSegmentSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Unpressing clears the segment and redraws every wedge in its normal colour.
        if (!pressed) {
            pressedSegment = -1;
            invalidate();
        }
    }
}
