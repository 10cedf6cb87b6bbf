/*
 * Clone-stamp tool: a dashed circle cursor with four handles spaced around it, which copies pixels
 * from a picked source spot onto the focused photo item. Pressing the pick-source handle records
 * the cursor centre as sourcePoint for targetItem. Dragging the brush handle then samples the spot
 * offset from the source by the cursor's travel since the press, and draws it at the cursor. The
 * drawn region is gathered in stampBounds. Release or reset runs commitStamp, which crops that
 * region through an async request, pushes a BitmapHistory and clears the stroke; the hover
 * gradient preview is cleared 500 ms after hovering ends.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.request.RequestCropRectF;
import com.miratia.peam.framework.command.general.response.ResponseCrop;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.history.BitmapHistory;

import java.util.ArrayList;

/**
 * 图章工具
 */
public class StampTool extends BaseEditTool
{
    /**
     * Bound to the thread that builds the tool; it runs the delayed runnables that clear
     * hoverGradient.
     */
    private Handler handler;

    // 图章光圈的中间坐标点
    private PointF sourcePoint;
    // 开始盖戳时的坐标点
    private PointF offsetPoint;
    // 印章要转换的位置矩阵
    private Matrix transform;
    // 印章要转换在哪个图层上
    private AbstractDrawingItem targetItem;
    // 印章盖戳图像
    private Bitmap stampBitmap;
    // 印章盖戳的范围
    private RectF stampBounds;
    // 图章的半径
    private float stampRadius;
    // 图章的渐变比例
    private float gradientRatio;
    // 图章的渐变
    private RadialGradient hoverGradient;
    // 是否在鼠标感应区域内
    private boolean hovering;

    /**
     *
     * @param context
     * @param callback
     * @param centerX
     * @param centerY
     */
    public StampTool(Context context, Callback callback, float centerX, float centerY) {
        super(CursorType.CURSOR_TYPE_STAMP, context, callback, centerX, centerY);

        // Collects the matrices passed to applyTransform for targetItem, so the stored source
        // point follows that item; a new pick and resetState both reset it.
        this.transform = new Matrix();
        this.handler = new Handler();
        // The initial stamp radius equals the base cursor size; setStampRadius changes it later.
        this.stampRadius = crossSize;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        // Dashed outline, 10 px on and 10 px off.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        // Handles are spread at 45 degree steps from straight up, with y growing downward: rotate
        // at the top, then top-right, right and bottom-right.
        startAngle = -Math.PI / 2;

        // List order sets each handle's angle slot and which handle wins a hit test, and draw()
        // and getBoundingRect() walk it the same way.
        handles = new ArrayList<Handle>();
        // 旋转
        handles.add(new Handle(HANDLE_TYPE_ROTATE));
        // 取源点
        handles.add(new Handle(HANDLE_TYPE_PICK_SOURCE));
        // 移动
        handles.add(new Handle(HANDLE_TYPE_MOVE));
        // 盖戳
        handles.add(new Handle(HANDLE_TYPE_BRUSH));
    }

    /**
     * 在矩形中指定位置放置印章
     * @return 是否有印章盖戳
     */
    private boolean applyStamp(AbstractDrawingItem drawingItem) {
        // Needs a picked source, a brush press that set offsetPoint, and the item the source came
        // from.
        if (sourcePoint == null || offsetPoint == null || targetItem == null) {
            return false;
        }

        PointF locationPoint = new PointF(centerX, centerY);
        targetItem.convertRelativeCoordinate(locationPoint);

        // 取模块框中间框点
        float[] points = new float[]{
                sourcePoint.x,
                sourcePoint.y
        };
        // Maps the source through transform, so it stays on the same image spot after the target
        // item has moved or zoomed.
        transform.mapPoints(points);
        PointF stampPoint = new PointF(points[0], points[1]);
        targetItem.convertRelativeCoordinate(stampPoint);

        // 开始盖戳时的坐标
        PointF offsetPoint = new PointF(this.offsetPoint.x, this.offsetPoint.y);
        targetItem.convertRelativeCoordinate(offsetPoint);

        // 印章只有在坐标有变化的时候才会做实质性动作
        int deltaX = (int)locationPoint.x - (int)offsetPoint.x;
        int deltaY = (int)locationPoint.y - (int)offsetPoint.y;
        // The delta is measured from the press point, not from the last dab. The first dab of a
        // stroke (stampBounds null) always passes. Later dabs need more than 1 px of travel from
        // the press: a delta of (1,0) gives 1 and is skipped, while (1,1) gives about 1.41 and
        // stamps.
        if (stampBounds != null && !(Math.sqrt(deltaX * deltaX + deltaY * deltaY) > 1)) {
            return false;
        }

        // 根据源点及偏移计算出印章应该印在图片上的位置
        int sourceX = (int)stampPoint.x + deltaX;
        // The sample spot follows the cursor at a fixed offset: with the source at (100,100), the
        // press at (300,100) and the cursor at (310,105), the delta is (10,5) and the sample spot
        // is (110,105).
        int sourceY = (int)stampPoint.y + deltaY;

        Point drawPoint = new Point();
        float scale = targetItem.getScale();
        // Screen radius in item pixels: a radius of 40 at scale 2 samples 20 pixels around the
        // spot.
        int radius = (int)(stampRadius / scale);
        // drawPoint goes in empty, and its x and y are later added to -radius as the draw offset;
        // a null image means nothing was stamped.
        Bitmap stamp = targetItem.getStampImage(sourceX, sourceY, radius, stampBitmap, drawPoint);
        if (stamp == null) {
            return false;
        }

        locationPoint = new PointF(centerX, centerY);
        // The drop point is taken again in the drawn item's own coordinates, which can differ from
        // the sampled item's.
        drawingItem.convertRelativeCoordinate(locationPoint);

        // Ratio of the source scale to the destination scale; it is 1 when both items are the
        // same.
        scale /= drawingItem.getScale();
        float angle = targetItem.getAngle();

        RectF drawBounds = drawingItem.drawStamp(stamp, angle,
                (int)locationPoint.x, (int)locationPoint.y,
                -radius + drawPoint.x, -radius + drawPoint.y,
                scale);
        // The sampled image is owned here and freed right after it is drawn.
        stamp.recycle();

        if (drawBounds == null) {
            // A stamp with no reported bounds still counts, but it adds nothing to the region to
            // commit.
            return true;
        }

        // stampBounds gathers every dab of the stroke, and commitStamp crops exactly this
        // rectangle.
        if (stampBounds == null) {
            stampBounds = new RectF(drawBounds);
        }
        else {
            stampBounds.union(drawBounds);
        }

        return true;
    }

    /**
     * 根据半径及图章渐变比例生成图章的灰白渐变图片
     * @param radius 半径
     * @return 图片
     */
    private Bitmap createGlowBitmap(float radius) {
        // Truncated to whole pixels, so a radius of 25.6 gives a 51x51 bitmap, and never below 1x1.
        int size = Math.max(1, (int)(2 * radius));

        // ARGB_8888 keeps the alpha channel that the soft edge needs.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        p.setAlpha(150);

        int[] shaderColors = new int[] {
                0xe0ffffff,
                0x00000000
        };

        // The first stop is where the fade begins: at ratio 0.5 and radius 20 the centre stays
        // near-opaque white out to 10 px, then fades to transparent at 20 px. The ratio is 0 until
        // setGradientRatio runs.
        float[] shaderPositions = new float[] {
                gradientRatio,
                1
        };

        RadialGradient shader = new RadialGradient(radius, radius, radius,
                shaderColors, shaderPositions, Shader.TileMode.CLAMP);
        p.setShader(shader);
        p.setColor(Color.WHITE);

        canvas.drawCircle(radius, radius, radius, p);

        return bitmap;
    }

    /**
     * 确认使用印
     */
    private void commitStamp() {
        // Without a source there is nothing to commit, but resetState still runs on every path.
        if (sourcePoint != null) {
            AbstractDrawingItem item = getFocusedItem();
            // 盖戳只在相机图片上有图才有意义
            if (item != null && item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO
                    && stampBounds != null) {
                // A stroke lying wholly outside the photo's original area is dropped with a
                // warning, and no request is sent.
                if (!RectF.intersects(item.getOriginRectangleArea(), stampBounds)) {
                    showOutsidePhotoWarning();
                    resetState();
                    return;
                }

                // The request runs asynchronously, and resetState has already cleared the fields
                // by the time it answers, so the callbacks read the item from the request instead.
                RequestCropRectF request = new RequestCropRectF(context, new IRequestListener() {
                    @Override
                    public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID id, AbstractResponse response) {
                        hideProgress();

                        // A null response only hides the progress indicator; nothing is drawn or
                        // recorded.
                        if (response == null) {
                            return;
                        }

                        AbstractDrawingItem drawingItem = ((RequestCropRectF) request).getDrawingItem();

                        ResponseCrop responseCrop = (ResponseCrop) response;
                        String fileName = responseCrop.getCropImagePath();

                        RectF bounds = responseCrop.getCropBounds();
                        Bitmap bitmap = responseCrop.getCroppedBitmap();
                        // Writes the cropped result into the item, then records the file and
                        // bounds as a history entry for undo.
                        drawingItem.drawBitmap(bitmap, bounds, true, true);
                        bitmap.recycle();

                        drawingItem.pushItemToStack(new BitmapHistory(drawingItem, fileName,
                                bounds.left, bounds.top, bounds.right, bounds.bottom,
                                true));

                        notifyBoundsChanged(null);
                    }

                    @Override
                    public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID id, int errorCode, String errorMessage) {
                        hideProgress();

                        ((DrawingItemPhoto) ((RequestCropRectF) request).getDrawingItem()).clearTempPhotoBitmap();
                        notifyBoundsChanged(null);
                        return true;
                    }
                });

                request.setCropArea(stampBounds);
                request.setDrawingItem(item);
                request.setCropInTemp(true);
                request.setFileNamePrefix("stamp_");
                request.execute();

                // Shown after execute, and hidden again in both onSuccess and onFail.
                showProgress();
            }
        }

        resetState();
    }

    /**
     * 重置图章的参数
     */
    private void resetState() {
        // Ends the stroke and drops the source. targetItem and hover state are left as they are,
        // and the recycled glow bitmap keeps its reference until the next pick replaces it.
        transform.reset();
        stampBounds = null;
        sourcePoint = null;
        offsetPoint = null;

        if (stampBitmap != null) {
            stampBitmap.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // 先画图章的印泥
        if (sourcePoint != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99f25c10);

            // 取模块框中间框点
            float[] sourcePoints = new float[]{
                    sourcePoint.x,
                    sourcePoint.y
            };
            transform.mapPoints(sourcePoints);

            // Before a brush press the marker sits on the source. During a stroke it shifts by the
            // cursor's travel since the press, so it shows the spot being sampled; getBoundingRect
            // repeats this math.
            float x = sourcePoints[0] + (offsetPoint != null ? (centerX - offsetPoint.x) : 0);
            float y = sourcePoints[1] + (offsetPoint != null ? (centerY - offsetPoint.y) : 0);

            canvas.drawCircle(x, y, stampRadius, paint);
        }

        // The preview uses the centre and radius that setGradientRatio captured, not the current
        // ones.
        if (hoverGradient != null) {
            paint.setShader(hoverGradient);
            paint.setAlpha(0xff);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, stampRadius, paint);
            paint.setShader(null);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(0xffda14ff);
        paint.setStrokeWidth(strokeWidth * 1.5f);
        canvas.drawPoint(centerX, centerY, paint);
        paint.setStrokeWidth(strokeWidth);

        canvas.drawCircle(centerX, centerY, stampRadius, paint);

        // Handles sit 1.7 handle radii outside the larger of stamp radius and cursor size: radius
        // 40, cursor 30 and handle 20 give 74.
        float ringRadius = Math.max(stampRadius, crossSize) + handleRadius * 1.7f;

        double angle = startAngle;

        // 盖戳时其他按钮变淡
        Handle stampHandle = findHandle(HANDLE_TYPE_BRUSH);
        // While the brush is pressed, the other handles drop to a faint fill.
        boolean stamping = stampHandle != null && stampHandle.pressed;
        for (Handle h : handles) {
            float x = (float) (centerX + ringRadius * Math.cos(angle));
            float y = (float) (centerY + ringRadius * Math.sin(angle));

            paint.setStyle(Paint.Style.FILL);
            paint.setColor((h.type != HANDLE_TYPE_BRUSH && stamping) ? 0x33ffffff : 0xccffffff);
            canvas.drawCircle(x, y, handleRadius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(h.pressed ? 0xff383838 : 0xff868686);
            canvas.drawCircle(x, y, handleRadius, paint);

            h.draw(x, y, canvas);

            // The 45 degree step must match the one in getBoundingRect, or the redrawn area misses
            // handles.
            angle += Math.PI / 4;
        }
    }

    public void applyTransform(AbstractDrawingItem drawingItem, Matrix matrix) {
        // Only transforms of the item that owns the picked source move it.
        if (sourcePoint == null || matrix == null || targetItem != drawingItem) {
            return;
        }

        // postConcat applies the new matrix after earlier ones, in the order the item was changed.
        transform.postConcat(matrix);
    }

    /**
     * 设置是否在鼠标感应区域内
     */
    public void setHovering(boolean hovering) {
        this.hovering = hovering;

        // Leaving the hover area clears the preview 500 ms later, on the handler's thread.
        if (!hovering) {
            handler.removeMessages(0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hoverGradient = null;
                    notifyBoundsChanged(null);
                }
            }, 500);
        }
    }

    @Override
    protected RectF getBoundingRect() {
        RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);

        // Same ring geometry as draw(), so the rectangle covers every handle circle plus half its
        // stroke.
        float ringRadius = Math.max(stampRadius, crossSize) + handleRadius * 1.7f;

        double angle = startAngle;
        float radius = handleRadius + strokeWidth / 2;
        for (Handle h : handles) {
            float x = (float) (centerX + ringRadius * Math.cos(angle));
            float y = (float) (centerY + ringRadius * Math.sin(angle));

            float left = x - radius;
            float top = y - radius;
            float right = x + radius;
            float bottom = y + radius;

            if (left < bounds.left) {
                bounds.left = left;
            }

            if (top < bounds.top) {
                bounds.top = top;
            }

            if (right > bounds.right) {
                bounds.right = right;
            }

            if (bottom > bounds.bottom) {
                bounds.bottom = bottom;
            }

            angle += Math.PI / 4;
        }

        float circleRadius = stampRadius + strokeWidth / 2;
        RectF circleBounds = new RectF(centerX - circleRadius, centerY - circleRadius,
                centerX + circleRadius, centerY + circleRadius);
        // The result is the union of the outline circle, the handle ring and, when a source
        // exists, the source marker.
        circleBounds.union(bounds);

        // 获取盖戳的范围
        if (sourcePoint != null) {
            float[] points = new float[]{
                    sourcePoint.x,
                    sourcePoint.y
            };
            transform.mapPoints(points);

            float x = points[0] + (offsetPoint != null ? (centerX - offsetPoint.x) : 0);
            float y = points[1] + (offsetPoint != null ? (centerY - offsetPoint.y) : 0);

            RectF stampBounds = new RectF(x - stampRadius, y - stampRadius,
                    x + stampRadius, y + stampRadius);

            circleBounds.union(stampBounds);
        }

        return circleBounds;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        // Handles are tested in list order, and the first hit decides the action.
        super.onTouchDown(x, y);

        for (Handle handle : handles) {
            if (!handle.hitTest(x, y)) {
                continue;
            }

            // It stays pressed until onTouchUp or reset, and onTouchMove acts on it.
            handle.pressed = true;
            switch (handle.type) {
                // 取源点
                case HANDLE_TYPE_PICK_SOURCE:
                    // The target changes only with a picked source, so a failed pick keeps the
                    // last source and its item together.
                    AbstractDrawingItem focusedItem = getFocusedItem();
                    if (focusedItem != null) {
                        // 盖戳只在相机图片上有图才有意义
                        if (focusedItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                            // 笔刷操作只在照片区域内
                            if (focusedItem.pointInPhoto(centerX, centerY, stampRadius)) {
                                // A new source replaces the target, drops earlier transforms, and
                                // rebuilds the glow at the item-pixel radius.
                                targetItem = focusedItem;
                                transform.reset();
                                sourcePoint = new PointF(centerX, centerY);
                                if (stampBitmap != null) {
                                    stampBitmap.recycle();
                                }
                                stampBitmap = createGlowBitmap(stampRadius / targetItem.getScale());
                            }
                            else {
                                ToastHelper.getInstance().showResource(R.string.stamp_in_photo_area);
                            }
                        }
                        else {
                            showUnsupportedItemWarning();
                        }
                    }
                    else {
                        showNoItemSelected();
                    }

                    // Redraws after every pick outcome, whether it succeeded or showed a warning.
                    notifyBoundsChanged(null);
                    return true;

                // 移动框
                case HANDLE_TYPE_MOVE:
                    notifyBoundsChanged(null);
                    return true;

                // 盖戳
                case HANDLE_TYPE_BRUSH:
                    if (sourcePoint != null) {
                        AbstractDrawingItem drawingItem = getFocusedItem();
                        if (drawingItem != null) {
                            // 盖戳只在相机图片上有图才有意义
                            if (drawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                                // The press point is the origin for the stroke's offset, and
                                // clearing stampBounds lets the first dab skip the distance check.
                                offsetPoint = new PointF(centerX, centerY);

                                stampBounds = null;

                                if (applyStamp(drawingItem)) {
                                    // dirtyRect is stored on the tool and also passed to the
                                    // redraw.
                                    dirtyRect = getBoundingRect();

                                    notifyBoundsChanged(dirtyRect);
                                }
                            }
                            else {
                                showUnsupportedItemWarning();
                            }
                        }
                        else {
                            showNoItemSelected();
                        }
                    }
                    else {
                        ToastHelper.getInstance().showResource(R.string.no_stamp);
                    }

                    notifyBoundsChanged(null);
                    return true;

                // 旋转
                case HANDLE_TYPE_ROTATE:
                    notifyBoundsChanged(null);
                    return true;

                // Handle types not listed here fall through to the next handle.
                default:
                    continue;
            }
        }

        // False means no handle was hit, so the touch is left for others.
        return false;
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        // Only the first pressed handle is served, and the method returns true even for the pick
        // handle.
        for (Handle handle : handles) {
            if (!handle.pressed) {
                continue;
            }

            switch (handle.type) {
                case HANDLE_TYPE_MOVE:
                    dragTo(x, y);
                    notifyBoundsChanged(null);
                    break;

                case HANDLE_TYPE_BRUSH: {
                    if (sourcePoint == null) {
                        return true;
                    }

                    AbstractDrawingItem drawingItem = getFocusedItem();
                    if (drawingItem == null || drawingItem.getType() != AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                        return true;
                    }

                    // The rectangle is taken before the move, so the redrawn area covers both the
                    // old and the new cursor position.
                    RectF previousRect = getBoundingRect();

                    dragTo(x, y);

                    RectF bounds = previousRect;
                    if (applyStamp(drawingItem)) {
                        dirtyRect = getBoundingRect();
                        dirtyRect.union(previousRect);

                        bounds = dirtyRect;
                    }

                    // With no dab, only the old rectangle is redrawn.
                    notifyBoundsChanged(bounds);
                    break;
                }

                case HANDLE_TYPE_ROTATE:
                    rotateTo(x, y);
                    break;
            }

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

            // Every release clears the pressed flag, and releasing the brush commits the stroke.
            handle.pressed = false;
            switch (handle.type) {
                case HANDLE_TYPE_MOVE:
                case HANDLE_TYPE_ROTATE:
                case HANDLE_TYPE_PICK_SOURCE:
                    notifyBoundsChanged(null);
                    return true;

                case HANDLE_TYPE_BRUSH:
                    commitStamp();
                    notifyBoundsChanged(null);
                    return true;

                default:
                    continue;
            }
        }

        return false;
    }

    @Override
    public boolean reset() {

        // A brush still pressed when the tool resets commits its stroke, so the drawn pixels are
        // saved.
        if (handles != null) {
            for (Handle handle : handles) {
                if (handle.pressed) {
                    handle.pressed = false;
                    if (handle.type == HANDLE_TYPE_BRUSH) {
                        commitStamp();
                    }
                }
            }
        }

        notifyBoundsChanged(null);

        return true;
    }

    public float getStampRadius() {
        return stampRadius;
    }

    public void setStampRadius(float radius) {
        this.stampRadius = radius;
        // Clamps to at least 1 px, so the glow bitmap and the circles never get a zero radius.
        if (stampRadius < 1) {
            stampRadius = 1;
        }
        // A picked source gets a glow of the new size, the size applyStamp samples with.
        if (sourcePoint != null) {
            stampBitmap.recycle();
            // targetItem is set whenever sourcePoint is, so the glow scales to the item the source
            // came from.
            stampBitmap = createGlowBitmap(stampRadius / targetItem.getScale());
        }

        notifyBoundsChanged(null);
    }

    public void setGradientRatio(float ratio) {
        // Changing the ratio drops any picked source and stroke, so the next pick builds its glow
        // with the new ratio.
        resetState();

        gradientRatio = ratio;

        int[] shaderColors = new int[] {
                0x99f25c10,
                0x00000000
        };

        float[] shaderPositions = new float[] {
                gradientRatio,
                1
        };

        // The orange preview stays solid out to the ratio and fades to transparent at the stamp
        // radius.
        hoverGradient = new RadialGradient(centerX, centerY, stampRadius,
                shaderColors, shaderPositions, Shader.TileMode.CLAMP);

        notifyBoundsChanged(null);

        // When the cursor is not hovering, the preview is cleared after 500 ms, as in setHovering.
        if (!hovering) {
            handler.removeMessages(0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hoverGradient = null;
                    notifyBoundsChanged(null);
                }
            }, 500);
        }
    }

    /**
     * It is 0 until setGradientRatio is first called.
     */
    public float getGradientRatio() {
        return gradientRatio;
    }
}
