/*
 * Vertical list of plain strings. The caller's item-click listener receives the tapped row's
 * position, which is also its id and its index in the array.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miratia.peam.R;

public class ListMenuView extends LinearLayout {

    /**
     * items may be null, which gives an empty menu.
     */
    public ListMenuView(Context context, String[] items, AdapterView.OnItemClickListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_list_menu, this);
        ListView listView = findViewById(R.id.view_list_menu_lv);
        listView.setOnItemClickListener(listener);
        listView.setAdapter(new ListMenuAdapter(items));
    }

    private class ListMenuAdapter extends BaseAdapter {

        private final String[] items;

        ListMenuAdapter(String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null array counts as no rows, so the list shows nothing.
            if (null == items) {
                return 0;
            }
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            if (null == items) {
                return null;
            }
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // A new row view keeps its TextView as its tag, so recycled rows reuse it without
                // another lookup.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_menu_view, parent, false);
                TextView textView = convertView.findViewById(R.id.item_list_menu_view_tv);
                convertView.setTag(textView);
            }
            ((TextView) convertView.getTag()).setText(items[position]);
            return convertView;
        }
    }
}
