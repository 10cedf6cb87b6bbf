/*
 * Title bar inflated from view_title that shows a title, a left control and an optional right
 * image button, and passes left and right clicks to one TitleActionListener. The text and src
 * attributes are read once in the constructor, and src decides whether the right button is shown
 * and wired at all. On the left, an icon and a checkbox are swapped by setLeftButtonToCheckBox.
 * Clicks come from a separate left button view, while the enable and visibility setters act on the
 * icon alone.
 */
package com.miratia.peam.framework.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miratia.peam.R;

/**
 * 自定义title布局
 *
 */
public class TitleView extends FrameLayout implements View.OnClickListener {

    private final View leftIcon;
    private final CheckBox leftCheckBox;
    private final TextView titleText;
    private final ImageButton rightButton;
    /**
     * May be null, in which case clicks are ignored.
     */
    private TitleActionListener actionListener;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // read all available attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TitleView);
        String text = typedArray.getString(R.styleable.TitleView_android_text);
        Drawable src = typedArray.getDrawable(R.styleable.TitleView_android_src);
        typedArray.recycle();
        // Inflating with this as the parent attaches the layout to this view, so rootView is this
        // view and the lookups below search the inflated children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_title, this);

        // The click listener sits on view_title_btn_left, not on the icon or the checkbox.
        rootView.findViewById(R.id.view_title_btn_left).setOnClickListener(this);
        leftIcon = rootView.findViewById(R.id.view_title_view_left_icon);
        leftCheckBox = rootView.findViewById(R.id.view_title_cb_left);

        titleText = rootView.findViewById(R.id.view_title_tv_title);
        if (text != null) {
            titleText.setText(text);
        }

        rightButton = rootView.findViewById(R.id.view_title_btn_right);
        // Without src the right button is left as the layout declares it and gets no click
        // listener, so onRightClick is never sent.
        if (src != null) {    //设置了右边按钮资源
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageDrawable(src);
            rightButton.setOnClickListener(this);
        }
    }

    /**
     * Reads the checkbox state even while the checkbox is hidden.
     */
    public boolean isLeftChecked() {
        return leftCheckBox.isChecked();
    }

    @Override
    public void onClick(final View v) {
        // Only the two buttons registered in the constructor reach this method; each case calls
        // the listener if one is set.
        switch (v.getId()) {
            case R.id.view_title_btn_left: {
                if (actionListener != null) {
                    actionListener.onLeftClick();
                }
            }
            return;
            case R.id.view_title_btn_right: {
                if (actionListener != null) {
                    actionListener.onRightClick();
                }
            }
            return;
            default:
                return;
        }
    }

    public void setCheckedLeftButton(boolean isChecked) {
        leftCheckBox.setChecked(isChecked);
    }

    /**
     * Acts on the icon view, not on view_title_btn_left, which holds the click listener.
     */
    public void setEnableLeftButton(boolean enabled) {
        leftIcon.setEnabled(enabled);
    }

    public void setEnableRightButton(boolean enabled) {
        rightButton.setEnabled(enabled);
    }

    public void setLeftButtonToCheckBox(boolean toCheckBox) {
        // After this call exactly one of the icon and the checkbox is visible.
        leftIcon.setVisibility(toCheckBox ? View.GONE : View.VISIBLE);
        leftCheckBox.setVisibility(toCheckBox ? View.VISIBLE : View.GONE);
    }

    public void setOnActionTitleListener(TitleActionListener actionTitleListener) {
        this.actionListener = actionTitleListener;
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setTitle(String text) {
        titleText.setText(text);
    }

    /**
     * Acts on the icon only; the checkbox's visibility is left unchanged.
     */
    public void setVisibilityLeftButton(int visibility) {
        leftIcon.setVisibility(visibility);
    }

    public void setVisibilityRightButton(int visibility) {
        rightButton.setVisibility(visibility);
    }

    public interface TitleActionListener {
        void onLeftClick();
        void onRightClick();
    }
}
