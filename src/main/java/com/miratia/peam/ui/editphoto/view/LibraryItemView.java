/*
 * Square grid cell for a library item. It loads the item's image file into a thumbnail with Glide
 * and shows a checkbox only while the list allows selection. The Checkable state is the checkbox's
 * own, so the list's choice updates set it directly.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miratia.peam.R;
import com.miratia.peam.framework.command.database.table.LibraryItem;

import java.io.File;

public class LibraryItemView extends FrameLayout implements Checkable {

    private final ImageView thumbnailView;
    private final CheckBox checkBox;

    public LibraryItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_library_view, this);
        thumbnailView = findViewById(R.id.item_library_iv_thumbnail);
        checkBox = findViewById(R.id.item_library_checkbox);
    }

    public void bind(LibraryItem item, int selectionMode) {
        String filePath = item.getImageFilePath();
        if (null != filePath) {
            // Loads with the application context so the request is not tied to an activity; a null
            // path clears any thumbnail left from a recycled cell.
            Glide.with(getContext().getApplicationContext()).load(new File(filePath)).into(thumbnailView);
        } else {
            thumbnailView.setImageDrawable(null);
        }
        checkBox.setVisibility(selectionMode == AbsListView.CHOICE_MODE_NONE ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the cell is always as tall as it is
        // wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }
}
