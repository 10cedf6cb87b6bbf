/*
 * Base of every recorded edit: each subclass stores what it needs to repeat one action on a
 * drawing item and replays it in run.
 */
package com.miratia.peam.framework.editphoto.history;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;

import java.io.Serializable;

public abstract class HistoryItem implements Serializable, Runnable {
    private static final long serialVersionUID = -5260177012064217025L;

    public static final int HISTORY_ACTION_CREATE = 0;
    public static final int HISTORY_ACTION_FLOOD_FILL = 1;
    public static final int HISTORY_ACTION_ERASE = 2;
    public static final int HISTORY_ACTION_STAMP = 3;
    public static final int HISTORY_ACTION_MERGE = 4;
    public static final int HISTORY_ACTION_PENCIL = 5;

    private final int mAction;
    /**
     * Transient, so after deserialization it is null until restoreState supplies the target again.
     */
    protected transient AbstractDrawingItem mTargetDrawingItem;

    public HistoryItem(AbstractDrawingItem target, int action) {
        mTargetDrawingItem = target;
        mAction = action;
    }

    /**
     * Does nothing by default; subclasses that hold x coordinates mirror them here.
     */
    public void flipHorizontally(float boundWidth){

    }

    public int getAction() {
        return mAction;
    }

    public void restoreState(AbstractDrawingItem target) {
        mTargetDrawingItem = target;
    }

    public void saveState() {
    }
}
