/*
 * Records a stamp, which is an image file drawn into a fixed rectangle of a photo item, and
 * replays it on demand. The constructor fixes the path and the rectangle. flipHorizontally mirrors
 * the rectangle and toggles a flag. run decodes the file and draws it into the target. saveState
 * moves a temporary image into the work cache so the history keeps a file that stays put. run and
 * saveState act only when a target is set and it is a photo item.
 */
package com.miratia.peam.framework.editphoto.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.framework.utils.LogUtils;
import com.miratia.peam.framework.utils.OpenCVUtils;

import java.io.File;

public class BitmapHistory extends HistoryItem {
    private static final long serialVersionUID = 7366127066740904730L;

    private String mImgPath;
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;
    private boolean mIsFlipped;
    private boolean mClearAreaBeforeDraw;

    public BitmapHistory(AbstractDrawingItem target, String imgPath, float left, float top, float right, float bottom, boolean clearAreaBeforeDraw) {
        super(target, HISTORY_ACTION_STAMP);
        mImgPath = imgPath;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        mClearAreaBeforeDraw = clearAreaBeforeDraw;
    }

    @Override
    public void flipHorizontally(float boundWidth) {
        super.flipHorizontally(boundWidth);
        // Mirror the stamp area around the center of the bound
        float centerX = mLeft + (mRight - mLeft) / 2;
        // Both edges move by twice the gap between the rectangle's center and the bound's center,
        // so the width is kept. With boundWidth 100, left 10 and right 30, the center is 20 and
        // the distance is 30, so the edges become 70 and 90.
        float distance = boundWidth / 2 - centerX;
        mLeft += 2 * distance;
        mRight += 2 * distance;
        // Toggling rather than setting means a second flip cancels the first, just as the
        // rectangle returns to its old place.
        mIsFlipped = !mIsFlipped;
    }

    /**
     * <span class="en">Get the stamp path</span>
     * <span class="zh-CN">获取印章路径</span>
     */
    public String getStampImagePath() {
        return mImgPath;
    }

    @Override
    public void run() {
        if (mImgPath != null && mTargetDrawingItem != null && mTargetDrawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
            Bitmap stampBitmap = BitmapFactory.decodeFile(mImgPath);
            if (stampBitmap != null) {
                if (mIsFlipped) {
                    // Flip the stamp bitmap itself to match the flipped area
                    OpenCVUtils.invert(stampBitmap);
                }
                mTargetDrawingItem.drawBitmap(stampBitmap, new RectF(mLeft, mTop, mRight, mBottom), false, mClearAreaBeforeDraw);
                // The bitmap is recycled right after drawing because each run decodes a fresh one
                // from the file.
                stampBitmap.recycle();
            }
        }
    }

    @Override
    public void saveState() {
        super.saveState();
        if (mImgPath != null && mTargetDrawingItem != null && mTargetDrawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
            // The file name uses the current time in milliseconds, and it is used only when the
            // path is temporary.
            File destFile = BitmapFileUtils.getCacheFile("dir_work", "stamp_" + System.currentTimeMillis());
            // If the image path in history is temporary path should rename it
            if (mImgPath.contains("dir_temp")) {
                File src = new File(mImgPath);
                // If the rename fails, the old temporary path is kept.
                if (src.renameTo(destFile)) {
                    mImgPath = destFile.getAbsolutePath();
                    LogUtils.logDebug("BitmapHistory", "saveState :" + src.getAbsolutePath() + " rename to " + destFile.getAbsolutePath());
                }
            }
        }
    }
}
