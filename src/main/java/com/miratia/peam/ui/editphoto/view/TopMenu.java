/*
 * Top toolbar of the photo editor. It opens lazily built popup menus for saving, adding items,
 * layers and settings. It runs save, undo and redo requests against the bound EditDrawingView. It
 * keeps the undo/redo and layer-order buttons and their count labels in step with the focused
 * drawing item. Focus, work-file, order, drag-reorder and per-item history callbacks all land
 * here, and several of them send a local ACTION_FILE_EDITED broadcast. Each request is executed,
 * then handed to showDialog, and both of its callbacks call dismissDialog. setEditDrawingView must
 * be called before any button or callback is used.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.request.RequestSaveWorkFile;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.general.request.RequestRedo;
import com.miratia.peam.framework.command.general.request.RequestSaveFileAsPicture;
import com.miratia.peam.framework.command.general.request.RequestUndo;
import com.miratia.peam.framework.command.general.response.ResponseSaveAsPicture;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.commonui.CancelableDialogFrame;
import com.miratia.peam.framework.commonui.a.TextEditPopup;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.ui.editphoto.popup.FileNameDialog;

import java.util.Locale;

/**
 * 编辑照片界面上部的菜单
 */
public class TopMenu extends CancelableDialogFrame implements View.OnClickListener, AbstractDrawingItem.OnActionChangedHistoryListener, EditDrawingView.OnActionChangeItemFocusListener, DrawingItemListView.OnDragPositionChangedListener {
    /**
     * 保存操作部分的菜单
     */
    private PopupMenuWindow saveMenu;

    /**
     * 添加元素部分的菜单
     */
    private PopupMenuWindow addMenu;

    /**
     * 图层列表部分的菜单
     */
    private PopupMenuWindow layerMenu;

    /**
     * 设置部分的菜单
     */
    private PopupMenuWindow settingsMenu;

    /**
     * 菜单中的图层下移按钮
     */
    private final View downButton;

    /**
     * 菜单中的图层上移按钮
     */
    private final View upButton;

    /**
     * 菜单上图层位置指示器 - 焦点图层后方的图层个数
     */
    private final TextView backCountText;

    /**
     * 菜单上图层位置指示器 - 焦点图层前方的图层个数
     */
    private final TextView frontCountText;

    /**
     * 菜单中的撤销按钮
     */
    private final View undoButton;

    /**
     * 菜单中的重做按钮
     */
    private final View redoButton;

    /**
     * 菜单上撤销历史指示器 - 可撤销次数
     */
    private final TextView undoCountText;

    /**
     * 菜单上撤销历史指示器 - 可重做次数
     */
    private final TextView redoCountText;
    /**
     * Bound through setEditDrawingView. Button handlers and listener callbacks use it without a null
     * check, so it must be set before the menu is tapped or any item event arrives.
     */
    private EditDrawingView editDrawingView;
    /**
     * Built once in the constructor and reused. On its positive button, a text item is inserted
     * from the dialog's text, color, style, stroke and alignment, with the remaining arguments
     * fixed.
     */
    private TextEditPopup textInputDialog;
    /**
     * Shows the focused item's width x height, and is hidden whenever no item is focused.
     */
    private final TextView resolutionText;

    /**
     * 保存新的工程文件时，让用户输入文件名的对话框
     */
    private FileNameDialog fileNameDialog;

    /**
     * 添加菜单中添加相册图片、相机照片、素材库图片时的事件监听器
     */
    private OnTopMenuActionListener topMenuListener;

    /**
     * Receives the add-menu choices this menu does not handle itself: gallery, camera and library
     * images. Text is added here through textInputDialog.
     */
    public interface OnTopMenuActionListener {

        void onAddPhoto();

        void onAddCameraPhoto();

        void onAddLibraryImage();
    }

    /**
     * Every button is routed to onClick, which dispatches by view id. The count labels and the
     * resolution text are kept for the update callbacks.
     */
    public TopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_top_menu, this);
        findViewById(R.id.activity_edit_photo_btn_save).setOnClickListener(this);
        findViewById(R.id.activity_edit_photo_btn_add).setOnClickListener(this);
        // The buttons and labels that the callbacks enable, disable or relabel are kept in final
        // fields; the other buttons only get the click listener.
        downButton = findViewById(R.id.activity_edit_photo_btn_down);
        downButton.setOnClickListener(this);
        upButton = findViewById(R.id.activity_edit_photo_btn_up);
        upButton.setOnClickListener(this);
        backCountText = findViewById(R.id.activity_edit_photo_tv_back_count);
        frontCountText = findViewById(R.id.activity_edit_photo_tv_front_count);
        findViewById(R.id.activity_edit_photo_btn_layer).setOnClickListener(this);
        findViewById(R.id.activity_edit_photo_btn_settings).setOnClickListener(this);
        undoButton = findViewById(R.id.activity_edit_photo_btn_undo);
        undoButton.setOnClickListener(this);
        redoButton = findViewById(R.id.activity_edit_photo_btn_redo);
        redoButton.setOnClickListener(this);
        undoCountText = findViewById(R.id.activity_edit_photo_tv_undo_count);
        redoCountText = findViewById(R.id.activity_edit_photo_tv_redo_count);

        // The listener reads textInputDialog through the field, which is assigned before any
        // button can be pressed.
        textInputDialog = new TextEditPopup(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button closes the dialog without inserting anything. After an
                // insertion, the drawing view is redrawn and the out-of-area guide is shown.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    editDrawingView.insertDrawingItem(textInputDialog.getText(),
                            textInputDialog.getTextColor(),
                            textInputDialog.getTextStyle(),
                            textInputDialog.isStrokeEnabled(),
                            textInputDialog.getStrokeWidth(),
                            textInputDialog.getStrokeColor(),
                            AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT,
                            1.0f,
                            0.0f,
                            0.0f,
                            0.0f,
                            Float.MIN_VALUE,
                            Float.MIN_VALUE,
                            false,
                            textInputDialog.getTextAlign());
                    editDrawingView.invalidate();
                    AppUtils.showOutOfAreaGuide(getContext());
                }
            }
        });
        resolutionText = findViewById(R.id.activity_edit_photo_tv_resolution);
    }

    @Override
    public void onActionChangedHistory(final AbstractDrawingItem drawingItem) {
        // Posted to the view's message queue, so the widgets are updated on the UI thread whatever
        // thread reports the change. A null item changes nothing and sends no broadcast.
        post(new Runnable() {
            @Override
            public void run() {
                if (drawingItem != null) {
                    undoButton.setEnabled(drawingItem.isUndoable());
                    redoButton.setEnabled(drawingItem.isRedoable());
                    // Unlike onItemFocused, the counts here are shown for text items too.
                    undoCountText.setText(String.valueOf(drawingItem.getUndoableCount()));
                    redoCountText.setText(String.valueOf(drawingItem.getRedoableCount()));

                    // The same ACTION_FILE_EDITED action is sent from the order and drag
                    // callbacks.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
                }
            }
        });
    }

    /**
     * Saves the given work file through RequestSaveWorkFile, with the drawing view attached. A
     * C_DUPLICATE error shows the request's own error text; every other failure shows the generic
     * save-failed message. onFail returns true here, while undo and redo return false.
     */
    private void saveWorkFile(WorkFile workFile) {
        RequestSaveWorkFile request = new RequestSaveWorkFile(getContext(), new IRequestListener() {
            @Override
            public void onSuccess(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, AbstractResponse res) {
                dismissDialog();
                ToastHelper.getInstance().showResource(R.string.success_to_save_work_file);
            }

            @Override
            public boolean onFail(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, int errno, String error) {
                dismissDialog();
                if (errno == RequestDefinition.ErrorCode.C_DUPLICATE) {
                    ToastHelper.getInstance().showText(error);
                } else {
                    ToastHelper.getInstance().showResource(R.string.fail_to_save_work_file);
                }

                return true;
            }
        });
        request.setEditDrawingView(editDrawingView);
        // The request runs first and is then passed to showDialog; the success or failure callback
        // dismisses that dialog.
        request.execute();
        showDialog(request, false);
    }

    /**
     * Gives every popup the same settings: wrap-content size, focusable, touchable outside and a
     * transparent background. Each menu is created on first use and then kept. The layer menu
     * widens itself to match parent afterwards.
     */
    private PopupMenuWindow createMenu() {
        PopupMenuWindow menu = new PopupMenuWindow();
        menu.setFocusable(true);
        menu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setAnimationStyle(-1);
        menu.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menu.setOutsideTouchable(true);
        return menu;
    }

    @Override
    public void onClick(View v) {
        // Set only by the add and settings cases, which break to the showAsDropDown at the end.
        // All other cases show their popup themselves or act directly, then return.
        PopupMenuWindow popupMenu;
        switch (v.getId()) {
            case R.id.activity_edit_photo_btn_add:
                // The menu and its list are built on the first tap only, so the item listener
                // below is created once.
                if (addMenu == null) {
                    addMenu = createMenu();

                    String[] menus = getResources().getStringArray(R.array.add_menus);
                    ListMenuView view = new ListMenuView(getContext(), menus, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            addMenu.dismiss();
                            // Positions must match the order of R.array.add_menus: 0 adds a gallery
                            // photo, 1 a camera photo, 2 text and 3 a library image.
                            switch (position) {
                                case 0:
                                    if (topMenuListener != null) {
                                        topMenuListener.onAddPhoto();
                                    }
                                    break;

                                case 1:
                                    if (topMenuListener != null) {
                                        topMenuListener.onAddCameraPhoto();
                                    }
                                    break;

                                case 2:
                                    // The check stops a second tap from reopening a dialog already
                                    // on screen. Each time it opens, populate resets it with an
                                    // empty string, Typeface.NORMAL, black, white and the default
                                    // stroke width.
                                    if (!textInputDialog.isShown()) {
                                        textInputDialog.populate("",
                                                Typeface.NORMAL,
                                                Color.BLACK,
                                                false,
                                                AbstractDrawingItem.TEXT_DEFAULT_STROKE_WIDTH,
                                                Color.WHITE,
                                                0);
                                        textInputDialog.show();
                                    }
                                    break;

                                case 3:
                                    if (topMenuListener != null) {
                                        topMenuListener.onAddLibraryImage();
                                    }
                                    break;
                            }
                        }
                    });
                    addMenu.setContentView(view);
                }

                // A tap while the add menu is open does nothing; the menu is only shown when
                // closed.
                if (!addMenu.isShowing()) {
                    popupMenu = addMenu;
                } else {
                    return;
                }
                break;

            case R.id.activity_edit_photo_btn_save:
                if (saveMenu == null) {
                    saveMenu = createMenu();

                    String[] menus = getResources().getStringArray(R.array.save_menus);
                    ListMenuView view = new ListMenuView(getContext(), menus, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            saveMenu.dismiss();
                            // Positions follow R.array.save_menus. Position 0 saves the work file,
                            // and position 1 saves the file as a picture after a confirmation.
                            switch (position) {
                                case 0:
                                    final WorkFile workFile = editDrawingView.getWorkFile();
                                    // Nothing happens when the view has no work file. An id of
                                    // zero or less goes through the name dialog before saving; a
                                    // positive id saves straight away.
                                    if (workFile != null) {
                                        if (workFile.getId() <= 0) {
                                            // The dialog is built once, so its listener names the
                                            // view's work file of the moment it is confirmed.
                                            if (fileNameDialog == null) {
                                                fileNameDialog = new FileNameDialog(getContext(), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Any other button just closes the dialog, and
                                                        // nothing is saved.
                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                            String fileName = fileNameDialog.getText();
                                                            WorkFile currentWorkFile = editDrawingView.getWorkFile();
                                                            currentWorkFile.setName(fileName); // 将对话框上输入的文件名设定给要保存的工程文件实例

                                                            saveWorkFile(currentWorkFile);
                                                        }
                                                    }
                                                });
                                            }

                                            // Skipped while the dialog is already showing, so
                                            // repeated taps do not open it twice.
                                            if (!fileNameDialog.isShown()) {
                                                fileNameDialog.show(); // 显示用户输入工程文件名称的对话框
                                            }
                                        } else {
                                            saveWorkFile(workFile);
                                        }
                                    }
                                    break;

                                case 1:
                                    // The confirmation dialog is built anew on every choice; its
                                    // No button closes it with no action.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(R.string.check_save_to_album);
                                    builder.setNegativeButton(R.string.no, null);
                                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Runs only after the user confirms. Success shows the
                                            // saved path from ResponseSaveAsPicture, and failure
                                            // shows a fixed message. Here showDialog takes only
                                            // the request, unlike the other calls, which also pass
                                            // false.
                                            RequestSaveFileAsPicture request = new RequestSaveFileAsPicture(getContext(), new IRequestListener() {
                                                @Override
                                                public void onSuccess(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, AbstractResponse res) {
                                                    dismissDialog();
                                                    String savedFileRoute = ((ResponseSaveAsPicture) res).getSavedRoute();
                                                    ToastHelper.getInstance().showText(savedFileRoute);
                                                }

                                                @Override
                                                public boolean onFail(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, int errno, String error) {
                                                    dismissDialog();

                                                    ToastHelper.getInstance().showResource(R.string.fail_to_save_album);
                                                    return true;
                                                }
                                            });
                                            request.setEditDrawingView(editDrawingView);
                                            request.execute();
                                            showDialog(request);
                                        }
                                    });
                                    builder.show();
                                    break;
                            }
                        }
                    });
                    saveMenu.setContentView(view);
                }

                // The save menu is placed through showAtLocation, using the bottom of the tapped
                // button's global visible rectangle. The method then returns instead of reaching
                // showAsDropDown.
                if (!saveMenu.isShowing()) {
                    Rect rect = new Rect();
                    v.getGlobalVisibleRect(rect);
                    popupMenu = saveMenu;
                    popupMenu.showAtLocation(this, Gravity.TOP | Gravity.START,
                            0, rect.bottom,
                            0, 0,
                            0, 0);
                }
                return;

            // Down and up call bringFocusedForward and sendFocusedBackward, the same pairs that
            // decide their enabled state in the update callbacks below.
            case R.id.activity_edit_photo_btn_down:
                editDrawingView.bringFocusedForward();
                return;

            case R.id.activity_edit_photo_btn_up:
                editDrawingView.sendFocusedBackward();
                return;

            case R.id.activity_edit_photo_btn_layer:
                // The layer popup itself is created once and made full width; only its content is
                // rebuilt.
                if (layerMenu == null) {
                    layerMenu = createMenu();
                    layerMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                }

                // A new LayerPanelView, given the drawing view and this menu, is built on every
                // tap. It replaces the popup's content even while the popup is showing.
                LayerPanelView layerPanel = new LayerPanelView(getContext(), editDrawingView, this);
                layerMenu.setContentView(layerPanel);
                if (!layerMenu.isShowing()) {
                    Rect rect = new Rect();
                    v.getGlobalVisibleRect(rect);
                    popupMenu = layerMenu;
                    popupMenu.showAtLocation(this, Gravity.TOP | Gravity.END,
                            0, rect.bottom,
                            0, rect.bottom,
                            0, 0);
                }
                return;

            case R.id.activity_edit_photo_btn_settings:
                if (settingsMenu == null) {
                    settingsMenu = createMenu();

                    SettingsMenuView settingsView = new SettingsMenuView(getContext());
                    settingsMenu.setContentView(settingsView);
                }

                // As with the add menu, a tap while the settings menu is open is ignored.
                if (!settingsMenu.isShowing()) {
                    popupMenu = settingsMenu;
                } else {
                    return;
                }
                break;

            case R.id.activity_edit_photo_btn_undo:
                // Undo runs as a request on the drawing view. On success, onBoundsChanged(null) is
                // called on the view; a failure only dismisses the dialog and returns false. Redo
                // below follows the same steps with RequestRedo.
                RequestUndo request = new RequestUndo(getContext(), new IRequestListener() {
                    @Override
                    public void onSuccess(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, AbstractResponse res) {
                        dismissDialog();
                        editDrawingView.onBoundsChanged((RectF) null);
                    }

                    @Override
                    public boolean onFail(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, int errno, String error) {
                        dismissDialog();

                        return false;
                    }
                });
                request.setEditDrawingView(editDrawingView);
                request.execute();
                showDialog(request, false);
                return;

            case R.id.activity_edit_photo_btn_redo:
                RequestRedo redoRequest = new RequestRedo(getContext(), new IRequestListener() {
                    @Override
                    public void onSuccess(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, AbstractResponse res) {
                        dismissDialog();
                        editDrawingView.onBoundsChanged((RectF) null);
                    }

                    @Override
                    public boolean onFail(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, int errno, String error) {
                        dismissDialog();
                        return false;
                    }
                });
                redoRequest.setEditDrawingView(editDrawingView);
                redoRequest.execute();
                showDialog(redoRequest, false);
                return;

            default:
                return;
        }

        // Reached only from the add and settings cases, which set popupMenu; the popup is shown
        // anchored to the tapped button.
        popupMenu.showAsDropDown(v);
    }

    /**
     * 为顶部菜单绑定绘图编辑的可视化视图实例
     *
     * @param editDrawingView 绘图编辑可视化视图实例
     */
    public void setEditDrawingView(EditDrawingView editDrawingView) {
        // The argument must not be null, since this menu registers itself at once as the view's
        // focus listener. Call this before the menu is used.
        this.editDrawingView = editDrawingView;
        this.editDrawingView.setOnActionChangeItemFocusListener(this);
    }

    /**
     * 为该顶部菜单绑定添加菜单中添加相册图片、相机照片、素材库图片时的事件监听器实例
     *
     * @param listener 添加相册图片、相机照片、素材库图片时的事件监听器实例
     */
    public void setOnActoinTopMenuListener(OnTopMenuActionListener listener) {
        this.topMenuListener = listener;
    }

    public boolean handleBackPressed() {
        // Always returns false, whichever popup is open.
        return false;
    }

    @Override
    public void onDragPositionChanged() {
        // Runs after a drag reorder in the layer list. Only the layer buttons and the back/front
        // counts are refreshed, and the undo/redo state is left alone. The file is then marked
        // edited.
        downButton.setEnabled(editDrawingView.canBringFocusedForward());
        upButton.setEnabled(editDrawingView.canSendFocusedBackward());
        backCountText.setText(String.valueOf(editDrawingView.getFocusedItemReverseIndex()));
        frontCountText.setText(String.valueOf(editDrawingView.indexOfFocusedItem()));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
    }

    @Override
    public void onItemOrderChanged() {
        // Same refresh as onDragPositionChanged, for order changes reported through this listener.
        downButton.setEnabled(editDrawingView.canBringFocusedForward());
        upButton.setEnabled(editDrawingView.canSendFocusedBackward());
        backCountText.setText(String.valueOf(editDrawingView.getFocusedItemReverseIndex()));
        frontCountText.setText(String.valueOf(editDrawingView.indexOfFocusedItem()));

        // Changing the item list marks the file edited, as a drag reorder does.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.miratia.peam.ui.editphoto.activity.ACTION_FILE_EDITED"));
    }

    @Override
    public void onWorkFileChanged(WorkFile workFile) {
        // Takes the focused item from the drawing view, not from the argument. Hides the size text
        // when no item is focused. Otherwise it registers this menu for that item's history
        // changes, so onActionChangedHistory keeps the undo/redo labels current.
        AbstractDrawingItem focusedItem = editDrawingView.getFocusedDrawingItem();
        resolutionText.setVisibility(focusedItem == null ? View.GONE : View.VISIBLE);
        if (focusedItem != null) {
            // Sizes are truncated here, e.g. 199.7 gives "199", while onItemFocused rounds
            // with %.0f to "200".
            resolutionText.setText(String.format(Locale.getDefault(), "%dx%d", (int) focusedItem.getWidth(), (int) focusedItem.getHeight()));
            focusedItem.setOnActionChangedHistoryListener(this);
        }

        // With no focused item, both history buttons are disabled and all four labels are emptied.
        // A focused text item gets history buttons enabled by its own state but blank counts: with
        // 3 undoable steps, undo is enabled and its count stays empty.
        undoButton.setEnabled(focusedItem != null && focusedItem.isUndoable());
        redoButton.setEnabled(focusedItem != null && focusedItem.isRedoable());
        undoCountText.setText((focusedItem == null || focusedItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT) ? "" : String.valueOf(focusedItem.getUndoableCount()));
        redoCountText.setText((focusedItem == null || focusedItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT) ? "" : String.valueOf(focusedItem.getRedoableCount()));

        downButton.setEnabled(editDrawingView.canBringFocusedForward());
        upButton.setEnabled(editDrawingView.canSendFocusedBackward());
        backCountText.setText(focusedItem == null ? "" : String.valueOf(editDrawingView.getFocusedItemReverseIndex()));
        frontCountText.setText(focusedItem == null ? "" : String.valueOf(editDrawingView.indexOfFocusedItem()));
    }

    @Override
    public void onItemFocused(AbstractDrawingItem focusedItem) {
        // Same updates as onWorkFileChanged, for the item passed in, except that the size is
        // rounded rather than truncated.
        undoButton.setEnabled(focusedItem != null && focusedItem.isUndoable());
        redoButton.setEnabled(focusedItem != null && focusedItem.isRedoable());
        undoCountText.setText((focusedItem == null || focusedItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT) ? "" : String.valueOf(focusedItem.getUndoableCount()));
        redoCountText.setText((focusedItem == null || focusedItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT) ? "" : String.valueOf(focusedItem.getRedoableCount()));

        downButton.setEnabled(editDrawingView.canBringFocusedForward());
        upButton.setEnabled(editDrawingView.canSendFocusedBackward());
        backCountText.setText(focusedItem == null ? "" : String.valueOf(editDrawingView.getFocusedItemReverseIndex()));
        frontCountText.setText(focusedItem == null ? "" : String.valueOf(editDrawingView.indexOfFocusedItem()));

        resolutionText.setVisibility(focusedItem == null ? View.GONE : View.VISIBLE);
        if (focusedItem != null) {
            resolutionText.setText(String.format(Locale.getDefault(), "%.0fx%.0f", focusedItem.getWidth(), focusedItem.getHeight()));
            // Each newly focused item gets this menu as its history listener, so later edits on it
            // update the buttons through onActionChangedHistory.
            focusedItem.setOnActionChangedHistoryListener(this);
        }
    }
}
