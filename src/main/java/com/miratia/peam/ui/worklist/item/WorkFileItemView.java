/*
 * Grid cell for one work file showing its thumbnail, name, date, canvas size and a selection
 * checkbox. It implements Checkable by forwarding to the checkbox, which lets a GridView in
 * multiple-choice mode set and read each cell's check state, while bind fills the text and image
 * and hides the checkbox outside selection mode.
 */
package com.miratia.peam.ui.worklist.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miratia.peam.R;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.utils.AssetUtils;

import java.io.File;
import java.util.Locale;

public class WorkFileItemView extends FrameLayout implements Checkable {

    private final CheckBox checkBox;
    private final ImageView thumbnail;
    private final TextView nameView;
    private final TextView dateView;
    private final TextView resolutionView;

    public WorkFileItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_work_file_view, this);

        thumbnail = findViewById(R.id.item_work_file_iv_thumbnail);
        checkBox = findViewById(R.id.item_work_file_checkbox);
        nameView = findViewById(R.id.item_work_file_tv_name);
        dateView = findViewById(R.id.item_work_file_tv_date);
        resolutionView = findViewById(R.id.item_work_file_tv_resolution);
    }

    public void bind(WorkFile file, int selectionMode) {
        nameView.setText(file.getName());
        // The stored time is formatted with the year.month.day hour:minute pattern given here.
        dateView.setText(AssetUtils.formatDate(file.getTime(), "yyyy.MM.dd HH:mm"));

        // Load the thumbnail file into the image view
        String thumbnailPath = file.getThumbnailPath();
        // Loads through the application context so the request is not bound to this view's
        // activity; skipping the memory cache makes each bind read from the disk cache or the
        // file, and RESULT keeps the transformed image on disk.
        Glide.with(getContext().getApplicationContext())
                .load(new File(thumbnailPath))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(thumbnail);

        // The checkbox is hidden only in CHOICE_MODE_NONE; any other mode shows it.
        checkBox.setVisibility(selectionMode == AbsListView.CHOICE_MODE_NONE ? View.GONE : View.VISIBLE);

        // For a canvas 1920 wide and 1080 high this shows "(1920x1080)".
        resolutionView.setText(String.format(Locale.getDefault(), "(%dx%d)", file.getCanvasWidth(), file.getCanvasHeight()));
    }

    /**
     * These three methods are what GridView calls to set and read this cell's check state, all
     * delegated to the checkbox.
     */
    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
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
