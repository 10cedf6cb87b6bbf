/*
 * Records a freehand stroke of the cursor centre in two coordinate spaces in parallel: viewPath in
 * canvas coordinates for the dashed red preview, and imagePath, with each point run through the
 * focused item's convertRelativeCoordinate, for the crop request. Pressing the brush handle begins
 * both paths, moves append to them and release completes them, so the two paths always get the
 * same sequence of calls. On release a RequestCropPath is sent with imagePath and blurRadius, a
 * blocking progress dialog shows until the listener answers, and both success and failure clear
 * the paths. Only photo items are traced; other items only get a warning toast.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.request.RequestCropPath;
import com.miratia.peam.framework.command.general.response.ResponseCrop;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.SavedPath;

import java.util.ArrayList;

/**
 * The brush handle traces a path with the cursor centre. Releasing it asks for a crop along that
 * path, and the result is passed to onCropImageReady.
 */
public class CropPathTool extends BaseEditTool {

    /**
     * Canvas-space copy of the stroke, used only for the on-screen preview.
     */
    private final SavedPath viewPath = new SavedPath();
    /**
     * Item-space copy of the stroke, the one sent with the crop request; each begin, append and
     * complete on viewPath has a matching call here.
     */
    private final SavedPath imagePath = new SavedPath();
    /**
     * Built once with the dashLength current at construction; later setZoomScale calls do not
     * change these intervals.
     */
    private final DashPathEffect dashEffect;

    public CropPathTool(final Context context, final Callback callback, float centerX, float centerY) {
        super(CursorType.CURSOR_TYPE_CROP_PATH, context, callback, centerX, centerY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        this.dashEffect = new DashPathEffect(new float[]{dashLength, dashLength}, 0);
        paint.setPathEffect(dashEffect);

        // The list order places rotate at startAngle, move at +45° and brush at +90°, and keeps
        // rotate first so rotateTo moves it under the finger.
        handles = new ArrayList<>();
        handles.add(new Handle(HANDLE_TYPE_ROTATE));
        handles.add(new Handle(HANDLE_TYPE_MOVE));
        handles.add(new Handle(HANDLE_TYPE_BRUSH));
    }

    /**
     * Sets every paint property it uses before each shape, because the single paint is shared by
     * the dashed path, the blurred dot, the crosshair and the handles drawn by super.draw.
     */
    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.RED);
        paint.setPathEffect(dashEffect);
        if (null != viewPath) {
            canvas.drawPath(viewPath, paint);
        }

        paint.setPathEffect(null);
        paint.setColor(0xFFF25C10);

        paint.setMaskFilter(blurRadius <= 0 ? null : new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        paint.setStrokeWidth(blurRadius * 2);
        canvas.drawPoint(centerX, centerY, paint);

        paint.setMaskFilter(null);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFDA14FF);
        canvas.drawCircle(centerX, centerY, crossSize, paint);

        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(centerX - crossSize, centerY, centerX + crossSize, centerY, paint);
        canvas.drawLine(centerX, centerY - crossSize, centerX, centerY + crossSize, paint);

        super.draw(canvas);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        // Records the drag offset first so a later dragTo keeps the grab point under the finger.
        super.onTouchDown(x, y);
        for (Handle handle : handles) {
            if (handle.hitTest(x, y)) {
                handle.pressed = true;

                switch (handle.type) {
                    case HANDLE_TYPE_MOVE:
                        notifyBoundsChanged(null);
                        break;
                    case HANDLE_TYPE_BRUSH:
                        AbstractDrawingItem item = getFocusedItem();
                        if (null != item) {
                            if (item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                                // Both paths start at the cursor centre, not at the touch point,
                                // which lies on the brush handle away from the centre.
                                viewPath.beginBezierCurves(centerX, centerY);
                                PointF point = new PointF(centerX, centerY);
                                // The call rewrites point in place, since its x and y are read
                                // back right after to start imagePath.
                                item.convertRelativeCoordinate(point);
                                imagePath.beginBezierCurves(point.x, point.y);
                            } else {
                                showUnsupportedItemWarning();
                            }
                        } else {
                            showNoItemSelected();
                        }
                        // Notifies even when the item is missing or not a photo, so the pressed
                        // brush handle is redrawn.
                        notifyBoundsChanged(null);
                        break;
                    case HANDLE_TYPE_ROTATE:
                        notifyBoundsChanged(null);
                        break;
                    default:
                        continue;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        // Only the first pressed handle acts, and every path out of the switch returns.
        for (Handle handle : handles) {
            if (!handle.pressed) {
                continue;
            }
            switch (handle.type) {
                case HANDLE_TYPE_MOVE:
                    dragTo(x, y);
                    break;
                case HANDLE_TYPE_BRUSH: {
                    AbstractDrawingItem item = getFocusedItem();
                    if (item != null && item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                        // The appended point is the new cursor centre, not the finger, so the
                        // stroke follows the crosshair at its grab offset.
                        dragTo(x, y);
                        viewPath.appendBezierCurves(centerX, centerY);
                        PointF point = new PointF(centerX, centerY);
                        item.convertRelativeCoordinate(point);
                        imagePath.appendBezierCurves(point.x, point.y);
                        break;
                    }
                    // With no focused photo, the move is consumed without moving the cursor or
                    // recording a point.
                    return true;
                }
                case HANDLE_TYPE_ROTATE:
                    rotateTo(x, y);
                    // Returns before the common notification because rotateTo already notifies.
                    return true;
                default:
                    return true;
            }
            notifyBoundsChanged(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        for (Handle handle : handles) {
            if (!handle.pressed) {
                continue;
            }
            // Cleared before the switch so the handle shows as released whatever the outcome.
            handle.pressed = false;
            switch (handle.type) {
                case HANDLE_TYPE_MOVE:
                    notifyBoundsChanged(null);
                    break;
                case HANDLE_TYPE_BRUSH: {
                    AbstractDrawingItem item = getFocusedItem();
                    if (item != null && item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                        // Completes at the current centre; there is no dragTo here, so the last
                        // point is where the final move left the cursor.
                        viewPath.completeBezierCurves(centerX, centerY);
                        PointF point = new PointF(centerX, centerY);
                        item.convertRelativeCoordinate(point);
                        imagePath.completeBezierCurves(point.x, point.y);
                        RequestCropPath request = new RequestCropPath(context, new IRequestListener() {
                            @Override
                            public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID type,
                                                  int code, String msg) {
                                hideProgress();
                                // Only failure code −2 shows the outside-photo warning; other
                                // codes just clear the paths.
                                if (code == -2) {
                                    showOutsidePhotoWarning();
                                }
                                viewPath.reset();
                                imagePath.reset();
                                notifyBoundsChanged(null);
                                return true;
                            }

                            @Override
                            public void onSuccess(AbstractRequest request,
                                                  RequestDefinition.REQUEST_ID type, AbstractResponse response) {
                                hideProgress();
                                if (null != response) {
                                    RequestCropPath cropRequest = (RequestCropPath) request;
                                    AbstractDrawingItem item = cropRequest.getDrawingItem();
                                    ResponseCrop cropResult = (ResponseCrop) response;
                                    // The cropped bitmap is recycled at once, so only the saved
                                    // image path and the crop bounds are passed on.
                                    cropResult.getCroppedBitmap().recycle();
                                    RectF rect = cropResult.getCropBounds();
                                    float scale = item.getScale();
                                    float angle = item.getAngle();
                                    // Maps the top-left of the crop bounds through a copy of the
                                    // item's drawing matrix to get the pivot in canvas space; with
                                    // a matrix of scale 2 then translate (100, 50), bounds
                                    // top-left (10, 20) maps to (120, 90).
                                    float[] points = new float[]{rect.left, rect.top};
                                    new Matrix(item.getDrawingMatrix()).mapPoints(points);

                                    // The image centre is always passed as (0, 0); the pivot
                                    // carries the position.
                                    notifyCropImage(cropResult.getCropImagePath(), scale, angle, 0, 0, points[0], points[1]);
                                }
                                viewPath.reset();
                                imagePath.reset();
                                notifyBoundsChanged(null);
                            }
                        });
                        request.setDrawingItem(item);
                        // The crop is requested along the item-space path, not the preview path.
                        request.setCropPath(imagePath, blurRadius);
                        request.setFileNamePrefix("crop_path_");
                        request.execute();
                        // The dialog is non-cancelable and stays up until onFail or onSuccess
                        // calls hideProgress.
                        showProgress();
                    }
                    notifyBoundsChanged(null);
                    break;
                }
                case HANDLE_TYPE_ROTATE:
                    notifyBoundsChanged(null);
                    break;
                default:
                    continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears pressed states and both paths, so a half-drawn stroke is dropped.
     */
    @Override
    public boolean reset() {
        if (null != handles) {
            for (Handle handle : handles) {
                handle.pressed = false;
            }
        }
        viewPath.reset();
        imagePath.reset();
        notifyBoundsChanged(null);
        return true;
    }
}
