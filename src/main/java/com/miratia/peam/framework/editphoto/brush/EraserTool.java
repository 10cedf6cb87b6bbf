/*
 * Erasing tool that shows a cursor circle with three handles around it and removes pixels from the
 * focused photo item. A touch down on a handle picks the gesture, and later move and up calls act
 * on whichever handle still has its pressed flag set. In ERASER1 mode the tool builds a bezier
 * path from the cursor centre and erases along it, then stores the stroke as an EraseHistoryItem.
 * In every other mode it stamps a soft square mask bitmap at each point and tracks the union of
 * the stamped areas. At the end of that stroke, an asynchronous crop request saves that area and
 * pushes a BitmapHistory. Each point is converted into the item's own coordinates before erasing.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.miratia.peam.framework.editphoto.drawingitem.SavedPath;
import com.miratia.peam.framework.editphoto.history.BitmapHistory;
import com.miratia.peam.framework.editphoto.history.EraseHistoryItem;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;

import java.util.ArrayList;

public class EraserTool extends BaseEditTool {

    /**
     * Only ERASER1 is tested by name, so ERASER2 and ERASER3 both take the mask-stamping branch.
     */
    public static enum EraseMode{
        ERASER1,
        ERASER2,
        ERASER3
    }

    private EraseMode eraseMode = EraseMode.ERASER1;
    private final Paint erasePaint = new Paint();
    private final SavedPath savedPath;
    /**
     * Union of the rectangles returned by each mask stamp in the current stroke; created on the
     * first mask stroke and emptied at every touch down.
     */
    private RectF strokeDirtyRect;
    private Bitmap maskBitmap;
    /**
     * Radius in screen pixels; it is divided by the item scale wherever item pixels are needed.
     */
    private float eraseRadius;

    public EraserTool(Context context, Callback callback, float x, float y) {
        super(CursorType.CURSOR_TYPE_MANUAL, context, callback, x, y);
        // Configured so anything stroked with it clears the destination to transparent, with round
        // caps and joins.
        erasePaint.setAntiAlias(true);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        eraseRadius = crossSize;
        savedPath = new SavedPath();
        // Handle types: 0 drags the cursor, 1 erases, 2 rotates
        handles = new ArrayList<>();
        // List order fixes both the hit-test priority and the drawing angle: rotate at startAngle,
        // move 45 degrees further, brush 90 degrees further.
        handles.add(new Handle(HANDLE_TYPE_ROTATE));
        handles.add(new Handle(HANDLE_TYPE_MOVE));
        handles.add(new Handle(HANDLE_TYPE_BRUSH));
    }

    /**
     * Builds a square mask whose side is the erase diameter in the item's own pixels, at least 1.
     * For example, radius 40 at scale 2 gives 40x40. Any previous mask is recycled first. Returns
     * false after reporting an OutOfMemoryError, leaving maskBitmap unusable for this stroke.
     */
    private boolean prepareMask(float scale) {
        try {
            // Radius 25 at scale 0.5 gives 100; radius 1 at scale 4 truncates to 0 and is raised
            // to 1, because createBitmap rejects a zero size.
            int size = Math.max(1, (int) ((eraseRadius * 2) / scale));
            // The previous stroke's mask is normally already recycled and nulled at touch up, so
            // this only catches a mask left by an unfinished stroke.
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
            }
            maskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskBitmap);
            Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            RectF rect = new RectF(0, 0, size, size);
            maskPaint.setColor(Color.BLACK);
            // An opaque black square is the starting point that the blur resource then carves.
            maskCanvas.drawRect(rect, maskPaint);

            // DST_IN keeps the black only in proportion to the source alpha, and alpha 60 scales
            // that by 60/255, so each stamp erases only partly.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Bitmap blurMask = BitmapFileUtils.decodeSampledResource(context.getResources(), R.drawable.blur_mask, size, size);
            maskPaint.setAlpha(60);
            maskCanvas.drawBitmap(blurMask, null, rect, maskPaint);

            // The resource's pixels are already drawn into the mask, so its own bitmap can be
            // freed at once.
            blurMask.recycle();
            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_edit_photo);
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffda14ff);
        canvas.drawCircle(centerX, centerY, eraseRadius, paint);

        // Handles sit just outside the larger of the erase circle and the cross; eraseRadius 50,
        // crossSize 30 and handleRadius 20 give 50 + 34 = 84.
        final double distance = eraseRadius > crossSize ? eraseRadius + handleRadius * 1.7f : crossSize + handleRadius * 1.7f;
        double angle = startAngle;
        Handle eraserHandle = findHandle(HANDLE_TYPE_BRUSH);
        // While the brush is held, the other handles are drawn almost transparent (alpha 0x33
        // instead of 0xcc).
        boolean pressed = (eraserHandle != null && eraserHandle.pressed);
        for (Handle handle : handles) {
            final float hx = (float) (Math.cos(angle) * distance + centerX);
            final float hy = (float) (Math.sin(angle) * distance + centerY);
            // Draw handle background circle
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(
                    handle.type != HANDLE_TYPE_BRUSH && pressed ? 0x33ffffff : 0xccffffff);
            canvas.drawCircle(hx, hy, handleRadius, paint);
            // Draw handle outline
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(handle.pressed ? 0xff383838 : 0xff868686);
            canvas.drawCircle(hx, hy, handleRadius, paint);
            handle.draw(hx, hy, canvas);
            // Three handles stepped by a quarter pi span a right angle clockwise from startAngle.
            angle += Math.PI / 4.0f;
        }
    }

    public void setEraseMode(EraseMode eraseMode){
        this.eraseMode = eraseMode;
    }
    public void setEraseRadius(float radius) {
        eraseRadius = radius;
        // Values below 1, for example 0.4, become 1, so the mask size and the history radius never
        // reach zero.
        if (eraseRadius < 1) {
            eraseRadius = 1;
        }
        notifyBoundsChanged(null);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        // The first handle that is hit wins and consumes the event; if none is hit, false is
        // returned so the touch can go elsewhere.
        for (Handle handle : handles) {
            if (handle.hitTest(x, y)) {
                handle.pressed = true;
                switch (handle.type) {
                    case HANDLE_TYPE_MOVE:
                        notifyBoundsChanged(null);
                        return true;
                    case HANDLE_TYPE_ROTATE:
                        notifyBoundsChanged(null);
                        return true;
                    case HANDLE_TYPE_BRUSH:
                        AbstractDrawingItem item = getFocusedItem();
                        if (item != null) {
                            if(item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO){
                                PointF point = new PointF(centerX, centerY);
                                item.convertRelativeCoordinate(point);
                                // In path mode the first point opens the curve and is erased at
                                // once, so a tap without movement still leaves a mark.
                                if(eraseMode == EraseMode.ERASER1){
                                    savedPath.beginBezierCurves(point.x, point.y);
                                    item.erase(savedPath, eraseRadius,false,false);
                                }else{
                                    // The mask is rebuilt for every stroke from the item's current
                                    // scale, so a zoom change between strokes keeps the on-screen
                                    // size right.
                                    if (prepareMask(item.getScale())) {
                                        if (strokeDirtyRect == null) {
                                            strokeDirtyRect = new RectF();
                                        }
                                        // Emptied rather than reallocated; RectF.union on an empty
                                        // rectangle adopts the other rectangle, so the first stamp
                                        // sets the bounds instead of stretching them to the
                                        // origin.
                                        strokeDirtyRect.set(0, 0, 0, 0);
                                        RectF dirtyRect = item.erase(maskBitmap, point.x, point.y, eraseRadius);
                                        if (dirtyRect != null) {
                                            strokeDirtyRect.union(dirtyRect);
                                        }
                                    }
                                }
                            }else{
                                // Only photo items can be erased; other item types just get a
                                // warning, and the handle stays pressed.
                                showUnsupportedItemWarning();
                            }
                        } else {
                            showNoItemSelected();
                        }
                        notifyBoundsChanged(null);
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        // Only the first pressed handle is served; the default branch still consumes the event.
        for (Handle handle : handles) {
            if (handle.pressed) {
                switch (handle.type) {
                    case HANDLE_TYPE_MOVE:
                        dragTo(x, y);
                        notifyBoundsChanged(null);
                        return true;
                    case HANDLE_TYPE_BRUSH:
                        AbstractDrawingItem item = getFocusedItem();
                        if (item != null && item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                            // The cursor is moved first, so the erase point is the new centre and
                            // not the raw touch position.
                            dragTo(x, y);
                            PointF point = new PointF(centerX, centerY);
                            item.convertRelativeCoordinate(point);
                            if(eraseMode == EraseMode.ERASER1){
                                savedPath.appendBezierCurves(point.x, point.y);
                                item.erase(savedPath, eraseRadius, false, false);
                            }else if (maskBitmap != null) {
                                RectF dirtyRect = item.erase(maskBitmap, point.x, point.y, eraseRadius);
                                if (dirtyRect != null) {
                                    strokeDirtyRect.union(dirtyRect);
                                }
                            }
                            notifyBoundsChanged(null);
                        }
                        // Returning true even without a photo item keeps the gesture, but the
                        // cursor does not move.
                        return true;
                    case HANDLE_TYPE_ROTATE:
                        // Rotation redraw is left to rotateTo; no bounds notification is sent
                        // here.
                        rotateTo(x, y);
                        return true;
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        for (Handle handle : handles) {
            if (handle.pressed) {
                // Cleared before the switch so that every return path ends the gesture.
                handle.pressed = false;
                switch (handle.type) {
                    case HANDLE_TYPE_MOVE:
                        notifyBoundsChanged(null);
                        return true;
                    case HANDLE_TYPE_ROTATE:
                        notifyBoundsChanged(null);
                        return true;
                    case HANDLE_TYPE_BRUSH:
                        AbstractDrawingItem item = getFocusedItem();
                        if (item != null && item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                            dragTo(x, y);
                            PointF point = new PointF(centerX, centerY);
                            item.convertRelativeCoordinate(point);
                            /** 判断是否无效操作 */
                            if(eraseMode == EraseMode.ERASER1){
                                savedPath.completeBezierCurves(point.x, point.y);
                                if (item.erase(savedPath,eraseRadius, false, true)) { //直接执行Draw操作判断是否在图片范围之外，如果无效，不加入栈
                                    // The radius is stored in item pixels; screen radius 30 at
                                    // scale 1.5 is saved as 20.
                                    item.pushItemToStack(new EraseHistoryItem(item,savedPath,eraseRadius/ item.getScale()));
                                } else {
                                    showOutsidePhotoWarning();
                                }
                                // The path is cleared whether or not the stroke counted, ready for
                                // the next touch down.
                                savedPath.reset();
                            }else{
                                if (maskBitmap != null) {
                                    RectF dirtyRect = item.erase(maskBitmap, point.x, point.y, eraseRadius);
                                    if (dirtyRect != null) {
                                        strokeDirtyRect.union(dirtyRect);
                                    }

                                    maskBitmap.recycle();
                                    // Nulling the mask makes later move events skip the mask
                                    // branch until a new stroke prepares one.
                                    maskBitmap = null;

                                    RectF bounds = item.getOriginRectangleArea();
                                    // A stroke whose stamps never overlap the item's original area
                                    // produces no crop request and no history entry.
                                    if (RectF.intersects(bounds, strokeDirtyRect)) {
                                        RequestCropRectF request = new RequestCropRectF(context, new IRequestListener() {

                                            @Override
                                            public boolean onFail(AbstractRequest abstractRequest, RequestDefinition.REQUEST_ID id, int errCode, String msg) {
                                                hideProgress();
                                                return true;
                                            }

                                            @Override
                                            public void onSuccess(AbstractRequest abstractRequest, RequestDefinition.REQUEST_ID id, AbstractResponse abstractResponse) {
                                                hideProgress();
                                                if(abstractResponse!=null){
                                                    // The item is read back from the request, which
                                                    // carries the item set just below.
                                                    AbstractDrawingItem drawingItem = ((RequestCropRectF) abstractRequest).getDrawingItem();
                                                    ResponseCrop response = (ResponseCrop) abstractResponse;
                                                    String imageFilePath = response.getCropImagePath();
                                                    RectF cropBounds = response.getCropBounds();
                                                    // The saved crop file and its bounds become an
                                                    // undoable bitmap state of the item.
                                                    drawingItem.pushItemToStack(new BitmapHistory(drawingItem,imageFilePath,cropBounds.left,cropBounds.top,cropBounds.right,cropBounds.bottom,true));
                                                }
                                            }
                                        });
                                        // The accumulated stroke area is written to a file with
                                        // the given prefix; passing false to setCropInTemp means
                                        // it is not kept in temporary storage.
                                        request.setCropArea(strokeDirtyRect);
                                        request.setDrawingItem(item);
                                        request.setCropInTemp(false);
                                        request.setFileNamePrefix("eraser_");
                                        request.execute();
                                        // The progress indicator stays up until either callback
                                        // hides it.
                                        showProgress();
                                    } else {
                                        showOutsidePhotoWarning();
                                    }
                                }
                            }
                        }
                        notifyBoundsChanged(null);
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean reset() {
        // Abandons any gesture in progress: pressed flags, the open path and the mask are all
        // cleared. strokeDirtyRect is left as is, because the next touch down empties it.
        if (handles != null) {
            for (Handle handle : handles) {
                handle.pressed = false;
            }
        }
        if (savedPath != null) {
            savedPath.reset();
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        notifyBoundsChanged(null);
        return true;
    }

    public float getEraseRadius() {
        return eraseRadius;
    }
}
