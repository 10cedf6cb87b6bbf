/*
 * Records the creation of a drawing item from its data string, container size and transform, and
 * replays it by calling init on the target with those values. saveState refreshes the scale, angle
 * and top-left translation from the live item. For photo items it also moves or copies the source
 * file into the work cache, so replay does not depend on a temporary or library file. run does not
 * check the target, so restoreState must have set it after deserialization.
 */
package com.miratia.peam.framework.editphoto.history;

import android.graphics.PointF;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.framework.utils.FileUtils;
import com.miratia.peam.framework.utils.LogUtils;

import java.io.File;

public class CreateHistoryItem extends HistoryItem {
    private static final long serialVersionUID = -8427466740116095855L;

    private String mData;
    private int mContainerWidth;
    private int mContainerHeight;
    private float mScale;
    private float mAngle;
    private float mPx;
    private float mPy;
    private float mTransX;
    private float mTransY;

    public CreateHistoryItem(AbstractDrawingItem target, String data, int containerWidth, int containerHeight, float scale, float angle, float px, float py, float transX, float transY) {
        super(target, HISTORY_ACTION_CREATE);
        mData = data;
        mContainerWidth = containerWidth;
        mContainerHeight = containerHeight;
        mScale = scale;
        mAngle = angle;
        mPx = px;
        mPy = py;
        mTransX = transX;
        mTransY = transY;
    }

    public String getData(){
        return mData;
    }

    @Override
    public void run() {
        // mPx, mPy and the container size keep their constructor values; only the fields refreshed
        // in saveState change later.
        mTargetDrawingItem.init(mData, mContainerWidth, mContainerHeight, mScale, mAngle, mPx, mPy, mTransX, mTransY);
    }

    @Override
    public void saveState() {
        super.saveState();
        if(mTargetDrawingItem != null) {
            // Store the item's current transformation parameters
            mScale = mTargetDrawingItem.getScale();
            mAngle = mTargetDrawingItem.getAngle();

            PointF leftTopPoint = mTargetDrawingItem.getTransformedLeftAndTop();
            // A null point leaves the previous translation in place.
            if (leftTopPoint != null) {
                mTransX = leftTopPoint.x;
                mTransY = leftTopPoint.y;
            }

            if(mTargetDrawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO && mData != null){
                File destFile = BitmapFileUtils.getCacheFile("dir_work", "item_" + System.currentTimeMillis());
                File srcFile;
                // Temporary files are moved, so the source is gone on success. Library files,
                // below, are copied, so the library keeps its own file.
                if(mData.contains("dir_temp")){
                    srcFile = new File(mData);
                    // A temporary file is moved into the work directory
                    if(srcFile.renameTo(destFile)){
                        mData = destFile.getAbsolutePath();
                        LogUtils.logDebug("CreateHistoryItem", "saveState :" + srcFile.getAbsolutePath() + " rename to " + destFile.getAbsolutePath());
                    }
                }else if(mData.contains("dir_library")) {
                    srcFile = new File(mData);
                    // If the copy fails, mData still points into the library. Paths of any other
                    // kind are left unchanged.
                    if(FileUtils.copyFile(srcFile, destFile)){
                        mData = destFile.getAbsolutePath();
                        LogUtils.logDebug("CreateHistoryItem", "saveState :" + srcFile.getAbsolutePath() + " copy to " + destFile.getAbsolutePath());
                    }
                }
            }
        }
    }
}
