/*
 * Edits a text item's content, style, color, alignment and outline in a popup with Cancel and
 * Confirm buttons. A styled preview mirrors the edit field and is the single source of results:
 * populate() loads an item's values into the controls and the preview, each control writes
 * straight into the preview, and the getters read back from it once the caller's button listener
 * fires. Stroke widths move between item units and preview pixels through textSizeScale, and a 0
 * to 100 seek bar maps linearly onto the scaled minimum-to-maximum range. Confirm is enabled only
 * while the text is non-empty.
 */
package com.miratia.peam.framework.commonui.a;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.CancelableEditText;
import com.miratia.peam.framework.commonui.RoundedStateDrawable;
import com.miratia.peam.framework.commonui.StrokeTextView;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.utils.AppUtils;

public class TextEditPopup extends BasePopupView implements View.OnClickListener {

    private final CancelableEditText editText;
    private final SeekBar strokeSeekBar;

    /**
     * Preview of the edited text. Every getter reads its state, so each control must update it and
     * not only itself.
     */
    private final StrokeTextView textView;
    private final TextView boldView;
    private final TextView italicView;
    private final StrokeTextView strokeView;
    private final RadioGroup alignGroup;
    private final TextView textColorView;
    private final View textColorSwatch;
    private final View strokeColorSwatch;
    /**
     * Holds the stroke color and width controls; it is visible only while the stroke toggle is
     * selected.
     */
    private final View strokeSettingArea;
    private ColorPickerPopup textColorPicker;
    private ColorPickerPopup strokeColorPicker;
    /**
     * Preview text size divided by the item's base size; it turns item-unit stroke widths into
     * preview pixels. For example, a 48 px preview with a base of 24 gives 2.
     */
    private final float textSizeScale;
    /**
     * Stroke width limits, already scaled to preview pixels; seek bar progress 0 and 100 map onto
     * them.
     */
    private final float minStrokeWidth;
    private final float maxStrokeWidth;

    public TextEditPopup(Context context, DialogInterface.OnClickListener clickListener) {
        super(context);

        // Buttons must be added here, before the first show() turns the builder into a dialog.
        // Both buttons go to the caller's listener, which tells them apart by its which argument.
        dialogBuilder.setNegativeButton(R.string.cancel, clickListener);
        dialogBuilder.setPositiveButton(R.string.confirm, clickListener);

        // Inflating into this view makes the layout the dialog's content, because the base
        // constructor already gave this view to the builder.
        LayoutInflater.from(context).inflate(R.layout.popup_edit_text_item, this);
        NestedScrollView svNameRoot = findViewById(R.id.popup_edit_text_item_sv_name);
        svNameRoot.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                editText.invalidate();
            }
        });
        textView = findViewById(R.id.popup_edit_text_item_tv_name);
        editText = findViewById(R.id.popup_edit_text_item_et_name);
        editText.setNestedScrollView(svNameRoot);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the preview in step with every edit, including setText calls from
                // populate, then rechecks whether Confirm may be enabled.
                textView.setText(s);
                updateConfirmButton();
            }
        });

        boldView = findViewById(R.id.popup_edit_text_item_tv_bold);
        boldView.setOnClickListener(this);

        italicView = findViewById(R.id.popup_edit_text_item_tv_italic);
        italicView.setOnClickListener(this);

        strokeView = findViewById(R.id.popup_edit_text_item_tv_stroke);
        strokeView.setOnClickListener(this);

        findViewById(R.id.popup_edit_text_item_btn_text_color).setOnClickListener(this);
        textColorView = findViewById(R.id.popup_edit_text_item_tv_text_color);
        textColorSwatch = findViewById(R.id.popup_edit_text_item_v_text_color);

        alignGroup = findViewById(R.id.popup_edit_text_item_rg_align);
        alignGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int gravity;
                switch (checkedId) {
                    // Any other id, such as the -1 sent when the group is cleared, leaves
                    // alignment unchanged.
                    default:
                        return;

                    case R.id.popup_edit_text_item_rb_align_left:
                        gravity = Gravity.START;
                        textView.setGravity(gravity);
                        editText.setGravity(gravity);
                        break;

                    case R.id.popup_edit_text_item_rb_align_center:
                        gravity = Gravity.CENTER_HORIZONTAL;
                        textView.setGravity(gravity);
                        editText.setGravity(gravity);
                        break;

                    case R.id.popup_edit_text_item_rb_align_right:
                        gravity = Gravity.END;
                        textView.setGravity(gravity);
                        editText.setGravity(gravity);
                        break;
                }
            }
        });

        strokeColorSwatch = findViewById(R.id.popup_edit_text_item_btn_stroke_color);
        strokeColorSwatch.setOnClickListener(this);

        strokeSeekBar = findViewById(R.id.popup_edit_text_item_sb_stroke_width);
        // Fixed at construction from the preview's inflated text size; the limits below and both
        // width conversions depend on it.
        textSizeScale = textView.getTextSize() / AbstractDrawingItem.TEXT_SIZE;
        minStrokeWidth = AbstractDrawingItem.TEXT_MIN_STROKE_WIDTH * textSizeScale;
        maxStrokeWidth = AbstractDrawingItem.TEXT_MAX_STROKE_WIDTH * textSizeScale;

        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Linear map from progress to pixels: with limits 2 and 12, progress 50 gives 50 *
                // 10 / 100 + 2 = 7.
                float strokeWidth = progress * (maxStrokeWidth - minStrokeWidth) / 100 + minStrokeWidth;
                textView.setStrokeWidth(strokeWidth);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener is attached before these calls, so setting the default progress also pushes
        // the matching stroke width into the preview whenever the progress value changes.
        strokeSeekBar.setMax(100);
        // Inverse of the map above, applied to the scaled default width and truncated to an int: a
        // scaled width of 7 with limits 2 and 12 gives (7 - 2) * 100 / 10 = 50.
        strokeSeekBar.setProgress((int) ((AbstractDrawingItem.TEXT_DEFAULT_STROKE_WIDTH * textSizeScale - minStrokeWidth) * 100 / (maxStrokeWidth - minStrokeWidth)));

        strokeSettingArea = findViewById(R.id.popup_edit_text_item_area_stroke_setting);

        // Created once and reused for every tap on the text color button.
        textColorPicker = new ColorPickerPopup(getContext(), new ColorPickerPopup.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                // Updates the preview, the button label and the swatch together.
                textView.setTextColor(color);
                textColorView.setTextColor(color);
                textColorSwatch.setBackgroundColor(color);
            }
        });

        strokeColorPicker = new ColorPickerPopup(getContext(), new ColorPickerPopup.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                textView.setStrokeColor(color);
                // Built the same way as in populate, with 15 dp converted to pixels as the first
                // argument.
                strokeColorSwatch.setBackground(new RoundedStateDrawable((int) AppUtils.dpToPx(15), color));
            }
        });
    }

    /**
     * Does nothing before the first show(), because the dialog and its buttons do not exist yet;
     * show() calls it again afterwards.
     */
    private void updateConfirmButton() {
        if (dialog != null) {
            // Reads the preview rather than the edit field; the text watcher keeps both holding
            // the same text.
            boolean enabled = !TextUtils.isEmpty(textView.getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    @Override
    public void show() {
        // The base show() creates the dialog on first use, and the button lookup in
        // updateConfirmButton needs that dialog.
        super.show();

        updateConfirmButton();
    }

    /**
     * Loads an item's saved values into every control and the preview. strokeWidth arrives in item
     * units and is multiplied by textSizeScale here. text must not be null, because its length
     * sets the cursor.
     */
    public void populate(String text, int textStyle, int textColor, boolean strokeEnabled, float strokeWidth,
                         int strokeColor, int textAlign) {
        // Fires the text watcher, which also fills the preview and refreshes Confirm; the cursor
        // is then placed at the end.
        editText.setText(text);
        editText.setSelection(text.length());

        textView.setText(text);
        textView.setTypeface(Typeface.DEFAULT, textStyle);
        textView.setTextColor(textColor);

        // Alignment: 0 = left, 1 = center, 2 = right.
        switch (textAlign) {
            // An align value outside 0 to 2 leaves the previous gravity and radio selection in
            // place.
            case 0:
                textView.setGravity(Gravity.START);
                editText.setGravity(Gravity.START);
                // Checking the button also fires the group listener, which sets the same gravity
                // again.
                alignGroup.check(R.id.popup_edit_text_item_rb_align_left);
                break;

            case 1:
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                editText.setGravity(Gravity.CENTER_HORIZONTAL);
                alignGroup.check(R.id.popup_edit_text_item_rb_align_center);
                break;

            case 2:
                textView.setGravity(Gravity.END);
                editText.setGravity(Gravity.END);
                alignGroup.check(R.id.popup_edit_text_item_rb_align_right);
                break;
        }

        textColorView.setTextColor(textColor);
        textColorSwatch.setBackgroundColor(textColor);

        strokeColorSwatch.setBackground(new RoundedStateDrawable((int) AppUtils.dpToPx(15), strokeColor));
        // Same inverse map as in the constructor. Widths outside the limits give progress below 0
        // or above 100, which the seek bar clamps to its range.
        float progress = (strokeWidth * textSizeScale - minStrokeWidth) * 100 / (maxStrokeWidth - minStrokeWidth);
        strokeSeekBar.setProgress((int) progress);

        // Must follow setProgress: the seek bar callback has just stored a width rebuilt from the
        // truncated progress, and this call passes the exact scaled width.
        textView.setStroke(strokeEnabled, strokeWidth * textSizeScale, strokeColor);
        strokeSettingArea.setVisibility(strokeEnabled ? VISIBLE : GONE);

        // Mirrors the style into the bold and italic toggles so that onClick can rebuild it from
        // them; an unknown style leaves both toggles as they were.
        switch (textStyle) {
            case Typeface.NORMAL:
                boldView.setSelected(false);
                italicView.setSelected(false);
                break;

            case Typeface.BOLD:
                boldView.setSelected(true);
                italicView.setSelected(false);
                break;

            case Typeface.ITALIC:
                boldView.setSelected(false);
                italicView.setSelected(true);
                break;

            case Typeface.BOLD_ITALIC:
                boldView.setSelected(true);
                italicView.setSelected(true);
                break;
        }

        // Matches the enabled flag, so that isStrokeEnabled and the onClick toggle start from the
        // same state as the preview.
        strokeView.setSelected(strokeEnabled);
    }

    /**
     * Read from the toggle's selected state, which populate and onClick keep in step with the
     * preview's stroke.
     */
    public boolean isStrokeEnabled() {
        return strokeView.isSelected();
    }

    public int getStrokeColor() {
        return textView.getStrokeColor();
    }

    public int getTextAlign() {
        int textAlign;
        // Resolves START and END against the preview's layout direction, so in a right-to-left
        // layout START reads as RIGHT and yields 2.
        int absGravity = Gravity.getAbsoluteGravity(textView.getGravity(), textView.getLayoutDirection());
        switch (absGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            // A horizontal gravity that matches no case counts as left.
            default:
            case Gravity.LEFT:
                textAlign = 0;
                break;

            case Gravity.CENTER_HORIZONTAL:
                textAlign = 1;
                break;

            case Gravity.RIGHT:
                textAlign = 2;
                break;
        }
        return textAlign;
    }

    public float getStrokeWidth() {
        // Divides by textSizeScale to return item units, undoing the scaling in populate: 7 px
        // with a scale of 2 gives 3.5.
        return textView.getStrokeWidth() / textSizeScale;
    }

    public String getText() {
        return textView.getText().toString();
    }

    public int getTextColor() {
        return textView.getCurrentTextColor();
    }

    public int getTextStyle() {
        // Returns one of the Typeface style constants that populate accepts.
        return textView.getTypeface().getStyle();
    }

    @Override
    public void onClick(View v) {
        // The color buttons open their picker and return early. The three toggles flip their
        // selected state and fall through to rebuild the typeface.
        switch (v.getId()) {
            default:
                return;

            case R.id.popup_edit_text_item_btn_text_color:
                // Skips show() while the picker is already open, for example after a quick second
                // tap.
                if (!textColorPicker.isShowing()) {
                    textColorPicker.show();
                }
                return;

            case R.id.popup_edit_text_item_btn_stroke_color:
                if (!strokeColorPicker.isShowing()) {
                    strokeColorPicker.show();
                }
                return;

            case R.id.popup_edit_text_item_tv_bold:
                boldView.setSelected(!boldView.isSelected());
                break;

            case R.id.popup_edit_text_item_tv_italic:
                italicView.setSelected(!italicView.isSelected());
                break;

            case R.id.popup_edit_text_item_tv_stroke:
                strokeView.setSelected(!strokeView.isSelected());
                // Flips the preview's own stroke flag in step with the toggle, then shows or hides
                // the width and color settings.
                textView.toggleStroke();
                strokeSettingArea.setVisibility(strokeView.isSelected() ? VISIBLE : GONE);
                break;
        }

        // Combines the two toggles into one style; bold and italic both selected give BOLD_ITALIC.
        // Toggling the stroke also reaches here and reapplies the unchanged style.
        boolean bold = boldView.isSelected(), italic = italicView.isSelected();
        int style = Typeface.NORMAL;
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }

        textView.setTypeface(Typeface.DEFAULT, style);
    }
}
