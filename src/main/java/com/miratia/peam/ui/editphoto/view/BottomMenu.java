/*
 * Builds the photo editor's bottom toolbar from a layout and routes every tap, long press, radio
 * change and seek bar move into the current edit tool of an EditDrawingView. Tapping a tool button
 * shows that tool's page in a ViewFlipper, sets the matching cursor on the drawing view and copies
 * the tool's values into the page's seek bars. Moving a bar then converts its progress back into
 * the tool's own units. Plus and minus buttons step a bar by one. A long press hands the button to
 * a shared RepeatRunnable, which keeps stepping with a shrinking delay while the button stays
 * pressed. Direction segments, scale and rotate act on the drawing view's focused item and show a
 * toast when none is focused, and a listener receives the gallery and camera choices of the
 * background popup.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.RoundedStateDrawable;
import com.miratia.peam.framework.commonui.a.ColorPickerPopup;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.framework.editphoto.brush.BaseEditTool;
import com.miratia.peam.framework.editphoto.brush.EraserTool;
import com.miratia.peam.framework.editphoto.brush.FloodFillTool;
import com.miratia.peam.framework.editphoto.brush.PenTool;
import com.miratia.peam.framework.editphoto.brush.StampTool;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.ui.editphoto.popup.BackgroundPopup;

/**
 * Bottom toolbar of the photo editor. Each tool button swaps in its own sub-menu and sets the
 * cursor on the EditDrawingView. Sub-menu controls write straight into that tool. setEditDrawingView
 * must be called before any control is used, since every handler dereferences drawingView.
 */
public class BottomMenu extends FrameLayout implements
                                           View.OnClickListener, View.OnLongClickListener,
                                           RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, TransitionButtonView.OnSegmentSelectedListener {
    /*—————————————————————
      | LOCAL CONSTANTS
      ——————————————————*/
    private final static int REPEAT_DELAY = 100;
    /*—————————————————————
      | INSTANCES
      ——————————————————*/
    private RepeatRunnable repeatRunnable = new RepeatRunnable();
    /*—————————————————————
      | SUBVIEWS
      ——————————————————*/
    private final ViewFlipper subMenuFlipper;
    /**
     * Auto erase tolerance bar. The constructor sets its max to 200, so the tolerance passed to
     * FloodFillTool runs from 0 to 200 with no scaling.
     */
    private final SeekBar     highDiffBar;
    /**
     * Manual eraser radius bar from 0 to 100. onProgressChanged maps it linearly between
     * EraserTool.minEraseRadius and maxEraseRadius.
     */
    private final SeekBar     eraseRadiusBar;
    /**
     * Pop-up list of erase modes. blurEraserButton toggles it, and it is hidden again after a
     * choice or as soon as the radius bar moves.
     */
    private final RadioGroup  eraserRadioGroup;
    /**
     * Shows the chosen erase mode as a blur level: 0 for ERASER1 and 1 for ERASER2, set in
     * onCheckedChanged.
     */
    private final BlurEraserIconRadioButton blurEraserButton;
    /**
     * Pen alpha bar with max 255, the range of an 8-bit alpha channel. Its progress goes to
     * PenTool.setAlpha unchanged.
     */
    private final SeekBar     pencilAlphaBar;
    /**
     * Pen width bar. Its max starts at PenTool.maxPenWidth and is reset to the current pen's
     * getMaxWidth whenever a pen type is chosen.
     */
    private final SeekBar     pencilWidthBar;
    /**
     * Label of the width bar. It switches between the fill and stroke width texts with the chosen
     * pen type.
     */
    private final TextView    pencilNameText;
    /**
     * Shows the icon of the chosen pen type and toggles penRadioGroup when tapped.
     */
    private final Button      pencilTypeButton;
    /**
     * Shows the pen color as a RoundedStateDrawable and opens colorPickerDialog when tapped.
     */
    private final Button      pencilColorButton;
    /**
     * Pen type picker. Moving either pen bar or opening the color picker hides it first.
     */
    private final RadioGroup  penRadioGroup;
    /**
     * Crop mode choice. Its checked id decides the crop cursor both when it changes and when the
     * crop tool button is tapped.
     */
    private final RadioGroup  cropRadioGroup;
    /**
     * Crop blur bar from 0 to 100, mapped onto 0..StampTool.maxBlurRadius for whichever crop
     * cursor is current.
     */
    private final SeekBar     cropBlurRadiusBar;
    /**
     * Stamp radius bar from 0 to 100, mapped linearly between StampTool.minStampRadius and
     * maxStampRadius.
     */
    private final SeekBar     stampRadiusBar;
    /**
     * Stamp position bar from 0 to 100, mapped onto a gradient ratio from 0.0 to 1.0.
     */
    private final SeekBar     stampPositionBar;
    /**
     * Created once in the constructor and reused. The handlers show it only when it is not already
     * showing.
     */
    private ColorPickerPopup colorPickerDialog;
    /**
     * Created once in the constructor. Its callback picks the background source from the chosen
     * id.
     */
    private BackgroundPopup   backgroundDialog;
    /*—————————————————————
      | FIELDS
      ——————————————————*/
    private View selectedButton;
    /**
     * Tool button from the latest tap that opened a page. Unlike selectedButton, it is not cleared
     * when that button is toggled off. menuClickListener uses it to deselect the old button when a
     * different one is tapped, so only one tool shows as selected.
     */
    private View lastClickedButton;
    /*—————————————————————
      | TO BE FETCHED
      ——————————————————*/
    private EditDrawingView drawingView;
    /**
     * May stay null. Both of its uses in the background callback check for null before calling.
     */
    private BottomMenuActionListener actionListener;

    /**
     * Inflates the layout, looks up each control and registers this object or one of the two menu
     * listeners on it. Stepper, scale and rotate buttons get both a click listener, which acts
     * once, and a long click listener, which starts the repeat. drawingView is still null while
     * this runs, so no step here may reach a handler that reads it.
     */
    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as the root attaches the inflated children directly to this FrameLayout,
        // which is why the findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_bottom_menu, this);

        subMenuFlipper = findViewById(R.id.view_bottom_menu_vf_sub_menu);

        // The segment control reports taps and long presses through onSegmentClick and
        // onSegmentLongClick.
        TransitionButtonView transitionbutton = findViewById(R.id.view_bottom_menu_view_transiton_button);
        transitionbutton.setOnActionTranstionButtonListener(this);
        
        // Scale and rotate act on the drawing view's focused item rather than on a tool.
        findViewById(R.id.view_bottom_menu_btn_scale_up).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_scale_up).setOnLongClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_scale_down).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_scale_down).setOnLongClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_rotate_counter_clockwise).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_rotate_counter_clockwise).setOnLongClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_rotate_clockwise).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_rotate_clockwise).setOnLongClickListener(this);


        // The transform button has only a click listener. In menuClickListener it reaches the
        // default branch, which shows page 0 and sets no cursor.
        findViewById(R.id.view_bottom_menu_cb_transform).setOnClickListener(menuClickListener);

        // The five tool buttons share menuClickListener, which picks their page and cursor, and
        // menuLongClickListener, which recenters the cursor of the selected tool.
        View autoErase   = findViewById(R.id.view_bottom_menu_cb_auto_erase);
        autoErase.setOnClickListener(menuClickListener);
        autoErase.setOnLongClickListener(menuLongClickListener);
        View manualErase = findViewById(R.id.view_bottom_menu_cb_manual_erase);
        manualErase.setOnClickListener(menuClickListener);
        manualErase.setOnLongClickListener(menuLongClickListener);
        View pencil      = findViewById(R.id.view_bottom_menu_cb_draw_pencil);
        pencil.setOnClickListener(menuClickListener);
        pencil.setOnLongClickListener(menuLongClickListener);
        View crop        = findViewById(R.id.view_bottom_menu_cb_crop);
        crop.setOnClickListener(menuClickListener);
        crop.setOnLongClickListener(menuLongClickListener);
        View stamp       = findViewById(R.id.view_bottom_menu_cb_stamp);
        stamp.setOnClickListener(menuClickListener);
        stamp.setOnLongClickListener(menuLongClickListener);
        /*
         * SINGLE BUTTON
         */
        findViewById(R.id.view_bottom_menu_btn_select_bg).setOnClickListener(this);
        /*
         * AUTO ERASE
         */
        findViewById(R.id.view_bottom_menu_btn_minus_high_diff).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_high_diff).setOnLongClickListener(this);

        highDiffBar = findViewById(R.id.view_bottom_menu_sb_high_diff);
        // The max is set before the listener is attached, so any clamp caused by setMax cannot
        // call onProgressChanged while drawingView is still null.
        highDiffBar.setMax(200);
        highDiffBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_high_diff).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_high_diff).setOnLongClickListener(this);
        /*
         * MANUAL ERASE
         */
        findViewById(R.id.view_bottom_menu_btn_minus_erase_radius).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_erase_radius).setOnLongClickListener(this);

        eraseRadiusBar = findViewById(R.id.view_bottom_menu_sb_erase_radius);
        eraseRadiusBar.setMax(100);
        eraseRadiusBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_erase_radius).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_erase_radius).setOnLongClickListener(this);

        blurEraserButton = findViewById(R.id.view_bottom_menu_btn_choice_eraser);
        // This button only toggles the visibility of the erase mode list in onClick.
        blurEraserButton.setOnClickListener(this);
        eraserRadioGroup = findViewById(R.id.view_bottom_menu_rg_choice_eraser);
        eraserRadioGroup.setOnCheckedChangeListener(this);
        // Keeps this group out of the parent's saved and restored view state, so a restore leaves
        // its check state as it was set by the layout and by taps.
        eraserRadioGroup.setSaveFromParentEnabled(false);

        findViewById(R.id.view_bottom_menu_btn_minus_alpha).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_alpha).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_size).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_size).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_alpha).setOnLongClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_alpha).setOnLongClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_size).setOnLongClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_size).setOnLongClickListener(this);

        pencilAlphaBar = findViewById(R.id.view_bottom_menu_sb_pencil_strokealpha);
        pencilAlphaBar.setMax(255);
        pencilAlphaBar.setOnSeekBarChangeListener(this);
        pencilWidthBar = findViewById(R.id.view_bottom_menu_sb_pencil_strokewidth);
        // The cast drops any fraction of maxPenWidth. One bar step is one unit of the value passed
        // to PenTool.setWidth.
        pencilWidthBar.setMax((int) PenTool.maxPenWidth);
        pencilWidthBar.setOnSeekBarChangeListener(this);
        pencilNameText = findViewById(R.id.view_bottom_menu_sb_pencil_tv_name);
        pencilTypeButton = findViewById(R.id.view_bottom_menu_btn_plus_pencil_type);
        pencilTypeButton.setOnClickListener(this);
        pencilColorButton = findViewById(R.id.view_bottom_menu_btn_plus_pencil_color);
        pencilColorButton.setOnClickListener(this);

        findViewById(R.id.view_bottom_menu_btn_minus_crop_blur_radius).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_crop_blur_radius).setOnLongClickListener(this);
        cropBlurRadiusBar = findViewById(R.id.view_bottom_menu_sb_crop_blur_radius);
        // Bar steps are percent of StampTool.maxBlurRadius.
        cropBlurRadiusBar.setMax(100);
        cropBlurRadiusBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_crop_blur_radius).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_crop_blur_radius).setOnLongClickListener(this);

        cropRadioGroup = findViewById(R.id.view_bottom_menu_rg_crop);
        // Also kept out of the parent's saved state, as for the eraser group.
        cropRadioGroup.setSaveFromParentEnabled(false);
        cropRadioGroup.setOnCheckedChangeListener(this);

        findViewById(R.id.view_bottom_menu_btn_minus_stamp_radius).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_stamp_radius).setOnLongClickListener(this);
        stampRadiusBar = findViewById(R.id.view_bottom_menu_sb_stamp_radius);
        // Both stamp bars work in percent: the radius between its min and max, the position as a
        // ratio times 100.
        stampRadiusBar.setMax(100);
        stampRadiusBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_stamp_radius).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_stamp_radius).setOnLongClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_stamp_position).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_minus_stamp_position).setOnLongClickListener(this);
        stampPositionBar = findViewById(R.id.view_bottom_menu_sb_stamp_position);
        stampPositionBar.setMax(100);
        stampPositionBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_stamp_position).setOnClickListener(this);
        findViewById(R.id.view_bottom_menu_btn_plus_stamp_position).setOnLongClickListener(this);

        penRadioGroup = findViewById(R.id.view_bottom_menu_rg_choice_pen);
        penRadioGroup.setOnCheckedChangeListener(this);
        // Kept out of the parent's saved state, as for the other two groups.
        penRadioGroup.setSaveFromParentEnabled(false);
        /*
         * DIALOGS
         */
        colorPickerDialog = new ColorPickerPopup(getContext(), new ColorPickerPopup.ColorListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                // The swatch is rebuilt from half of the button's current width and the chosen
                // color.
                pencilColorButton.setBackground(new RoundedStateDrawable(pencilColorButton.getWidth() / 2, selectedColor));
                // Only a PenTool receives the color. With any other cursor only the button's
                // swatch changes.
                BaseEditTool baseCursor = drawingView.getCurrentCursor();
                if (baseCursor instanceof PenTool) {
                    ((PenTool) baseCursor).setColor(selectedColor);
                }
            }
        });

        backgroundDialog = new BackgroundPopup(getContext(), new BackgroundPopup.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int id) {
                // Ids 1 and 2 go to the action listener as gallery and camera. Any other id is
                // passed unchanged to setWorkFileBackground.
                if (id == 1) {
                    if (actionListener != null)
                        actionListener.onBackgroundFromGallery();
                } else if (id == 2) {
                    if (actionListener != null)
                        actionListener.onBackgroundFromCamera();
                } else {
                    // Unlike the two branches above, this one needs drawingView to be set and does
                    // not involve the listener.
                    drawingView.setWorkFileBackground(id);
                }
            }
        });
    }
    /*—————————————————————
      | ACTION
      ——————————————————*/
    @Override
    public void onSegmentClick(int direction) {
        // Shifts the segment index by one to get the nudge code, which is (direction + 1) % 4. For
        // example, segment 0 nudges with 1 and segment 3 wraps to 0. A successful nudge returns at
        // once, a false result breaks out to the toast, and an unknown direction returns with no
        // toast.
        switch (direction) {
            case 0:
                if (drawingView.nudgeFocusedItem(1))
                    return;
                break;
            case 1:
                if (drawingView.nudgeFocusedItem(2))
                    return;
                break;
            case 2:
                if (drawingView.nudgeFocusedItem(3))
                    return;
                break;
            case 3:
                if (drawingView.nudgeFocusedItem(0))
                    return;
                break;
            default:
                return;
        }
        // Reached only when nudgeFocusedItem returned false for a known direction.
        ToastHelper.getInstance().showResource(R.string.no_selected_target);
    }

    /**
     * Closes one layer of the open menu per call. It returns true if it closed anything, and false
     * when the flipper is hidden or no tool is selected. With the pen page and its type picker
     * both open, the first call hides only the picker. A second call deselects the pen, clears the
     * cursor and hides the flipper.
     */
    public boolean dismissSubMenu() {
        if (subMenuFlipper.getVisibility() == VISIBLE && selectedButton != null) {
            if (selectedButton.getId() == R.id.view_bottom_menu_cb_draw_pencil && penRadioGroup.getVisibility() == VISIBLE) {
                penRadioGroup.setVisibility(GONE);
            } else {
                // Only the button's selected state is cleared here. The selectedButton reference
                // itself is kept.
                selectedButton.setSelected(false);
                drawingView.setCursor(BaseEditTool.CursorType.CURSOR_TYPE_NONE);
                subMenuFlipper.setVisibility(GONE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSegmentLongClick(int direction) {
        // Directions 0 to 3 hand the nudge to repeatRunnable through pendingDirection. Clearing
        // pressedView makes run take its direction branch instead of its button branch. The repeat
        // is posted whether or not an item is focused. Any other value sets pendingDirection to
        // -1, which run treats as the end of the repeat.
        switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (drawingView.getFocusedDrawingItem() == null) {
                    ToastHelper.getInstance().showResource(R.string.no_selected_target);
                }
                repeatRunnable.pressedView = null;
                repeatRunnable.pendingDirection = direction;
                // post runs the first step at once on the UI thread. run then reposts itself with
                // a delay.
                post(repeatRunnable);
                return;
            default:
                repeatRunnable.pendingDirection = -1;  // Stop repeat
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        BaseEditTool.CursorType cursorType;

        // Three groups share this handler, and the group id picks the branch.
        switch (group.getId()) {
            case R.id.view_bottom_menu_rg_crop:
                switch (checkedId) {
                    case R.id.view_bottom_menu_rb_crop_path:
                        cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_PATH;
                        break;
                    case R.id.view_bottom_menu_rb_crop_pen_tool:
                        cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_PEN_TOOL;
                        break;
                    case R.id.view_bottom_menu_rb_crop_circle:
                        cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_SHAPE_OVAL;
                        break;
                    case R.id.view_bottom_menu_rb_crop_rect:
                        cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_SHAPE_RECT;
                        break;
                    default:
                        return;
                }
                // The cursor is set first because the next lines read the blur radius of the new
                // crop tool, not the old one.
                drawingView.setCursor(cursorType);
                // Reads back the tool just made current and shows its blur radius as a percentage
                // of StampTool.maxBlurRadius, the inverse of the sb_crop_blur_radius case in
                // onProgressChanged.
                int progress = (int) (drawingView.getCurrentCursor().getBlurRadius() * 100 / StampTool.maxBlurRadius);
                cropBlurRadiusBar.setProgress(progress);
                return;
            case R.id.view_bottom_menu_rg_choice_eraser:
                // A mode change applies only while the manual eraser is the current cursor.
                // Otherwise the radio check changes, but the tool and the icon keep their state.
                BaseEditTool baseCursor = drawingView.getCurrentCursor();
                if (baseCursor == null || baseCursor.getCursorType() != BaseEditTool.CursorType.CURSOR_TYPE_MANUAL)
                    return;

                final int blurLevel;
                switch (checkedId) {
                    case R.id.view_bottom_menu_rb_eraser1:
                        blurLevel = 0;
                        ((EraserTool) baseCursor).setEraseMode(EraserTool.EraseMode.ERASER1);
                        break;
                    case R.id.view_bottom_menu_rb_eraser2:
                        blurLevel = 1;
                        ((EraserTool) baseCursor).setEraseMode(EraserTool.EraseMode.ERASER2);
                        break;
                    default:
                        return;
                }
                // The icon shows the same level that was just chosen, so it stays in step with the
                // tool's mode.
                blurEraserButton.setBlurLevel(blurLevel);
                eraserRadioGroup.setVisibility(GONE);
                return;
            case R.id.view_bottom_menu_rg_choice_pen:
                // Same guard as for the eraser: the pen type changes only while the pen cursor is
                // current.
                baseCursor = drawingView.getCurrentCursor();
                if (baseCursor == null || baseCursor.getCursorType() != BaseEditTool.CursorType.CURSOR_TYPE_PEN)
                    return;

                final int penImage;
                switch (checkedId) {
                    case R.id.view_bottom_menu_btn_pen_flood_fill:
                        ((PenTool) baseCursor).setPenType(PenTool.ToolType.PEN_FILL_COLOR);
                        pencilNameText.setText(R.string.fill_color_diff);
                        penImage = R.drawable.selector_ic_fill_paint;
                        break;
                    case R.id.view_bottom_menu_btn_pen_pen:
                        ((PenTool) baseCursor).setPenType(PenTool.ToolType.PEN);
                        pencilNameText.setText(R.string.stroke_width);
                        penImage = R.drawable.selector_ic_ballpoint_pen;
                        break;
                    case R.id.view_bottom_menu_btn_pen_pencil:
                        ((PenTool) baseCursor).setPenType(PenTool.ToolType.PENCIL);
                        pencilNameText.setText(R.string.stroke_width);
                        penImage = R.drawable.selector_ic_pencil2;
                        break;
                    default:
                        return;
                }
                // After the type change, all pen controls are refreshed from the tool so they show
                // its values for the new type.
                pencilAlphaBar.setProgress(((PenTool) baseCursor).getAlpha());
                int penWidth = (int) ((PenTool) baseCursor).getWidthRatio();
                // The max is set before the progress because setProgress clamps to the current
                // max. In the other order, a width above the old max would be cut down to it.
                pencilWidthBar.setMax((int) (((PenTool) baseCursor).getMaxWidth()));
                // If the value changes, setProgress also calls onProgressChanged, which writes the
                // width back through PenTool.setWidth.
                pencilWidthBar.setProgress(penWidth);
                pencilTypeButton.setBackgroundResource(penImage);
                pencilColorButton.setBackground(new RoundedStateDrawable(pencilColorButton.getWidth() / 2, ((PenTool) baseCursor).getColor()));
                // The type picker closes once a type is chosen.
                penRadioGroup.setVisibility(GONE);

                drawingView.onBoundsChanged((RectF) null);
        }
    }

    /*—————————————————————
     | CUSTOM LISTENER
     ——————————————————*/
    private View.OnClickListener menuClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping the selected tool again toggles it off. This clears selectedButton, sets no
            // cursor and hides the flipper.
            if (v.isSelected()) {
                v.setSelected(false);
                selectedButton = null;
                drawingView.setCursor(BaseEditTool.CursorType.CURSOR_TYPE_NONE);
                subMenuFlipper.setVisibility(GONE);
                return;
            }

            // The previously tapped button is deselected before the new one is processed.
            if (lastClickedButton != null && lastClickedButton != v) {
                lastClickedButton.setSelected(false);
            }
            final BaseEditTool.CursorType cursorType;
            // Flipper pages used here: 0 is the default, 1 auto erase, 2 manual erase, 3 crop, 4
            // stamp and 5 pen. These indices must match the order of the flipper's children in the
            // layout.
            switch (v.getId()) {
                case R.id.view_bottom_menu_cb_manual_erase:
                    subMenuFlipper.setDisplayedChild(2);
                    cursorType = BaseEditTool.CursorType.CURSOR_TYPE_MANUAL;
                    break;
                case R.id.view_bottom_menu_cb_auto_erase:
                    subMenuFlipper.setDisplayedChild(1);
                    cursorType = BaseEditTool.CursorType.CURSOR_TYPE_AUTO;
                    break;
                case R.id.view_bottom_menu_cb_draw_pencil:
                    subMenuFlipper.setDisplayedChild(5);
                    cursorType = BaseEditTool.CursorType.CURSOR_TYPE_PEN;
                    break;
                case R.id.view_bottom_menu_cb_crop:
                    // The crop cursor follows the crop radio group. If no crop mode is checked,
                    // the handler returns here: v is never marked selected and the flipper is not
                    // shown.
                    switch (cropRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.view_bottom_menu_rb_crop_path:
                            cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_PATH;
                            break;
                        case R.id.view_bottom_menu_rb_crop_pen_tool:
                            cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_PEN_TOOL;
                            break;
                        case R.id.view_bottom_menu_rb_crop_circle:
                            cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_SHAPE_OVAL;
                            break;
                        case R.id.view_bottom_menu_rb_crop_rect:
                            cursorType = BaseEditTool.CursorType.CURSOR_TYPE_CROP_SHAPE_RECT;
                            break;
                        default:
                            return;
                    }
                    subMenuFlipper.setDisplayedChild(3);
                    break;
                case R.id.view_bottom_menu_cb_stamp:
                    subMenuFlipper.setDisplayedChild(4);
                    cursorType = BaseEditTool.CursorType.CURSOR_TYPE_STAMP;
                    break;
                default:
                    subMenuFlipper.setDisplayedChild(0);
                    cursorType = BaseEditTool.CursorType.CURSOR_TYPE_NONE;
                    break;
            }
            // Both references are set only after a page and a cursor were found.
            selectedButton = v;
            lastClickedButton = v;
            subMenuFlipper.setVisibility(VISIBLE);

            // setCursor returns the tool it made current. Each case below casts it to the type
            // that matches cursorType and copies its values into that page's bars, and those bars
            // then write back through onProgressChanged.
            BaseEditTool baseCursor = drawingView.setCursor(cursorType);
            switch (cursorType) {
                case CURSOR_TYPE_NONE:
                    break;
                case CURSOR_TYPE_MANUAL:
                    // Maps the erase radius from minEraseRadius..maxEraseRadius onto 0..100, the
                    // inverse of the conversion in onProgressChanged. For example, with
                    // minEraseRadius 10 and maxEraseRadius 60, a radius of 35 gives (25 * 100 / 50)
                    // = 50.
                    final int progress = (int) ((((EraserTool) baseCursor).getEraseRadius() - EraserTool.minEraseRadius) * 100.0f / (EraserTool.maxEraseRadius - EraserTool.minEraseRadius));
                    eraseRadiusBar.setProgress(progress);
                    break;
                case CURSOR_TYPE_AUTO:
                    // Tolerance goes into the bar unscaled, so the bar's range of 0 to 200 is the
                    // tool's range.
                    highDiffBar.setProgress(((FloodFillTool) baseCursor).getTolerance());
                    break;
                case CURSOR_TYPE_CROP_PATH:
                case CURSOR_TYPE_CROP_PEN_TOOL:
                    break;
                case CURSOR_TYPE_CROP_SHAPE_RECT:
                    break;
                case CURSOR_TYPE_CROP_SHAPE_OVAL:
                    break;
                case CURSOR_TYPE_STAMP:
                    // Maps the stamp radius from minStampRadius..maxStampRadius onto 0..100, the
                    // inverse of the sb_stamp_radius case in onProgressChanged.
                    stampRadiusBar.setProgress((int) ((((StampTool) baseCursor).getStampRadius() - StampTool.minStampRadius) * 100.0f / (StampTool.maxStampRadius - StampTool.minStampRadius)));
                    // The gradient ratio times 100 gives the progress. For example, 0.37 gives 37.
                    stampPositionBar.setProgress((int)(((StampTool) baseCursor).getGradientRatio() * 100.0f));
                    break;
                case CURSOR_TYPE_PEN:
                    pencilAlphaBar.setProgress(((PenTool) baseCursor).getAlpha());
                    pencilWidthBar.setProgress((int) ((PenTool) baseCursor).getWidthRatio());
                    // This swatch is sized from 13 dp converted to pixels, not from the button
                    // width as in the other two places.
                    pencilColorButton.setBackground(new RoundedStateDrawable((int) AppUtils.dpToPx(13.0f), ((PenTool) baseCursor).getColor()));
                    break;
            }

            // v is marked selected last, so the early return for an unchecked crop mode leaves it
            // unselected.
            v.setSelected(true);
        }

    };

    private View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on the selected tool recenters its cursor. On an unselected tool it
            // does nothing, but the true result still consumes the press, so no click follows.
            switch (v.getId()) {
                case R.id.view_bottom_menu_cb_manual_erase:
                case R.id.view_bottom_menu_cb_auto_erase:
                case R.id.view_bottom_menu_cb_draw_pencil:
                case R.id.view_bottom_menu_cb_crop:
                case R.id.view_bottom_menu_cb_stamp:
                    if (v.isSelected())
                        drawingView.centerCursor();
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Each plus or minus button steps its bar by one. setProgress clamps to 0..max and, when
        // the value changes, triggers onProgressChanged, so the bar is the only path by which
        // these values reach the tool. For example, minus at progress 0 changes nothing.
        switch(v.getId()) {
            case R.id.view_bottom_menu_btn_choice_eraser:
                // Toggles the erase mode list. A choice in it hides it again.
                eraserRadioGroup.setVisibility(eraserRadioGroup.getVisibility() == GONE ? VISIBLE : GONE);
                return;
            case R.id.view_bottom_menu_btn_minus_alpha:
                pencilAlphaBar.setProgress(pencilAlphaBar.getProgress() - 1);
                return;
            case R.id.view_bottom_menu_btn_plus_alpha:
                pencilAlphaBar.setProgress(pencilAlphaBar.getProgress() + 1);
                return;
            case R.id.view_bottom_menu_btn_minus_size:
                pencilWidthBar.setProgress(pencilWidthBar.getProgress() - 1);
                return;
            case R.id.view_bottom_menu_btn_plus_size:
                pencilWidthBar.setProgress(pencilWidthBar.getProgress() + 1);
                return;
            case R.id.view_bottom_menu_btn_minus_crop_blur_radius:
                cropBlurRadiusBar.setProgress(cropBlurRadiusBar.getProgress() - 1);
                return;
            case R.id.view_bottom_menu_btn_plus_crop_blur_radius:
                cropBlurRadiusBar.setProgress(cropBlurRadiusBar.getProgress() + 1);
                return;
            case R.id.view_bottom_menu_btn_minus_erase_radius:
                eraseRadiusBar.setProgress(eraseRadiusBar.getProgress() - 1);
                return;
            case R.id.view_bottom_menu_btn_plus_erase_radius:
                eraseRadiusBar.setProgress(eraseRadiusBar.getProgress() + 1);
                return;
            case R.id.view_bottom_menu_btn_minus_high_diff:
                highDiffBar.setProgress(highDiffBar.getProgress() - 1);
                return;
            case R.id.view_bottom_menu_btn_plus_high_diff:
                highDiffBar.setProgress(highDiffBar.getProgress() + 1);
                return;
            case R.id.view_bottom_menu_btn_minus_stamp_radius:
                stampRadiusBar.setProgress(stampRadiusBar.getProgress() - 1);
                return;
            case R.id.view_bottom_menu_btn_plus_stamp_radius:
                stampRadiusBar.setProgress(stampRadiusBar.getProgress() + 1);
                return;
            case R.id.view_bottom_menu_btn_minus_stamp_position:
                stampPositionBar.setProgress(stampPositionBar.getProgress() - 1);
                return;
            case R.id.view_bottom_menu_btn_plus_stamp_position:
                stampPositionBar.setProgress(stampPositionBar.getProgress() + 1);
                return;
            case R.id.view_bottom_menu_btn_plus_pencil_type:
                // Ends with break instead of return, but nothing follows the switch, so the effect
                // is the same.
                penRadioGroup.setVisibility(penRadioGroup.getVisibility() == GONE ? VISIBLE : GONE);
                break;
            case R.id.view_bottom_menu_btn_plus_pencil_color:
                // The pen type picker is closed before the color picker opens.
                if (penRadioGroup.getVisibility() == VISIBLE) {
                    penRadioGroup.setVisibility(GONE);
                }
                if (!colorPickerDialog.isShowing()) {
                    colorPickerDialog.show();
                }
                return;
            case R.id.view_bottom_menu_btn_scale_up:
                // A false result from scaleFocusedItem or rotateFocusedQuarterTurn shows the
                // no-target toast.
                if (!drawingView.scaleFocusedItem(true)) {
                    ToastHelper.getInstance().showResource(R.string.no_selected_target);
                }
                return;
            case R.id.view_bottom_menu_btn_scale_down:
                if (!drawingView.scaleFocusedItem(false)) {
                    ToastHelper.getInstance().showResource(R.string.no_selected_target);
                }
                return;
            case R.id.view_bottom_menu_btn_rotate_counter_clockwise:
                if (!drawingView.rotateFocusedQuarterTurn(false)) {
                    ToastHelper.getInstance().showResource(R.string.no_selected_target);
                }
                return;
            case R.id.view_bottom_menu_btn_rotate_clockwise:
                if (!drawingView.rotateFocusedQuarterTurn(true)) {
                    ToastHelper.getInstance().showResource(R.string.no_selected_target);
                }
                return;
            case R.id.view_bottom_menu_btn_select_bg:
                if (!backgroundDialog.isShowing())
                    backgroundDialog.show();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Scale and rotate first check for a focused item. With none, they show the toast and
        // return false, so the press is not consumed. With one, the case falls through into the
        // shared stepper cases below, which start the repeat for this button.
        switch(v.getId()) {
            case R.id.view_bottom_menu_btn_scale_up:
            case R.id.view_bottom_menu_btn_scale_down:
            case R.id.view_bottom_menu_btn_rotate_clockwise:
            case R.id.view_bottom_menu_btn_rotate_counter_clockwise:
                if (drawingView.getFocusedDrawingItem() == null) {
                    ToastHelper.getInstance().showResource(R.string.no_selected_target);
                    return false;
                }
            case R.id.view_bottom_menu_btn_minus_alpha:
            case R.id.view_bottom_menu_btn_plus_alpha:
            case R.id.view_bottom_menu_btn_minus_size:
            case R.id.view_bottom_menu_btn_plus_size:
            case R.id.view_bottom_menu_btn_minus_crop_blur_radius:
            case R.id.view_bottom_menu_btn_plus_crop_blur_radius:
            case R.id.view_bottom_menu_btn_minus_erase_radius:
            case R.id.view_bottom_menu_btn_plus_erase_radius:
            case R.id.view_bottom_menu_btn_minus_high_diff:
            case R.id.view_bottom_menu_btn_plus_high_diff:
            case R.id.view_bottom_menu_btn_minus_stamp_radius:
            case R.id.view_bottom_menu_btn_plus_stamp_radius:
            case R.id.view_bottom_menu_btn_minus_stamp_position:
            case R.id.view_bottom_menu_btn_plus_stamp_position:
                // pressedView tells run which button to repeat. run stops by itself once the view
                // is no longer pressed, so no release handling is needed here.
                repeatRunnable.pressedView = v;
                post(repeatRunnable);
                return true;
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every case casts the current cursor to the tool its bar belongs to. This relies on each
        // bar being on the flipper page of that tool. With no cursor yet, moves are ignored.
        BaseEditTool baseCursor = drawingView.getCurrentCursor();
        if (baseCursor == null)
            return;

        switch (seekBar.getId()) {
            case R.id.view_bottom_menu_sb_pencil_strokealpha:
                // Touching a pen bar closes the type picker.
                if (penRadioGroup.getVisibility() == VISIBLE) {
                    penRadioGroup.setVisibility(GONE);
                }
                ((PenTool) baseCursor).setAlpha(progress);
                return;
            case R.id.view_bottom_menu_sb_pencil_strokewidth:
                if (penRadioGroup.getVisibility() == VISIBLE) {
                    penRadioGroup.setVisibility(GONE);
                }
                ((PenTool) baseCursor).setWidth(progress);
                return;
            case R.id.view_bottom_menu_sb_crop_blur_radius:
                // Progress 0..100 maps onto 0..StampTool.maxBlurRadius. For example, 50 gives half
                // of maxBlurRadius.
                baseCursor.setBlurRadius((int) (StampTool.maxBlurRadius * progress / 100.0f));
                return;
            case R.id.view_bottom_menu_sb_erase_radius:
                // Moving the radius closes the erase mode list.
                if (eraserRadioGroup.getVisibility() == VISIBLE) {
                    eraserRadioGroup.setVisibility(GONE);
                }
                ((EraserTool) baseCursor).setEraseRadius((int) ((EraserTool.maxEraseRadius - EraserTool.minEraseRadius) * progress / 100.0f + EraserTool.minEraseRadius));
                return;
            case R.id.view_bottom_menu_sb_high_diff:
                // Tolerance is written to the tool only while a tool button is marked selected.
                if (selectedButton != null && selectedButton.isSelected()) {
                    ((FloodFillTool) baseCursor).setTolerance(progress);
                }
                return;
            // Same linear mapping as the eraser: 0 gives minStampRadius and 100 gives
            // maxStampRadius, with the fraction dropped.
            case R.id.view_bottom_menu_sb_stamp_radius:
                ((StampTool) baseCursor).setStampRadius((int) ((StampTool.maxStampRadius - StampTool.minStampRadius) * progress / 100.0f + StampTool.minStampRadius));
                return;
            // Progress divided by 100 gives the gradient ratio. For example, 25 gives 0.25.
            case R.id.view_bottom_menu_sb_stamp_position:
                ((StampTool) baseCursor).setGradientRatio(progress / 100.0f);
        }
    }

    /**
     * The stamp is set to hovering only while a finger drags the position bar. Plus and minus
     * steps do not set it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        BaseEditTool baseCursor = drawingView.getCurrentCursor();
        if (baseCursor == null)
            return;

        switch (seekBar.getId()) {
            case R.id.view_bottom_menu_sb_stamp_position:
                ((StampTool) baseCursor).setHovering(true);
        }
    }

    /**
     * Pairs with onStartTrackingTouch and ends the stamp's hovering when the drag ends.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        BaseEditTool baseCursor = drawingView.getCurrentCursor();
        if (baseCursor == null)
            return;

        switch (seekBar.getId()) {
            case R.id.view_bottom_menu_sb_stamp_position:
                ((StampTool) baseCursor).setHovering(false);
        }
    }

    /*—————————————————————
     | RUNNABLE
     ——————————————————*/
    private class RepeatRunnable implements Runnable {
        /**
         * Button being held. Null means the repeat is for the segment direction in
         * pendingDirection.
         */
        View pressedView;
        /**
         * Segment direction to repeat. A value of -1 makes run return without reposting.
         */
        int pendingDirection = -1;
        /**
         * Delay in ms between steps. It shrinks by one after each step, so a held button speeds
         * up, and it is reset to REPEAT_DELAY when a repeat ends. For example, steps come 100, 99,
         * 98 ms apart, and after 100 steps the delay stays at 0.
         */
        long repeatDelay = BottomMenu.REPEAT_DELAY;

        @Override
        public void run() {
            // Button branch. Before each step it checks whether the view is still pressed, and it
            // ends the repeat once it is not.
            if (pressedView != null) {
                if (!pressedView.isPressed()) {
                    repeatDelay = BottomMenu.REPEAT_DELAY;
                    return;
                }

                // Same step per button as onClick, except that scale and rotate ignore the result
                // here and show no toast.
                switch (pressedView.getId()) {
                    case R.id.view_bottom_menu_btn_scale_up:
                        drawingView.scaleFocusedItem(true);
                        break;
                    case R.id.view_bottom_menu_btn_scale_down:
                        drawingView.scaleFocusedItem(false);
                        break;
                    case R.id.view_bottom_menu_btn_rotate_clockwise:
                        drawingView.rotateFocusedQuarterTurn(true);
                        break;
                    case R.id.view_bottom_menu_btn_rotate_counter_clockwise:
                        drawingView.rotateFocusedQuarterTurn(false);
                        break;
                    case R.id.view_bottom_menu_btn_minus_alpha:
                        pencilAlphaBar.setProgress(pencilAlphaBar.getProgress() - 1);
                        break;
                    case R.id.view_bottom_menu_btn_plus_alpha:
                        pencilAlphaBar.setProgress(pencilAlphaBar.getProgress() + 1);
                        break;
                    case R.id.view_bottom_menu_btn_minus_size:
                        pencilWidthBar.setProgress(pencilWidthBar.getProgress() - 1);
                        break;
                    case R.id.view_bottom_menu_btn_plus_size:
                        pencilWidthBar.setProgress(pencilWidthBar.getProgress() + 1);
                        break;
                    case R.id.view_bottom_menu_btn_minus_crop_blur_radius:
                        cropBlurRadiusBar.setProgress(cropBlurRadiusBar.getProgress() - 1);
                        break;
                    case R.id.view_bottom_menu_btn_plus_crop_blur_radius:
                        cropBlurRadiusBar.setProgress(cropBlurRadiusBar.getProgress() + 1);
                        break;
                    case R.id.view_bottom_menu_btn_minus_erase_radius:
                        eraseRadiusBar.setProgress(eraseRadiusBar.getProgress() - 1);
                        break;
                    case R.id.view_bottom_menu_btn_plus_erase_radius:
                        eraseRadiusBar.setProgress(eraseRadiusBar.getProgress() + 1);
                        break;
                    case R.id.view_bottom_menu_btn_minus_high_diff:
                        highDiffBar.setProgress(highDiffBar.getProgress() - 1);
                        break;
                    case R.id.view_bottom_menu_btn_plus_high_diff:
                        highDiffBar.setProgress(highDiffBar.getProgress() + 1);
                        break;
                    case R.id.view_bottom_menu_btn_minus_stamp_radius:
                        stampRadiusBar.setProgress(stampRadiusBar.getProgress() - 1);
                        break;
                    case R.id.view_bottom_menu_btn_plus_stamp_radius:
                        stampRadiusBar.setProgress(stampRadiusBar.getProgress() + 1);
                        break;
                    case R.id.view_bottom_menu_btn_minus_stamp_position:
                        stampPositionBar.setProgress(stampPositionBar.getProgress() - 1);
                        break;
                    case R.id.view_bottom_menu_btn_plus_stamp_position:
                        stampPositionBar.setProgress(stampPositionBar.getProgress() + 1);
                        break;
                    default:
                        break;
                }

                // Reposts before decrementing, so the next step waits for the current value. The
                // check keeps the delay from going below 0.
                postDelayed(this, repeatDelay);
                if (repeatDelay > 0)
                    repeatDelay--;
            }
            else {
                // Uses the same shifted mapping as onSegmentClick, so segment 0 nudges with 1 and
                // segment 3 with 0.
                switch (pendingDirection) {
                    // No pressed view: repeat the pending nudge.
                    case 0:
                        drawingView.nudgeFocusedItem(1);
                        break;
                    case 1:
                        drawingView.nudgeFocusedItem(2);
                        break;
                    case 2:
                        drawingView.nudgeFocusedItem(3);
                        break;
                    case 3:
                        drawingView.nudgeFocusedItem(0);
                        break;
                    default:
                        // pendingDirection is -1 here, set by onSegmentLongClick for a direction
                        // outside 0 to 3. This ends the chain and restores the starting delay.
                        repeatDelay = BottomMenu.REPEAT_DELAY;
                        return;
                }
                // Unlike the button branch, this one makes no pressed check. It keeps repeating
                // until pendingDirection leaves 0 to 3.
                postDelayed(this, repeatDelay);
                if (repeatDelay > 0)
                    repeatDelay--;
            }
        }
    }

    /*—————————————————————
     | GETTER, SETTER
     ——————————————————*/
    public void setEditDrawingView(EditDrawingView drawingView) {
        // Only stores the reference. No control is refreshed from the new view here.
        this.drawingView = drawingView;
    }

    /*—————————————————————
     | INNER INTERFACES
     ——————————————————*/
    public interface BottomMenuActionListener {
        /**
         * Called from the background popup for its ids 1 and 2 only.
         */
        void onBackgroundFromGallery();
        void onBackgroundFromCamera();
    }

    public void setOnActoinBottomMenuListener(BottomMenuActionListener bottomActionListener) {
        // Replaces any earlier listener. With null, the gallery and camera choices do nothing.
        this.actionListener = bottomActionListener;
    }

}
