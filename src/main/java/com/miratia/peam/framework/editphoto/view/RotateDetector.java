package com.miratia.peam.framework.editphoto.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger rotation detector. The angle of the line through the first two pointers is tracked,
 * and every change is reported to the callback as an increment in degrees, positive when the
 * fingers turn counter-clockwise on screen. Events may be missing (the down and up usually go to
 * the touch dispatcher instead), so the baseline is taken again whenever the gesture, the pointer
 * set or the pointer count changes, and the state is dropped when fewer than two pointers remain.
 */
public class RotateDetector {

	/**
	 * Turn in degrees needed before a non-continuous detector starts reporting.
	 */
	private static final float START_THRESHOLD = 5.0F;

	public interface RotateCallback {
		/**
		 * @param angle change in degrees since the previous call
		 */
		boolean rotateFocusedItem(float angle);

		/**
		 * Called once per gesture before the first increment; the return value is ignored.
		 */
		boolean onRotateStart(float initialAngle);
	}

	/**
	 * Optional observer; it has no callbacks of its own.
	 */
	public interface RotateListener {
	}

	private final RotateCallback callback;
	private RotateListener rotateListener;
	private boolean enabled = true;
	private boolean continuous = true;

	private boolean tracking;
	private boolean rotating;
	private long downTime;
	private int pointerId0;
	private int pointerId1;
	private int pointerCount;
	private float startAngle;
	private float lastAngle;

	public RotateDetector(Context context, RotateCallback callback) {
		this.callback = callback;
	}

	/**
	 * @param continuous true to report from the first move, false to wait until the fingers have
	 *                   turned by START_THRESHOLD; increments are per event either way
	 */
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public void setRotateListener(RotateListener listener) {
		this.rotateListener = listener;
	}

	/**
	 * A disabled detector ignores events and forgets the current gesture.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			reset();
		}
	}

	private void reset() {
		tracking = false;
		rotating = false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int count = event.getPointerCount();
		if (!enabled || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || count < 2
				|| (action == MotionEvent.ACTION_POINTER_UP && count == 2)) {
			reset();
			return false;
		}

		float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
				event.getX(1) - event.getX(0)));

		if (!tracking || event.getDownTime() != downTime || count != pointerCount
				|| action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
				|| event.getPointerId(0) != pointerId0 || event.getPointerId(1) != pointerId1) {
			// A new gesture starts over; a changed pointer set within the gesture keeps rotating.
			if (!tracking || event.getDownTime() != downTime) {
				rotating = false;
			}
			tracking = true;
			downTime = event.getDownTime();
			pointerCount = count;
			pointerId0 = event.getPointerId(0);
			pointerId1 = event.getPointerId(1);
			startAngle = angle;
			lastAngle = angle;
			return false;
		}

		if (!rotating) {
			if (!continuous && Math.abs(normalize(startAngle - angle)) < START_THRESHOLD) {
				return false;
			}
			rotating = true;
			callback.onRotateStart(startAngle);
		}

		float delta = normalize(lastAngle - angle);
		lastAngle = angle;
		return delta != 0 && callback.rotateFocusedItem(delta);
	}

	/**
	 * Brings an angle difference into (-180, 180].
	 */
	private static float normalize(float degrees) {
		while (degrees > 180.0F) {
			degrees -= 360.0F;
		}
		while (degrees <= -180.0F) {
			degrees += 360.0F;
		}
		return degrees;
	}
}
