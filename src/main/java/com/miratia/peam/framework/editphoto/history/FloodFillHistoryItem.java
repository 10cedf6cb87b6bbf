/*
 * Records a flood fill by its seed point, fill color and tolerance, and replays it through
 * floodFill on the target.
 */
package com.miratia.peam.framework.editphoto.history;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;

public class FloodFillHistoryItem extends HistoryItem {
    private static final long serialVersionUID = -5566462663369266858L;

    private float mX;
    private float mY;
    private int mColor;
    private int mDiff;

    public FloodFillHistoryItem(AbstractDrawingItem target, float x, float y, int desColor, int limit) {
        super(target, HISTORY_ACTION_FLOOD_FILL);
        mX = x;
        mY = y;
        mColor = desColor;
        mDiff = limit;
    }

    /**
     * Lets the tolerance change after recording; the next run uses the new value.
     */
    public void changeDiff(int diff) {
        mDiff = diff;
    }

    @Override
    public void flipHorizontally(float boundWidth) {
        super.flipHorizontally(boundWidth);
        // Mirror x around the center of the bound
        float distance = boundWidth / 2 - mX;
        mX += 2 * distance;
    }

    public int getColor() {
        return mColor;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    @Override
    public void run() {
        mTargetDrawingItem.floodFill(mX, mY, mColor, mDiff);
    }
}
