/*
 * TextView that can draw an outlined copy of its text beneath the normal fill. When the stroke is
 * enabled, onDraw draws once in stroke style, using the stroke colour and a black shadow. It then
 * restores the fill style, the original colours and no shadow, and draws the text again on top.
 * With the stroke disabled only the normal pass runs.
 */
package com.miratia.peam.framework.commonui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.miratia.peam.R;

public class StrokeTextView extends AppCompatTextView {

    private boolean strokeEnabled = false;
    private float strokeWidth = 0.0f;
    private int strokeColor;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        strokeEnabled = typedArray.getBoolean(R.styleable.StrokeTextView_strokeEnabled, false);
        // The width is read as a pixel offset; the colour defaults to white and the stroke starts
        // disabled.
        strokeWidth = typedArray.getDimensionPixelOffset(R.styleable.StrokeTextView_strokeWidth, 0);
        strokeColor = typedArray.getColor(R.styleable.StrokeTextView_strokeColor, Color.WHITE);
        typedArray.recycle();
    }

    public void toggleStroke() {
        strokeEnabled = !strokeEnabled;
        invalidate();
    }

    public void setStroke(boolean strokeEnabled, float strokeWidth, int strokeColor) {
        this.strokeEnabled = strokeEnabled;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        invalidate();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeEnabled) {
            // The original colours are saved first because setTextColor replaces them for the
            // outline pass.
            final ColorStateList textColor = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            // The shadow radius is a fifth of the stroke width; e.g. width 10 gives radius 2.
            setShadowLayer(strokeWidth / 5F, 0, 0, Color.BLACK);
            super.onDraw(canvas);
            // Restoring the fill style, colours and shadow here is what makes the second pass draw
            // the normal fill over the outline.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(textColor);
            setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
        super.onDraw(canvas);
    }

    /**
     * Unlike the other setters this does not invalidate, so the new colour appears at the next
     * redraw.
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }
}
