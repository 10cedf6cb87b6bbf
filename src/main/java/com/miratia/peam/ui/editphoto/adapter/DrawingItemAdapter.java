/*
 * Supplies LayerItemView rows for a list of drawing items and animates one swap at a time.
 * swapItems exchanges two entries in the list and records their positions. getView then slides the
 * moved row into place and hides the target row until clearSwap resets both positions. The adapter
 * keeps the caller's list, not a copy, so a swap also reorders that list.
 */
package com.miratia.peam.ui.editphoto.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;

import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.ui.editphoto.view.LayerItemView;

import java.util.ArrayList;

public class DrawingItemAdapter extends BaseAdapter{
	private ArrayList<AbstractDrawingItem> items;
	/**
	 * -1 in either field means no swap is in progress, and every row is shown normally.
	 */
	private int fromPosition = -1, toPosition = -1;
	private LayerItemView.LayerItemListener listener;
	
	public DrawingItemAdapter(LayerItemView.LayerItemListener listener){
		this.listener = listener;
	}
	
	public int indexOfItem(AbstractDrawingItem item){
		if(items == null){
			return -1;
		}
		return items.indexOf(item);
	}

	public void clearSwap(){
		fromPosition = -1;
		toPosition = -1;
		notifyDataSetChanged();
	}
	
	/**
	 * Both indexes must be valid for the current list. The swap changes the shared list in place
	 * and starts the animation on the next redraw.
	 */
	public void swapItems(int fromIndex, int toIndex){
		fromPosition = fromIndex;
		toPosition = toIndex;
		AbstractDrawingItem fromItem = items.get(fromIndex);
		AbstractDrawingItem toItem = items.get(toIndex);
		items.set(toIndex, fromItem);
		items.set(fromIndex, toItem);
		notifyDataSetChanged();		
	}
	
	public void setItems(ArrayList<AbstractDrawingItem> items){
		this.items = items;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		if(items == null) return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after a swap the same id refers to a different item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if(itemView == null){
			itemView = new LayerItemView(parent.getContext(), listener);
		}
		if(fromPosition == -1 || toPosition == -1){
			itemView.setVisibility(View.VISIBLE);
		} else{
			if(position == fromPosition){
				itemView.setVisibility(View.VISIBLE);
				ViewPropertyAnimator animator = itemView.animate();
				animator.cancel();
				// The row starts one row height away and slides to 0. It starts below when moving
				// down and above when moving up. The target row stays hidden until clearSwap.
				itemView.setTranslationY(fromPosition < toPosition ? itemView.getHeight() : -itemView.getHeight());				
				animator.setInterpolator(new AccelerateInterpolator());
				animator.translationY(0).start();
			} else if(position == toPosition){
    			itemView.setVisibility(View.GONE);
			}
		}

		((LayerItemView)itemView).bindItem(items.get(position), position == items.size() - 1);
		return itemView;
	}
}
