/*
 * Shows a single-choice grid of background swatches; picking one closes the dialog and passes that
 * entry's int value to the listener. According to the inline comment, the first three entries are
 * markers for Gallery, Camera and Transparent rather than colours; they are drawn as an icon or a
 * checkerboard, and every other entry as a filled, outlined shape. Each ColorSwatchView is
 * measured square and rebuilds its state-list background once it has a width, because the corner
 * radius comes from that width. The checkerboard bitmap is decoded lazily for each view and
 * recycled when the view leaves the window.
 */
package com.miratia.peam.ui.editphoto.popup;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.app.AppCompatDialog;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.miratia.peam.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackgroundPopup extends AppCompatDialog implements AdapterView.OnItemClickListener {

    // Background로 사용될 color pallete
    private final int[] colors = {
            1, 2, 0,       // Gallery, Camera, Transparent
            -16777216, -9404272, -8943463, -9868951, -8355712, -5658199, -4144960, -2894893,
            -2302756, -3318692, -1015680, -360334, -1468806, -24454, -2354116, -65536, -5103070, -7667712, -16181,
            -18751, -38476, -60269, -3730043, -2396013, -24454, -32944, -40121, -47872, -29696, -23296, -10496,
            -256, -32, -1331, -329006, -4139, -6987, -9543, -1120086, -989556, -4343957, -1644806, -2572328,
            -2252579, -1146130, -2461482, -65281, -4565549, -7722014, -7077677, -6737204, -7667573, -8388480,
            -11861886, -9807155, -12042869, -8689426, -5374161, -8388864, -8586240, -16711936, -13447886, -6751336,
            -7278960, -16713062, -16711809, -12799119, -13726889, -14513374, -16744448, -16751616, -6632142,
            -9728477, -8355840, -11179217, -10039894, -4211569, -14634326, -16741493, -16744320, -16711681,
            -2031617, -5247250, -8388652, -12525360, -12004916, -16724271, -10510688, -12143948, -5192482, -5185306,
            -5383962, -7876885, -7876870, -16728065, -14774017, -10185235, -8689426, -12490271, -16777011,
            -16777077, -16777088, -15132304, -1828, -5171, -6972, -8531, -663885, -2180985, -2968436, -4419697,
            -744352, -2448096, -4684277, -3308225, -2987746, -7650029, -6270419, -5952982, -8388608, -1, -1286,
            -983056, -655366, -983041, -984833, -460545, -657931, -2578, -657956, -133658, -1296, -16, -332841,
            -331546, -3851, -6943
    };

    /**
     * The listener is called without a null check in onItemClick, so the constructor needs a
     * non-null one.
     */
    private OnColorSelectedListener listener;
    private final GridView colorGrid;
    private final ColorAdapter colorAdapter;

    public BackgroundPopup(Context context, OnColorSelectedListener colorListener) {
        super(context);
        setContentView(R.layout.popup_choice_background);
        listener = colorListener;

        colorGrid = findViewById(R.id.popup_color_picker_gridview);
        colorGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        colorGrid.setOnItemClickListener(this);
        colorAdapter = new ColorAdapter();
        colorGrid.setAdapter(colorAdapter);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private class ColorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            // The int is boxed to Integer here, and onItemClick unboxes it again.
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are, and setColor replaces their swatch.
            if( convertView == null ) {
                convertView = new ColorSwatchView(parent.getContext());
            }
            ((ColorSwatchView) convertView).setColor(colors[position]);
            return convertView;
        }
    }

    private class ColorSwatchView extends FrameLayout {

        private Bitmap bitmap;
        private int color;

        public ColorSwatchView(Context context) {
            super(context);
        }

        /**
         * Passing the width spec as the height spec makes each cell exactly as tall as it is wide.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 너비에 맞춘 정사각형으로 측정한다.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // The radius is half the width, so a plain colour swatch of width 120 gets radius 60
            // and is drawn as a circle, while the Gallery and Camera swatches use 60 / 4 = 15 and
            // stay rounded squares. A new drawable is built on every layout pass.
            setBackground(new SwatchDrawable(getWidth() / 2, color));
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            // Setting the field to null lets the shader factory decode the bitmap again if the
            // view is attached once more.
            if( bitmap != null ) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        public void setColor(int color) {
            this.color = color;
            // Before the first layout the width is 0, so only the colour is stored and onLayout
            // draws it later; a recycled view that already has a width is redrawn at once.
            if( getWidth() > 0 ) {
                setBackground(new SwatchDrawable(getWidth() / 2, this.color));
            }
        }

        /**
         * Inflates a vector resource by hand: it skips to the first start tag and inflates from
         * there. It returns null if anything fails, prints the exception, and always closes the
         * parser.
         */
        private VectorDrawable loadVectorDrawable(Resources resources, int resId) {
            VectorDrawable drawable = null;
            XmlResourceParser parser = null;

            try {
                parser = resources.getXml(resId);
                final AttributeSet attrs = Xml.asAttributeSet(parser);
                int type;
                while( (type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT ) {
                    // Empty loop
                }
                // Reaching END_DOCUMENT without a start tag is turned into an exception, so the
                // catch below returns null.
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException("No start tag found");
                }
                drawable = new VectorDrawable();
                drawable.inflate(resources, parser, attrs);
            } catch( Exception e ) {
                e.printStackTrace();
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
            return drawable;
        }

        private class SwatchDrawable extends StateListDrawable {

            SwatchDrawable(int cornerRadius, int color) {
                super();

                // pressed, normal
                addState(new int[] { android.R.attr.state_pressed }, buildSwatchDrawable(cornerRadius, color, 0xFF383838));
                addState(new int[] { }, buildSwatchDrawable(cornerRadius, color, 0xFF868686));
            }

            private Drawable buildSwatchDrawable(int cornerRadius, int color, int strokeColor) {
                // gallery 버튼
                if( color == 1 ) {
                    VectorDrawable bg = loadVectorDrawable(getResources(), R.drawable.ic_photo_library);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.TRANSPARENT);
                    gd.setCornerRadius(cornerRadius / 4);
                    // The stroke width is 3 pixels, whatever the screen density.
                    gd.setStroke(3, strokeColor);
                    return new LayerDrawable(new Drawable[]{ bg, gd });
                }
                // camera 버튼
                else if( color == 2 ) {
                    VectorDrawable bg = loadVectorDrawable(getResources(), R.drawable.ic_photo_camera);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.TRANSPARENT);
                    gd.setCornerRadius(cornerRadius / 4);
                    gd.setStroke(3, strokeColor);
                    return new LayerDrawable(new Drawable[]{ bg, gd });
                }
                // Transparent is drawn as an oval filled with the tiled checkerboard, under a
                // ring; the ring's fill colour 0 is fully transparent, so the pattern shows
                // through.
                if( color == 0 ) {
                    PaintDrawable bg = new PaintDrawable();
                    bg.setShape(new OvalShape());
                    bg.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                        @Override
                        public Shader resize(int width, int height) {
                            // The bitmap is decoded once per view and shared by the pressed and
                            // normal drawables and by every rebuild after layout.
                            if( bitmap == null ) {
                                bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_transparent);
                            }
                            // REPEAT tiles the bitmap across both axes, whatever the swatch size.
                            return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                    });

                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(color);
                    gd.setCornerRadius(cornerRadius);
                    gd.setStroke(3, strokeColor);
                    return new LayerDrawable(new Drawable[] { bg, gd });
                } else {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(color);
                    gd.setCornerRadius(cornerRadius);
                    gd.setStroke(3, strokeColor);

                    return gd;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the listener runs, so the listener can open other UI
        // without this popup staying on screen.
        dismiss();
        int color = (Integer) colorAdapter.getItem(position);
        listener.onColorSelected(color);
    }
}
