package com.miratia.peam.framework.editphoto.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.miratia.peam.PeamApplication;

/**
 * Single-finger gesture dispatcher over GestureDetector. Scroll distances follow its convention
 * (previous minus current, e1 = the gesture's down event). Long press is off, because
 * GestureDetector stops scrolling after one. A callback that also implements
 * GestureDetector.OnDoubleTapListener receives double taps.
 */
public class TouchDispatcher {

	public interface TouchCallback {
		/**
		 * Called with every ACTION_DOWN before any gesture detection.
		 */
		void onSingleTouchDown(MotionEvent event);

		/**
		 * Its result is what onTouchEvent returns for the down event.
		 */
		boolean onTouchDown(MotionEvent event);

		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		/**
		 * Called once per gesture, just before its first onScroll.
		 */
		boolean onMoveBegin(MotionEvent event);

		void onLongPress(MotionEvent event);
	}

	private final TouchCallback callback;
	private final GestureDetector detector;
	private boolean moveBegun;

	public TouchDispatcher(final TouchCallback callback) {
		this.callback = callback;
		detector = new GestureDetector(PeamApplication.getAppContext(), new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return callback.onTouchDown(e);
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!moveBegun) {
					moveBegun = true;
					callback.onMoveBegin(e2);
				}
				return callback.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				callback.onLongPress(e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return callback.onFling(e1, e2, velocityX, velocityY);
			}
		});
		detector.setIsLongpressEnabled(false);
		if (callback instanceof GestureDetector.OnDoubleTapListener) {
			detector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) callback);
		}
	}

	/**
	 * @return true when a callback consumed the event; pointer-down events and two-finger moves
	 *         normally give false
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			moveBegun = false;
			callback.onSingleTouchDown(event);
		}
		return detector.onTouchEvent(event);
	}
}
