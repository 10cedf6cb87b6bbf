/*
 * Records a pencil stroke as a private copy of the path with its color, alpha and stroke width,
 * and replays it through drawPath on the target. Flipping mirrors the copied path, and
 * restoreState rebuilds its geometry after deserialization.
 */
package com.miratia.peam.framework.editphoto.history;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.SavedPath;

public class PencilHistoryItem extends HistoryItem {
    private static final long serialVersionUID = 5204079890423185187L;

    private SavedPath mPath;
    private int mColor;
    private int mAlpha;
    private float mStrokeWidth;

    public PencilHistoryItem(AbstractDrawingItem target, SavedPath path, int color, int alpha, float strokeWidth) {
        super(target, HISTORY_ACTION_PENCIL);
        // Copying keeps later edits to the caller's path out of the history.
        mPath = new SavedPath(path);
        mColor = color;
        mAlpha = alpha;
        mStrokeWidth = strokeWidth;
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
            // Rebuilds the path's segments from its saved points, which Path itself does not
            // serialize.
            mPath.restoreData();
        }
    }

    @Override
    public void run() {
        mTargetDrawingItem.drawPath(null, mPath, mColor, mAlpha, mStrokeWidth, false, true);
    }
}
