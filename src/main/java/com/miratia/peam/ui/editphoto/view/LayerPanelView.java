/*
 * Layer panel for an EditDrawingView: a single-choice list of the view's drawing items, reloaded
 * from the view each time the panel's window becomes visible. Tapping a visible row focuses its
 * item, and the up and down buttons move the focused item backward or forward. Long-pressing a row
 * focuses it and starts a drag through a DragController whose drop target and scroll view are the
 * list. Row callbacks toggle visibility and editability or merge an item with the next one. The
 * center button moves the focused item after a confirmation. Merges and centering send
 * ACTION_FILE_EDITED through LocalBroadcastManager.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.CancelableDialogFrame;
import com.miratia.peam.framework.commonui.drag.DragController;
import com.miratia.peam.framework.commonui.drag.DragLayer;
import com.miratia.peam.framework.commonui.drag.DragScrollable;
import com.miratia.peam.framework.commonui.drag.DragSource;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.adapter.DrawingItemAdapter;

public class LayerPanelView extends CancelableDialogFrame implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragController.OnDragDropListener, DragScrollable, LayerItemView.LayerItemListener {

    private static final String TAG = LayerPanelView.class.getSimpleName();

    /**
     * Single-choice list whose checked row is set to the drawing view's focused item after each
     * move and each time the panel is shown.
     */
    private DrawingItemListView listView;
    private DragController dragController;
    private final EditDrawingView drawingView;
    private final DrawingItemAdapter adapter;

    private final ImageButton upButton;
    private final ImageButton downButton;

    public LayerPanelView(Context context, EditDrawingView drawingView, DrawingItemListView.OnDragPositionChangedListener dragPositionChangedListener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_drawing_item_layer, this);
        findViewById(R.id.view_edit_layer_page_btn_move_to_center).setOnClickListener(this);
        this.listView = findViewById(R.id.view_edit_layer_page_list_view);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);

        // The list is both the drop target and the scroll view, and this panel supplies scrollUp
        // and scrollDown as the DragScrollable.
        dragController = new DragController(getContext());
        dragController.setOnDragDropListener(this);
        dragController.addDropTarget(listView);
        DragLayer dragLayer = findViewById(R.id.view_edit_layer_page_drag_layer);
        dragLayer.setDragController(dragController);
        dragController.setScrollView(listView);
        dragController.setDragScrollable(this);

        upButton = findViewById(R.id.view_drawing_item_layer_btn_up);
        upButton.setOnClickListener(this);
        downButton = findViewById(R.id.view_drawing_item_layer_btn_down);
        downButton.setOnClickListener(this);

        // The adapter gets this panel, which implements LayerItemListener, for its rows.
        adapter = new DrawingItemAdapter(this);
        listView.setAdapter(adapter);

        // Uses the constructor argument, because the drawingView field is only assigned below.
        listView.setDropCallbacks(drawingView, dragPositionChangedListener);

        this.drawingView = drawingView;
    }

    @Override
    public void onDragDrop(DragSource source, Object dragObject, int target) {
    }

    @Override
    public void onMergeClick(final AbstractDrawingItem item) {
        // Asks for confirmation first. Only a successful merge refreshes the rows and announces
        // the edit, and "No" does nothing.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setMessage(R.string.check_merge);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (drawingView.mergeWithNextItem(item)) {
                    adapter.notifyDataSetChanged();
                    android.support.v4.content.LocalBroadcastManager.getInstance(getContext())
                            .sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
                }
            }
        });

        builder.show();
    }

    @Override
    public void onVisibilityChanged(AbstractDrawingItem item, boolean isVisible) {
        // Changes only the item and the canvas; the row's checkbox already shows the new value.
        item.setIsVisible(isVisible);
        drawingView.invalidate();
    }

    @Override
    public void scrollUp() {
        // Targets one row above the first visible row, moving the list one row per call.
        listView.smoothScrollToPosition(listView.getFirstVisiblePosition() - 1);
    }

    @Override
    public void onEditableChanged(AbstractDrawingItem item, boolean isEditable) {
        item.setIsEditable(isEditable);
        drawingView.invalidate();
    }

    @Override
    public void scrollDown() {
        // Targets one row below the last visible row, moving the list one row per call.
        listView.smoothScrollToPosition(listView.getLastVisiblePosition() + 1);
    }

    protected void updateButtons() {
        // The up button sends the focused item backward and the down button brings it forward;
        // each is enabled only when the drawing view allows that move.
        upButton.setEnabled(drawingView.canSendFocusedBackward());
        downButton.setEnabled(drawingView.canBringFocusedForward());
    }

    @Override
    public void refreshState() {
        // Re-reads the button states and clears the adapter's swap state.
        updateButtons();
        adapter.clearSwap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_drawing_item_layer_btn_up:
                // When the move is not possible the method returns without touching the list.
                if (drawingView.canSendFocusedBackward()) {
                    drawingView.sendFocusedBackward();
                } else {
                    return;
                }
                break;
            case R.id.view_drawing_item_layer_btn_down:
                if (drawingView.canBringFocusedForward()) {
                    drawingView.bringFocusedForward();
                } else {
                    return;
                }
                break;
            case R.id.view_edit_layer_page_btn_move_to_center:
                // Whether an item is focused is decided from the list's checked row, not from the
                // drawing view.
                if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.no_focused_drawing_item);
                    builder.setPositiveButton(R.string.confirm, null);
                    builder.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.check_move_to_center);
                    builder.setNegativeButton(R.string.no, null);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != drawingView) {
                                drawingView.centerFocusedItem();
                            }
                            // Announced inside this process once the user confirms.
                            android.support.v4.content.LocalBroadcastManager.getInstance(getContext())
                                    .sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
                        }
                    });
                    builder.show();
                }
                // The center case returns here and skips the list resync below; the dialog does
                // its work later.
                return;
            default:
                return;
        }
        // After a move the focused item sits at a new index, so its row is checked again, the rows
        // are rebuilt and the buttons re-evaluated.
        listView.setItemChecked(adapter.indexOfItem(drawingView.getFocusedDrawingItem()), true);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AbstractDrawingItem item = (AbstractDrawingItem) adapter.getItem(position);
        // Hidden items cannot be focused from the list; tapping them leaves the drawing view
        // unchanged.
        if (item.isVisible()) {
            item.setFocus(true);
            drawingView.onDrawingItemActionFocused(item);
            updateButtons();
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // Checks the row at once so it is highlighted before the drag begins.
        listView.setItemChecked(position, true);
        // Posted so that the focus change and the drag start run after the current touch event has
        // been handled.
        post(new Runnable() {
            @Override
            public void run() {
                AbstractDrawingItem item = (AbstractDrawingItem) adapter.getItem(position);
                if(item.isVisible()) {
                    item.setFocus(true);
                    drawingView.onDrawingItemActionFocused(item);
                }
                // The row view is cast to DragSource, so rows must be LayerItemView instances;
                // hidden items are dragged without being focused.
                dragController.startDrag(view, (DragSource) view, item, DragController.DRAG_FLAGS);
            }
        });
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Reloads the item list each time the panel is shown, so changes made on the canvas while
        // it was hidden appear.
        if (visibility == View.VISIBLE) {
            adapter.setItems(drawingView.getDrawingItemList());
            listView.setItemChecked(adapter.indexOfItem(drawingView.getFocusedDrawingItem()), true);
            updateButtons();
        }
    }
}
