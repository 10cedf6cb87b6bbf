/*
 * Shows library items as LibraryItemView rows, each bound with the current selection mode.
 * Changing the mode or the list refreshes every row.
 */
package com.miratia.peam.ui.editphoto.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.ui.editphoto.view.LibraryItemView;

import java.util.List;

public class LibraryAdapter extends BaseAdapter{
	
	/**
	 * Stays 0 until setSelectionMode is called. The same value is passed to every row's bind.
	 */
	private int selectionMode;
	private List<LibraryItem> items;
	
	public void setSelectionMode(int selectionMode){
		this.selectionMode = selectionMode;
		notifyDataSetChanged();
	}
	
	public void setItems(List<LibraryItem> libraryItems){
		items = libraryItems;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if(items == null) return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		if(items == null) return null;
		return items.get(position);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		if(items == null) return -1;
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if(itemView == null){
			itemView = new LibraryItemView(parent.getContext());
		}
		((LibraryItemView)itemView).bind(items.get(position), selectionMode);
		return itemView;
	}

}
