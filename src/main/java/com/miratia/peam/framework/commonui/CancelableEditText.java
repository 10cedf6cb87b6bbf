/*
 * EditText that draws a clear button inside its right padding and empties the text when a touch
 * that began on the button ends. The drawable's visible flag is the shared state. The text watcher
 * and the focus handling show the button only while the field is focused and non-empty, and
 * drawing, hit-testing and touch handling all act only while it is visible. Layout attributes set
 * the button size and extra padding. An optional NestedScrollView moves the button's vertical
 * centre to follow that view's scroll offset.
 */
package com.miratia.peam.framework.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.miratia.peam.R;

/**
 * 右边带可点击删除的EditText
 *
 */
public class CancelableEditText extends AppCompatEditText {

    /**
     * Rebuilt on every hit test and used only within isClearButtonTouched.
     */
    private Rect clearButtonBounds;
    /**
     * Set on an ACTION_DOWN over the button and consumed by the next UP or CANCEL, which clears
     * the text wherever that event lands.
     */
    private boolean clearPressed;
    private NestedScrollView scrollView;

    private Drawable clearDrawable;
    private int clearWidth;
    private int clearHeight;
    private int extraPadding;
    /**
     * Original right padding plus clearWidth, i.e. the distance from the right edge to the
     * button's left edge; e.g. padding 16 and width 20 place the button from 36 to 16 px in from
     * the right, leaving the original padding outside it.
     */
    private int rightPadding;

    private static final int[] WINDOW_FOCUSED_STATE = new int[]{
            android.R.attr.state_window_focused,
    };

    private static final int[] PRESSED_STATE = new int[]{
            android.R.attr.state_pressed,
    };
    /**
     * Id of the first pointer at ACTION_DOWN; the hit test reads coordinates through it.
     */
    private int pointerId;

    public CancelableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // read all available attributes
        final TypedArray typedarray = getContext().obtainStyledAttributes(attrs, R.styleable.CancelableEditText);
        final int n = typedarray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int index = typedarray.getIndex(i);
            if (index == R.styleable.CancelableEditText_clearDrawable) {
                clearDrawable = typedarray.getDrawable(index);
            } else if (index == R.styleable.CancelableEditText_clearWidth) {
                // Inside this loop each attribute is present, so the default 20 is rarely used; an
                // absent attribute leaves its field at 0.
                clearWidth = typedarray.getDimensionPixelSize(index, 20);
            } else if (index == R.styleable.CancelableEditText_clearHeight) {
                clearHeight = typedarray.getDimensionPixelSize(index, 20);
            } else if (index == R.styleable.CancelableEditText_clearPadding) {
                extraPadding = typedarray.getDimensionPixelSize(index, 0);
            }
        }
        typedarray.recycle();

        rightPadding = getPaddingRight();
        // Absent attributes leave clearWidth and extraPadding at 0, so these additions then change
        // nothing.
        if (clearWidth != -1) {
            rightPadding += clearWidth;
        }

        // the extra padding only widens the text padding, not the button offset
        int paddingEnd = rightPadding;
        if (extraPadding != -1) {
            paddingEnd += extraPadding;
        }

        // Only the end padding grows, so text stops before the button; e.g. original 16, width 20
        // and extra 8 give an end padding of 44 px.
        setPadding(getPaddingLeft(), getPaddingTop(), paddingEnd, getPaddingBottom());
        // The drawable is sized to clearWidth by clearHeight and starts hidden until text and
        // focus make it visible.
        if (clearDrawable != null) {
            clearDrawable.setBounds(0, 0, clearWidth, clearHeight);
            clearDrawable.setVisible(false, false);
        }
        addTextChangedListener(new ClearTextWatcher());
    }

    /**
     * The hit box is rebuilt on each call with the same vertical centring as onDraw. A disabled
     * view or a missing or hidden drawable never counts as touched.
     */
    private boolean isClearButtonTouched(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (clearDrawable == null || !clearDrawable.isVisible()) {
            return false;
        }
        // Coordinates come from the pointer recorded at ACTION_DOWN, relative to this view.
        final int pointerIndex = MotionEventCompat.findPointerIndex(event, pointerId);
        final float x = MotionEventCompat.getX(event, pointerIndex);
        final float y = MotionEventCompat.getY(event, pointerIndex);
        final int left = getRight() - getLeft() - rightPadding;
        final int top;
        if (scrollView != null) {
            // With a scroll view the box is centred on its visible height and shifted by its
            // scroll offset; e.g. scrollY 100, height 300 and button height 20 give a top of 100 +
            // 140 = 240.
            top = scrollView.getScrollY() + (scrollView.getHeight() - clearHeight) / 2;
        } else {
            top = (getHeight() - clearHeight) / 2;
        }
        clearButtonBounds = new Rect(left, top, left + clearWidth, top + clearHeight);
        return clearButtonBounds.contains((int) x, (int) y);
    }

    @Override
    public void clearFocus() {
        // Hides the button at once, in addition to the hiding done in onFocusChanged.
        super.clearFocus();
        if (clearDrawable != null) {
            clearDrawable.setVisible(false, false);
        }
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Keeps the view at least as tall as the button.
        return Math.max(super.getSuggestedMinimumHeight(), clearHeight);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return Math.max(super.getSuggestedMinimumWidth(), clearWidth);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (clearDrawable != null && clearDrawable.isVisible()) {
            // Adding getScrollX keeps the button pinned to the right edge while long text scrolls
            // horizontally.
            final int left = getScrollX() + getRight() - getLeft() - rightPadding;
            final int top;
            if (scrollView != null) {
                top = scrollView.getScrollY() + (scrollView.getHeight() - clearHeight) / 2;
            } else {
                top = (getHeight() - clearHeight) / 2;
            }
            // save and restore keep the translation from affecting anything drawn later.
            canvas.save();
            canvas.translate(left, top);
            clearDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (clearDrawable != null) {
            // Losing focus always hides the button; gaining focus shows it only if text is
            // present.
            if (!focused) {
                clearDrawable.setVisible(false, false);
            } else {
                if (!TextUtils.isEmpty(getText().toString())) {
                    clearDrawable.setVisible(true, false);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pointer id is recorded before the hit test, because the test looks up
                // coordinates by that id.
                pointerId = MotionEventCompat.getPointerId(event, 0);
                if (isClearButtonTouched(event)) {
                    // The pressed state is applied only to a stateful, visible drawable, and
                    // invalidate redraws it.
                    if (clearDrawable != null && clearDrawable.isStateful() && clearDrawable.isVisible()) {
                        clearDrawable.setState(PRESSED_STATE);
                        invalidate();
                    }
                    clearPressed = true;
                }
                // The event still goes to super, so the normal EditText touch handling runs as
                // well.
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (clearPressed) {
                    if (clearDrawable != null && clearDrawable.isStateful() && clearDrawable.isVisible()) {
                        if (clearDrawable.getState() == PRESSED_STATE) {
                            clearDrawable.setState(WINDOW_FOCUSED_STATE);
                        }
                    }
                    // Clearing the text triggers ClearTextWatcher, which hides the button again.
                    setText("");
                    clearPressed = false;
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Redraws so the button moves to the new vertical centre.
     */
    public void setNestedScrollView(final NestedScrollView scrollView) {
        this.scrollView = scrollView;
        invalidate();
    }

    /**
     * Keeps the button's visibility in step with the text: hidden when the text is empty, shown
     * when it is non-empty and the field is focused; a non-empty change while unfocused leaves the
     * flag as it was.
     */
    private class ClearTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(final Editable s) {
            if (s == null || clearDrawable == null) {
                return;
            }
            String text = getText().toString();
            if (text.equals("")) {
                clearDrawable.setVisible(false, false);
            } else {
                if (isFocused()) {
                    clearDrawable.setVisible(true, false);
                }
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    }
}
