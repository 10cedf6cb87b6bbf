/*
 * Shows stored library items in a grid, loaded by an asynchronous request whose outcome comes back
 * through onSuccess or onFail. In normal mode, tapping an item returns its image path to the
 * caller and closes the screen. The title's right button switches the grid into multiple-choice
 * delete mode: the left title button becomes a select-all checkbox and a delete bar appears.
 * Delete asks for confirmation, sends the checked ids in a delete request, and reloads the list
 * when it succeeds. The grid's choice mode is the shared state that decides how item clicks, the
 * title buttons and Back behave.
 */
package com.miratia.peam.ui.editphoto.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.request.RequestDeleteLibrary;
import com.miratia.peam.framework.command.database.request.RequestGetLibraryList;
import com.miratia.peam.framework.command.database.response.ResponseGetLibraryList;
import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.commonui.TitleView;
import com.miratia.peam.ui.editphoto.adapter.LibraryAdapter;

import java.util.List;

public class LibraryListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, IRequestListener {

    private TitleView titleView;
    private GridView gridView;
    private LibraryAdapter listAdapter;

    private View emptyView;
    private View deleteBar;
    private Button deleteButton;
    private AlertDialog deleteDialog;

    /**
     * The loading indicator is tied to the request and is dismissed in both onSuccess and onFail.
     */
    private void loadLibraries() {
        RequestGetLibraryList req = new RequestGetLibraryList(this, this);
        req.execute();
        showLoading(req);
    }

    /**
     * Returns true only when it actually left multiple-choice mode, so onBackPressed can decide
     * whether to close the screen instead.
     */
    private boolean exitChoiceMode() {
        if (gridView.getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE) {
            gridView.clearChoices();
            gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            if (listAdapter != null) {
                listAdapter.setSelectionMode(gridView.getChoiceMode());
            }

            deleteBar.setVisibility(View.GONE);
            titleView.setCheckedLeftButton(false);
            titleView.setTitle(R.string.library);
            titleView.setLeftButtonToCheckBox(false);
            titleView.setVisibilityRightButton(View.VISIBLE);

            return true;
        }

        return false;
    }
    @Override
    public void onBackPressed() {
        // 편집모드이면 해제하고, 아니면 activity를 닫는다.
        if (!exitChoiceMode()) {
            super.onBackPressed();
        }
    }

    /**
     * After the base handling, a cancelled dialog reported here also closes the activity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.activity_library_btn_cancel:
                exitChoiceMode();
                break;

            case R.id.activity_library_btn_del:
                // The dialog is built once and reused, and its Yes handler reads the checked ids
                // at click time, so each use deletes the current selection.
                if (deleteDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LibraryListActivity.this);
                    builder.setMessage(R.string.check_delete);

                    builder.setNegativeButton(R.string.no, null);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RequestDeleteLibrary req = new RequestDeleteLibrary(LibraryListActivity.this, LibraryListActivity.this);
                            // AbsListView only reports checked ids when the adapter has stable
                            // ids; the ids come from the adapter's getItemId.
                            req.setIds(gridView.getCheckedItemIds());

                            req.execute();
                            showLoading(req);
                            // This must come after setIds, because leaving the mode clears the
                            // choices the request needs.
                            exitChoiceMode();
                        }
                    });
                    deleteDialog = builder.show();
                }

                // builder.show() has already displayed the dialog on the first click; later clicks
                // reopen it only if it was closed.
                if (!deleteDialog.isShowing()) {
                    deleteDialog.show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_list);

        titleView = findViewById(R.id.activity_library_titleview);
        titleView.setOnActionTitleListener(new TitleView.TitleActionListener() {
            @Override
            public void onLeftClick() {
                // 체크모드일 때 : 전체 선택
                if (gridView.getChoiceMode() != GridView.CHOICE_MODE_NONE) {
                    // The checked state is flipped first and then read back, so it chooses between
                    // checking every item and clearing them all.
                    titleView.setCheckedLeftButton(!titleView.isLeftChecked());

                    if (titleView.isLeftChecked()) {
                        for (int i = 0; i < listAdapter.getCount(); i++) {
                            gridView.setItemChecked(i, true);
                        }
                    } else {
                        gridView.clearChoices();
                        // clearChoices alone does not redraw the visible cells, so the adapter is
                        // told to refresh them.
                        listAdapter.notifyDataSetChanged();
                    }
                    // The Delete button is enabled only while at least one item is checked.
                    deleteButton.setEnabled(gridView.getCheckedItemCount() > 0);
                }
                // 일반모드일 때 : 화면 종료
                else {
                    finish();
                }
            }

            @Override
            public void onRightClick() {
                // Toggles between no choice and multiple choice.
                int choiceMode = gridView.getChoiceMode() == GridView.CHOICE_MODE_NONE ? GridView.CHOICE_MODE_MULTIPLE : GridView.CHOICE_MODE_NONE;

                // Entering delete mode always starts with nothing checked, select-all off and
                // Delete disabled.
                if (choiceMode == GridView.CHOICE_MODE_MULTIPLE) {
                    gridView.clearChoices();
                    titleView.setCheckedLeftButton(false);
                    deleteButton.setEnabled(false);
                }

                if (gridView != null) {
                    gridView.setChoiceMode(choiceMode);
                }

                if (listAdapter != null) {
                    listAdapter.setSelectionMode(choiceMode);
                }

                deleteBar.setVisibility(choiceMode == GridView.CHOICE_MODE_NONE ? View.GONE : View.VISIBLE);
                titleView.setTitle(choiceMode == GridView.CHOICE_MODE_NONE ? R.string.file_list : R.string.delete_all);
                titleView.setLeftButtonToCheckBox(choiceMode != GridView.CHOICE_MODE_NONE);
                // INVISIBLE rather than GONE keeps the title layout steady while the right button
                // is hidden in delete mode.
                titleView.setVisibilityRightButton(choiceMode == GridView.CHOICE_MODE_NONE ? View.VISIBLE : View.INVISIBLE);
            }
        });

        emptyView = findViewById(R.id.activity_library_list_view_empty);
        gridView = findViewById(R.id.activity_library_list_gv);
        gridView.setOnItemClickListener(this);
        listAdapter = new LibraryAdapter();
        gridView.setAdapter(listAdapter);

        deleteBar = findViewById(R.id.activity_library_area_delete);
        findViewById(R.id.activity_library_btn_cancel).setOnClickListener(this);
        deleteButton = findViewById(R.id.activity_library_btn_del);
        deleteButton.setOnClickListener(this);

        // Loads the list once at creation; later reloads happen only after a successful delete.
        loadLibraries();
    }

    @Override
    public boolean onFail(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, int errCode, String errMessage) {
        dismissLoading();
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listAdapter != null) {
            // In normal mode a tap returns the item's image path as the result and closes the
            // screen.
            if (gridView.getChoiceMode() == GridView.CHOICE_MODE_NONE) {
                LibraryItem item = (LibraryItem) listAdapter.getItem(position);
                if (item != null) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_RESULT_IMAGE_PATH", item.getImageFilePath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // The grid has already toggled the tapped item before this callback runs, so the
                // count includes the tap. For example, with 5 items and all 5 checked, select-all
                // is shown as checked.
                int count = gridView.getCheckedItemCount();
                titleView.setCheckedLeftButton(count == listAdapter.getCount());
                deleteButton.setEnabled(count > 0);
            }
        }
    }

    @Override
    public void onSuccess(AbstractRequest req, RequestDefinition.REQUEST_ID reqId, AbstractResponse res) {
        dismissLoading();

        switch( reqId ) {
            case REQ_GET_LIBRARY_LIST: {
                List<LibraryItem> libraryItems = null;
                // With a null response the adapter keeps its previous items, while the code below
                // still treats the list as empty.
                if (res != null) {

                    libraryItems = ((ResponseGetLibraryList) res).getLibraryItemList();
                    listAdapter.setItems(libraryItems);
                }

                boolean isEmpty = true;
                if (libraryItems != null) {
                    isEmpty = libraryItems.isEmpty();
                }
                // An empty list disables the right button, so delete mode cannot be entered when
                // there is nothing to delete.
                titleView.setEnableRightButton(!isEmpty);
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                gridView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
            break;

            case REQ_DELETE_LIBRARY: {
                // After a delete succeeds, the whole list is fetched again rather than the removed
                // items being taken out locally.
                loadLibraries();
            }
            break;

            default:
                break;
        }
    }
}
