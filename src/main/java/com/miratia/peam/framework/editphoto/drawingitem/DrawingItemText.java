/*
 * Renders a text item for the photo editor. The text is measured line by line, drawn once into a
 * cached ARGB bitmap sized to fit it, and that bitmap is placed on the view canvas through
 * mDrawMatrix. init builds the paint and rebuilds the text through setText, and sets up the matrix
 * and control buttons only the first time. setText must run before the matrix setup so that
 * mOriginalWidth and mOriginalHeight are known for centring. drawForMerge skips the bitmap and
 * redraws the text as vectors through a caller matrix, while measureDrawingSize repeats setText's
 * sizing without any item.
 */
package com.miratia.peam.framework.editphoto.drawingitem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;

import com.miratia.peam.framework.utils.OpenCVUtils;

import java.util.ArrayList;

public class DrawingItemText extends AbstractDrawingItem {
    private static final long serialVersionUID = -985977286176190665L;

    private String mText;
    /**
     * Transient, so it is null after deserialization; init recreates it, and setText and
     * drawContents depend on that.
     */
    private transient TextPaint mTextPaint;

    private int mTextStyle = Typeface.NORMAL;
    private int mTextAlign;
    private int mTextColor = Color.BLACK;
    /**
     * Bounds set by setText in the text's own coordinates and widened by the stroke padding; left
     * can be non-zero, and top is minus the padding.
     */
    private transient Rect mTextBounds;
    private boolean mIsStrokeMode;
    private float mStrokeWidth;
    private int mStrokeColor = Color.WHITE;

    /**
     * Cached rendering of the whole text; every setText call replaces it, and drawContents
     * rebuilds it when it is null.
     */
    private transient Bitmap mDrawBitmap;

    /**
     * Fixed sample whose measured bounds give a standard line height and top, so a line of short
     * glyphs still takes a full line's height.
     */
    private static final String TEXT_FOR_MEASURING = "동해물과 백두산이 ABCYyg";

    public DrawingItemText(String text, int viewWidth, int viewHeight, float scale, float angle, float originCenterX, float originCenterY, float transX, float transY) {
        super(DRAWING_ITEM_TYPE_TEXT);
        init(text, viewWidth, viewHeight, scale, angle, originCenterX, originCenterY, transX, transY);
    }

    @Override
    public void init(String text, int viewWidth, int viewHeight, float scale, float angle, float originCenterX, float originCenterY, float transX, float transY) {
        super.init(text, viewWidth, viewHeight, scale, angle, originCenterX, originCenterY, transX, transY);

        if(mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(TEXT_SIZE);
            mTextPaint.setColor(Color.BLACK);
        }

        // An mText that is already set, such as one restored with the item, is kept; the argument
        // is used only when none is set.
        if(TextUtils.isEmpty(mText))
            mText = text;
        // Re-applies the stored style to rebuild typeface, bounds and bitmap; the matrix block
        // below reads the mOriginalWidth and mOriginalHeight that this computes.
        setText(mText, mTextStyle, mTextColor, mIsStrokeMode, mStrokeWidth, mStrokeColor, mTextAlign);

        // Runs only on the first init: scale, then rotate by the negated angle, then translate, so
        // later init calls keep the user's placement.
        if(mDrawMatrix == null) {
            mDrawMatrix = new Matrix();

            mRealScale = scale;
            mAngle = angle;
            mDrawMatrix.postScale(scale, scale);
            mDrawMatrix.postRotate(-angle);

            // Float.MIN_VALUE marks a missing translation and centres the unscaled text in the
            // view; for example, viewWidth 1080 and mOriginalWidth 400 give tx = 340.
            float tx = transX == Float.MIN_VALUE ? ((float)viewWidth - mOriginalWidth) / 2f : transX;
            float ty = transY == Float.MIN_VALUE ? ((float)viewHeight - mOriginalHeight) / 2f : transY;
            mDrawMatrix.postTranslate(tx, ty);
        }

        if(mControlBtnList == null) {
            mControlBtnList = new ArrayList<>();
            mControlBtnList.add(new ControlButton(ControlButton.BUTTON_DEL));
            mControlBtnList.add(new ControlButton(ControlButton.BUTTON_EDIT));
            mControlBtnList.add(new ControlButton(ControlButton.BUTTON_RESTORE_ROTATE));
            mControlBtnList.add(new ControlButton(ControlButton.BUTTON_FLIP));
            mControlBtnList.add(new ControlButton(ControlButton.BUTTON_COPY));
        }
    }

    @Override
    protected void preProcessUndo() {

    }

    /**
     * The pixel-editing operations from here on do nothing for text and return null or false.
     */
    @Override
    public Bitmap getStampImage(int centerX, int centerY, int radius, Bitmap copyBitmap, Point copyOrigin) {
        return null;
    }

    @Override
    public Bitmap crop(Path path, RectF area, boolean isTempPhoto, float blurRadius) {
        return null;
    }

    @Override
    public boolean floodFillWithChangedDiff(int tolerance, int color) {
        return false;
    }

    @Override
    public boolean floodFill(float x, float y, int color, int tolerance) {
        return false;
    }

    @Override
    public void drawContents(Canvas canvas) {
        // A missing bitmap is rebuilt from the stored text settings before drawing; this needs the
        // mTextPaint that init creates.
        if(mDrawBitmap == null)
            setText(mText, mTextStyle, mTextColor, mIsStrokeMode, mStrokeWidth, mStrokeColor, mTextAlign);

        if(mDrawBitmap != null)
            canvas.drawBitmap(mDrawBitmap, mDrawMatrix, mPaint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, RectF rect, boolean isDrawOnTempBitmap, boolean isEraseRect) {
    }

    @Override
    protected void flip() {
        super.flip();
        // The cached bitmap is also passed to OpenCVUtils.invert. drawForMerge ignores that bitmap
        // and mirrors from mIsFlipped while redrawing.
        if(mDrawBitmap != null)
            OpenCVUtils.invert(mDrawBitmap);
    }

    @Override
    protected void editItem() {
        super.editItem();

        if(mOnActoinDrawingItemListener!= null)
            mOnActoinDrawingItemListener.onDrawingItemActoinEditText(this);
    }

    @Override
    public void drawForMerge(Canvas canvas, Matrix matrix) {
        // Draws vector text through the caller's matrix instead of scaling the cached bitmap,
        // mirroring around mOriginalWidth / 2 when mIsFlipped is set.
        drawText(canvas, matrix, mText, mTextColor, mIsFlipped, mOriginalWidth / 2f, 0f, mIsStrokeMode, mStrokeWidth, mStrokeColor, mTextBounds, mTextPaint, mTextAlign);
    }

    @Override
    public boolean drawBitmap(Bitmap bm, float[] points, SavedPath path) {
        return false;
    }

    @Override
    public boolean erase(SavedPath path, float eraseWidth, boolean isReplay, boolean isShape) {
        return false;
    }

    @Override
    public boolean drawPath(float[] points, SavedPath path, int color, int alpha, float width, boolean useTemp, boolean isReplay) {
        return false;
    }

    @Override
    public RectF drawStamp(Bitmap stampBitmap, float sourceAngle, int centerX, int centerY, int drawStartX, int drawStartY, float scale) {
        return null;
    }

    @Override
    public RectF erase(Bitmap eraserBitmap, float x, float y, float radius) {
        return null;
    }

    @Override
    public void release() {
        if(mDrawBitmap != null)
            mDrawBitmap.recycle();
    }

    public String getText() {
        return mText;
    }

    public int getTextAlign() {
        return mTextAlign;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getTextStyle() {
        return mTextStyle;
    }

    public boolean isStrokeMode() {
        return mIsStrokeMode;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * Only records the flag; the cached bitmap picks it up on the next setText call.
     */
    public void setFlipped(boolean isFlipped) {
        mIsFlipped = isFlipped;
    }

    public void setText(String text, int textStyle, int textColor, boolean isStrokeMode, float strokeWidth, int strokeColor, int align) {
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));
        mTextStyle = textStyle;
        mTextPaint.setColor(textColor);
        mTextColor = textColor;
        mIsStrokeMode = isStrokeMode;
        mStrokeWidth = strokeWidth;
        mStrokeColor = strokeColor;
        mTextAlign = align;
        mText = text;

        // Width is the union of the per-line glyph bounds. In height, each line counts at least
        // standardHeight, and each gap between lines adds TEXT_LINE_SPACE plus extraSpace.
        mTextBounds = new Rect();
        Rect measuredBounds = new Rect();
        String[] lines = mText.split("\n");
        // In stroke mode with strokeWidth 10, extraSpace = (int)(10 + 2) = 12 between lines, and
        // paddingWidth below = (int)(5 + 2) = 7 on each side.
        int extraSpace = mIsStrokeMode ? (int) (strokeWidth + strokeWidth / 5f) : 0;
        mTextPaint.getTextBounds(TEXT_FOR_MEASURING, 0, TEXT_FOR_MEASURING.length(), measuredBounds);
        float standardHeight = measuredBounds.height();
        float measuredHeight = 0f;
        for(String line : lines) {
            mTextPaint.getTextBounds(line, 0, line.length(), measuredBounds);
            mTextBounds.union(measuredBounds);
            measuredHeight += Math.max(standardHeight, measuredBounds.height());
        }
        // For example, three lines of 50 px under a standardHeight of 60 give 180 plus 2 ×
        // (TEXT_LINE_SPACE + extraSpace).
        int totalHeight = (int) (measuredHeight + (TEXT_LINE_SPACE + extraSpace) * (lines.length - 1));
        int paddingWidth = 0;
        if(mIsStrokeMode)
            paddingWidth = (int)(strokeWidth / 2f + strokeWidth / 5f);
        // Top becomes -paddingWidth, so the height is totalHeight + 2 × paddingWidth; drawText
        // starts its first line the same padding down.
        mTextBounds.set(mTextBounds.left - paddingWidth, -paddingWidth, mTextBounds.right + paddingWidth, totalHeight + paddingWidth);

        mOriginalWidth = mTextBounds.width();
        mOriginalHeight = mTextBounds.height();

        // The previous bitmap is recycled before it is replaced, so no caller may keep using a
        // bitmap taken before this call.
        if(mDrawBitmap != null)
            mDrawBitmap.recycle();
        mDrawBitmap = Bitmap.createBitmap((int) mOriginalWidth, (int) mOriginalHeight, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(mDrawBitmap);
        // Draws with no matrix at the bitmap's origin, so the flip centre is the middle of the
        // bitmap.
        drawText(c, null, mText, mTextColor, mIsFlipped, mOriginalWidth / 2f, 0f, mIsStrokeMode, mStrokeWidth, mStrokeColor, mTextBounds, mTextPaint, mTextAlign);
    }

    public Rect getTextBounds() {
        return mTextBounds;
    }

    /**
     * Shared by setText and drawForMerge. A non-null matrix is applied between save and restore,
     * which leaves the caller's canvas state unchanged. With a null matrix the flip scale stays on
     * the canvas, which setText's own canvas then discards. The alignment, style and colour set
     * here stay on the passed paint afterwards.
     */
    public static void drawText(Canvas canvas, Matrix matrix, String text, int textColor, boolean isFlipped, float centerX, float centerY, boolean isStrokeMode, float strokeWidth, int strokeColor, Rect bounds, TextPaint textPaint, int textAlign) {
        if(matrix != null) {
            canvas.save();
            canvas.concat(matrix);
        }

        if(isFlipped)
            canvas.scale(-1, 1, centerX, centerY);

        // Null bounds draw nothing.
        if(bounds != null) {
            String[] lines = text.split("\n");
            int extraSpace = isStrokeMode ? (int)(strokeWidth + strokeWidth / 5f) : 0;

            float xPos = -bounds.left;
            // textAlign 0, 1 and 2 pick left, centre and right alignment and move the x origin to
            // match. With bounds left 3 and right 203, left alignment gives xPos -3 and centre
            // gives -3 + 103 = 100. Any other value keeps -left and the paint's current alignment.
            switch (textAlign) {
                case 0:
                    xPos = -bounds.left;
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 1:
                    xPos = -bounds.left + bounds.centerX();
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    break;
                case 2:
                    xPos = bounds.left + bounds.width();
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    break;
                default:
                    break;
            }

            Rect measuredBounds = new Rect();
            textPaint.getTextBounds(TEXT_FOR_MEASURING, 0, TEXT_FOR_MEASURING.length(), measuredBounds);
            float standardHeight = measuredBounds.height();
            float standardTop = measuredBounds.top;
            // top offset of the current line, starting below the stroke padding
            float lineTop = isStrokeMode ? (int)(strokeWidth / 2f + strokeWidth / 5f) : 0;
            for(String line : lines) {
                textPaint.getTextBounds(line, 0, line.length(), measuredBounds);
                float h = Math.max(standardHeight, measuredBounds.height());
                // Baseline: -ascent puts the font ascent at the line top. It then moves up by the
                // gap between the ascent and the higher of the sample top and this line's top, and
                // down by lineTop.
                float yPos = -textPaint.getFontMetrics().ascent - Math.abs(textPaint.getFontMetrics().ascent - Math.min(standardTop, measuredBounds.top)) + lineTop;
                // Advances by the same per-line height and spacing that setText measured, so the
                // lines fit the bitmap.
                lineTop += h + TEXT_LINE_SPACE + extraSpace;
                // The stroke pass comes first: an outline in strokeColor with a soft black shadow.
                // Style, colour and shadow are then reset so the fill drawn next sits on top.
                if(isStrokeMode) {
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeJoin(Paint.Join.ROUND);
                    textPaint.setStrokeWidth(strokeWidth);
                    textPaint.setColor(strokeColor);
                    textPaint.setShadowLayer(strokeWidth / 5f, 0, 0, Color.BLACK);
                    canvas.drawText(line, xPos, yPos, textPaint);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(textColor);
                    textPaint.setShadowLayer(0f, 0, 0, Color.BLACK);
                }
                canvas.drawText(line, xPos, yPos, textPaint);
            }
        }

        if(matrix != null)
            canvas.restore();
    }

    /**
     * Gives the same width and height that setText would for these settings, without an item or
     * bitmap, and returns null for null text. Colour and alignment are omitted because they do not
     * change the size.
     */
    public static Size measureDrawingSize(String text, int textStyle, boolean isStrokeMode, float strokeWidth) {
        if(text == null)
            return null;

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));

        Rect totalBounds =new Rect();
        Rect measuredBounds = new Rect();
        String[] lines = text.split("\n");
        int extraSpace = isStrokeMode ? (int) (strokeWidth + strokeWidth / 5f) : 0;

        textPaint.getTextBounds(TEXT_FOR_MEASURING, 0, TEXT_FOR_MEASURING.length(), measuredBounds);
        float standardHeight = measuredBounds.height();
        float measuredHeight = 0f;

        for(String line : lines) {
            textPaint.getTextBounds(line, 0, line.length(), measuredBounds);
            totalBounds.union(measuredBounds);
            measuredHeight += Math.max(standardHeight, measuredBounds.height());
        }
        int totalHeight = (int) (measuredHeight + (TEXT_LINE_SPACE + extraSpace) * (lines.length - 1));
        int paddingWidth = 0;
        if(isStrokeMode)
            paddingWidth = (int)(strokeWidth / 2f + strokeWidth / 5f);
        totalBounds.set(totalBounds.left - paddingWidth, -paddingWidth, totalBounds.right + paddingWidth, totalHeight + paddingWidth);

        return new Size(totalBounds.width(), totalBounds.height());
    }
}
