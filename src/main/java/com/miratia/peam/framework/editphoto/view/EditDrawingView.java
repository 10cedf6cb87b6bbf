/*
 * Shows a work file's canvas, fitted and centred in the view, and lets the user edit its photo and
 * text items. Drawing paints the background (colour, image or checker tile) and then the items
 * from the end of drawingItems toward index 0, so index 0 is on top and new items are inserted
 * there. Each touch is mapped into canvas coordinates through the inverse of transformMatrix and,
 * when kalmanFilterLevel is above 0, smoothed. It then goes to the scale detector and the touch
 * dispatcher, whose callbacks pass it to the active edit tool first and then to the items.
 * setWorkFile must run before items are inserted, and updateViewport sizes the canvas on
 * setWorkFile and on every size change. Item actions (copy, delete, edit text, add to library,
 * save to album) confirm with dialogs and run requests behind one shared progress dialog.
 */
package com.miratia.peam.framework.editphoto.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.miratia.peam.PeamApplication;
import com.miratia.peam.R;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.request.RequestAddToLibrary;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.general.request.RequestSaveBitmapToTempFile;
import com.miratia.peam.framework.command.general.request.RequestSaveItemAsPicture;
import com.miratia.peam.framework.command.general.response.ResponseSaveAsPicture;
import com.miratia.peam.framework.command.general.response.ResponseSaveBitmapToFile;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.commonui.a.LoadingDialog;
import com.miratia.peam.framework.commonui.a.TextEditPopup;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.EditPhotoConstants;
import com.miratia.peam.framework.editphoto.brush.BaseEditTool;
import com.miratia.peam.framework.editphoto.brush.BaseEditTool.CursorType;
import com.miratia.peam.framework.editphoto.brush.CropPathTool;
import com.miratia.peam.framework.editphoto.brush.EraserTool;
import com.miratia.peam.framework.editphoto.brush.FloodFillTool;
import com.miratia.peam.framework.editphoto.brush.PenCropTool;
import com.miratia.peam.framework.editphoto.brush.PenTool;
import com.miratia.peam.framework.editphoto.brush.ShapeCropTool;
import com.miratia.peam.framework.editphoto.brush.StampTool;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemText;
import com.miratia.peam.framework.editphoto.drawingitem.PenToolElement;
import com.miratia.peam.framework.editphoto.history.CreateHistoryItem;
import com.miratia.peam.framework.editphoto.history.MergeHistory;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.framework.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * View that displays and edits the drawing items of a work file.
 */
public class EditDrawingView extends View implements GestureDetector.OnDoubleTapListener,
		BaseEditTool.Callback, AbstractDrawingItem.OnActoinDrawingItemListener,
		ScaleDetector.ScaleListener, RotateDetector.RotateCallback, TouchDispatcher.TouchCallback {

	private static final String TAG = EditDrawingView.class.getSimpleName();

	/**
	 * Handler message codes. The first ends the short scroll pause started by pauseScrolling. The
	 * second replays the last move event while the smoothed position still lags the finger. Both
	 * delays are in milliseconds.
	 */
	private static final int MESSAGE_WHAT_RESUME_SCROLLING = 0;
	private static final int MESSAGE_WHAT_KALMAN_FILTER_REPEAT = 100;
	private static final long DELAY_RESUME_SCROLLING = 100L;
	private static final long KALMAN_FILTER_REPEAT_DELAY = 30L;

	/**
	 * Direction codes for nudgeFocusedItem. Each moves the focused item by one canvas unit along
	 * one axis.
	 */
	private static final int NUDGE_LEFT = 0;
	private static final int NUDGE_UP = 1;
	private static final int NUDGE_RIGHT = 2;
	private static final int NUDGE_DOWN = 3;

	/**
	 * Each touch event, already mapped to canvas coordinates, reaches the scale detector. The
	 * rotate detector gets it only when the touch dispatcher leaves it unconsumed.
	 */
	private final ScaleDetector scaleDetector;
	private final RotateDetector rotateDetector;
	private final TouchDispatcher touchDispatcher;
	/**
	 * Checker tile used when there is no background colour or image. Detaching recycles it and
	 * attaching decodes it again.
	 */
	private Bitmap transparentBitmap;
	private BitmapShader checkerShader;
	private final Paint paint;

	/**
	 * Offscreen bitmap at canvas resolution. renderToBitmap reuses it on every call, and
	 * updateViewport recycles and recreates it.
	 */
	private Bitmap editBitmap;
	/**
	 * Background image, decoded lazily by onDraw from the work file's path. It is recycled and
	 * cleared when the background changes or the view detaches.
	 */
	private Bitmap backgroundBitmap;

	private WorkFile workFile;

	/**
	 * The work file's own list object, not a copy, so reordering or removing here changes the work
	 * file. Index 0 is the topmost item.
	 */
	private ArrayList<AbstractDrawingItem> drawingItems;
	/**
	 * Maps canvas coordinates to view pixels: a uniform fit scale followed by a centring
	 * translation. It stays null until updateViewport runs with a work file, and touch and draw do
	 * nothing until then.
	 */
	private Matrix transformMatrix;
	/**
	 * Canvas bounds in canvas coordinates, (0, 0, canvasWidth, canvasHeight), not the view's pixel
	 * size.
	 */
	private Rect viewRect;
	/**
	 * Distance the finger travelled between touch down and the first scroll. It is subtracted from
	 * later positions so a dragged selection does not jump by the touch slop.
	 */
	private float slopOffsetX;
	private float slopOffsetY;

	private TextEditPopup textDialog;
	private LoadingDialog progressDialog;

	/**
	 * One tool per cursor type, created on first use, so a tool keeps its state when the user
	 * switches away and back.
	 */
	private HashMap<CursorType, BaseEditTool> cursorCache;
	private BaseEditTool currentCursor;

	/**
	 * Set on each single-finger touch down and cleared by the first onScroll of the gesture, which
	 * records the slop offset.
	 */
	private boolean newGesture;
	/**
	 * False during the short pause after a scale or rotate step, so the same fingers cannot also
	 * scroll the items.
	 */
	private boolean canHandleTouch = true;

	/**
	 * True only while the handler replays a move event, so that replay does not cancel and
	 * reschedule itself through the ACTION_MOVE branch.
	 */
	private boolean repeatingTouch;

	/**
	 * Created without an explicit Looper, so its messages run on the thread that constructs the
	 * view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MESSAGE_WHAT_RESUME_SCROLLING:
				// The pause from pauseScrolling is over; onScroll may move items again.
				canHandleTouch = true;
				break;
			case MESSAGE_WHAT_KALMAN_FILTER_REPEAT:
				// The stored event is the copy taken in onTouchEvent before it was transformed,
				// which is why it is mapped again here.
				MotionEvent obtainedEvent = (MotionEvent) msg.obj;
				// The event is kept in view coordinates; the filter works in canvas coordinates.
				float[] eventPoint = {obtainedEvent.getX(), obtainedEvent.getY()};
				Matrix inverseMatrix = new Matrix();
				transformMatrix.invert(inverseMatrix);
				inverseMatrix.mapPoints(eventPoint);
				float eventX = eventPoint[0];
				float eventY = eventPoint[1];
				// Current smoothed estimates, in the same canvas coordinates as eventX and eventY.
				float kalmanX = (float) kalmanFilterX.getEstimate();
				float kalmanY = (float) kalmanFilterY.getEstimate();
				LogUtils.logDebug("DEV",
						"MESSAGE_WHAT_KALMAN_FILTER_REPEAT x:" + eventX + ", y:" + eventY);
				// keep replaying the last event until the filtered position catches up
				if (Math.sqrt((Math.pow(kalmanX - eventX, 2) + Math.pow(kalmanY - eventY, 2))) > 5.0D) {
					// The replay continues only while the estimate is more than 5 canvas units
					// from the raw point. For example, an estimate of (100, 100) and a point of
					// (103, 104) are exactly 5 apart, so the replay stops. The flag keeps the
					// nested onTouchEvent call from rescheduling.
					repeatingTouch = true;
					// A fresh copy is passed because onTouchEvent transforms its argument in
					// place, while msg.obj must stay in view coordinates for the next repeat.
					onTouchEvent(MotionEvent.obtain(obtainedEvent));
					repeatingTouch = false;
					// The next check comes after 20 ms, shorter than the 30 ms first delay, and
					// reuses the same stored event.
					sendMessageDelayed(obtainMessage(msg.what, msg.obj), 20);
					LogUtils.logDebug("DEV", "MESSAGE_WHAT_KALMAN_FILTER_REPEAT repeat");
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Optional listeners. onBoundsChanged calls invalidateListener on every redraw, and
	 * focusListener receives null whenever no item ends up focused.
	 */
	private OnActionChangeItemFocusListener focusListener;
	private OnActionInvalidateListener invalidateListener;

	/**
	 * Per-axis smoothing filters. They are rebuilt and seeded on every ACTION_DOWN while smoothing
	 * is on, and are null before the first such touch.
	 */
	private KalmanFilter kalmanFilterX;
	private KalmanFilter kalmanFilterY;

	/**
	 * onItemFocused receives null when focus is cleared or the focused item is deleted.
	 */
	public interface OnActionChangeItemFocusListener {
		public void onItemFocused(AbstractDrawingItem clickedItem);

		public void onItemOrderChanged();

		public void onWorkFileChanged(WorkFile workFile);
	}

	public interface OnActionInvalidateListener {
		void onInvalidate();
	}

	/**
	 * Needs only the context. Sizing waits for onSizeChanged or setWorkFile, because the view has
	 * no size yet at this point.
	 */
	public EditDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		scaleDetector = new ScaleDetector(context, this);
		rotateDetector = new RotateDetector(context, this);
		rotateDetector.setContinuous(false);
		rotateDetector.setRotateListener((RotateDetector.RotateListener) null);
		// The dispatcher reports gestures back through this view's touch callbacks, such as
		// onTouchDown and onScroll.
		touchDispatcher = new TouchDispatcher(this);

		transparentBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_transparent);
		// REPEAT in both directions tiles the small checker bitmap across the whole canvas
		// rectangle.
		checkerShader = new BitmapShader(transparentBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		// Bitmap filtering and anti-aliasing smooth the background image and checker when they are
		// drawn scaled.
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
	}

	/**
	 * @param dx x axis value to move
	 * @param dy y axis value to move
	 */
	private void moveAllItems(float dx, float dy) {
		// Only the first item that accepts the delta moves, and the scroll distances are negated
		// first. The first scroll of a gesture passes zero, so nothing jumps.
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.touchMoveEvent(-dx, -dy)) {
					onBoundsChanged(null);
					break;
				}
			}
		}
	}

	/**
	 * Returns the cached tool for the type, or builds one at the canvas centre and caches it. An
	 * unknown type returns null and caches nothing. Example: a 1080x1920 canvas places a new tool
	 * at (540, 960).
	 */
	private BaseEditTool getOrCreateCursor(CursorType type) {

		BaseEditTool result = null;

		if (cursorCache != null) {
			result = cursorCache.get(type);
		}

		// Used only when no viewport exists yet, so a tool built before setWorkFile starts at
		// (200, 200).
		float xPos = 200;
		float yPos = 200;

		if (viewRect != null) {
			xPos = viewRect.width() / 2.0F;
			yPos = viewRect.height() / 2.0F;
		}

		if (result == null) {
			switch (type) {
			case CURSOR_TYPE_CROP_SHAPE_RECT:
				result = new ShapeCropTool(getContext(), true, this, xPos, yPos);
				break;
			case CURSOR_TYPE_CROP_SHAPE_OVAL:
				result = new ShapeCropTool(getContext(), false, this, xPos, yPos);
				break;
			case CURSOR_TYPE_CROP_PEN_TOOL:
				result = new PenCropTool(getContext(), this, xPos, yPos);
				break;
			case CURSOR_TYPE_CROP_PATH:
				result = new CropPathTool(getContext(), this, xPos, yPos);
				break;
			case CURSOR_TYPE_AUTO:
				result = new FloodFillTool(getContext(), this, xPos, yPos);
				break;
			case CURSOR_TYPE_MANUAL:
				result = new EraserTool(getContext(), this, xPos, yPos);
				break;
			case CURSOR_TYPE_PEN:
				result = new PenTool(getContext(), this, xPos, yPos);
				break;
			case CURSOR_TYPE_STAMP:
				result = new StampTool(getContext(), this, xPos, yPos);
				break;
			default:
				return null;
			}

			if (cursorCache == null) {
				cursorCache = new HashMap<CursorType, BaseEditTool>();
			}

			// Only tools created here are cached, so a repeat call with the same type returns this
			// same instance.
			cursorCache.put(type, result);
		}

		return result;
	}

	/**
	 * Fits the whole canvas in the view and centres it. Example: a 1080x1920 view and a 2000x1000
	 * canvas give scale = min(0.54, 1.92) = 0.54. The canvas then fills 1080x540 and is shifted
	 * down by (1920 - 540) / 2 = 690.
	 */
	private void updateViewport() {
		if (workFile != null) {
			if (editBitmap != null) {
				// The old offscreen bitmap is recycled before a new one is allocated, so any
				// bitmap returned earlier by renderToBitmap becomes unusable.
				editBitmap.recycle();
			}
			float viewWidth = getWidth();
			float viewHeight = getHeight();
			float imageWidth = workFile.getCanvasWidth();
			float imageHeight = workFile.getCanvasHeight();

			float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

			if (transformMatrix == null) {
				transformMatrix = new Matrix();
			}

			// reset clears the previous fit before the scale and translation are applied again, so
			// repeated calls do not accumulate.
			transformMatrix.reset();
			transformMatrix.postScale(scale, scale);

			transformMatrix.postTranslate(Math.abs(viewWidth - imageWidth * scale) * 0.5F,
					Math.abs(viewHeight - imageHeight * scale) * 0.5F);

			// ARGB_8888 keeps transparency, so renderToBitmap can output a canvas without a
			// background.
			editBitmap = Bitmap.createBitmap((int) imageWidth, (int) imageHeight,
					Bitmap.Config.ARGB_8888);

			viewRect = new Rect(0, 0, (int) imageWidth, (int) imageHeight);

			// update widget size
			AbstractDrawingItem.initDimenConstants(scale);
			// Item widgets, pen elements and edit tools size their on-screen parts from the same
			// fit scale.
			PenToolElement.initDimenConstants(scale);
			BaseEditTool.setZoomScale(scale);
		}
	}

	/**
	 * The pending resume message is removed first, so every scale or rotate step restarts the full
	 * pause instead of letting an earlier timer end it early.
	 */
	private void pauseScrolling() {
		canHandleTouch = false;
		handler.removeMessages(MESSAGE_WHAT_RESUME_SCROLLING);
		handler.sendEmptyMessageDelayed(MESSAGE_WHAT_RESUME_SCROLLING, DELAY_RESUME_SCROLLING);
	}

	/**
	 * Paints the canvas without view transform, clip or checker into the shared editBitmap and
	 * returns that same object. A later call overwrites the result, and updateViewport or
	 * detaching recycles it. The image background is used only if onDraw has already decoded it;
	 * otherwise the colour, if any, is painted.
	 */
	public Bitmap renderToBitmap() {

		Canvas canvas = new Canvas(editBitmap);
		// The bitmap is reused, so the previous render is cleared to fully transparent first.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, null, viewRect, paint);
		} else {
			int bgColor = workFile.getBackgroundColor();
			if (bgColor != Color.TRANSPARENT) {
				canvas.drawColor(bgColor);
			}
		}

		if (drawingItems != null) {
			// Same order as onDraw: from the end of the list to index 0, so index 0 is painted
			// last, on top.
			for (int i = drawingItems.size() - 1; i >= 0; i--) {
				AbstractDrawingItem item = drawingItems.get(i);

				// draw only visible contents
				if (item.isVisible()) {
					item.drawContents(canvas);
				}
			}
		}

		return editBitmap;
	}

	/**
	 * Switches the active tool, creating it on first use. An unsupported type leaves currentCursor
	 * null. The focused item's history is notified only when switching into or out of the crop pen
	 * tool. For example, pen to crop pen matches the second clause, and crop pen to crop pen
	 * matches neither.
	 */
	public BaseEditTool setCursor(CursorType type) {
		CursorType prevType = CursorType.CURSOR_TYPE_NONE;

		if (currentCursor != null) {
			prevType = currentCursor.getCursorType();
		}

		currentCursor = getOrCreateCursor(type);

		if ((prevType == CursorType.CURSOR_TYPE_CROP_PEN_TOOL && type != CursorType.CURSOR_TYPE_CROP_PEN_TOOL)
				|| (prevType != CursorType.CURSOR_TYPE_CROP_PEN_TOOL && type == CursorType.CURSOR_TYPE_CROP_PEN_TOOL)) {
			AbstractDrawingItem targetItem = getFocusedDrawingItem();

			if (targetItem != null) {
				targetItem.notifyHistoryChanged();
			}
		}

		// Redraws the whole view so the old tool's marks disappear and the new one appears.
		onBoundsChanged(null);

		return currentCursor;
	}

	/**
	 * Adds the cropped image at the given path as a new, unflipped photo item with the crop tool's
	 * scale, angle, pivot and offset.
	 */
	@Override
	public void onCropImageReady(String cropImagePath, float scale, float angle, float pivotX,
			float pivotY, float offsetX, float offsetY) {

		addPhotoItem(cropImagePath, AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO, scale, angle, pivotX,
				pivotY, offsetX, offsetY, false);
	}

	/**
	 * @param imagePath 파일 경로
	 * @param type 항목 타입(사진 항목)
	 * @param scale 크기 초기값
	 * @param angle 회전각 초기값
	 * @param pivotX 회전 중심 x (항목 위치 기준)
	 * @param pivotY 회전 중심 y (항목 위치 기준)
	 * @param offsetX 항목 왼쪽 위 x, Float.MIN_VALUE 이면 기본 위치
	 * @param offsetY 항목 왼쪽 위 y, Float.MIN_VALUE 이면 기본 위치
	 * @param isFlipped 수평반전 상태 여부
	 * @return item 생성한 사진항목
	 * @brief 작업파일화면에 사진항목을 추가한다.
	 */
	public AbstractDrawingItem addPhotoItem(String imagePath, int type, float scale, float angle,
			float pivotX, float pivotY, float offsetX, float offsetY, boolean isFlipped) {

		// The path travels in the text parameter. The colour, style, stroke and alignment
		// arguments are zeros that only text items use.
		return insertDrawingItem(imagePath, Color.TRANSPARENT, 0, false, 0, 0,
				type, scale, angle, pivotX, pivotY, offsetX, offsetY, isFlipped, 0);
	}

	/**
	 * @param text 글자내용
	 * @param textColor 글자색
	 * @param textStyle 글자체
	 * @param type 삽입항목형식
	 * @param scale 크기
	 * @param angle 회전각
	 * @param pivotX 회전 중심 x (항목 위치 기준)
	 * @param pivotY 회전 중심 y (항목 위치 기준)
	 * @param offsetX 항목 왼쪽 위 x, Float.MIN_VALUE 이면 기본 위치
	 * @param offsetY 항목 왼쪽 위 y, Float.MIN_VALUE 이면 기본 위치
	 * @param strokeMode 테두리모드
	 * @param strokeWidth 테두리두께
	 * @param strokeColor 테두리색
	 * @param isFlipped 수평반전
	 * @param textAlign 문단방식
	 * @return item 생성한 형식항목
	 * @brief 삽입항목목록에 형식항목을 추가한다.
	 */
	public AbstractDrawingItem insertDrawingItem(String text, int textColor, int textStyle,
			boolean strokeMode, float strokeWidth, int strokeColor, int type, float scale,
			float angle, float pivotX, float pivotY, float offsetX, float offsetY,
			boolean isFlipped, int textAlign) {

		// A null path or text returns null before the work file is checked.
		if (text == null) {
			return null;
		}

		// Items cannot be added before setWorkFile has supplied the list.
		if (drawingItems == null) {
			throw new IllegalStateException("WorkFile is not initiated!");
		}

		// A failed estimate has already broadcast an out-of-memory message, so the caller only
		// sees null.
		if (!checkMemoryAvailable(type, text, textStyle, strokeMode, strokeWidth)) {
			return null;
		}

		// All other items lose focus first, so the new item ends up the only focused one.
		for (AbstractDrawingItem item : drawingItems) {
			item.setFocus(false);
		}

		AbstractDrawingItem result = null;

		// Items are built in canvas coordinates, so they get the canvas size, not the view size.
		int width = viewRect.width();
		int height = viewRect.height();

		switch (type) {
		case AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO:

			// Decoding the photo can run out of memory. That is reported by broadcast and the item
			// is not added.
			try {
				result = new DrawingItemPhoto(text, width, height, scale, angle, pivotX, pivotY,
						offsetX, offsetY);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_create_photo_item);
				return null;
			}

			break;
		case AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT:
			result = new DrawingItemText(text, width, height, scale, angle, pivotX, pivotY,
					offsetX, offsetY);

			DrawingItemText textItem = (DrawingItemText) result;
			textItem.setFlipped(isFlipped);
			textItem.setText(text, textStyle, textColor, strokeMode, strokeWidth, strokeColor,
					textAlign);

			break;
		default:
			return null;
		}

		// Registering this view as listener routes the item's focus, move, copy, delete and edit
		// callbacks back here.
		result.setOnActionDrawingItemListener(this);
		result.setFocus(true);
		// The creation parameters become the item's first history entry.
		result.pushItemToStack(new CreateHistoryItem(result, text, width, height, scale, angle,
				pivotX, pivotY, offsetX, offsetY));

		// Attach the item to file  and update UI
		drawingItems.add(0, result);

		// The new item is at index 0 and focused, so the listener is told about it right away.
		if (focusListener != null) {
			focusListener.onItemFocused(result);
		}

		onBoundsChanged(null);

		// Local broadcast marking the work file as edited. Deletes, text edits and background
		// changes send the same broadcast.
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));

		return result;
	}

	/**
	 * One dialog is shared by all requests, and each call replaces its cancel listener. Callers
	 * pass the running request, so cancelling the dialog reaches that request.
	 */
	protected void showProgress(DialogInterface.OnCancelListener cancelListener) {

		if (progressDialog == null) {
			progressDialog = new LoadingDialog(getContext());
		}

		progressDialog.setOnCancelListener(cancelListener);
		if (progressDialog.isShowing() == false) {
			progressDialog.show();
		}
	}

	/**
	 * Reused by onBoundsChanged to avoid an allocation per redraw. The parameter of that method
	 * has the same name and hides it.
	 */
	RectF dirtyRect = new RectF();

	/**
	 * Invalidates the given area, or the whole view when it is null,
	 * and notifies the invalidate listener.
	 * 
	 * @param dirtyRect re-rendered area
	 */
	@Override
	public void onBoundsChanged(RectF dirtyRect) {
		// A dirty area arrives in canvas coordinates and is mapped through transformMatrix to view
		// pixels, so transformMatrix must exist whenever a rectangle is passed.
		if (dirtyRect != null) {
			this.dirtyRect.set(dirtyRect);
			transformMatrix.mapRect(this.dirtyRect);
			invalidate(
					(int) this.dirtyRect.left,
					(int) this.dirtyRect.top,
					(int) this.dirtyRect.right,
					(int) this.dirtyRect.bottom);
		} else {
			invalidate();
		}

		if (invalidateListener != null) {
			invalidateListener.onInvalidate();
		}
	}

	/**
	 * 포커스된 항목을 왼쪽으로 or 오른쪽으로 angle만큼 회전한다.
	 * @return 회전결과
	 */
	@Override
	public boolean rotateFocusedItem(float angle) {

		// Rotation is refused while the active tool has an unapplied change.
		if (currentCursor != null && currentCursor.hasPendingChange()) {
			return false;
		}

		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				// The angle is negated before use. Only the first item that accepts it rotates,
				// and scrolling then pauses so the rotating fingers do not also drag items.
				if (item.rotate(-angle, false)) {
					onBoundsChanged(null);

					pauseScrolling();

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Moves the first focused item in list order by one canvas unit. Example: NUDGE_UP gives a
	 * delta of (0, -1). An unknown direction returns false without moving anything. Unlike
	 * moveAllItems, the delta is not negated.
	 */
	public boolean nudgeFocusedItem(int direction) {
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					float nudgeX = 0;
					float nudgeY = 0;

					switch (direction) {
					case NUDGE_UP:
						nudgeY = -1;
						break;
					case NUDGE_RIGHT:
						nudgeX = 1;
						break;
					case NUDGE_DOWN:
						nudgeY = 1;
						break;
					case NUDGE_LEFT:
						nudgeX = -1;
						break;
					default:
						return false;
					}

					item.touchMoveEvent(nudgeX, nudgeY);
					onBoundsChanged(null);

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Compares rough memory estimates in the same units and broadcasts out-of-memory when the sum
	 * is too high. Example: a 1080x1920 canvas with no items gives 1920 * 1920 * 6 = 22,118,400
	 * allocated. A 1000x1000 photo requests 3,000,000. With a preference count of 50 the limit is
	 * 720 * 720 * 50 = 25,920,000, so 25,118,400 passes.
	 */
	public boolean checkMemoryAvailable(int type, String text, int textStyle, boolean strokeMode,
			float strokeWidth) {
		int usedMemSize = 0;
		int availableMemSize = 0;
		int allocatedMemSize = 0;
		int requestedMemSize = 0;

		// calculate current used memory size
		for (AbstractDrawingItem item : drawingItems) {
			// Each item counts width times height times 2. The compound assignment narrows the
			// float sum back to int.
			usedMemSize += item.getWidth() * item.getHeight() * 2f;
		}

		// calculate necessary memory size
		float maxLength = Math.max(viewRect.width(), viewRect.height());

		allocatedMemSize = (int) (usedMemSize + maxLength * maxLength * 6);

		int availableImageCount = PreferenceHelper.getInstance(PeamApplication.getAppContext()).getInt(
				"PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720");
		// The budget is the stored count multiplied by the area of a 720x720 image.
		availableMemSize = 720 * 720 * availableImageCount;

		if (type == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
			if (text != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the image dimensions are read; no pixels are allocated for this check.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(text, options);
				requestedMemSize = options.outWidth * options.outHeight * 3;
			} else {
				// assume that requested mem size = canvas size
				requestedMemSize = viewRect.width() * viewRect.height() * 3;
			}
		} else {
			Size drawingSize = DrawingItemText.measureDrawingSize(text, textStyle, strokeMode,
					strokeWidth);

			// When no size can be measured, the text adds nothing to the request.
			if (drawingSize != null) {
				requestedMemSize = drawingSize.getWidth() * drawingSize.getHeight();
			}
		}

		LogUtils.logDebug(TAG, "availableMemSize : " + availableMemSize);
		LogUtils.logDebug(TAG, "allocatedMemSize : " + allocatedMemSize);
		LogUtils.logDebug(TAG, "requestedMemSize : " + requestedMemSize);

		if ((allocatedMemSize + requestedMemSize) > availableMemSize) {
			AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_create_photo_item);
			return false;
		}

		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// The release of a double tap is passed to the active tool as a long press, shifted by the
		// current slop offset.
		if (e.getAction() == MotionEvent.ACTION_UP && currentCursor != null) {
			return currentCursor.onLongPress(e.getX() - slopOffsetX,
					e.getY() - slopOffsetY);

		}
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching recycles the checker bitmap, so a view attached again decodes it anew.
		if (transparentBitmap.isRecycled()) {
			transparentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_transparent);
			checkerShader = new BitmapShader(transparentBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Only bitmaps and item resources are freed. drawingItems stays attached to the work file,
		// and editBitmap is recreated by the next updateViewport.
		if (editBitmap != null && !editBitmap.isRecycled()) {
			editBitmap.recycle();
		}

		if (transparentBitmap != null && !transparentBitmap.isRecycled()) {
			transparentBitmap.recycle();
		}

		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
		}
		// Decoded again by the next draw.
		backgroundBitmap = null;

		// destroy all items types
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				item.release();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until a work file is set and the viewport has been computed.
		if (workFile == null) {
			return;
		}

		if (transformMatrix == null) {
			return;
		}

		// The outer save holds the canvas transform and the inner save holds the clip. The guide
		// area and tool drawn after the inner restore stay in canvas coordinates but may extend
		// past the canvas edges.
		canvas.save();

		canvas.concat(transformMatrix);

		canvas.save();

		canvas.clipRect(viewRect);

		// 작업파일의 배경 그림파일경로를 얻는다.
		String backgImagePath = workFile.getBackgroundImagePath();

		// 배경 그림이 없을때
		if (TextUtils.isEmpty(backgImagePath)) {
			// 추출한 작업파일 배경색을 얻는다.
			int bgColor = workFile.getBackgroundColor();
			// 배경색이 있으면
			if (bgColor != Color.TRANSPARENT) {
				// 색칠하고
				canvas.drawColor(bgColor);
			} else {
				// 배경색이 없으면
				// 점오배경
				paint.setShader(checkerShader);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(viewRect, paint);
			}
		} else {
			// 배경화면이 없으면 해당 경로에서 얻는다.
			if (backgroundBitmap == null) {
				// Decoded only once per image. A failed decode leaves the field null, so it is
				// tried again on the next frame while the checker is shown.
				backgroundBitmap = BitmapFactory.decodeFile(backgImagePath);
			}
			// 얻은 배경그림을 그린다.
			if (backgroundBitmap != null) {
				canvas.drawBitmap(backgroundBitmap, null, viewRect, paint);
			} else {
				// 배경그림을 얻지 못하면 점오배경으로 그림.
				paint.setShader(checkerShader);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(viewRect, paint);
			}
		}

		AbstractDrawingItem focusedItem = null;

		// Visible items are painted and invisible ones skipped. The focused item is remembered so
		// its guide can be drawn after the clip is removed.
		if (drawingItems != null) {
			// 추가된 그림항목 또는 글자항목을 순서대로 그린다.
			for (int i = drawingItems.size() - 1; i >= 0; i--) {
				AbstractDrawingItem item = drawingItems.get(i);

				if (item.isVisible()) {
					item.drawContents(canvas);
				}

				if (item.isFocused()) {
					focusedItem = item;
				}
			}
		}

		// 항목경계부분을 그린다.
		canvas.restore();
		// Drawn after the clip is restored, so handles near the canvas edge are not cut off.
		if (focusedItem != null) {
			focusedItem.drawGuideArea(canvas);
		}

		// The four crop tools are not drawn here. Every other tool draws over the canvas.
		if (currentCursor != null) {
			CursorType ct = currentCursor.getCursorType();

			switch (ct) {
			case CURSOR_TYPE_CROP_SHAPE_RECT:
				break;
			case CURSOR_TYPE_CROP_SHAPE_OVAL:
				break;
			case CURSOR_TYPE_CROP_PEN_TOOL:
				break;
			case CURSOR_TYPE_CROP_PATH:
				break;
			default:
				currentCursor.draw(canvas);
				break;
			}
		}

		// Restores the transform saved before the canvas was concatenated.
		canvas.restore();
	}

	/**
	 * Removes the focus from all other items and notifies the focus listener.
	 * @param item 포커스를 가지려는 항목
	 */
	@Override
	public void onDrawingItemActionFocused(AbstractDrawingItem item) {
		// Keeps the single-focus rule: every item except the one that just took focus is
		// unfocused, then the view redraws and the listener is told.
		if (drawingItems != null) {
			for (AbstractDrawingItem drawItem : drawingItems) {
				if (drawItem != item) {
					drawItem.setFocus(false);
				}
			}

			onBoundsChanged(null);

			if (focusListener != null) {
				focusListener.onItemFocused(item);
			}
		}
	}

	/**
	 * Only the moving item stays pressed; the others drop their pressed state.
	 */
	@Override
	public void onDrawingItemActionMoving(AbstractDrawingItem item) {
		if (drawingItems != null) {
			for (AbstractDrawingItem other : drawingItems) {
				if (other != item) {
					other.setPressed(false);
				}
			}

			onBoundsChanged(null);
		}
	}

	/**
	 * History files named by the item are queued on the work file for deletion. The list must not
	 * be null.
	 */
	@Override
	public void onDrawingItemActionRemoveFiles(ArrayList<String> deleteHistoryFilePathList) {
		for (String path : deleteHistoryFilePathList) {
			workFile.addFileToDeleteList(path);
		}
	}

	/**
	 * 항목을 복사하고 포커스를 새로운 항목에로 넘긴다.
	 */
	@Override
	public void onDrawingItemActoinCopy(final AbstractDrawingItem item, float x, float y) {

		// The copy is placed with its top left at (x, y) and a zero pivot, and keeps the source's
		// scale, angle and flip.
		final float xOrigin = x;
		final float yOrigin = y;

		int type = item.getType();
		switch (type) {
		case AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO:
			// A photo copy is asynchronous. The bitmap is first written to a temp file, and then a
			// new item is added with the same scale, angle and flip, zero pivot and the given
			// position as its offset.
			RequestSaveBitmapToTempFile request = new RequestSaveBitmapToTempFile(getContext(), new IRequestListener() {

				@Override
				public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestId,
						AbstractResponse response) {

					dismissProgress();
					if (response != null) {
						ResponseSaveBitmapToFile saveResponse = (ResponseSaveBitmapToFile) response;

						addPhotoItem(saveResponse.getImagePath(), item
								.getType(), item.getScale(), item.getAngle(), 0, 0,
								xOrigin, yOrigin, item.isFlipped());
					}
				}

				@Override
				public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestId, int errorCode,
						String errorMessasge) {
					dismissProgress();
					return false;
				}
			});

			// The copy uses the item's current edited bitmap, not its original.
			request.setBitmap(((DrawingItemPhoto) item).getEditingPhotoBitmap());

			request.execute();

			// The progress dialog is shown after the request starts, and cancelling it reaches the
			// request.
			showProgress(request);

			break;
		case AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT:
			DrawingItemText textItem = (DrawingItemText) item;

			int textColor = textItem.getTextColor();
			int textStyle = textItem.getTextStyle();
			boolean strokeMode = textItem.isStrokeMode();
			float strokeWidth = textItem.getStrokeWidth();
			int strokeColor = textItem.getStrokeColor();
			int txtAlign = textItem.getTextAlign();

			// Text is copied at once through insertDrawingItem, which checks memory and puts the
			// copy on top with focus. Other item types are not copied.
			insertDrawingItem(
					textItem.getText(), textColor, textStyle, strokeMode, strokeWidth, strokeColor,
					type, item.getScale(), item.getAngle(),
					0, 0, xOrigin, yOrigin, item.isFlipped(), txtAlign);
			break;
		}
	}

	@Override
	public void onDrawingItemActoinDelete(final AbstractDrawingItem item) {

		// Nothing is removed until the user confirms.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setMessage(R.string.check_delete);
		dialog.setNegativeButton(R.string.no, null);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (drawingItems != null) {
					String deleteFilePath = null;
					// Detach the item
					drawingItems.remove(item);

					// inform to delete file(if it has)
					if (item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
						// A photo item queues its history files and its own data file for deletion
						// with the work file.
						ArrayList<String> filePathList = item.getRemoveHistoryFileList();

						if (filePathList != null) {
							for (String filePath : filePathList) {
								workFile.addFileToDeleteList(filePath);
							}
						}

						deleteFilePath = item.getData();
						workFile.addFileToDeleteList(deleteFilePath);
					}

					// for synchronizing with PenCropTool
					PenCropTool penCropTool = (PenCropTool) getOrCreateCursor(CursorType.CURSOR_TYPE_CROP_PEN_TOOL);
					// getOrCreateCursor above creates and caches a pen crop tool if none existed,
					// so it is never null here. Its path is cleared only when it targets the
					// deleted item.
					if (penCropTool != null && penCropTool.getTargetItem() == item) {
						penCropTool.clearPath();
					}

					// The item is released after it is detached and its files are queued, so no
					// draw uses it afterwards.
					item.release();

					if (focusListener != null) {
						// The listener is told there is no focused item, whether or not the
						// deleted item had focus.
						focusListener.onItemFocused(null);
					}

					onBoundsChanged(null);

					// notify that the work file was edited
					LocalBroadcastManager.getInstance(
							getContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
				}
			}
		});
		dialog.show();

	}

	@Override
	public void onDrawingItemActoinEditText(final AbstractDrawingItem item) {
		// Only text items are edited. An open popup is dismissed first, so only one is shown at a
		// time.
		if (item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT) {
			if (textDialog != null) {
				textDialog.dismiss();
			}

			textDialog = new TextEditPopup(getContext(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button applies the popup's values to the item.
							// Other buttons leave it unchanged.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								((DrawingItemText) item).setText(
										textDialog.getText(),
										textDialog.getTextStyle(),
										textDialog.getTextColor(),
										textDialog.isStrokeEnabled(),
										textDialog.getStrokeWidth(),
										textDialog.getStrokeColor(),
										textDialog.getTextAlign());

								onBoundsChanged(null);

								// notify that the work file was edited
								LocalBroadcastManager.getInstance(
										PeamApplication.getAppContext()).sendBroadcast(new Intent(
										"com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));

							}
						}
					});
			// The popup starts with the item's current text, style, colours, stroke and alignment.
			textDialog.populate(
					((DrawingItemText) item).getText(),
					((DrawingItemText) item).getTextStyle(),
					((DrawingItemText) item).getTextColor(),
					((DrawingItemText) item).isStrokeMode(),
					((DrawingItemText) item).getStrokeWidth(),
					((DrawingItemText) item).getStrokeColor(),
					((DrawingItemText) item).getTextAlign());

			textDialog.show();

		}

	}

	/**
	 * Asks whether to add the photo item to the library and adds it on confirmation.
	 * @param item 항목
	 */
	@Override
	public void onDrawingItemActoinRegiToLibrary(final AbstractDrawingItem item) {
		// Only photo items can be added. The current edited bitmap is sent after the user
		// confirms.
		if (item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.check_add_library);
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					RequestAddToLibrary request = new RequestAddToLibrary(getContext(),
							new IRequestListener() {

								@Override
								public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestId,
										int errorCode, String errorMessasge) {
									dismissProgress();
									ToastHelper.getInstance()
											.showResource(R.string.fail_to_add_library);
									return true;
								}

								@Override
								public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestId,
										AbstractResponse response) {
									dismissProgress();
									ToastHelper.getInstance().showResource(
											R.string.add_to_library);
								}
							});

					request.setSrcBitmap(((DrawingItemPhoto) item).getEditingPhotoBitmap());
					request.execute();
					showProgress(request);
				}
			});
			builder.show();
		}
	}

	/**
	 * Asks whether to save the photo item to the album and saves it on confirmation.
	 */
	@Override
	public void onDrawingItemActoinSaveToAlbum(final AbstractDrawingItem item) {

		// Saves the item's current edited bitmap after the user confirms, then shows the saved
		// location as a toast.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setMessage(R.string.check_save_to_album2);
		dialog.setNegativeButton(R.string.no, null);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestSaveItemAsPicture request = new RequestSaveItemAsPicture(getContext(),
						new IRequestListener() {

							@Override
							public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestId,
									int errorCode, String errorMessasge) {
								dismissProgress();
								return false;
							}

							@Override
							public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestId,
									AbstractResponse response) {
								dismissProgress();
								ResponseSaveAsPicture saveResponse = (ResponseSaveAsPicture) response;
								String savedRoute = saveResponse.getSavedRoute();
								ToastHelper.getInstance().showText(savedRoute);
							}
						});

				request.setBitmap(((DrawingItemPhoto) item).getEditingPhotoBitmap());
				// The work file's name is sent only when its id is positive; otherwise the name is
				// null.
				request.setName(workFile.getId() > 0 ? workFile.getName() : null);
				request.execute();
				showProgress(request);
			}
		});
		dialog.show();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each size change refits the canvas and recreates editBitmap and viewRect.
		updateViewport();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches are ignored until a viewport exists. After that, every event is consumed.
		if (transformMatrix == null) {
			return false;
		}
		// Copy taken before the transform, so a later Kalman replay starts from the raw view
		// coordinates.
		MotionEvent newEvent = MotionEvent.obtain(event);

		// The copy of transformMatrix is inverted in place, so it maps view pixels back to canvas
		// coordinates.
		Matrix inverseMatrix = new Matrix(transformMatrix);

		inverseMatrix.invert(inverseMatrix);

		// Smoothing is on only when kalmanFilterLevel is above 0. The filters are rebuilt and seeded
		// with the down position on every ACTION_DOWN, so no smoothing state carries over from the
		// previous gesture.
		boolean usekalmanFilter = EditPhotoConstants.kalmanFilterLevel > 0;

		// The event is transformed in place. From here on, the detectors and every touch callback
		// receive canvas coordinates.
		event.transform(inverseMatrix);
		float eventX = event.getX();
		float eventY = event.getY();
		if (usekalmanFilter) {
			// A new gesture starts fresh filters seeded at the touch-down point, so the first
			// update stays close to the raw position.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				kalmanFilterX = new KalmanFilter(EditPhotoConstants.kalmanFilterLevel);
				kalmanFilterY = new KalmanFilter(EditPhotoConstants.kalmanFilterLevel);
				kalmanFilterX.setInitialValue(eventX);
				kalmanFilterY.setInitialValue(eventY);
			}

			float predictedX = (float) kalmanFilterX.update(eventX);
			float predictedY = (float) kalmanFilterY.update(eventY);

			eventX = predictedX;
			eventY = predictedY;
		}

		// The smoothed position replaces the raw one before any detector sees the event.
		event.setLocation(eventX, eventY);

		scaleDetector.onTouchEvent(event);

		// The scale detector always gets the event. The rotate detector gets it only when the touch
		// dispatcher did not consume it.
		if (!touchDispatcher.onTouchEvent(event)) {
			rotateDetector.onTouchEvent(event);
		}

		// getAction is compared unmasked, so only the last finger's UP or a CANCEL match here, not
		// a secondary finger lifting.
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Stops any pending replay once the finger lifts.
			if (usekalmanFilter) {
				handler.removeMessages(MESSAGE_WHAT_KALMAN_FILTER_REPEAT);
			}
			try {
				float adjustedPosX = eventX - slopOffsetX;
				float adjustedPosY = eventY - slopOffsetY;

				boolean isHandled = false;

				if (currentCursor != null) {
					// The tool gets the release first. The rotate detector, disabled in
					// onTouchDown when a tool took the touch, is enabled again here.
					isHandled = currentCursor.onTouchUp(adjustedPosX, adjustedPosY);
					rotateDetector.setEnabled(true);
				}

				if (isHandled) {
					break;
				}

				if (drawingItems != null) {
					// The loop walks a copy, so item callbacks that change drawingItems during
					// touchUpEvent do not break the iteration.
					ArrayList<AbstractDrawingItem> clone = new ArrayList<AbstractDrawingItem>();
					clone.addAll(drawingItems);

					AbstractDrawingItem focused = getFocusedDrawingItem();

					// The focused item is asked first, with true. Only if it declines are all
					// items asked in list order from index 0, and the first to accept stops the
					// loop.
					if (focused != null && focused.touchUpEvent(adjustedPosX, adjustedPosY, true)) {

					} else {
						for (AbstractDrawingItem item : clone) {
							if (item.touchUpEvent(adjustedPosX, adjustedPosY, false)) {
								break;
							}
						}
					}

					// No item holds focus after the release, so the listener is told about the
					// empty focus.
					if (getFocusedDrawingItem() == null && focusListener != null) {
						focusListener.onItemFocused(null);
					}

					onBoundsChanged(null);
					break;
				}

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_edit_photo);
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// Each move cancels the pending replay and schedules this event again in 30 ms. A
			// replay therefore runs only after moves pause, letting the smoothed position catch
			// up.
			if (usekalmanFilter) {
				if (!repeatingTouch) {
					handler.removeMessages(MESSAGE_WHAT_KALMAN_FILTER_REPEAT);
					Message message = handler.obtainMessage(MESSAGE_WHAT_KALMAN_FILTER_REPEAT,
							newEvent);
					handler.sendMessageDelayed(message, KALMAN_FILTER_REPEAT_DELAY);
					LogUtils.logDebug("DEV", "MESSAGE_WHAT_KALMAN_FILTER_REPEAT send");
				}
			}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onSingleTouchDown(MotionEvent event) {
	}

	/**
	 * Passes the touch down to the current cursor first, then to the focused item
	 * and then to the other items.
	 */
	@Override
	public boolean onTouchDown(MotionEvent event) {
		// Multi-finger touches are left to the scale and rotate detectors.
		if (event.getPointerCount() > 1) {
			return false;
		}

		// A new gesture resets the slop offset, and the first onScroll measures it again.
		newGesture = true;
		slopOffsetX = 0;
		slopOffsetY = 0;

		// The event reaching here comes from the touch dispatcher, which onTouchEvent feeds with
		// the event after its canvas transform.
		float eventX = event.getX();
		float eventY = event.getY();

		try {
			boolean handled = false;

			if (currentCursor != null) {
				handled = currentCursor.onTouchDown(eventX, eventY);

				// A tool that takes the touch disables rotation until the finger lifts or a scale
				// begins. The crop pen tool leaves rotation enabled.
				if (handled
						&& currentCursor
								.getCursorType() != CursorType.CURSOR_TYPE_CROP_PEN_TOOL) {
					rotateDetector.setEnabled(false);
				}
			}

			if (handled) {
				return true;
			}

			if (drawingItems != null) {
				AbstractDrawingItem focused = getFocusedDrawingItem();

				// The focused item is tried first. After that, items are tried in list order from
				// index 0, the topmost, and the first to accept ends the search.
				if (focused != null && focused.touchDownEvent(eventX, eventY, true)) {
					onBoundsChanged(null);
					return true;
				}

				for (AbstractDrawingItem item : drawingItems) {
					if (item.touchDownEvent(eventX, eventY, false)) {
						onBoundsChanged(null);
						return true;
					}
				}
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_edit_photo);
		}
		// Returns true even when no tool or item took the touch.
		return true;
	}

	/**
	 * onTouchEvent 가 수행되는 동안 항목들을 이동시킨다.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Multi-finger moves are left to the scale and rotate detectors.
		if (e2.getPointerCount() > 1) {
			return false;
		}

		if (!canHandleTouch) {
			return false;
		}

		float newDistanceX = distanceX;
		float newDistanceY = distanceY;

		// The first scroll records how far the finger moved from the down point and passes zero
		// distance. Example: down at (100, 100) and first scroll at (108, 100) give a slop of (8,
		// 0). A later scroll at (120, 100) reaches the tool as (112, 100).
		if (newGesture) {
			// Fix position of selection
			slopOffsetX = e2.getX() - e1.getX();
			slopOffsetY = e2.getY() - e1.getY();
			newDistanceX = 0;
			newDistanceY = 0;
			newGesture = false;
		}

		float adjustedPosX = e2.getX() - slopOffsetX;
		float adjustedPosY = e2.getY() - slopOffsetY;

		CursorType cursorType = CursorType.CURSOR_TYPE_NONE;
		if (currentCursor != null) {
			cursorType = currentCursor.getCursorType();
		}

		// With any tool active, the tool gets the adjusted position first, and the items are moved
		// only when the tool declines. With no tool, the items move directly.
		switch (cursorType) {
		case CURSOR_TYPE_CROP_SHAPE_RECT:
		case CURSOR_TYPE_CROP_SHAPE_OVAL:
		case CURSOR_TYPE_CROP_PEN_TOOL:
		case CURSOR_TYPE_CROP_PATH:
		case CURSOR_TYPE_AUTO:
		case CURSOR_TYPE_MANUAL:
		case CURSOR_TYPE_PEN:
		case CURSOR_TYPE_STAMP:
			try {
				if (currentCursor != null && currentCursor.onTouchMove(adjustedPosX, adjustedPosY)) {
					break;
				}
				moveAllItems(newDistanceX, newDistanceY);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_edit_photo);
			}
			break;
		default:
			// move all compositions
			moveAllItems(newDistanceX, newDistanceY);
			break;
		}

		return true;
	}

	/**
	 * Merges the item into the next item of the list, which must be a photo item.
	 * @param item 합병할 항목
	 * @return true if the item was merged
	 */
	public boolean mergeWithNextItem(AbstractDrawingItem item) {
		if (item != null) {
			// The target is the next list entry, which onDraw paints just below this item. The
			// last item in the list has nothing to merge into.
			int index = drawingItems.indexOf(item);
			if (index < drawingItems.size() - 1) {
				AbstractDrawingItem targetItem = drawingItems.get(index + 1);
				// A text item cannot be a merge target.
				if (targetItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT) {
					ToastHelper.getInstance().showResource(R.string.only_photos_can_be_merged);
					return false;
				} else {
					float width = item.getWidth();
					float height = item.getHeight();
					// The item's transformed bounds; their centre is converted into the target's
					// local coordinates below.
					RectF itemRect = item.getTransformedRectangleArea();

					if (itemRect == null) {
						return false;
					}

					float xCenter = itemRect.centerX();
					float yCenter = itemRect.centerY();

					PointF centerCoord = new PointF(xCenter, yCenter);

					// -> Convert relative
					targetItem.convertRelativeCoordinate(centerCoord);

					// Builds the mapping from the item's unscaled box into the target's local
					// space: centre it on the converted point, then apply relative scale and angle
					// about that point. Example: item scale 1.0 on target scale 0.5 gives relScale
					// 2, and item angle 30 on target angle 10 gives relAngle -20.
					Matrix drawingMatrix = new Matrix();
					drawingMatrix.postTranslate(centerCoord.x - width / 2,
							centerCoord.y - height / 2);

					// +++ scale
					float relScale = item.getScale() / targetItem.getScale();
					drawingMatrix.postScale(relScale, relScale, centerCoord.x, centerCoord.y);

					// +++ rotation
					float angle = item.getAngle();
					float targetAngle = targetItem.getAngle();
					float relAngle = -angle + targetAngle;
					drawingMatrix.postRotate(relAngle, centerCoord.x, centerCoord.y);

					float srcLeft = 0;
					float srcTop = 0;
					float srcRight = item.getWidth();
					float srcBottom = item.getHeight();

					RectF dstRectF = new RectF(srcLeft, srcTop, srcRight, srcBottom);

					// The mapped item box must overlap the target's local bounds, or the merge is
					// refused.
					drawingMatrix.mapRect(dstRectF);

					RectF targetRectF = new RectF(0, 0, targetItem.getWidth(),
							targetItem.getHeight());

					boolean intersected = RectF.intersects(dstRectF, targetRectF);

					if (intersected == false) {
						ToastHelper.getInstance().showResource(R.string.outside_target_area);
						return false;
					}

					DrawingItemPhoto photoItem = (DrawingItemPhoto) targetItem;

					// The item is drawn into both the edited and the original bitmap of the
					// target, so both carry the merged pixels.
					item.drawForMerge(new Canvas(photoItem.getEditingPhotoBitmap()), drawingMatrix);
					item.drawForMerge(new Canvas(photoItem.getOrgPhotoBitmap()), drawingMatrix);

					switch (item.getType()) {
					case AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO:
						// A photo item's bitmap is saved as a temporary PNG for the history entry.
						// If saving fails, the pixels are already merged but no history entry is
						// pushed.
						String mergeFilePath = BitmapFileUtils.saveBitmap(Bitmap.CompressFormat.PNG,
								((DrawingItemPhoto) item).getEditingPhotoBitmap(),
								"dir_temp", "merge_" + System.currentTimeMillis());

						if (!TextUtils.isEmpty(mergeFilePath)) {
							targetItem.pushItemToStack(new MergeHistory(targetItem,
									mergeFilePath, centerCoord.x, centerCoord.y, relScale,
									relAngle));
						}

						break;
					case AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT:
						DrawingItemText textItem = (DrawingItemText) item;

						String text = textItem.getText();
						int textColor = textItem.getTextColor();
						int textStyle = textItem.getTextStyle();
						boolean strokeMode = textItem.isStrokeMode();
						float strokeWidth = textItem.getStrokeWidth();
						int strokeColor = textItem.getStrokeColor();
						int txtAlign = textItem.getTextAlign();

						Rect textRect = textItem.getTextBounds();

						// For text, the history entry records the text attributes and bounds
						// instead of a file.
						targetItem.pushItemToStack(new MergeHistory(targetItem,
								text, item.isFlipped(), textColor,
								textStyle, strokeMode, strokeWidth, strokeColor,
								textRect, centerCoord.x, centerCoord.y,
								relScale, relAngle, txtAlign));
						break;
					default:
						return false;
					}

					// This method does not remove the merged item from drawingItems.
					onBoundsChanged(null);

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Scales the first item that accepts the scale gesture.
	 */
	@Override
	public boolean onScale(ScaleDetector detector) {
		// ignore scaling while the cursor has a pending change
		if (currentCursor != null && currentCursor.hasPendingChange()) {
			return false;
		}

		// Only the first item that accepts the scale step is scaled. Scrolling then pauses so the
		// pinch does not also drag items.
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.scale(detector)) {
					onBoundsChanged(null);

					pauseScrolling();

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Scales the focused item up or down by a small step.
	 * @param zoomIn true to enlarge, false to shrink
	 * @return true if there is a focused item
	 */
	public boolean scaleFocusedItem(boolean zoomIn) {
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					// Each call changes the size by 0.3%. For example, 100 zoom-in calls give
					// 1.003^100, about 1.35 times the size.
					item.scale(zoomIn ? 1.003F : 0.997F);
					onBoundsChanged(null);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return index of the focused item in the list, or 0 if there are less than two items
	 *         or none is focused
	 */
	public int indexOfFocusedItem() {
		// Also returns 0 when index 0 is focused, so a result of 0 does not show whether any item
		// is focused.
		if (drawingItems != null && drawingItems.size() > 1) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					return drawingItems.indexOf(item);
				}
			}
		}

		return 0;
	}

	/**
	 * @return index of the focused item counted from the end of the list, or 0 if there are
	 *         less than two items or none is focused
	 */
	public int getFocusedItemReverseIndex() {
		// Counts from the end of the list. Example: with 5 items and focus at index 1, the result
		// is 5 - 1 - 1 = 3.
		if (drawingItems != null && drawingItems.size() > 1) {
			int size = drawingItems.size();
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					return size - 1 - drawingItems.indexOf(item);
				}
			}
		}

		return 0;
	}

	@Override
	public boolean onRotateStart(float initialAngle) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleDetector detector) {
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				// The first item that accepts the scale start records it, and the loop stops
				// there.
				if (item.scaleBegin(detector)) {
					break;
				}
			}
		}

		if (currentCursor != null) {
			// A pinch resets the active tool's stroke and re-enables rotation.
			currentCursor.reset();
			rotateDetector.setEnabled(true);
		}

		return true;
	}

	/**
	 * Rotates the focused item by a fixed step.
	 * @param clockwise direction of the rotation
	 * @return true if there is a focused item
	 */
	public boolean rotateFocusedQuarterTurn(boolean clockwise) {
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					// Passes plus or minus 0.25 with the second argument true. rotateFocusedItem
					// passes false.
					item.rotate(clockwise ? 0.25f : -0.25f, true);
					onBoundsChanged(null);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onScaleEnd(ScaleDetector detector) {

	}

	@Override
	public boolean onMoveBegin(MotionEvent e) {
		return false;
	}

	/**
	 * @return true if there are at least two items and the focused item is not the last one
	 */
	public boolean canBringFocusedForward() {
		// Example: with 3 items and focus at index 2, the result is false, since index 2 is not
		// below size - 1.
		if (drawingItems != null) {
			int size = drawingItems.size();
			if (drawingItems != null && size > 1) {
				for (AbstractDrawingItem item : drawingItems) {
					if (item.isFocused()) {
						int index = drawingItems.indexOf(item);
						return index < size - 1;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return true if there are at least two items and the focused item is not the first one
	 */
	public boolean canSendFocusedBackward() {
		if (drawingItems != null && drawingItems.size() > 1) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					return drawingItems.indexOf(item) > 0;
				}
			}
		}
		return false;
	}

	/**
	 * Moves the focused item one position towards the end of the list.
	 * @return true if the item was moved
	 */
	public boolean bringFocusedForward() {
		if (drawingItems != null) {
			int size = drawingItems.size();
			if (drawingItems != null && size > 1) {
				for (AbstractDrawingItem item : drawingItems) {
					if (item.isFocused()) {
						int index = drawingItems.indexOf(item);
						if (index < size - 1) {
							// Removing shrinks the list, so adding at index + 1 places the item
							// right after its former neighbour. Example: [A, B, C] with A focused
							// becomes [B, A, C], and onDraw then paints A one step earlier. The
							// method returns at once because the for-each iterator must not
							// advance after the list changes.
							drawingItems.remove(item);
							drawingItems.add(index + 1, item);

							if (focusListener != null) {
								focusListener.onItemOrderChanged();
							}

							onBoundsChanged(null);

							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Moves the focused item one position towards the start of the list.
	 * @return true if the item was moved
	 */
	public boolean sendFocusedBackward() {
		if (drawingItems != null && drawingItems.size() > 1) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					int index = drawingItems.indexOf(item);
					if (index > 0) {
						// Example: [A, B, C] with C focused becomes [A, C, B]. The immediate
						// return keeps the iterator from running past the change.
						drawingItems.remove(item);
						drawingItems.add(index - 1, item);

						if (focusListener != null) {
							focusListener.onItemOrderChanged();
						}

						onBoundsChanged(null);

						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public BaseEditTool getCurrentCursor() {
		return currentCursor;
	}

	public ArrayList<AbstractDrawingItem> getDrawingItemList() {
		return drawingItems;
	}

	/**
	 * @return item 포커스된 항목, 없으면 null
	 */
	@Override
	public AbstractDrawingItem getFocusedDrawingItem() {
		if (drawingItems != null) {
			// Scans from the end of the list, so when several items are focused, the one with the
			// highest index is returned.
			for (int i = drawingItems.size() - 1; i >= 0; i--) {
				AbstractDrawingItem item = drawingItems.get(i);
				if (item.isFocused()) {
					return item;
				}
			}
		}
		return null;
	}

	Matrix getTransformMatrix() {
		return transformMatrix;
	}

	Rect getViewRect() {
		return viewRect;
	}

	public WorkFile getWorkFile() {
		return workFile;
	}

	public void centerCursor() {
		if (currentCursor != null) {
			// Places the tool at the canvas centre. Integer division truncates, so a width of 1081
			// gives 540.
			currentCursor.setPosition(viewRect.width() / 2, viewRect.height() / 2);
			onBoundsChanged(null);
		}
	}

	/**
	 * Undoes the last change of the focused item.
	 * @return 복구하는데 성공하면 true, 실패하면 false
	 */
	public boolean undoFocusedItem() {
		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					// Only the first focused item in list order is undone. This method does not
					// redraw the view itself.
					return item.undo();
				}
			}
		}

		return false;
	}

	/**
	 * Redoes the last undone change of the focused item.
	 * @return 복구하는데 성공하면 true, 실패하면 false
	 */
	public boolean redoFocusedItem() {
		boolean result = false;

		if (drawingItems != null) {
			for (AbstractDrawingItem item : drawingItems) {
				if (item.isFocused()) {
					// The loop does not stop at the first match, so with several focused items the
					// last one's result is returned. No redraw happens here.
					result = item.redo();
				}
			}
		}

		return result;
	}

	/**
	 * @brief 포커스항목을 가운데로 이동시킨다.
	 */
	public void centerFocusedItem() {
		AbstractDrawingItem item = getFocusedDrawingItem();
		if (item != null) {
			RectF rectF = item.getTransformedRectangleArea();
			if (rectF != null) {
				// Moves the item's transformed centre to the canvas centre. Example: a 1000x800
				// canvas and an item centred at (300, 500) give a move of (200, -100).
				float moveX = viewRect.width() / 2 - rectF.centerX();
				float moveY = viewRect.height() / 2 - rectF.centerY();

				if (item.touchMoveEvent(moveX, moveY)) {
					onBoundsChanged(null);
				}
			}
		}
	}

	/**
	 * @brief 통보창을 닫는다.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public BaseEditTool retrieveCursor(CursorType type) {
		// Unlike getOrCreateCursor, this never creates a tool; an unused type returns null.
		if (cursorCache == null) {
			return null;
		}

		return cursorCache.get(type);
	}

	public void setOnActionChangeItemFocusListener(OnActionChangeItemFocusListener listener) {
		this.focusListener = listener;
	}

	void setOnActionInvalidateListener(OnActionInvalidateListener listener) {
		this.invalidateListener = listener;
	}

	public void setWorkFile(WorkFile workFile) {
		// A null work file is ignored and the current one stays.
		if (workFile != null) {
			this.workFile = workFile;
			// The viewport is built before the list is taken, because the items and tools use the
			// scale it sets.
			updateViewport();

			drawingItems = workFile.getDrawingItemList();

			// Registers this view with every existing item so their callbacks arrive here.
			for (AbstractDrawingItem item : drawingItems) {
				item.setOnActionDrawingItemListener(this);
			}

			if (focusListener != null) {
				focusListener.onWorkFileChanged(workFile);
			}

			onBoundsChanged(null);
		}
	}

	/**
	 * Sets the background color of the work file.
	 */
	public void setWorkFileBackground(int bgColor) {
		// Does nothing when the colour is unchanged. The image path is left as it is, so onDraw
		// still shows an image if a path is set, decoding it anew.
		if (workFile != null && workFile.getBackgroundColor() != bgColor) {
			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}

			workFile.setBackgroundColor(bgColor);
			onBoundsChanged(null);

			LocalBroadcastManager.getInstance(getContext())
					.sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));

		}
	}

	/**
	 * The new image is not decoded here; onDraw decodes it on the next frame. A null or empty path
	 * falls back to the background colour or the checker.
	 */
	public void setWorkFileBackground(String imagePath) {
		if (workFile != null) {

			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}

			workFile.setBackgroundImagePath(imagePath);
			onBoundsChanged(null);

			LocalBroadcastManager.getInstance(getContext())
					.sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
		}
	}
}
