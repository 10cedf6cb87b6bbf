/*
 * Records content merged permanently into a photo item, either an image file or a styled block of
 * text, with the center, scale and angle where it was placed. run rebuilds the same placement
 * matrix and draws the content into both the editing bitmap and the original bitmap of the target,
 * which it casts to DrawingItemPhoto. flipHorizontally mirrors the center and toggles a flip flag
 * that run honors. saveState moves a temporary image file into the work cache. The constructor
 * used sets the mode: the image one leaves mText null, and the text one leaves mImgPath null.
 */
package com.miratia.peam.framework.editphoto.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemText;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.framework.utils.LogUtils;

import java.io.File;

public class MergeHistory extends HistoryItem {
    private static final long serialVersionUID = 2728000806613900536L;

    private String mImgPath;
    private String mText;
    private int mTextColor;
    private int mTextStyle;
    private boolean mIsStrokeMode;
    private float mStrokeWidth;
    private int mStrokeColor;
    private boolean mIsFlipped;
    private int mTextAlign;
    /**
     * Bounds of the text block before transformation, taken from the Rect given to the text
     * constructor. Its width and height center the text on the placement point.
     */
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private float mTransformedCx;
    private float mTransformedCy;
    private float mTransformedScale;
    private float mTransformedAngle;


    public MergeHistory(AbstractDrawingItem target, String imgPath, float transformedCx, float transformedCy, float transformedScale, float transformedAngle) {
        super(target, HISTORY_ACTION_MERGE);
        mImgPath = imgPath;
        mTransformedCx = transformedCx;
        mTransformedCy = transformedCy;
        mTransformedScale = transformedScale;
        mTransformedAngle = transformedAngle;
    }

    public MergeHistory(AbstractDrawingItem target, String text, boolean isFlipped, int textColor, int textStyle,
                        boolean isStrokeMode, float strokeWidth, int strokeColor, Rect rect, float transformedCx, float transformedCy,
                        float transformedScale, float transformedAngle, int textAlign) {
        super(target, HISTORY_ACTION_MERGE);
        mText = text;
        mTextColor = textColor;
        mTextStyle = textStyle;
        mIsStrokeMode = isStrokeMode;
        mStrokeWidth = strokeWidth;
        mStrokeColor = strokeColor;
        mIsFlipped = isFlipped;
        mTextAlign = textAlign;
        mLeft = rect.left;
        mTop = rect.top;
        mRight = rect.right;
        mBottom = rect.bottom;
        mTransformedCx = transformedCx;
        mTransformedCy = transformedCy;
        mTransformedScale = transformedScale;
        mTransformedAngle = transformedAngle;
    }

    @Override
    public void flipHorizontally(float boundWidth) {
        super.flipHorizontally(boundWidth);
        // Mirror the center of the merged object around the center of the bound
        float centerX = boundWidth / 2;
        // With boundWidth 100 and a center at 30, the distance is 20 and the center moves to 70;
        // y, scale and angle stay as they are.
        float distance = centerX - mTransformedCx;
        mTransformedCx += 2 * distance;

        // The flag mirrors the content itself during run, and toggling lets a second flip undo the
        // first.
        mIsFlipped = !mIsFlipped;
    }

    /**
     * <span class="en">Get the merge photo path</span>
     * <span class="zh-CN">获取融合图路径</span>
     */
    public String getMergeImagePath() {
        return mImgPath;
    }

    @Override
    public void run() {
        // When a path is set the image branch wins, and the text fields are ignored.
        if(mImgPath != null) {
            Bitmap mergeBitmap = BitmapFactory.decodeFile(mImgPath);
            if (mergeBitmap != null) {
                Matrix m = new Matrix();
                // Post-multiplied steps apply in order. The bitmap is first moved so its center
                // sits on the placement point, then scaled and rotated about that point, so the
                // center never moves. The integer division truncates: a width of 101 gives an
                // offset of 50.
                m.postTranslate(mTransformedCx - mergeBitmap.getWidth() / 2, mTransformedCy - mergeBitmap.getHeight() / 2);
                m.postScale(mTransformedScale, mTransformedScale, mTransformedCx, mTransformedCy);
                m.postRotate(mTransformedAngle, mTransformedCx, mTransformedCy);
                if(mIsFlipped){
                    // Mirroring last, about the center, flips the content in place after the
                    // rotation.
                    m.postScale(-1, 1, mTransformedCx, mTransformedCy);
                }

                // The cast requires the target to be a DrawingItemPhoto, and run does not check
                // the type.
                Canvas editingCanvas = new Canvas(((DrawingItemPhoto) mTargetDrawingItem).getEditingPhotoBitmap());
                Canvas orgPhotoCanvas = new Canvas(((DrawingItemPhoto) mTargetDrawingItem).getOrgPhotoBitmap());
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setAntiAlias(true);
                editingCanvas.drawBitmap(mergeBitmap, m, paint);
                // Drawing into both bitmaps keeps the original photo in step with the edited one.
                orgPhotoCanvas.drawBitmap(mergeBitmap, m, paint);
                mergeBitmap.recycle();
            }
        }else if(mText != null){
            Rect rect = new Rect(mLeft, mTop, mRight, mBottom);
            Matrix m = new Matrix();
            // This is the same placement as the image branch, using the unscaled text block size
            // in place of the bitmap size.
            m.postTranslate(mTransformedCx - rect.width() / 2, mTransformedCy - rect.height() / 2);
            m.postScale(mTransformedScale, mTransformedScale, mTransformedCx, mTransformedCy);
            m.postRotate(mTransformedAngle, mTransformedCx, mTransformedCy);

            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(AbstractDrawingItem.TEXT_SIZE);
            textPaint.setColor(mTextColor);
            // mTextStyle is passed as the style for the default typeface.
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, mTextStyle));

            // The flip flag goes to drawText instead of being added to the matrix as in the image
            // branch.
            DrawingItemText.drawText(new Canvas(((DrawingItemPhoto) mTargetDrawingItem).getEditingPhotoBitmap()), m,
                    mText, mTextColor, mIsFlipped, rect.width() / 2.0f, mTransformedCy, mIsStrokeMode, mStrokeWidth, mStrokeColor, rect, textPaint, mTextAlign);

            DrawingItemText.drawText(new Canvas(((DrawingItemPhoto) mTargetDrawingItem).getOrgPhotoBitmap()), m,
                    mText, mTextColor, mIsFlipped, rect.width() / 2.0f, mTransformedCy, mIsStrokeMode, mStrokeWidth, mStrokeColor, rect, textPaint, mTextAlign);
        }
    }

    @Override
    public void saveState() {
        super.saveState();
        if(mImgPath != null && mTargetDrawingItem != null && mTargetDrawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
            // Only image merges have a file to keep, and its name uses the current time in
            // milliseconds.
            File destFile = BitmapFileUtils.getCacheFile("dir_work", "merge_" + System.currentTimeMillis());
            // If the image path in history is temporary path should rename it
            if (mImgPath.contains("dir_temp")) {
                File src = new File(mImgPath);
                // If the rename fails, the temporary path is kept.
                if (src.renameTo(destFile)) {
                    mImgPath = destFile.getAbsolutePath();
                    LogUtils.logDebug("MergeHistory", "saveState :" + src.getAbsolutePath() + " rename to " + destFile.getAbsolutePath());
                }
            }
        }
    }
}
