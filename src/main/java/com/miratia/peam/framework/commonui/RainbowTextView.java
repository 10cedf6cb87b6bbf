/*
 * TextView that paints its text with a multi-colour gradient shader, rebuilt whenever the view's
 * size changes. The gradient is laid along a vertical line as long as the view's width and then
 * rotated 90 degrees by its local matrix, so it runs horizontally across the text. Past that
 * length it repeats in mirrored order.
 */
package com.miratia.peam.framework.commonui;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * 彩虹色效果文字
 *
 */
public class RainbowTextView extends AppCompatTextView {

    public RainbowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With null positions the 17 colours are spaced evenly over 16 intervals, so repeated entries
     * widen a band; e.g. the three leading reds give solid red over the first two intervals.
     */
    private int[] getRainbowColors() {
        return new int[]{
                0xffff0000,
                0xffff0000,
                0xffff0000,
                0xffffa500,
                0xfffec71e,
                0xff00ff00,
                0xff0000ff,
                0xff4b0082,
                0xff4b0082,
                0xffee82ee,
                0xffff0000,
                0xffffa500,
                0xffff0000,
                0xff00ff00,
                0xff0000ff,
                0xff4b0082,
                0xffee82ee,
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] rainbowColors = getRainbowColors();
        // Built from the new width w, so the colour spread always matches the current view width.
        LinearGradient gradient = new LinearGradient(0, 0, 0, w,
                rainbowColors, null, Shader.TileMode.MIRROR);
        Matrix matrix = new Matrix();
        //旋转90度
        matrix.setRotate(90);
        gradient.setLocalMatrix(matrix);

        // Setting the shader on the TextView's own paint applies it to all text drawing until the
        // next size change.
        TextPaint paint = getPaint();
        paint.setShader(gradient);
    }
}
