/*
 * Keeps a photo layer as two same-size mutable bitmaps, an editing bitmap and an org bitmap, which
 * most committed strokes, erases, bitmap draws and colour fills change together. A temporary
 * bitmap holds strokes in progress and stamp work. init decodes the file and builds the draw
 * matrix that maps bitmap pixels to the screen. Stroke widths and brush sizes are divided by
 * mRealScale, except on replay, to get bitmap pixels. Erase flood fills keep an OpenCV mask of the
 * latest fill so its tolerance can be changed later, and older masks are merged into one full-size
 * mask. While the crop pen tool is the current cursor, undo and redo move pen elements between two
 * stacks instead of using the inherited history.
 */
package com.miratia.peam.framework.editphoto.drawingitem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.miratia.peam.framework.editphoto.brush.BaseEditTool;
import com.miratia.peam.framework.editphoto.brush.BaseEditTool.CursorType;
import com.miratia.peam.framework.editphoto.history.FloodFillHistoryItem;
import com.miratia.peam.framework.editphoto.history.HistoryItem;
import com.miratia.peam.framework.utils.LogUtils;
import com.miratia.peam.framework.utils.OpenCVUtils;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class DrawingItemPhoto extends AbstractDrawingItem {
	private static final long serialVersionUID = -3432548525235244482L;
	/**
	 * Colour of the pen tool curve and handle lines, and of any anchor or control point that is
	 * not pressed.
	 */
	private static final int PEN_TOOL_NOR_COLOR = -893936;
	
	/**
	 * Bitmaps, masks, paints and the random source are transient, so they are not serialized and
	 * init rebuilds the bitmaps from sourcePath. The two pen tool stacks are not transient.
	 */
	private transient Bitmap mEditingPhotoBitmap;//编辑中的图片
	private transient Bitmap mOrgPhotoBitmap;//原始图片
	private transient Bitmap mTempPhotoBitmap;//戳补工具等的临时结果图片
	private transient Mat mMaskMat;//漫水填充的蒙版
	private transient Mat mPrevMaskMat;//上次漫水填充的蒙版
	/**
	 * Bound of mPrevMaskMat inside the full photo. It is passed to OpenCVUtils.floodFill with each
	 * erase fill, read as the submat area when that mask is merged into mMaskMat, and mirrored by
	 * flip.
	 */
	private transient Rect mPrevMaskBound;
	/**
	 * Created on the first brush stroke and used to give each brush dab a random rotation.
	 */
	private transient Random mRandom;
	/**
	 * Built once in init with CLEAR mode and round caps and joins; the path erase sets its stroke
	 * width on each call.
	 */
	private transient Paint mEraserPaint;
	/**
	 * Open elements are moved by transform and flip. Undo pops from this stack onto
	 * mBackUpPenToolElementList, and redo moves them back.
	 */
	private Stack<PenToolElement> mPenToolElementList;//钢笔工具的结果对象列表
	private Stack<PenToolElement> mBackUpPenToolElementList;//钢笔工具的结果对象列表(back up list)
	
	/**
	 * Passes the photo type to the base class, then does all setup in init, which decodes
	 * sourcePath and, on the first call, builds the draw matrix.
	 */
	public DrawingItemPhoto (String sourcePath, int width, int height,
                             float realScale, float lastRotate, float pivotX, float pivotY, float offsetX, float offsetY) {
        super(DRAWING_ITEM_TYPE_PHOTO);
        init(sourcePath, width, height, realScale, lastRotate, pivotX, pivotY, offsetX, offsetY);
    }
	
	/**
	 * Allocates the temporary bitmap lazily at the photo's full pixel size and config, so it lines
	 * up one to one with the editing bitmap and can be drawn with the same matrix. It needs
	 * mEditingPhotoBitmap to be set.
	 */
	private void createTempBitmap() {
        if(mTempPhotoBitmap == null) {
            mTempPhotoBitmap = Bitmap.createBitmap((int)mOriginalWidth, (int)mOriginalHeight, mEditingPhotoBitmap.getConfig());
        }
    }
	
    /**
     * Frees the temporary bitmap and nulls the field, so the null checks elsewhere treat it as
     * absent and createTempBitmap makes a new one next time.
     */
    private void recycleTempBitmap() {
        if(mTempPhotoBitmap != null) {
            mTempPhotoBitmap.recycle();
            mTempPhotoBitmap = null;
        }
    }
    
    /*
     * 删除钢笔工具Back up列表
     */
    public boolean clearBackUpPenToolElementList() {
    	if(mBackUpPenToolElementList != null && !mBackUpPenToolElementList.isEmpty()) {
    		mBackUpPenToolElementList.clear();
    		return true;
    	}
    	return false;
    }
    
    /*
     * 清除临时图片的位图
     */
    public void clearTempPhotoBitmap() {
    	if(mTempPhotoBitmap != null) {
    		new Canvas(mTempPhotoBitmap).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
    }
    
    /*
     * 从图片中裁剪出图形
     */
    @Override
    public Bitmap crop(Path path, RectF boundRectF, boolean isTempPhoto, float blurRadius) {
        return OpenCVUtils.cropPath(isTempPhoto ? mTempPhotoBitmap : mEditingPhotoBitmap, path, boundRectF, blurRadius);
    }
        
    /*
     * 在画板上画位图并在历史列表中增加绘制历史(Bitmap)
     */
    @Override
    public void drawBitmap(Bitmap bitmap, RectF rect, boolean isDrawOnTempBitmap, boolean isEraseRect) {
        Canvas photoCanvas = new Canvas(mEditingPhotoBitmap);
        Canvas orgPhotoCanvas = new Canvas(mOrgPhotoBitmap);
        if (isEraseRect) {
            // mPaint's style stays FILL after this method; drawPath and drawPenToolElements set
            // their own style before use.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            photoCanvas.drawRect(rect, mPaint);
            orgPhotoCanvas.drawRect(rect, mPaint);
            // The Xfermode must be reset before the bitmap is drawn, otherwise the bitmap itself
            // would erase pixels instead of painting them.
            mPaint.setXfermode(null);
        }

        photoCanvas.drawBitmap(bitmap, null, rect, mPaint);
        orgPhotoCanvas.drawBitmap(bitmap, null, rect, mPaint);
        if(isDrawOnTempBitmap) {
            recycleTempBitmap();
        }
    }
    
    /*
     * 在画板上画位图并在历史列表中增加绘制历史(Brush)
     */
    @Override
    public boolean drawBitmap(Bitmap brush, float[] brushPath, SavedPath savedPath) {
        if(brush == null || brushPath == null) {
            return false;
        }
        if(savedPath == null) {
            return false;
        }
        RectF boundBox = new RectF();
        savedPath.computeBounds(boundBox, true);
        
        // Widening by half the brush width keeps dabs whose centre lies just outside the photo but
        // whose edge overlaps it. Example: a 40 px brush on a 1000x800 photo accepts bounds
        // reaching -20..1020 by -20..820.
        float limitHalfSize = brush.getWidth() / 2.0f;
        if(!boundBox.intersects(0 - limitHalfSize, 0 - limitHalfSize, mOriginalWidth + limitHalfSize, mOriginalHeight + limitHalfSize)) {
            return false;
        }
        
        // A path with fewer than two values draws nothing, but having passed the bounds test it
        // still returns true.
        if(brushPath.length >= 2) {
            if(mRandom == null) {
                mRandom = new Random();
            }
            createTempBitmap();
            Canvas photoCanvas = new Canvas(mTempPhotoBitmap);
            Matrix matrix = new Matrix();
            float brushHalfWidth = brush.getWidth() / 2.0f;
            for(int i = 0; i < brushPath.length; i += 2) {
                // Each dab is scaled by 1/mRealScale about the brush centre, turned by a random
                // whole angle from 0 to 359 degrees about that centre, then moved so its centre
                // lands on the point. Example: a 40 px brush at scale 0.5 becomes 80 px wide and
                // spans x-40..x+40 around point x.
                matrix.reset();
                matrix.postScale(1.0f / mRealScale, 1.0f / mRealScale, brushHalfWidth, brushHalfWidth);
                matrix.postRotate(mRandom.nextInt(360), brushHalfWidth, brushHalfWidth);
                matrix.postTranslate(brushPath[i] - brushHalfWidth, brushPath[i + 1] - brushHalfWidth);
                photoCanvas.drawBitmap(brush, matrix, mPaint);
            }
        }
        return true;
    }
    
    /*
     * 绘制图形
     */
    @Override
    public void drawContents(Canvas canvas) {
    	if(mEditingPhotoBitmap == null || mDrawMatrix == null || mPaint == null) {//为null时直接返回
    		return;
    	}
    	
    	BaseEditTool currentCursor = mOnActoinDrawingItemListener != null ? mOnActoinDrawingItemListener.getCurrentCursor() : null;
		CursorType cursorType = currentCursor != null ? currentCursor.getCursorType() : CursorType.CURSOR_TYPE_NONE;
		switch(cursorType) {
			// While stamping, the temporary bitmap holds a full copy of the editing bitmap plus
			// the stamps (see drawStamp), so it is drawn instead of the editing bitmap, not over
			// it.
			case CURSOR_TYPE_STAMP:
				//戳补工具下，有临时图片时显示临时图片，否则显示编辑中的图片
				Bitmap stampPhoto = mTempPhotoBitmap != null && !mTempPhotoBitmap.isRecycled() ? mTempPhotoBitmap : mEditingPhotoBitmap;
	    		canvas.drawBitmap(stampPhoto, mDrawMatrix, mPaint);
				break;
				
			case CURSOR_TYPE_MANUAL:
				//只显示编辑中的图片
				canvas.drawBitmap(mEditingPhotoBitmap, mDrawMatrix, mPaint);
				break;
				
    		default :{
    			//其他工具下，显示编辑中的图片，以及临时图片
        		canvas.drawBitmap(mEditingPhotoBitmap, mDrawMatrix, mPaint);
        		if(mTempPhotoBitmap == null || mTempPhotoBitmap.isRecycled()) {
        			return;
        		}
        		canvas.drawBitmap(mTempPhotoBitmap, mDrawMatrix, mPaint);
    			break;
    		}
		}
    }
    
    /*
     * 合成图时，把编辑中图片放在图层上显示
     */
    @Override
    public void drawForMerge(Canvas canvas, Matrix drawMatrix) {
        canvas.drawBitmap(mEditingPhotoBitmap, drawMatrix, mPaint);
    }
       
    /*
     * 在画板上画路径并在历史列表中增加绘制历史
     * isReplay: 为true时直接画在图片上，不使用临时图片
     */
    @Override
    public boolean drawPath(float[] pathValues, SavedPath path, int color, int alpha, float width, boolean useTemp, boolean isReplay) {
    	if (path == null)
			return false;

		RectF boundBox = new RectF();
		path.computeBounds(boundBox, true);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setColor(color);
		mPaint.setAlpha(alpha);
		// The width is doubled and, unless isReplay is set, divided by mRealScale to get bitmap
		// pixels. Example: width 5 at scale 0.5 gives a 20 px stroke.
		mPaint.setStrokeWidth(width * 2 / (isReplay ? 1.0f : mRealScale));

		// Half the stroke width is the margin. With a 20 px stroke, a path whose bounds reach -10
		// on either axis still counts as touching the photo.
		float limitHalfSize = mPaint.getStrokeWidth() / 2;
		if (!boundBox.intersects(0 - limitHalfSize, 0 - limitHalfSize, mOriginalWidth + limitHalfSize, mOriginalHeight + limitHalfSize)) {
			// Alpha is reset to 255 on both exits because mPaint is shared with the other drawing
			// methods. Colour, style, cap and width are left as set here.
			mPaint.setAlpha(255);
			return false;
		}
		Canvas photoCanvas = new Canvas(mEditingPhotoBitmap);
		Canvas orgPhotoCanvas = new Canvas(mOrgPhotoBitmap);
		if (isReplay) {
			photoCanvas.drawPath(path, mPaint);
			orgPhotoCanvas.drawPath(path, mPaint);
		} else {
			if (useTemp) {
				createTempBitmap();
				Canvas tempCanvas = new Canvas(mTempPhotoBitmap);
				// The temporary bitmap is cleared first, so each call shows only the path passed
				// in, not earlier ones.
				tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				tempCanvas.drawPath(path, mPaint);
			} else {
				long timeBegin = System.currentTimeMillis();
				recycleTempBitmap();
				photoCanvas.drawPath(path, mPaint);
				orgPhotoCanvas.drawPath(path, mPaint);
				LogUtils.logDebug("YYS", "draw path time : " + (System.currentTimeMillis() - timeBegin));
			}
		}
		mPaint.setAlpha(255);
		return true;
    }
    
    /*
     * 渲染钢笔工具元素
     */
    @Override
    public void drawPenToolElements(Canvas canvas) {
    	if(mOnActoinDrawingItemListener != null) {
        	BaseEditTool cropPenTool = mOnActoinDrawingItemListener.getCurrentCursor();
        	if(cropPenTool != null 
        			&& cropPenTool.getCursorType() == CursorType.CURSOR_TYPE_CROP_PEN_TOOL
        			&& mIsFocused && mPenToolElementList != null && mPenToolElementList.size() > 0) {
        		//先绘制线
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(PenToolElement.BEZIER_CURVE_WIDTH);
				mPaint.setColor(PEN_TOOL_NOR_COLOR);
				
				PenToolElement lastPenToolElement = null;
				Path bezierCurve = new Path();
				// Each call gets the previous element, the current one and the shared Path, so n
				// elements give n-1 calls.
				for (PenToolElement e : mPenToolElementList) {
					if (lastPenToolElement != null) {
						lastPenToolElement.getBezierPath(e, bezierCurve);
					}
					lastPenToolElement = e;
				}
				canvas.drawPath(bezierCurve, mPaint);
				mPaint.setStrokeWidth(PenToolElement.ANCHOR_LINE_WIDTH);
				mPaint.setColor(PEN_TOOL_NOR_COLOR);
				for (PenToolElement e : mPenToolElementList) {
					PenToolElement.PenToolPoint prevPoint = e.getPrevPoint();
					PenToolElement.PenToolPoint originalPoint = e.getAnchorPoint();
					PenToolElement.PenToolPoint nextPoint = e.getNextPoint();
					// 绘制锚点到控制点的连线
					if(prevPoint != null && originalPoint != null) {
						canvas.drawLine(prevPoint.x, prevPoint.y, originalPoint.x, originalPoint.y, mPaint);
					}
					if(originalPoint != null && nextPoint != null) {
						canvas.drawLine(originalPoint.x, originalPoint.y, nextPoint.x, nextPoint.y, mPaint);
					}
				}
				// Points are drawn as thick zero-length strokes ANCHOR_POINT_SIZE across: the
				// SQUARE cap makes an anchor a square and the ROUND cap makes a control point a
				// dot. Walking the list backwards draws earlier elements last, so they sit on top
				// where points overlap. A pressed point is drawn green.
				mPaint.setStrokeWidth(PenToolElement.ANCHOR_POINT_SIZE);
				for (int i = mPenToolElementList.size() - 1; i >= 0; i--) {
					PenToolElement e = mPenToolElementList.get(i);
					PenToolElement.PenToolPoint prevPoint = e.getPrevPoint();
					PenToolElement.PenToolPoint originalPoint = e.getAnchorPoint();
					PenToolElement.PenToolPoint nextPoint = e.getNextPoint();
					mPaint.setStrokeCap(Paint.Cap.SQUARE);
					if(originalPoint != null) {
						mPaint.setColor(originalPoint.isPressed ? Color.GREEN : PEN_TOOL_NOR_COLOR);
						canvas.drawPoint(originalPoint.x, originalPoint.y, mPaint);
					}
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					if(prevPoint != null) {
						mPaint.setColor(prevPoint.isPressed ? Color.GREEN : PEN_TOOL_NOR_COLOR);
						canvas.drawPoint(prevPoint.x, prevPoint.y, mPaint);
					}
					if(nextPoint != null) {
						mPaint.setColor(nextPoint.isPressed ? Color.GREEN : PEN_TOOL_NOR_COLOR);
						canvas.drawPoint(nextPoint.x, nextPoint.y, mPaint);
					}					
				}
    		}
		}
    }

    /*
     * 戳补工具
     */
    @Override
    public RectF drawStamp(Bitmap stampBitmap, float sourceAngle, int centerX,
            int centerY, int drawStartX, int drawStartY, float scale) {
        if(stampBitmap == null) {
            return null;
        }
        if(mTempPhotoBitmap == null || mTempPhotoBitmap.isRecycled()) {
            createTempBitmap();
            new Canvas(mTempPhotoBitmap).drawBitmap(mEditingPhotoBitmap, 0, 0, mPaint);
        }
        Canvas photoCanvas = new Canvas(mTempPhotoBitmap);
        Matrix matrix = new Matrix();
        // The post operations apply in order. The start offset is translated first, so it is also
        // scaled and rotated about the origin. centerX/centerY are applied last, as a plain
        // translation.
        matrix.postTranslate(drawStartX, drawStartY);
        matrix.postScale(scale, scale);
        // The stamp is turned by the difference between this item's angle and sourceAngle.
        matrix.postRotate(mAngle -  sourceAngle);
        matrix.postTranslate(centerX, centerY);
        photoCanvas.drawBitmap(stampBitmap, matrix, mPaint);
        // mapRect gives the axis-aligned box around the transformed stamp, so a rotated stamp
        // returns a box larger than the stamp itself.
        RectF stampRect = new RectF(0, 0, stampBitmap.getWidth(), stampBitmap.getHeight());
        matrix.mapRect(stampRect);
        return stampRect;
    }
    
    /*
     * 在画板上擦圆并在历史列表中增加绘制历史
     */
    @Override
    public RectF erase(Bitmap eraserBitmap, float left, float top,
            float radius) {
        if(eraserBitmap == null) {
            return null;
        }
        // The eraser size is converted to bitmap pixels, and (left, top) is treated as the centre.
        // Example: radius 30 at scale 0.5 gives size 60, and the returned rect is 120 px
        // wide.
        float size = radius / mRealScale;
        left = left - size;
        top = top - size;
        Canvas photoCanvas = new Canvas(mEditingPhotoBitmap);
        Canvas orgPhotoCanvas = new Canvas(mOrgPhotoBitmap);
        // The Xfermode is set only for these two draws and reset right after, because mPaint is
        // shared.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        photoCanvas.drawBitmap(eraserBitmap, left, top, mPaint); 
        orgPhotoCanvas.drawBitmap(eraserBitmap, left, top, mPaint);
        mPaint.setXfermode(null);
        LogUtils.logDebug("YYS", "eraes bitmap");
        
        // The returned rect assumes eraserBitmap is 2*size pixels wide; the bitmap is drawn at its
        // own size, not scaled to this rect.
        return new RectF(left, top, left + size * 2, top + size * 2);
    }
    
    /*
     * 在画板上擦路径并在历史列表中增加绘制历史
     * isReplay: 为true时直接擦除图片，不使用临时图片
     */
    @Override
    public boolean erase(SavedPath path, float eraseWidth, boolean isReplay, boolean isShape) {
        if(path == null) {
            return false;
        }
        if(path.isEmpty()) {
            return false;
        }
        RectF boundBox = new RectF();
        path.computeBounds(boundBox, true);

        // Same scaling as drawPath: eraseWidth 10 at scale 0.5 gives a 40 px stroke and a 20 px
        // margin; on replay it would be 20 px.
        mEraserPaint.setStrokeWidth(eraseWidth * 2 / (isReplay ? 1.0f : mRealScale));
        float limitHalfSize = mEraserPaint.getStrokeWidth() / 2;
        if(!boundBox.intersects(0 - limitHalfSize, 0 - limitHalfSize, mOriginalWidth + limitHalfSize, mOriginalHeight + limitHalfSize)) {
            return false;
        }
        Canvas photoCanvas = new Canvas(mEditingPhotoBitmap);
        Canvas orgPhotoCanvas = new Canvas(mOrgPhotoBitmap);
        if(isReplay) {
        	photoCanvas.drawPath(path, mEraserPaint);
        	orgPhotoCanvas.drawPath(path, mEraserPaint);
        } else {
        	// A shape erase changes the org bitmap only, and the temporary bitmap is dropped.
        	if(isShape) {
        		orgPhotoCanvas.drawPath(path, mEraserPaint);
            	recycleTempBitmap();
        	} else {
        		// Without isShape, the temporary bitmap keeps a snapshot of the editing bitmap
        		// from before the stroke. Each call restores the editing bitmap from that snapshot
        		// and erases the whole path again, so a repeated call gives the result of one
        		// erase, not accumulated ones. The org bitmap is not touched in this case.
        		if(mTempPhotoBitmap == null || mTempPhotoBitmap.isRecycled()) {
                    createTempBitmap();
                    new Canvas(mTempPhotoBitmap).drawBitmap(mEditingPhotoBitmap, 0, 0, mPaint);
                }
                // Clearing first means semi-transparent pixels of the snapshot are copied as they
                // are, instead of blending over what is already there.
                photoCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                photoCanvas.drawBitmap(mTempPhotoBitmap, 0, 0, mPaint);
                photoCanvas.drawPath(path, mEraserPaint);
        	}
        }
        
        return true;
    }
    
    /*
     * 翻转图片
     */
    @Override
    protected void flip() {
    	super.flip();
    	OpenCVUtils.invert(mEditingPhotoBitmap);
    	OpenCVUtils.invert(mOrgPhotoBitmap);
    	if(mPenToolElementList != null) {
    		RectF rectF = getTransformedRectangleArea();
        	if (rectF != null) {
				Matrix matrix = new Matrix();
				float centerX = rectF.left + rectF.width() / 2;
				float centerY = rectF.top + rectF.height() / 2;
				// The post operations apply in order: first a rotation by twice mAngle about the
				// centre, then a mirror of x about the same centre. Closed elements are left as
				// they are.
				matrix.postRotate(mAngle * 2, centerX, centerY);
				matrix.postScale(-1.0f, 1.0f, centerX, centerY);
				for (PenToolElement e : mPenToolElementList) {
					if(!e.isClosedElement()){
						e.transform(matrix);
					}
				}
				// Elements kept for redo are mirrored too, as transform does for both stacks.
				if(mBackUpPenToolElementList != null) {
					for (PenToolElement e : mBackUpPenToolElementList) {
						if(!e.isClosedElement()){
							e.transform(matrix);
						}
					}
				}
			}
    	}
    	if(mPrevMaskMat != null) {
    		// Flip code 1 mirrors around the vertical axis. The bound's x is mirrored to W - x -
    		// width: with a 100 px wide photo, x 10 and width 20 give a centre offset of 30,
    		// doubled to 60, so x becomes 70.
    		Core.flip(mPrevMaskMat, mPrevMaskMat, 1);
    		if(mPrevMaskBound != null) {
    			float centerX = mOrgPhotoBitmap.getWidth() / 2.0f;
    			float offsetX = centerX - (mPrevMaskBound.x + mPrevMaskBound.width / 2.0f);
    			offsetX *= 2;
    			mPrevMaskBound.x = (int) (offsetX + mPrevMaskBound.x);
    		}
    	}
    	if(mMaskMat != null) {
    		Core.flip(mMaskMat, mMaskMat, 1);
    	}
    }
    
    /*
     * 漫水填充
     */
    @Override
    public boolean floodFill(float x, float y, int color, int tolerance) {
    	// With color == 0, the previous fill's mask is first merged into mMaskMat at its stored
    	// bound, so only the newest fill keeps a separate mask that floodFillWithChangedDiff can
    	// redo.
    	if(color == 0) {
    		if(mPrevMaskMat != null) {
                if(mMaskMat == null) {
                	// The full-size mask starts at 255 everywhere, so after the AND a pixel stays
                	// 255 only where every mask merged into it also has 255.
                	mMaskMat = new Mat(mOrgPhotoBitmap.getHeight(), mOrgPhotoBitmap.getWidth(), mPrevMaskMat.type());
                	mMaskMat.setTo(new Scalar(255.0));
                }
                // submat shares memory with mMaskMat, so writing the AND result into maskRecordMat
                // updates mMaskMat in place. mPrevMaskBound must still describe where mPrevMaskMat
                // lies.
                Mat maskRecordMat = mMaskMat.submat(mPrevMaskBound);
                Core.bitwise_and(mPrevMaskMat, maskRecordMat, maskRecordMat);
                mPrevMaskMat.release();
                mPrevMaskMat = null;
            }
            // mPrevMaskBound is passed with the new fill and is later used as the bound of the
            // mask returned here.
            mPrevMaskMat = OpenCVUtils.floodFill(mEditingPhotoBitmap, (int)x, (int)y, color, tolerance, mPrevMaskBound);
            return mPrevMaskMat != null;
    	} else {
    		// With a non-zero color, both bitmaps are filled and no mask is kept; the result
    		// reports only the fill on the editing bitmap.
    		OpenCVUtils.floodFill(mOrgPhotoBitmap, (int)x, (int)y, color, tolerance, null);
    		Mat floodMask = OpenCVUtils.floodFill(mEditingPhotoBitmap, (int)x, (int)y, color, tolerance, null);
    		return floodMask != null;
    	}
    }
    
    /*
     * 漫水填充的可调节值改变
     */
    @Override
    public boolean floodFillWithChangedDiff(int tolerance, int color) {
        // Only a change with color == 0 is handled; any other change returns false and leaves
        // everything untouched.
        if(color != 0) {
            return false;
        }
        if(mPrevMaskMat != null) {
            FloodFillHistoryItem lastFloodFillHistoryItem = null;
            int size = mUndoHistoryStack.size();
            // Searches from the newest entry down, so the most recent erase fill (colour 0, the one
            // mPrevMaskMat belongs to) is the one that gets adjusted, not a later colour fill.
            for(int i = size - 1; i >= 0; i--) {
                HistoryItem historyItem = mUndoHistoryStack.get(i);
                if(historyItem.getAction() == HistoryItem.HISTORY_ACTION_FLOOD_FILL && ((FloodFillHistoryItem) historyItem).getColor() == 0) {//漫水填充的历史
                    lastFloodFillHistoryItem = (FloodFillHistoryItem)historyItem;
                    break;
                }
            }
            if(lastFloodFillHistoryItem != null) {
                if(mMaskMat == null) {
                    mMaskMat = new Mat(mOrgPhotoBitmap.getHeight(), mOrgPhotoBitmap.getWidth(), mPrevMaskMat.type());
                    mMaskMat.setTo(new Scalar(255.0));
                }
                // Passes the whole mask area and both bitmaps to OpenCVUtils.copyToMask before the
                // old mask is freed and the fill is repeated.
                OpenCVUtils.copyToMask(mEditingPhotoBitmap, mOrgPhotoBitmap, mMaskMat, new Rect(0, 0, mMaskMat.width(), mMaskMat.height()));
                mPrevMaskMat.release();
                mPrevMaskMat = null;
                // Since color is 0 here, the refill gets 0 in the third argument and the new diff
                // in the fourth. It restarts from the point stored in the latest flood fill
                // history item.
                mPrevMaskMat = OpenCVUtils.floodFill(mEditingPhotoBitmap, (int)lastFloodFillHistoryItem.getX(), (int)lastFloodFillHistoryItem.getY(), color, tolerance, mPrevMaskBound);
                // The entry's diff is updated so it records the tolerance used by this refill.
                lastFloodFillHistoryItem.changeDiff(tolerance);
            }
        }
        return mPrevMaskMat != null;
    }
    
    /*
     * 获取编辑中图片的图片对象
     */
    public Bitmap getEditingPhotoBitmap() {
    	return mEditingPhotoBitmap;
    	
    }
    
    /*
     * 获取原始图片的图片对象
     */
    public Bitmap getOrgPhotoBitmap() {
    	return mOrgPhotoBitmap;
    	
    }
    
    /*
     * 获取钢笔工具路径对象
     */
    public Stack<PenToolElement> getPenToolElementList() {
    	if(mPenToolElementList == null) {
    		mPenToolElementList = new Stack<PenToolElement>();
    	}
    	return mPenToolElementList;
	}
    
	/*
	 * 获取可重做的数目
	 * (non-Javadoc)
	 * @see com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem#getRedoableCount()
	 */
	@Override
	public int getRedoableCount() {
		CursorType cursorType = CursorType.CURSOR_TYPE_NONE;
		if(mOnActoinDrawingItemListener != null) {
        	BaseEditTool currentCursor = mOnActoinDrawingItemListener.getCurrentCursor();
    		cursorType = currentCursor != null ? currentCursor.getCursorType() : CursorType.CURSOR_TYPE_NONE;
        }
		if(cursorType == CursorType.CURSOR_TYPE_CROP_PEN_TOOL) {
			return mBackUpPenToolElementList == null ? 0 : mBackUpPenToolElementList.size();
		} else {
			return super.getRedoableCount();
		}
	}

	/*
     * 获取戳补工具位图
     */
    @Override
    public Bitmap getStampImage(int centerX, int centerY, int radius,
            Bitmap copyBitmap, Point copyOrigin) {
    	if(mTempPhotoBitmap != null) {
    		//use temp bitmap if it exists
    		return OpenCVUtils.stamp(mTempPhotoBitmap, copyBitmap, centerX, centerY, radius, copyOrigin);
    	} else {
    		return OpenCVUtils.stamp(mEditingPhotoBitmap, copyBitmap, centerX, centerY, radius, copyOrigin);
    	}
    }

    /*
	 * 获取可Undo的数目 (non-Javadoc)
	 * 
	 * @see
	 * com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem#
	 * getUndoableCount()
	 */
	@Override
	public int getUndoableCount() {
		CursorType cursorType = CursorType.CURSOR_TYPE_NONE;
		if (mOnActoinDrawingItemListener != null) {
			BaseEditTool currentCursor = mOnActoinDrawingItemListener.getCurrentCursor();
			cursorType = currentCursor != null ? currentCursor.getCursorType() : CursorType.CURSOR_TYPE_NONE;
		}
		if (cursorType == CursorType.CURSOR_TYPE_CROP_PEN_TOOL) {
			return mPenToolElementList == null ? 0 : mPenToolElementList.size();
		} else {
			return super.getUndoableCount();
		}
	}

	/*
     * DrawingPhotoItem的初期化
     */
    @Override
    public void init(String sourcePath, int width, int height,
            float scale, float lastRotate, float pivotX, float pivotY,
            float offsetX, float offsetY) {
        super.init(sourcePath, width, height, scale, lastRotate, pivotX, pivotY, offsetX, offsetY);
		mPrevMaskBound = new Rect();
		if(mEraserPaint == null) {
            mEraserPaint = new Paint();
            mEraserPaint.setAntiAlias(true);
            mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mEraserPaint.setStyle(Paint.Style.STROKE);
            mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
            mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        }
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Canvas can only draw into a mutable bitmap, and every drawing method here wraps the
        // editing bitmap in a Canvas.
        opt.inMutable = true;
        if(mEditingPhotoBitmap != null && !mEditingPhotoBitmap.isRecycled()) {
            mEditingPhotoBitmap.recycle();
        }
        mEditingPhotoBitmap = BitmapFactory.decodeFile(sourcePath, opt);
        if(mEditingPhotoBitmap == null) {
        	return;
        }
        if(mOrgPhotoBitmap != null && !mOrgPhotoBitmap.isRecycled()) {
            mOrgPhotoBitmap.recycle();
        }
        mOrgPhotoBitmap = Bitmap.createBitmap(mEditingPhotoBitmap);
        mOriginalWidth = mEditingPhotoBitmap.getWidth();
        mOriginalHeight = mEditingPhotoBitmap.getHeight();
        // For a flipped item, the freshly decoded pixels are flipped again so they match the
        // item's flip state.
        if(mIsFlipped) {
        	OpenCVUtils.invert(mEditingPhotoBitmap);
        	OpenCVUtils.invert(mOrgPhotoBitmap);
        }
        
        // The editing bitmap is marked as having alpha so erased, transparent pixels are kept and
        // drawn as transparent.
        mEditingPhotoBitmap.setHasAlpha(true);
        // The matrix is built only when none exists yet, so a later init keeps the current
        // position, scale and angle.
        if(mDrawMatrix == null) {
            mDrawMatrix = new Matrix();            
            mAngle = lastRotate;
            // Float.MIN_VALUE in both offsets means no stored placement. Any other value restores
            // the given scale and offset, then rotates by -lastRotate about the pivot shifted by
            // that offset.
            if(offsetX != Float.MIN_VALUE || offsetY != Float.MIN_VALUE) {
            	mRealScale = scale ;
            	mDrawMatrix.postScale(scale, scale);
            	mDrawMatrix.postTranslate(offsetX, offsetY);
                mDrawMatrix.postRotate(-lastRotate, offsetX + pivotX, offsetY + pivotY);
            } else {
            	float scaleX = 1.0f;
                float scaleY = 1.0f;
                // The photo is only scaled down, never up. When both sides exceed the area, the
                // smaller of the two ratios decides. Example: 4000x3000 in 1080x1920 gives
                // 1080/4000 = 0.27, so the scaled height is 810.
                if(((float)width) < mOriginalWidth && (float)height < mOriginalHeight) {
                    if(width / mOriginalWidth < height / mOriginalHeight) {
                        scaleX = width / mOriginalWidth;
                        scaleY = scaleX;
                    } else {
                        scaleY = height / mOriginalHeight;
                        scaleX = scaleY;
                    }
                } else if(((float)width) < mOriginalWidth) {
                    scaleX = width / mOriginalWidth;
                    scaleY = scaleX;
                } else if(((float)height) < mOriginalHeight) {
                    scaleY = height / mOriginalHeight;
                    scaleX = scaleY;
                }
                // The photo is centred in the width x height area. Continuing the example: the
                // width gap is 1080 - 1080 = 0 and the height gap is (1920 - 810) / 2 = 555. When
                // no downscale is needed, mRealScale takes the passed scale but the gaps use the
                // unscaled size: 800x600 in 1080x1920 gives 140 and 660.
                float substractWidth = 0;
                float substractHeight = 0;
                if(scaleX < 1.0f) {//size to screen
                	mRealScale = scaleX;
                	substractWidth = (width - mOriginalWidth * mRealScale) / 2;
                	substractHeight = height - mOriginalHeight * mRealScale;
                } else {
                	mRealScale = scale;//size to physical size
                	substractWidth = (width - mOriginalWidth) / 2;
                	substractHeight = height - mOriginalHeight;
                }
                substractHeight = substractHeight / 2;
                mDrawMatrix.postScale(mRealScale, mRealScale);
                mDrawMatrix.postTranslate(substractWidth, substractHeight);
                mDrawMatrix.postRotate(-lastRotate, substractWidth + pivotX, substractHeight + pivotY);
            }
        }
		// The six control buttons are created once; a reload keeps the existing list.
		if (mControlBtnList == null) {
			mControlBtnList = new ArrayList<ControlButton>();
			mControlBtnList.add(new ControlButton(ControlButton.BUTTON_DEL));
			mControlBtnList.add(new ControlButton(ControlButton.BUTTON_REGI_LIBRARY));
			mControlBtnList.add(new ControlButton(ControlButton.BUTTON_RESTORE_ROTATE));
			mControlBtnList.add(new ControlButton(ControlButton.BUTTON_FLIP));
			mControlBtnList.add(new ControlButton(ControlButton.BUTTON_COPY));
			mControlBtnList.add(new ControlButton(ControlButton.BUTTON_SAVE));
		}
    }
    
    /*
	 * 是否可重做操作
	 * (non-Javadoc)
	 * @see com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem#isRedoable()
	 */
	@Override
	public boolean isRedoable() {
		CursorType cursorType = CursorType.CURSOR_TYPE_NONE;
		if(mOnActoinDrawingItemListener != null) {
        	BaseEditTool currentCursor = mOnActoinDrawingItemListener.getCurrentCursor();
    		cursorType = currentCursor != null ? currentCursor.getCursorType() : CursorType.CURSOR_TYPE_NONE;
        }
		if(cursorType == CursorType.CURSOR_TYPE_CROP_PEN_TOOL) {
			return mBackUpPenToolElementList != null && !mBackUpPenToolElementList.isEmpty();
		} else {
			return super.isRedoable();
		}
	}
	
	/*
	 * 是否可撤销操作
	 * (non-Javadoc)
	 * @see com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem#isUndoable()
	 */
	@Override
	public boolean isUndoable() {
		CursorType cursorType = CursorType.CURSOR_TYPE_NONE;
		if(mOnActoinDrawingItemListener != null) {
        	BaseEditTool currentCursor = mOnActoinDrawingItemListener.getCurrentCursor();
    		cursorType = currentCursor != null ? currentCursor.getCursorType() : CursorType.CURSOR_TYPE_NONE;
        }
		if(cursorType == CursorType.CURSOR_TYPE_CROP_PEN_TOOL) {
			return mPenToolElementList != null && !mPenToolElementList.isEmpty();
		} else {
			return super.isUndoable();
		}
	}
	
	/*
     * 回退操作前的操作
     */
    @Override
    protected void preProcessUndo() {
    	if (mMaskMat != null) {
			mMaskMat.release();
			mMaskMat = null;
		}
    	if (mPrevMaskMat != null) {
			mPrevMaskMat.release();
			mPrevMaskMat = null;
		}
    }
    
    /*
     * 重做
     * (non-Javadoc)
     * @see com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem#redo()
     */
	@Override
	public boolean redo() {
		 CursorType cursorType = CursorType.CURSOR_TYPE_NONE;
        if(mOnActoinDrawingItemListener != null) {
        	BaseEditTool currentCursor = mOnActoinDrawingItemListener.getCurrentCursor();
    		cursorType = currentCursor != null ? currentCursor.getCursorType() : CursorType.CURSOR_TYPE_NONE;
        }
        if(cursorType == CursorType.CURSOR_TYPE_CROP_PEN_TOOL) {
        	if(mBackUpPenToolElementList == null || mBackUpPenToolElementList.isEmpty()) {
        		return false;
        	}
        	PenToolElement redoElement = mBackUpPenToolElementList.pop();
        	mPenToolElementList.push(redoElement);
        	if(mOnActionChangedHistoryListener != null) {
                mOnActionChangedHistoryListener.onActionChangedHistory(this);
            }
        	return true;
        } else {
        	return super.redo();
        }
	}

	/*
     * 释放图片
     */
    @Override
    public void release() {
        if(mEditingPhotoBitmap != null && !mEditingPhotoBitmap.isRecycled()) {
            mEditingPhotoBitmap.recycle();
        }
        if(mOrgPhotoBitmap != null && !mOrgPhotoBitmap.isRecycled()) {
            mOrgPhotoBitmap.recycle();
        }
        recycleTempBitmap();
        preProcessUndo();
    }
    
    /*
     * 矩阵变换(包括取反操作)
     */
    @Override
    protected void transform(Matrix matrix) {
    	super.transform(matrix);
    	if(mPenToolElementList != null) {
			for (PenToolElement e : mPenToolElementList) {
				if(!e.isClosedElement()){
					e.transform(matrix);
				}
			}
    	}
    	if(mBackUpPenToolElementList != null) {
    		for (PenToolElement e : mBackUpPenToolElementList) {
    			if(!e.isClosedElement()){
    				e.transform(matrix);
    			}
    		}
        }
    }

    /*
     * 撤销操作
     * (non-Javadoc)
     * @see com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem#undo()
     */
	@Override
	public boolean undo() {
		CursorType cursorType = CursorType.CURSOR_TYPE_NONE;
        if(mOnActoinDrawingItemListener != null) {
        	BaseEditTool currentCursor = mOnActoinDrawingItemListener.getCurrentCursor();
    		cursorType = currentCursor != null ? currentCursor.getCursorType() : CursorType.CURSOR_TYPE_NONE;
        }
        if(cursorType == CursorType.CURSOR_TYPE_CROP_PEN_TOOL) {
        	if(mPenToolElementList == null || mPenToolElementList.isEmpty()) {
        		return false;
        	}
        	PenToolElement undoElement = mPenToolElementList.pop();
        	if(mBackUpPenToolElementList == null) {
        		mBackUpPenToolElementList = new Stack<PenToolElement>();
        	}
        	mBackUpPenToolElementList.push(undoElement);
        	if(mOnActionChangedHistoryListener != null) {
                mOnActionChangedHistoryListener.onActionChangedHistory(this);
            }
        	return true;
        } else {
        	 return super.undo();
        }
	}
}
