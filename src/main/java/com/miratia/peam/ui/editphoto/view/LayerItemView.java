/*
 * A row in the layer list for one drawing item. A text item shows its text with its own color,
 * style and scaled stroke; any other item shows its photo thumbnail. The visible and editable
 * checkboxes and the merge button report to the LayerItemListener, always passing the item bound
 * last by bindItem. The row's checked state is kept as the selected state of its background view,
 * which lets a single-choice list highlight it, and the row can also act as a drag source.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.StrokeTextView;
import com.miratia.peam.framework.commonui.drag.DragSource;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemPhoto;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemText;

public class LayerItemView extends LinearLayout implements Checkable, DragSource {

    /**
     * Receives all three control callbacks; when null, the controls change nothing beyond their
     * own look.
     */
    private LayerItemListener listener;
    /**
     * Item bound by the latest bindItem call. The callbacks read it when they fire, not when they
     * are set, so a recycled row reports its current item.
     */
    private AbstractDrawingItem drawingItem;

    private final CheckBox visibleCheckBox;
    private final CheckBox editableCheckBox;
    private final Button mergeButton;
    private final View selectedBackground;

    private ImageView thumbnailView;
    private StrokeTextView nameText;

    public LayerItemView(Context context, LayerItemListener listener) {
        super(context);
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.item_drawing_item_layer_list_view, this);
        visibleCheckBox = findViewById(R.id.item_drawing_item_layer_list_btn_visible);
        visibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (null != LayerItemView.this.listener) {
                    LayerItemView.this.listener.onVisibilityChanged(drawingItem, isChecked);
                }
            }
        });

        editableCheckBox = findViewById(R.id.item_drawing_item_layer_list_btn_editable);
        editableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (null != LayerItemView.this.listener) {
                    LayerItemView.this.listener.onEditableChanged(drawingItem, isChecked);
                }
            }
        });

        mergeButton = findViewById(R.id.item_drawing_item_layer_list_btn_merge);
        mergeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != LayerItemView.this.listener) {
                    LayerItemView.this.listener.onMergeClick(drawingItem);
                }
            }
        });

        selectedBackground = findViewById(R.id.item_drawing_item_layer_list_view_fl_bg);
        nameText = findViewById(R.id.item_drawing_item_layer_list_view_tv_name);
        thumbnailView = findViewById(R.id.item_drawing_item_layer_list_view_iv_image);
    }

    /**
     * Rows show no change while being dragged.
     */
    @Override
    public void onDragStateChanged(View view, boolean isBegin) {}

    /**
     * isBottom hides the merge button; INVISIBLE rather than GONE keeps the row's layout the same
     * as the other rows.
     */
    public void bindItem(AbstractDrawingItem item, boolean isBottom) {
        // Assigned before the checkboxes are set. setChecked fires the checked-change listeners
        // when the state flips, and they then report the new item with the value it already holds.
        drawingItem = item;
        visibleCheckBox.setChecked(item.isVisible());
        editableCheckBox.setChecked(item.isEditable());
        mergeButton.setVisibility(isBottom ? INVISIBLE : VISIBLE);
        // 类型1为文字项
        if (item.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_TEXT) {
            nameText.setText(((DrawingItemText) drawingItem).getText());
            nameText.setTextColor(((DrawingItemText) drawingItem).getTextColor());
            nameText.setTypeface(Typeface.DEFAULT, ((DrawingItemText) drawingItem).getTextStyle());
            float strokeWidth = ((DrawingItemText) drawingItem).getStrokeWidth();
            // Scales the item's stroke to the row's text size; for example, a row text size half
            // of TEXT_SIZE turns a stroke width of 8 into 4.
            float ratio = nameText.getTextSize() / AbstractDrawingItem.TEXT_SIZE;
            strokeWidth *= ratio;
            nameText.setStroke(((DrawingItemText) drawingItem).isStrokeMode(), strokeWidth, ((DrawingItemText) drawingItem).getStrokeColor());
            nameText.setVisibility(VISIBLE);
            thumbnailView.setVisibility(GONE);
            return;
        }
        // Every non-text item is treated as a DrawingItemPhoto; any other item type would fail
        // this cast.
        thumbnailView.setImageBitmap(((DrawingItemPhoto) drawingItem).getEditingPhotoBitmap());
        nameText.setVisibility(GONE);
        thumbnailView.setVisibility(VISIBLE);
    }

    /**
     * Checkable state lives on selectedBackground, not on either checkbox, so list selection never
     * changes visibility or editability.
     */
    @Override
    public boolean isChecked() {
        return selectedBackground.isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        selectedBackground.setSelected(checked);
    }

    @Override
    public void toggle() {
        selectedBackground.setSelected(!selectedBackground.isSelected());
    }

    /**
     * LayerPanelView implements this to update the item and redraw the canvas; each call carries
     * the row's bound item.
     */
    public interface LayerItemListener {

        void onVisibilityChanged(AbstractDrawingItem item, boolean isVisible);

        void onEditableChanged(AbstractDrawingItem item, boolean isEditable);

        void onMergeClick(AbstractDrawingItem item);
    }
}
