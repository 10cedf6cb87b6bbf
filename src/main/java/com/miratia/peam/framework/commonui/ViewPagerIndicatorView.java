/*
 * Row of dots showing which page of a ViewPager is current. setViewPager registers this view as a
 * page-change listener, takes the page count from the adapter at that moment and requests a new
 * layout. onPageSelected stores the current page and redraws. Size depends only on the dot radius,
 * spacing and page count; the current dot is drawn white and the rest grey.
 */
package com.miratia.peam.framework.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.miratia.peam.R;

/**
 * 自定义ViewPager滑动指示器
 *
 */
public class ViewPagerIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private Paint dotPaint;
    private Rect dotBounds;
    private int dotRadius;
    private int dotSpacing;
    private int pageCount;
    /**
     * Starts at 0, so the first dot is highlighted until a page is selected.
     */
    private int currentPage;

    public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // read all available attributes
        final TypedArray typedarray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicatorView);
        dotRadius = typedarray.getDimensionPixelOffset(R.styleable.ViewPagerIndicatorView_dotRadius, 0);
        dotSpacing = typedarray.getDimensionPixelOffset(R.styleable.ViewPagerIndicatorView_dotSpacing, 0);
        typedarray.recycle();

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);

        dotBounds = new Rect();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The box is reset on each draw and moved right by one dot width plus spacing per page;
        // e.g. r 4 and spacing 6 put the centres at 4, 18 and 32.
        dotBounds.set(0, 0, dotRadius * 2, dotRadius * 2);
        for (int index = 0; index < pageCount; index++) {
            dotPaint.setColor(index == currentPage ? Color.WHITE : 0xFF868686);
            // The radius is half the box width, which is dotRadius since the box is 2r wide.
            canvas.drawCircle(dotBounds.centerX(), dotBounds.centerY(), dotBounds.width() / 2, dotPaint);
            dotBounds.offset(dotRadius * 2 + dotSpacing, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored. Height is 2r and width is n·2r + spacing·(n−1), so 3 pages
        // with r 4 and spacing 6 give 36 by 8; no pages give a width of 0.
        final int height = MeasureSpec.getSize(dotRadius * 2);
        final int width = Math.max(0, pageCount * height + dotSpacing * (pageCount - 1));
        setMeasuredDimension(width, height);
    }

    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null) {
            return;
        }

        viewPager.addOnPageChangeListener(this);
        // The count is read only here, and with no adapter the previous count and layout stay in
        // place.
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            this.pageCount = adapter.getCount();
            requestLayout();
        }
    }
}
