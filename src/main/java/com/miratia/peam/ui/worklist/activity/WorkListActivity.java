/*
 * Shows saved work files in a grid and lets the user open one, delete several, or start a new
 * canvas. onCreate wires the title bar, grid and buttons, then loadWorkFiles sends a list request
 * whose result reaches onSuccess and fills the adapter. Selection mode lives in the GridView's
 * choice mode; onRightClick enters it and exitChoiceMode leaves it, and both keep the adapter,
 * delete area and title bar in step. Tapping a file returns its id as the activity result, while
 * confirming a resolution starts the photo editor and closes this screen.
 */
package com.miratia.peam.ui.worklist.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Size;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.request.RequestDeleteWorkFile;
import com.miratia.peam.framework.command.database.request.RequestGetWorkFileList;
import com.miratia.peam.framework.command.database.response.ResponseGetWorkFileList;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.commonui.TitleView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.main.view.SelectResolutionView;
import com.miratia.peam.ui.worklist.adapter.WorkFileAdapter;

import java.util.ArrayList;

public class WorkListActivity extends BaseActivity implements View.OnClickListener, IRequestListener {

    /**
     * Both dialogs are built on first use and reused on later clicks.
     */
    private AlertDialog deleteDialog;
    private AlertDialog resolutionDialog;
    private GridView gridView;
    private View deleteArea;
    private Button deleteButton;
    private View emptyView;
    private TitleView titleView;
    private WorkFileAdapter adapter;

    /**
     * Leaves multiple-choice mode and restores the normal title bar, returning true only when the
     * grid was in that mode so callers know whether anything changed. The adapter gets the new
     * mode so item checkboxes hide on the next redraw.
     */
    private boolean exitChoiceMode() {
        if (gridView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
            gridView.clearChoices();
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

            if (adapter != null) {
                adapter.setSelectionMode(gridView.getChoiceMode());
            }

            deleteArea.setVisibility(View.GONE);
            titleView.setCheckedLeftButton(false);
            titleView.setTitle(R.string.file_list);
            titleView.setLeftButtonToCheckBox(false);
            titleView.setVisibilityRightButton(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Asks the database layer for the file list with this activity as listener; the loading
     * indicator stays until onSuccess or onFail dismisses it.
     */
    private void loadWorkFiles() {
        RequestGetWorkFileList request = new RequestGetWorkFileList(this, this);
        request.execute();
        showLoading(request);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only closes the screen when no selection was
        // active.
        boolean isConsumed = exitChoiceMode();
        if (!isConsumed) super.onBackPressed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog that reports to this callback runs the base handling and then closes
        // the list.
        super.onCancel(dialog);
        finish();
    }

    @Override
    public void onClick(View view) {
        AlertDialog dialog;
        switch (view.getId()) {
            case R.id.activity_work_list_btn_new_work:
                // builder.show() both creates and displays the dialog, so on the first click the
                // isShowing check below returns early; on later clicks the stored dialog is shown
                // again unless it is already up.
                if (resolutionDialog == null) {
                    final SelectResolutionView resolutionView = new SelectResolutionView(this);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.select_resolution);
                    builder.setView(resolutionView);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen size goes to the editor as canvas width and height, for
                            // example 1920 and 1080, and this list closes.
                            Size size = resolutionView.getResolution();
                            Intent intent = new Intent(WorkListActivity.this, EditPhotoMainActivity.class);
                            intent.putExtra("EXTRA_CANVAS_WIDTH", size.getWidth());
                            intent.putExtra("EXTRA_CANVAS_HEIGHT", size.getHeight());
                            startActivity(intent);
                            finish();
                        }
                    });
                    resolutionDialog = builder.show();
                }

                if (resolutionDialog.isShowing()) return;
                dialog = resolutionDialog;
                break;

            case R.id.activity_worklist_list_btn_del:
                // Same build-once pattern as the resolution dialog; the positive button deletes
                // whatever is checked at the moment it is pressed.
                if (deleteDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WorkListActivity.this);
                    builder.setMessage(R.string.is_delete_work_file);
                    builder.setNegativeButton(R.string.no, null);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RequestDeleteWorkFile request = new RequestDeleteWorkFile(WorkListActivity.this, WorkListActivity.this);
                            // The checked ids must be read before exitChoiceMode clears the
                            // choices; getCheckedItemIds works because the adapter reports stable
                            // ids.
                            request.setIds(gridView.getCheckedItemIds());
                            request.execute();
                            showLoading(request);
                            // The list is fetched again from onSuccess once the delete request
                            // finishes.
                            exitChoiceMode();
                        }
                    });
                    deleteDialog = builder.show();
                }
                if (deleteDialog.isShowing()) return;
                dialog = deleteDialog;
                break;

            // Falls through to the default return, so no dialog is shown.
            case R.id.activity_worklist_list_btn_cancel:
                exitChoiceMode();
            default: return;
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_list);

        titleView = findViewById(R.id.activity_worklist_titleview);
        titleView.setOnActionTitleListener(new TitleView.TitleActionListener() {
            @Override
            public void onLeftClick() {
                // Outside selection mode the left button closes the screen; inside it the button
                // acts as a select-all checkbox.
                if (gridView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
                    finish();

                } else {
                    // Flips the checkbox first, then makes the grid match it: with 3 items and 2
                    // checked, one click checks all 3 and enables delete.
                    titleView.setCheckedLeftButton(!titleView.isLeftChecked());
                    if (titleView.isLeftChecked()) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            gridView.setItemChecked(i, true);
                        }
                    } else {
                        // clearChoices does not redraw the item views, so the adapter is notified
                        // to refresh their checkboxes.
                        gridView.clearChoices();
                        adapter.notifyDataSetChanged();
                    }

                    // Keeps delete usable only while at least one item is checked.
                    deleteButton.setEnabled(gridView.getCheckedItemCount() > 0);
                }
            }

            @Override
            public void onRightClick() {
                // Toggles between no choice and multiple choice; entering multiple starts with
                // nothing checked, the select-all box off and delete disabled.
                int choiceMode = gridView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE;
                if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
                    gridView.clearChoices();
                    titleView.setCheckedLeftButton(false);
                    deleteButton.setEnabled(false);
                }

                if (gridView != null) gridView.setChoiceMode(choiceMode);
                if (adapter != null) adapter.setSelectionMode(choiceMode);

                // While selecting, the delete area shows, the title changes and the right button
                // is hidden, so selection ends through cancel, back or a confirmed delete.
                deleteArea.setVisibility(choiceMode == AbsListView.CHOICE_MODE_NONE ? View.GONE : View.VISIBLE);
                titleView.setTitle(choiceMode == AbsListView.CHOICE_MODE_NONE ? R.string.file_list : R.string.delete_all);
                titleView.setLeftButtonToCheckBox(choiceMode != AbsListView.CHOICE_MODE_NONE);
                titleView.setVisibilityRightButton(choiceMode != AbsListView.CHOICE_MODE_NONE ? View.INVISIBLE : View.VISIBLE);
            }
        });

        emptyView = findViewById(R.id.activity_work_list_view_empty);

        findViewById(R.id.activity_work_list_btn_new_work).setOnClickListener(this);
        gridView = findViewById(R.id.activity_worklist_list_gv);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In normal mode a tap returns the file's id to the caller and closes; in
                // selection mode the grid has already toggled the tapped item before this runs.
                if (gridView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
                    WorkFile file = (WorkFile) adapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_RESULT_WORK_FILE_ID", file.getId());
                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    // The select-all box follows the count: with 4 items, checking the fourth
                    // gives 4 == 4 and turns it on.
                    int checkedCount = gridView.getCheckedItemCount();
                    titleView.setCheckedLeftButton(checkedCount == adapter.getCount());
                    deleteButton.setEnabled(checkedCount > 0);
                }
            }
        });
        adapter = new WorkFileAdapter();
        gridView.setAdapter(adapter);

        deleteArea = findViewById(R.id.activity_worklist_list_area_delete);
        findViewById(R.id.activity_worklist_list_btn_cancel).setOnClickListener(this);
        deleteButton = findViewById(R.id.activity_worklist_list_btn_del);
        deleteButton.setOnClickListener(this);

        // The grid stays empty until the list request completes.
        loadWorkFiles();
    }


    @Override
    public boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestId, int errorCode, String errorMessage) {
        // Failure only clears the loading indicator; the grid keeps its previous contents.
        dismissLoading();
        return false;
    }

    @Override
    public void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestId, AbstractResponse response) {
        dismissLoading();
        switch (requestId) {
            case REQ_GET_WORK_FILE_LIST: {
                // A null response leaves the adapter untouched and is treated as an empty list.
                ArrayList<WorkFile> files = null;
                if (response != null) {
                    files = ((ResponseGetWorkFileList) response).getWorkFileList();
                    adapter.setWorkFiles(files);
                }

                boolean isEmptyList = files == null || files.isEmpty();
                // With no files the right button is disabled, so selection mode cannot be entered
                // on an empty grid.
                titleView.setEnableRightButton(!isEmptyList);
                emptyView.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
                gridView.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);
                break;
            }

            case REQ_DELETE_WORK_FILE: {
                // After a delete the whole list is loaded again instead of removing items locally.
                loadWorkFiles();
                break;
            }
        }
    }
}
