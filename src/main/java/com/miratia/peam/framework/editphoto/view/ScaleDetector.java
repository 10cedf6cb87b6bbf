package com.miratia.peam.framework.editphoto.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector handing itself to a ScaleListener. It is a thin adapter over
 * ScaleGestureDetector, so focus and scale factor are in the coordinates of the events passed in,
 * and a scale step that the listener rejects is accumulated into the next one. Quick scale
 * (double-tap and drag) is off, so double taps stay with the drawing view.
 */
public class ScaleDetector {

	public interface ScaleListener {
		boolean onScale(ScaleDetector detector);

		boolean onScaleBegin(ScaleDetector detector);

		void onScaleEnd(ScaleDetector detector);
	}

	private final ScaleGestureDetector detector;

	public ScaleDetector(Context context, final ScaleListener listener) {
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				return listener.onScale(ScaleDetector.this);
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				return listener.onScaleBegin(ScaleDetector.this);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector d) {
				listener.onScaleEnd(ScaleDetector.this);
			}
		});
		detector.setQuickScaleEnabled(false);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public float getFocusX() {
		return detector.getFocusX();
	}

	public float getFocusY() {
		return detector.getFocusY();
	}

	/**
	 * @return current span divided by the span of the last accepted scale step
	 */
	public float getScaleFactor() {
		return detector.getScaleFactor();
	}
}
