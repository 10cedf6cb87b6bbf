package com.miratia.peam.framework.editphoto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miratia.peam.framework.editphoto.brush.BaseEditTool;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;

/**
 * Overlay over the EditDrawingView that draws what that view leaves out: the focused item's pen
 * tool elements and the four crop cursors. It draws in canvas coordinates through the drawing
 * view's transform, redraws whenever the drawing view reports a change, and never takes touches.
 */
public class CursorView extends View {

	private EditDrawingView editDrawingView;
	private final int[] ownLocation = new int[2];
	private final int[] editLocation = new int[2];

	public CursorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
		setFocusable(false);
	}

	public void setEditDrawingView(EditDrawingView view) {
		this.editDrawingView = view;
		view.setOnActionInvalidateListener(new EditDrawingView.OnActionInvalidateListener() {
			@Override
			public void onInvalidate() {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (editDrawingView == null) {
			return;
		}

		Matrix matrix = editDrawingView.getTransformMatrix();
		if (matrix == null || editDrawingView.getViewRect() == null) {
			return;
		}

		canvas.save();

		// The matrix maps canvas coordinates to the drawing view's pixels, so any offset between
		// the two views is applied first.
		getLocationInWindow(ownLocation);
		editDrawingView.getLocationInWindow(editLocation);
		canvas.translate(editLocation[0] - ownLocation[0], editLocation[1] - ownLocation[1]);
		canvas.concat(matrix);

		// The item itself checks that it is focused and that the pen crop tool is active.
		AbstractDrawingItem focused = editDrawingView.getFocusedDrawingItem();
		if (focused != null) {
			focused.drawPenToolElements(canvas);
		}

		BaseEditTool cursor = editDrawingView.getCurrentCursor();
		if (cursor != null) {
			switch (cursor.getCursorType()) {
			case CURSOR_TYPE_CROP_SHAPE_RECT:
			case CURSOR_TYPE_CROP_SHAPE_OVAL:
			case CURSOR_TYPE_CROP_PEN_TOOL:
			case CURSOR_TYPE_CROP_PATH:
				cursor.draw(canvas);
				break;
			default:
				break;
			}
		}

		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
