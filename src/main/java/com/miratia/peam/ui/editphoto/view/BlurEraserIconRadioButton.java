/*
 * Radio button that paints one filled circle whose edge blur grows with blurLevel. The level is
 * read from the blurLevel XML attribute and can be changed later through setBlurLevel, which
 * redraws at once.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.miratia.peam.R;

/**
 * 编辑图片指定区域模糊画板的工具中橡皮按钮，按钮中的圆点按当前模糊等级显示模糊效果
 */
public class BlurEraserIconRadioButton extends AppCompatRadioButton {
    private Paint paint;
    private int blurLevel;

    public BlurEraserIconRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BlurEraserIconRadioButton);
        blurLevel = typedArray.getInt(R.styleable.BlurEraserIconRadioButton_blurLevel, 0);
        typedArray.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // A software layer is set so the BlurMaskFilter chosen in onDraw is applied when the
        // circle is drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the circle is painted; super.onDraw is not called. Each level adds a quarter of the
        // half-width as blur and takes the same amount off the radius. For a width of 40,
        // radiusBase is 20, and level 2 gives a blur of 10 on a circle of radius 10.
        final float radiusBase = getWidth() / 2;
        final float radius = radiusBase * 0.25f * blurLevel;
        paint.setColor(isChecked() ? Color.BLACK : 0xff868486);
        paint.setMaskFilter(radius <= 0 ? null : new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radiusBase - radius, paint);
    }

    public void setBlurLevel(int newBlurLevel) {
        this.blurLevel = newBlurLevel;
        invalidate();
    }
}
