/*
 * Records an eraser stroke as a private copy of the path plus a radius, and replays it by calling
 * erase on the target. Flipping and restoring both work through the copied SavedPath.
 */
package com.miratia.peam.framework.editphoto.history;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.SavedPath;

public class EraseHistoryItem extends HistoryItem {
    private static final long serialVersionUID = 971977438963255057L;

    private SavedPath mPath;
    private float mRadius;

    public EraseHistoryItem(AbstractDrawingItem target, SavedPath path, float radius) {
        super(target, HISTORY_ACTION_ERASE);
        // Copying keeps later edits to the caller's path out of the history.
        mPath = new SavedPath(path);
        mRadius = radius;
    }

    @Override
    public void flipHorizontally(float boundWidth) {
        super.flipHorizontally(boundWidth);
        if (mPath != null) {
            mPath.flip(boundWidth);
        }
    }

    @Override
    public void restoreState(AbstractDrawingItem target) {
        super.restoreState(target);
        if (mPath != null) {
            // Path itself is not Serializable, so after deserialization its geometry is empty and
            // restoreData replays it from the saved points.
            mPath.restoreData();
        }
    }

    @Override
    public void run() {
        mTargetDrawingItem.erase(mPath, mRadius, true, true);
    }
}
