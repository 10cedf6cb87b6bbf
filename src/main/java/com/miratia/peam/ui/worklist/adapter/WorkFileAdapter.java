/*
 * Feeds work files to the grid, using each file's database id as the item id and passing the
 * current choice mode to every item view so its checkbox shows or hides. Setting the list or the
 * mode triggers a redraw, and a null list counts as empty.
 */
package com.miratia.peam.ui.worklist.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.ui.worklist.item.WorkFileItemView;

import java.util.ArrayList;

public class WorkFileAdapter extends BaseAdapter {

    private ArrayList<WorkFile> items;
    /**
     * One of the AbsListView choice-mode constants, set by the activity from the grid's mode.
     */
    private int selectionMode;

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setWorkFiles(ArrayList<WorkFile> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (items == null) return -1;
        return items.get(position).getId();
    }

    /**
     * Stable ids let GridView track checked items by file id, which the activity reads with
     * getCheckedItemIds for deletion.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Item views are reused when offered; items is read without a null check, relying on
        // getCount returning 0 for a null list.
        if (convertView == null) convertView = new WorkFileItemView(parent.getContext());

        ((WorkFileItemView) convertView).bind(items.get(position), selectionMode);

        return convertView;
    }
}
