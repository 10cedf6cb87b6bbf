/*
 * Provides an on-canvas pen cursor with rotate, move and brush handles that paints strokes or
 * flood fills into the focused photo item. Pressing the brush handle starts a bezier path in item
 * coordinates in savedPath. Each move extends that path, samples evenly spaced points past
 * sampleOffset, and hands them to drawSegment. drawSegment paints them as a stroked path (PEN) or
 * with a masked brush bitmap (PENCIL), and touch up or reset finishes the stroke and records
 * history. PEN_FILL_COLOR paints nothing while dragging and flood fills at the cursor on touch up.
 * Each tool type keeps its own style, and every setter and getter acts on the current type only.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.request.RequestCropRectF;
import com.miratia.peam.framework.command.general.response.ResponseCrop;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.drawingitem.SavedPath;
import com.miratia.peam.framework.editphoto.history.BitmapHistory;
import com.miratia.peam.framework.editphoto.history.FloodFillHistoryItem;
import com.miratia.peam.framework.editphoto.history.PencilHistoryItem;
import com.miratia.peam.framework.utils.BitmapFileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PenTool extends BaseEditTool {

	public enum ToolType {
		PEN,
		PENCIL,
		PEN_FILL_COLOR,
	}

	/**
	 * Per-type settings: color carries its own alpha byte but the separate alpha field is what
	 * strokes and fills use; maxWidth is fixed at construction.
	 */
	private class PenStyle {
		int color;
		int alpha;
		float width;
		final float maxWidth;

		PenStyle(int _color, int _alpha, float _width, float _maxWidth) {
			color = _color;
			alpha = _alpha;
			width = _width;
			maxWidth = _maxWidth;
		}
	}

	private ToolType penType = ToolType.PEN;
	private HashMap<ToolType, PenStyle> styles;

	/**
	 * Stroke being drawn, in item coordinates; it is reset after each finished stroke so the next
	 * touch starts an empty path.
	 */
	private SavedPath savedPath = new SavedPath();
	/**
	 * Path distance of the next sample, shared across sampleStroke calls within one stroke and
	 * zeroed when a stroke begins.
	 */
	private float sampleOffset;

	/**
	 * Pencil tile, built when a PENCIL stroke starts and recycled when it finishes.
	 */
	private Bitmap brushBitmap;

	public PenTool(Context _context, Callback _callback, float _centerX, float _centerY) {
		super(CursorType.CURSOR_TYPE_PEN, _context, _callback, _centerX, _centerY);

		// List order matters: draw places the handles 45 degrees apart from startAngle in this
		// order, and touch handling takes the first hit or pressed handle.
		handles = new ArrayList<Handle>();
		handles.add(new Handle(HANDLE_TYPE_ROTATE));
		handles.add(new Handle(HANDLE_TYPE_MOVE));
		handles.add(new Handle(HANDLE_TYPE_BRUSH));

		styles = new HashMap<ToolType, PenStyle>();
		styles.put(ToolType.PEN, new PenStyle(0xff545454, 255, hairline, maxPenWidth));
		styles.put(ToolType.PENCIL, new PenStyle(0xff545454, 255, hairline, maxPenWidth));
		// In fill mode width is a raw value used as flood-fill tolerance, starting at 30 with a
		// maximum of 200.
		styles.put(ToolType.PEN_FILL_COLOR, new PenStyle(0xff545454, 255, 30, 200));
	}

	public void setPenType(ToolType _penType) {
		penType = _penType;
	}

	public void setWidth(float _ratio) {
		PenStyle penStyle = styles.get(penType);
		if (penType == ToolType.PEN_FILL_COLOR) {
			penStyle.width = _ratio;
		} else {
			// Maps the ratio linearly onto hairline..maxWidth: a ratio of 0 gives hairline and a
			// ratio equal to maxWidth gives maxWidth, so strokes are never thinner than a
			// hairline; getWidthRatio inverts this.
			penStyle.width = _ratio * (penStyle.maxWidth - hairline) / penStyle.maxWidth + hairline;
		}

		// Only the stroke modes draw their cursor circle at the pen width, so only they need a
		// redraw; the fill cursor uses crossSize.
		if (penType != ToolType.PEN_FILL_COLOR)
			notifyBoundsChanged(null);
	}

	public void setColor(int _color) {
		PenStyle penStyle = styles.get(penType);
		penStyle.color = _color;
	}

	public void setAlpha(int _alpha) {
		PenStyle penStyle = styles.get(penType);
		penStyle.alpha = _alpha;
	}

	@Override
	public void draw(Canvas _canvas) {
		PenStyle penStyle = styles.get(penType);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffda14ff);
		float cursorWidth;
		if (penType == ToolType.PEN_FILL_COLOR) {
			cursorWidth = crossSize;

			paint.setStrokeWidth(lineWidth);
			_canvas.drawLine(centerX - crossSize, centerY, centerX + crossSize, centerY, paint);
			_canvas.drawLine(centerX, centerY - crossSize, centerX, centerY + crossSize, paint);
		} else {
			cursorWidth = penStyle.width;
		}
		paint.setStrokeWidth(strokeWidth);
		_canvas.drawCircle(centerX, centerY, cursorWidth, paint);

		// Handles sit just outside the cursor: with a stroke width larger than crossSize, say 40,
		// the radius is 40 + 1.7 * handleRadius; fill mode always uses crossSize.
		float radius = (penType != ToolType.PEN_FILL_COLOR && penStyle.width > crossSize ? penStyle.width : crossSize) + handleRadius * 1.7f;

		double angle = startAngle;

		final Handle drawHandle = findHandle(HANDLE_TYPE_BRUSH);
		boolean drawing = drawHandle != null && drawHandle.pressed;

		paint.setStrokeWidth(strokeWidth);

		for (Handle handle : handles) {
			float x = (float) (radius * Math.cos(angle) + centerX);
			float y = (float) (radius * Math.sin(angle) + centerY);

			// circle
			paint.setStyle(Paint.Style.FILL);
			// While the brush handle is held, the other handles fade to a faint fill.
			paint.setColor(handle.type != HANDLE_TYPE_BRUSH && drawing ? 0x33ffffff : 0xccffffff);
			_canvas.drawCircle(x, y, handleRadius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(handle.pressed ? 0xff383838 : 0xff868686);
			_canvas.drawCircle(x, y, handleRadius, paint);

			// icon
			handle.draw(x, y, _canvas);

			angle += Math.PI / 4;
		}
	}

	@Override
	public boolean onTouchDown(float _x, float _y) {
		super.onTouchDown(_x, _y);

		// The first handle hit becomes pressed; that flag routes the following move and up events.
		for (Handle handle : handles) {
			if (handle.hitTest(_x, _y)) {
				handle.pressed = true;
				switch (handle.type) {
					case HANDLE_TYPE_MOVE:
						notifyBoundsChanged(null);
						return true;

					case HANDLE_TYPE_BRUSH:
						// convert coordinates
						AbstractDrawingItem drawingItem = getFocusedItem();
						if (drawingItem != null) {
							if (drawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
								// Fill mode starts no path here and falls through to a full
								// redraw; the fill itself happens on touch up.
								if (penType != ToolType.PEN_FILL_COLOR) {
									PointF pointF = new PointF(centerX, centerY);
									drawingItem.convertRelativeCoordinate(pointF);
									// save the start position
									savedPath.beginBezierCurves(pointF.x, pointF.y);
									// Restarting at 0 puts the first sample at the start point;
									// the state-0 call below is what makes PENCIL build its brush
									// bitmap.
									sampleOffset = 0;
									// draw the start point
									drawSegment(drawingItem, sampleStroke(savedPath, drawingItem.getScale()), 0);
									// set the dirty rectangle
									dirtyRect = getBoundingRect();
									notifyBoundsChanged(dirtyRect);
									return true;
								}
							} else {
								// unsupported item
								showUnsupportedItemWarning();
							}
						} else {
							// no item focused
							showNoItemSelected();
						}
						// Reached for fill mode, an unsupported item or no item; the handle stays
						// pressed, so move and up recheck the item themselves.
						notifyBoundsChanged(null);
						return true;

					case HANDLE_TYPE_ROTATE:
						notifyBoundsChanged(null);
						return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean onTouchMove(float _x, float _y) {
		for (Handle handle : handles) {
			if (handle.pressed) {
				switch (handle.type) {
					// Move falls out of the switch to the full redraw below, while rotate returns
					// without notifying.
					case HANDLE_TYPE_MOVE:
						dragTo(_x, _y);
						break;
					case HANDLE_TYPE_ROTATE:
						rotateTo(_x, _y);
						return true;
					case HANDLE_TYPE_BRUSH:
						AbstractDrawingItem drawingItem = getFocusedItem();
						if (drawingItem != null && drawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
							// calc dirty rect
							bounds = getBoundingRect();
							dragTo(_x, _y);
							// Union of the cursor bounds before and after the drag, so both the
							// old and the new cursor areas repaint.
							dirtyRect = getBoundingRect();
							dirtyRect.union(bounds);
							// convert coordinates
							if (penType != ToolType.PEN_FILL_COLOR) {
								PointF pointF = new PointF(centerX, centerY);
								drawingItem.convertRelativeCoordinate(pointF);
								// The whole stroke is remeasured, but sampling starts at
								// sampleOffset, so state 2 paints only the newly added stretch and
								// records no history.
								savedPath.appendBezierCurves(pointF.x, pointF.y);
								drawSegment(drawingItem, sampleStroke(savedPath, drawingItem.getScale()), 2);
							}
							notifyBoundsChanged(dirtyRect);
							return true;
						} else {
							notifyBoundsChanged(null);
							return true;
						}
					default:
						return true;
				}
				notifyBoundsChanged(null);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onTouchUp(float _x, float _y) {
		for (Handle handle : handles) {
			if (handle.pressed) {
				// Cleared before branching, so every outcome, including warnings, releases the
				// handle.
				handle.pressed = false;
				switch (handle.type) {
					case HANDLE_TYPE_MOVE:
						notifyBoundsChanged(null);
						return true;

					case HANDLE_TYPE_ROTATE:
						notifyBoundsChanged(null);
						return true;

					case HANDLE_TYPE_BRUSH:
						AbstractDrawingItem drawingItem = getFocusedItem();
						if (drawingItem != null && drawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
							// calc dirty rect
							bounds = getBoundingRect();
							// The cursor is moved to the final touch point before its centre is
							// used.
							dragTo(_x, _y);
							dirtyRect = getBoundingRect();
							dirtyRect.union(bounds);
							// convert coordinates
							PointF pointF = new PointF(centerX, centerY);
							if (penType == ToolType.PEN_FILL_COLOR) {
								// The test uses the cursor centre before conversion to item
								// coordinates; outside the photo, only a warning and a dirty-rect
								// redraw follow.
								if (drawingItem.pointInPhoto(pointF.x, pointF.y)) {
									drawingItem.convertRelativeCoordinate(pointF);
									PenStyle penStyle = styles.get(penType);
									// The style alpha replaces the color's own alpha byte: color
									// 0xff545454 with alpha 0x80 gives 0x80545454.
									int color = (penStyle.color & 0x00ffffff) | (penStyle.alpha << 24);
									// Width is truncated to an integer tolerance, so 30.7 becomes
									// 30.
									int tolerance = (int) penStyle.width;
									// History is pushed only when the fill reports success;
									// otherwise control reaches the dirty-rect redraw below.
									if (drawingItem.floodFill(pointF.x, pointF.y, color, tolerance)) {
										// create history
										drawingItem.pushItemToStack(new FloodFillHistoryItem(drawingItem, pointF.x, pointF.y, color, tolerance));
										// redraw
										notifyBoundsChanged(null);
										return true;
									}
								} else {
									showOutsidePhotoWarning();
								}
							} else {
								// complete the path at the end position
								drawingItem.convertRelativeCoordinate(pointF);
								// Completing the path, drawing with state 1 and then resetting
								// must happen in this order, because the PENCIL finish reads the
								// path bounds before the reset.
								savedPath.completeBezierCurves(pointF.x, pointF.y);
								// draw the last segment
								drawSegment(drawingItem, sampleStroke(savedPath, drawingItem.getScale()), 1);
								// clear to draw next path
								savedPath.reset();
							}
							notifyBoundsChanged(dirtyRect);
							return true;
						} else {
							notifyBoundsChanged(null);
							return true;
						}
				}
			}
		}
		return false;
	}

	/**
	 * Releases any pressed handle and finishes an unfinished brush stroke like touch up, but
	 * without adding a final point; it always redraws everything and returns true.
	 */
	@Override
	public boolean reset() {
		if (handles != null) {
			for (Handle handle : handles) {
				if (handle.pressed) {
					handle.pressed = false;
					if (handle.type == HANDLE_TYPE_BRUSH) {
						if (!savedPath.isEmpty()) {
							AbstractDrawingItem drawingItem = getFocusedItem();
							if (drawingItem != null && drawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
								if (penType != ToolType.PEN_FILL_COLOR) {
									// draw the last segment
									drawSegment(drawingItem, sampleStroke(savedPath, drawingItem.getScale()), 1);
									// clear to draw next path
									savedPath.reset();
								}
							}
						}
					}
				}
			}
		}
		notifyBoundsChanged(null);
		return true;
	}

	/**
	 * dragState 0 marks the stroke start, 2 a middle segment and 1 the finish; fill mode returns
	 * at once. Only the finish call's result decides between saving history and the outside-photo
	 * warning.
	 */
	private void drawSegment(AbstractDrawingItem _drawingItem, float[] _segment, int _dragState) {
		boolean ret = false;

		PenStyle penStyle = styles.get(penType);
		switch (penType) {
			case PEN:
				ret = _drawingItem.drawPath(_segment, savedPath, penStyle.color, penStyle.alpha, penStyle.width, true, false);
				break;
			case PENCIL:
				// A new tile is built at each stroke start, so it reflects the current width,
				// color and alpha.
				if (_dragState == 0) {
					createBrushBitmap();
				}
				ret = _drawingItem.drawBitmap(brushBitmap, _segment, savedPath);
				// The tile is recycled after the last segment; the crop-based history below does
				// not need it.
				if (_dragState == 1) {
					if (brushBitmap != null) {
						brushBitmap.recycle();
						brushBitmap = null;
					}
				}
				break;
			default:
				return;
		}

		if (_dragState == 1) { // draw finished
			if (ret) { // draw success, save the history
				switch (penType) {
					case PEN:
						// draw and create history
						ret = _drawingItem.drawPath(_segment, savedPath, penStyle.color, penStyle.alpha, penStyle.width, false, false);
						// Finishing a PEN stroke repeats drawPath with the first flag cleared, and
						// history is pushed only if that succeeds. The width is stored in item
						// units: width 10 at scale 2 gives 5.
						if (ret) {
							_drawingItem.pushItemToStack(new PencilHistoryItem(_drawingItem, savedPath, penStyle.color, penStyle.alpha, penStyle.width / _drawingItem.getScale()));
						}
						break;

					case PENCIL:
						// recalc the bounds
						RectF rectF = new RectF();
						savedPath.computeBounds(rectF, true);
						// Path bounds are expanded by the pen width on every side, e.g. 100..200
						// with width 8 becomes 92..208.
						rectF.left -= penStyle.width;
						rectF.top -= penStyle.width;
						rectF.right += penStyle.width;
						rectF.bottom += penStyle.width;
						// create history (update photo image)
						RequestCropRectF requestCropRectF = new RequestCropRectF(context, new IRequestListener() {
							// The crop runs asynchronously; on failure it hides progress, clears
							// the item's temporary photo bitmap and redraws everything.
							@Override
							public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID id, int error, String message) {
								hideProgress();
								((DrawingItemPhoto) ((RequestCropRectF) request).getDrawingItem()).clearTempPhotoBitmap();
								notifyBoundsChanged(null);
								return true;
							}

							@Override
							public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID id, AbstractResponse _response) {
								hideProgress();
								// A null response only hides progress; no history is added.
								if (_response != null) {
									AbstractDrawingItem drawingItem = ((RequestCropRectF) request).getDrawingItem();
									ResponseCrop response = (ResponseCrop) _response;
									String imagePath = response.getCropImagePath();
									RectF cropBounds = response.getCropBounds();
									Bitmap croppedBitmap = response.getCroppedBitmap();
									// The cropped area is drawn back into the item and recycled,
									// and history keeps its file path and bounds instead.
									drawingItem.drawBitmap(croppedBitmap, cropBounds, true, false);
									croppedBitmap.recycle();
									drawingItem.pushItemToStack(new BitmapHistory(drawingItem, imagePath, cropBounds.left, cropBounds.top, cropBounds.right, cropBounds.bottom, false));
									notifyBoundsChanged(null);
								}
							}
						});
						requestCropRectF.setCropArea(rectF);
						requestCropRectF.setDrawingItem(_drawingItem);
						requestCropRectF.setCropInTemp(true);
						requestCropRectF.setFileNamePrefix("pencil_");
						requestCropRectF.execute();
						// Progress is shown after execute and hidden in either callback.
						showProgress();
						break;

					default:
						break;
				}
			} else {
				// A failed finish is reported as a stroke outside the photo.
				showOutsidePhotoWarning();
			}
		}
	}


	/**
	 * sampleOffset carries the distance of the next sample across calls, so spacing stays even from
	 * one segment to the next. Spacing is converted to item units: a PENCIL width of 20 at scale 2
	 * gives 20 / 5 / 2 = 2.
	 */
	private float[] sampleStroke(Path pathToSample, float _scale) {
		// A one-element array lets samplePoints advance the offset, which is written back below;
		// fill mode returns null.
		final float offsetHolder[] = new float[]{sampleOffset};
		final float SAMPLE_POINTS_SPACING = 1.0f;
		final float PENCIL_WIDTH_DIVISION = 5;
		float[] stroke;
		float spacing = 0;

		PenStyle penStyle = styles.get(penType);

		switch (penType) {
			case PEN:
				spacing = SAMPLE_POINTS_SPACING;
				break;
			case PENCIL:
				spacing = penStyle.width / PENCIL_WIDTH_DIVISION;
				break;
			default:
				return null;
		}

		// Spacing is converted to item units, e.g. PEN spacing 1 at scale 2 becomes 0.5.
		stroke = samplePoints(
				pathToSample,
				offsetHolder,
				spacing / _scale);
		sampleOffset = offsetHolder[0];

		return stroke;
	}


	/**
	 * Returns flattened x,y pairs at fixed steps from the offset to the path end, null when the
	 * path has no length, and an empty array when the offset is already past the end.
	 */
	private float[] samplePoints(Path pathToSample, float[] offsetHolder, float samplePointsSpacing) {
		float[] stroke;

		PathMeasure pathMeasure = new PathMeasure(pathToSample, false);
		float length = pathMeasure.getLength();

		if (length <= 0)
			return null;

		float currentRunLength = offsetHolder[0];
		int spots = 0;

		// This counting loop takes the same steps as the filling loop below, so the array fits
		// exactly. Example: offset 0.5, length 3, spacing 1 samples 0.5, 1.5 and 2.5, giving 6
		// floats and leaving the offset at 3.5.
		while (currentRunLength < length) {
			currentRunLength += samplePointsSpacing;
			spots++;
		}

		stroke = new float[spots * 2];

		float pos[] = new float[2];
		float tan[] = new float[2];
		int index = 0;
		// advance the shared offset so the next call continues where this one stopped
		while (offsetHolder[0] < length) {
			pathMeasure.getPosTan(offsetHolder[0], pos, tan);
			stroke[index++] = pos[0];
			stroke[index++] = pos[1];
			offsetHolder[0] += samplePointsSpacing;
		}

		return stroke;
	}


	/**
	 * The tile is a solid square in the pen color, cut by the pencil_brush mask so the color
	 * remains only where the mask has alpha.
	 */
	private void createBrushBitmap() {
		if (brushBitmap != null && !brushBitmap.isRecycled())
			brushBitmap.recycle();

		PenStyle penStyle = styles.get(penType);

		// The side is twice the width, truncated for the bitmap: width 10 gives a 20 by 20 tile.
		float brushTotalWidth = penStyle.width * 2f;
		int bitmapW = (int) brushTotalWidth;
		int bitmapH = (int) brushTotalWidth;

		brushBitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(brushBitmap);

		Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		RectF bitmapRgn = new RectF(0, 0, brushTotalWidth, brushTotalWidth);
		bitmapPaint.setColor(penStyle.color);
		canvas.drawRect(bitmapRgn, bitmapPaint);

		// DST_IN keeps the color multiplied by the mask's alpha; the paint alpha scales the mask
		// first, so alpha 128 halves it.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Bitmap maskBitmap = BitmapFileUtils.decodeSampledResource(context.getResources(), R.drawable.pencil_brush, bitmapW, bitmapH);
		bitmapPaint.setAlpha(penStyle.alpha);
		canvas.drawBitmap(maskBitmap, null, bitmapRgn, bitmapPaint);
		// The mask is needed only during the draw; the tile keeps the result.
		maskBitmap.recycle();
	}

	@Override
	protected RectF getBoundingRect() {
		// The square of radius width + strokeWidth / 2 covers the cursor circle and its stroke,
		// e.g. width 10 and strokeWidth 2 give radius 11; it is merged with the base rectangle.
		RectF rectF = super.getBoundingRect();
		RectF pencilRectF = new RectF();
		PenStyle penStyle = styles.get(penType);
		float radius = penStyle.width + strokeWidth / 2f;
		pencilRectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		pencilRectF.union(rectF);
		return pencilRectF;
	}

	public float getMaxWidth() {
		return styles.get(penType).maxWidth;
	}

	public float getWidthRatio() {
		PenStyle penStyle = styles.get(penType);
		float ratio;
		if (penType == ToolType.PEN_FILL_COLOR) {
			// setWidth stores the raw ratio in fill mode.
			ratio = penStyle.width;
		} else {
			// This inverts setWidth: width equal to hairline gives 0, and width equal to maxWidth
			// gives maxWidth.
			ratio = (penStyle.width - hairline) * penStyle.maxWidth / (penStyle.maxWidth - hairline);
		}
		return ratio;
	}

	public int getColor() {
		return styles.get(penType).color;
	}

	public int getAlpha() {
		return styles.get(penType).alpha;
	}
}
