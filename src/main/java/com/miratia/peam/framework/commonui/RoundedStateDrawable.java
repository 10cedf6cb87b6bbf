/*
 * Rounded rectangle background with a given corner radius and fill colour that changes only its
 * 3-pixel border, dark grey while pressed and grey otherwise.
 */
package com.miratia.peam.framework.commonui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class RoundedStateDrawable extends StateListDrawable {

	public RoundedStateDrawable(int rad, int fillColor) {
		addState(new int[] { android.R.attr.state_pressed }, createStateDrawable(rad, fillColor, Color.DKGRAY));
		// The empty state set matches any state and StateListDrawable uses the first match, so
		// this entry must come after the pressed one.
		addState(new int[] {}, createStateDrawable(rad, fillColor, Color.GRAY));
	}

	private Drawable createStateDrawable(int rad, int fillColor, int strokeColor) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(fillColor);
		gradientDrawable.setCornerRadius(rad);
		int strokeWidth = 3;
		gradientDrawable.setStroke(strokeWidth, strokeColor);
		return gradientDrawable;
	}
}
