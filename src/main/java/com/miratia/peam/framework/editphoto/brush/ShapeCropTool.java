/*
 * Shows a rectangular or oval crop frame with a done button at the cursor, and crops the focused
 * photo along that shape. hitHandle turns a touch into a code kept in activeHandle: 0 for nothing,
 * 1 to 4 for corners, 5 to 8 for edges, 9 for the frame body and 10 for the done button.
 * onTouchDown stores the code and the touch point, and onTouchMove passes each new point to
 * dragTo, which moves the matching edges by the offset from the previous point, keeps each side at
 * least minCropSize and carries the done button along. Releasing over the done button maps the
 * frame into item coordinates and sends an asynchronous RequestCropPath.
 */
package com.miratia.peam.framework.editphoto.brush;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.general.request.RequestCropPath;
import com.miratia.peam.framework.command.general.response.ResponseCrop;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;

public class ShapeCropTool extends BaseEditTool {
    /**
     * Done button area in canvas coordinates; dragTo keeps it fixed relative to the frame's
     * top-right corner.
     */
    private RectF handleRect;
    /**
     * The frame is set to a square here; dragTo resizes it and keeps each side at least
     * minCropSize.
     */
    private RectF cropRect;
    private StateListDrawable doneIcon;
    private int activeHandle;   // 当前活跃的手柄类型: 0 表示未有手柄被点击, 10 表示确认按钮
    private float lastX, lastY; // 上一次触摸点坐标, 用于拖动时偏移边框以及边框调整的计算

    public ShapeCropTool(Context context, boolean rectangle, Callback callback, float centerX, float centerY) {
        super(rectangle ? CursorType.CURSOR_TYPE_CROP_SHAPE_RECT : CursorType.CURSOR_TYPE_CROP_SHAPE_OVAL,
                context, callback, centerX, centerY);
        activeHandle = 0;
        handleRect = new RectF();
        cropRect = new RectF();
        // The drawable is expected to be a state selector, because draw switches its pressed
        // state.
        doneIcon = (StateListDrawable) context.getDrawable(R.drawable.selector_ic_done);
        // The frame starts as a square with side 2*initialCropHalfSize centered on the cursor. For
        // example, initialCropHalfSize 100 at (300,400) gives (200,300)-(400,500). The done button
        // is a doneButtonSize square, right-aligned with the frame and raised half its size above
        // the top.
        float halfSize = initialCropHalfSize;
        float left = this.centerX - halfSize;
        float top = this.centerY - halfSize;
        float right = this.centerX + halfSize;
        float bottom = this.centerY + halfSize;
        // 设置确认图标按钮区域
        float handleSize = doneButtonSize;
        float offset = handleSize / 2;
        handleRect.set(right - handleSize, top - handleSize - offset, right, top - offset);
        // 设置裁剪边框区域
        cropRect.set(left, top, right, bottom);
    }

    /**
     * The done button is tested first, so it wins over the frame where they overlap. Each area is
     * padded by touchRadius, so a touch up to that distance outside the frame still counts as a
     * hit.
     */
    private int hitHandle(float x, float y) {
        // 设置一个触摸半径, 只要手指在边框半径内就认为有效
        float radius = touchRadius;
        // 检查是否点击到了确认按钮
        if (handleRect.left < handleRect.right && handleRect.top < handleRect.bottom) {
            if (x >= handleRect.left - radius && x < handleRect.right + radius) {
                if (y >= handleRect.top - radius && y < handleRect.bottom + radius) {
                    return 10;
                }
            }
        }
        // 未点击到确定按钮则继续判断点击区域是否在边框内
        if (cropRect.left < cropRect.right && cropRect.top < cropRect.bottom) {
            // 判断点击区域是否在边框内部
            if (x < cropRect.left - radius || x >= cropRect.right + radius) {
                return 0;
            }
            if (y < cropRect.top - radius || y >= cropRect.bottom + radius) {
                return 0;
            }
        } else {
            // 有可能宽高负数等不符合规范的数据导致裁剪区域没有大小, 则直接返回 0
            return 0;
        }
        // 检查是否点击了四个角的任意角落, 通过检查逻辑可知检查顺序代表着优先级, 即前面的检查项优先
        if (x >= cropRect.left - radius && x < cropRect.left + radius) {
            if (y >= cropRect.top - radius && y < cropRect.top + radius) {
                return 1;   // 左上角
            }
        }
        if (x >= cropRect.right - radius && x < cropRect.right + radius) {
            if (y >= cropRect.top - radius && y < cropRect.top + radius) {
                return 2;   // 右上角
            }
            if (y >= cropRect.bottom - radius && y < cropRect.bottom + radius) {
                return 4;   // 右下角
            }
        }
        if (x >= cropRect.left - radius && x < cropRect.left + radius) {
            if (y >= cropRect.bottom - radius && y < cropRect.bottom + radius) {
                return 3;   // 左下角
            }
        }
        // 上述检查都未命中后, 再检查是否拖动四个边缘区域
        if (cropRect.left > x - radius && cropRect.left < x + radius) {
            return 7; // 边框调整手柄
        }
        if (cropRect.right > x - radius && cropRect.right < x + radius) {
            return 8;    // 边框调整手柄
        }
        if (cropRect.top > y - radius && cropRect.top < y + radius) {
            return 5;   // 边框调整手柄
        }
        if (cropRect.bottom > y - radius && cropRect.bottom < y + radius) {
            return 6; // 边框调整手柄
        }
        // 都没有的话, 判定为拖动整个边框区域
        return 9;
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // The frame is recentered on the new point with its size kept; here the button sits
        // strokeWidth above the top edge, not half a button as in the constructor.
        centerX = x;
        centerY = y;
        // 以 x, y 作为裁剪边框的中心点, 并设置边框坐标
        float halfWidth = cropRect.width() / 2;
        float halfHeight = cropRect.height() / 2;
        float left = centerX - halfWidth;
        float top = centerY - halfHeight;
        float right = centerX + halfWidth;
        float bottom = centerY + halfHeight;
        // 设置确认图标按钮区域
        float handleSize = doneButtonSize;
        handleRect.set(right - handleSize, top - handleSize - strokeWidth, right, top - strokeWidth);
        // 设置裁剪边框区域
        cropRect.set(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        // Oval mode draws a blurred halo along the oval, then a thin bounding rectangle, then the
        // oval line at strokeWidth.
        if (cursorType == CursorType.CURSOR_TYPE_CROP_SHAPE_OVAL) {
            // 绘制椭圆形裁剪框
            paint.setColor(-893936);
            paint.setStrokeWidth(blurRadius * 2);
            paint.setMaskFilter(blurRadius > 0 ? new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL) : null);
            canvas.drawOval(cropRect, paint);
            paint.setMaskFilter(null);
            // 绘制外接矩形边框线
            paint.setColor(-2484993);
            paint.setStrokeWidth(lineWidth);
            canvas.drawRect(cropRect, paint);
            // 再绘制椭圆线条
            paint.setStrokeWidth(strokeWidth);
            canvas.drawOval(cropRect, paint);
        } else {
            // 绘制矩形裁剪框
            paint.setColor(-893936);
            paint.setStrokeWidth(blurRadius * 2);
            paint.setMaskFilter(blurRadius > 0 ? new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL) : null);
            canvas.drawRect(cropRect, paint);
            paint.setMaskFilter(null);
            // 绘制边框线
            paint.setColor(-2484993);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRect(cropRect, paint);
        }
        // 绘制边框调整手柄(只绘制焦点, 不绘制区域)
        paint.setStrokeWidth(touchRadius);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        // Eight square dots, touchRadius wide, mark the four corners and four edge midpoints.
        canvas.drawPoint(cropRect.left, cropRect.top, paint);
        canvas.drawPoint(cropRect.left + cropRect.width() / 2, cropRect.top, paint);
        canvas.drawPoint(cropRect.right, cropRect.top, paint);
        canvas.drawPoint(cropRect.right, cropRect.top + cropRect.height() / 2, paint);
        canvas.drawPoint(cropRect.right, cropRect.bottom, paint);
        canvas.drawPoint(cropRect.right - cropRect.width() / 2, cropRect.bottom, paint);
        canvas.drawPoint(cropRect.left, cropRect.bottom, paint);
        canvas.drawPoint(cropRect.left, cropRect.bottom - cropRect.height() / 2, paint);
        // 绘制确认按钮
        paint.setStrokeWidth(strokeWidth);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-855638017);
        canvas.drawRect(handleRect, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The border color and the icon state follow activeHandle == 10, so the button looks
        // pressed while it is held.
        paint.setColor(activeHandle == 10 ? -13092808 : -7960954);
        canvas.drawRect(handleRect, paint);
        doneIcon.setBounds((int) handleRect.left, (int) handleRect.top,
                (int) handleRect.right, (int) handleRect.bottom);
        doneIcon.setState(new int[]{activeHandle == 10 ?
                android.R.attr.state_pressed : android.R.attr.state_empty});
        doneIcon.draw(canvas);
    }

    @Override
    protected void dragTo(float x, float y) {
        super.dragTo(x, y);
        // 计算当前拖动点相对于上一点的偏移量, 并更新上一点坐标为当前坐标, 用于下次偏移计算
        float offsetX = x - lastX;
        float offsetY = y - lastY;
        lastX = x;
        lastY = y;
        // 记录右上角坐标, 用于同步移动确认按钮
        float fixedX = cropRect.right;
        float fixedY = cropRect.top;
        // 使用偏移量改变相应的边框坐标
        switch (activeHandle) {
            case 1:
                cropRect.left += offsetX;
                cropRect.top += offsetY;
                // Clamping keeps the side at least minCropSize: with right 400 and minCropSize 50,
                // dragging left to 380 puts it back at 350.
                if (cropRect.left > cropRect.right - minCropSize) {
                    cropRect.left = cropRect.right - minCropSize;
                }
                if (cropRect.top > cropRect.bottom - minCropSize) {
                    cropRect.top = cropRect.bottom - minCropSize;
                }
                break;

            case 2:
                cropRect.right += offsetX;
                cropRect.top += offsetY;
                if (cropRect.right < cropRect.left + minCropSize) {
                    cropRect.right = cropRect.left + minCropSize;
                }
                if (cropRect.top > cropRect.bottom - minCropSize) {
                    cropRect.top = cropRect.bottom - minCropSize;
                }
                break;

            case 3:
                cropRect.left += offsetX;
                cropRect.bottom += offsetY;
                if (cropRect.left > cropRect.right - minCropSize) {
                    cropRect.left = cropRect.right - minCropSize;
                }
                if (cropRect.bottom < cropRect.top + minCropSize) {
                    cropRect.bottom = cropRect.top + minCropSize;
                }
                break;

            case 4:
                cropRect.right += offsetX;
                cropRect.bottom += offsetY;
                if (cropRect.right < cropRect.left + minCropSize) {
                    cropRect.right = cropRect.left + minCropSize;
                }
                if (cropRect.bottom < cropRect.top + minCropSize) {
                    cropRect.bottom = cropRect.top + minCropSize;
                }
                break;

            case 5:
                cropRect.top += offsetY;
                if (cropRect.top > cropRect.bottom - minCropSize) {
                    cropRect.top = cropRect.bottom - minCropSize;
                }
                break;

            case 6:
                cropRect.bottom += offsetY;
                if (cropRect.bottom < cropRect.top + minCropSize) {
                    cropRect.bottom = cropRect.top + minCropSize;
                }
                break;

            case 9:
                // Dragging the body moves the whole frame without changing its size, so no clamp
                // is needed.
                cropRect.offset(offsetX, offsetY);
                break;

            case 7:
                cropRect.left += offsetX;
                if (cropRect.left > cropRect.right - minCropSize) {
                    cropRect.left = cropRect.right - minCropSize;
                }
                break;

            case 8:
                cropRect.right += offsetX;
                if (cropRect.right < cropRect.left + minCropSize) {
                    cropRect.right = cropRect.left + minCropSize;
                }
                break;
        }
        // 根据右上角坐标变化, 同步移动确认按钮的位置
        handleRect.offset(cropRect.right - fixedX, cropRect.top - fixedY);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        // lastX/lastY are seeded here so the first move's offset is measured from the press point.
        activeHandle = hitHandle(x, y);
        if (activeHandle != 0) {
            lastX = x;
            lastY = y;
            notifyBoundsChanged(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        // Codes 1 to 9 drag the frame; the done button consumes moves without changing anything,
        // and code 0 returns false.
        if (activeHandle > 0 && activeHandle < 10) {
            dragTo(x, y);
            notifyBoundsChanged(null);
            return true;
        }
        return activeHandle == 10;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        switch (activeHandle) {
            case 10:
                // 松开时仍在可点击区域内: 裁剪照片
                if (hitHandle(x, y) != 0) {
                    AbstractDrawingItem item;
                    item = getFocusedItem();
                    if (item == null) {
                        showNoItemSelected();
                    } else if (item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
                        if (cropRect != null) {
                            Path path = new Path();
                            // The shape is built in canvas coordinates and then transformed by the
                            // item's converted matrix into the photo's own space.
                            if (cursorType == CursorType.CURSOR_TYPE_CROP_SHAPE_OVAL) {
                                path.addOval(cropRect, Path.Direction.CW);
                            } else {
                                path.addRect(cropRect, Path.Direction.CW);
                            }
                            path.transform(item.getConvertedMatrix());
                            RequestCropPath req = new RequestCropPath(context, new IRequestListener() {
                                @Override
                                public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID id,
                                                      int errorCode, String errorMsg) {
                                    hideProgress();
                                    if (errorCode == -2) {
                                        showOutsidePhotoWarning();
                                    }
                                    return true;
                                }

                                @Override
                                public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID id,
                                                      AbstractResponse response) {
                                    hideProgress();
                                    // As in the pen tool, the bitmap is recycled and the crop's
                                    // top-left is mapped into canvas coordinates before
                                    // notifyCropImage gets it with the item's current scale and
                                    // angle.
                                    if (response != null) {
                                        RequestCropPath cropRequest = (RequestCropPath) request;
                                        AbstractDrawingItem item;
                                        item = cropRequest.getDrawingItem();
                                        ResponseCrop res = (ResponseCrop) response;
                                        res.getCroppedBitmap().recycle();
                                        RectF rectF = res.getCropBounds();
                                        float preScale, preAngle;
                                        preScale = item.getScale();
                                        preAngle = item.getAngle();
                                        float[] corners = new float[]{rectF.left, rectF.top};
                                        new Matrix(item.getDrawingMatrix()).mapPoints(corners);
                                        notifyCropImage(res.getCropImagePath(),
                                                preScale, preAngle, 0, 0, corners[0], corners[1]);
                                    }
                                }
                            });
                            req.setDrawingItem(item);
                            // The blur radius travels with the path so the crop edge gets the
                            // softness shown in draw.
                            req.setCropPath(path, blurRadius);
                            req.setFileNamePrefix("crop_shape_");
                            req.execute();
                            showProgress();
                        }
                    } else {
                        showUnsupportedItemWarning();
                    }
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                break;

            default:
                // No grab is active: the release is not consumed and nothing is redrawn.
                return false;
        }
        // After any grab the code is reset to 0, the view is redrawn and the release is reported
        // as consumed.
        boolean changed = activeHandle != 0;
        activeHandle = 0;
        notifyBoundsChanged(null);
        return changed;
    }

    @Override
    public boolean reset() {
        // Drops an in-progress grab and redraws; returns true only if there was one.
        if (activeHandle != 0) {
            activeHandle = 0;
            notifyBoundsChanged(null);
            return true;
        }
        return false;
    }

}
