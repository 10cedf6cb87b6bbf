package com.miratia.peam.res;

import com.miratia.peam.R;

/** The app's declare-styleable attribute arrays (res/values/attrs.xml), read by the custom views. */
public final class StyleableAttributes {

    /** Index 0 android:src (right button image), 1 android:text (title). */
    public static final int[] TitleView = R.styleable.TitleView;

    /** Index 0 clearDrawable, 1 clearHeight, 2 clearPadding, 3 clearWidth. */
    public static final int[] CancelableEditText = R.styleable.CancelableEditText;

    /** Index 0 strokeEnabled, 1 strokeColor, 2 strokeWidth. */
    public static final int[] StrokeTextView = R.styleable.StrokeTextView;

    /** Index 0 dotRadius, 1 dotSpacing. */
    public static final int[] ViewPagerIndicatorView = R.styleable.ViewPagerIndicatorView;

    private StyleableAttributes() {
    }
}
