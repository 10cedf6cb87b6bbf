/*
 * Shows a grid of fixed, opaque colors in a dialog and reports the tapped one to a listener. The
 * adapter supplies one swatch view per color and reuses recycled views. Each swatch keeps itself
 * square and rebuilds its rounded background whenever it is laid out. A tap dismisses the dialog,
 * then passes the color to the listener.
 */
package com.miratia.peam.framework.commonui.a;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.RoundedStateDrawable;

public class ColorPickerPopup extends AppCompatDialog implements AdapterView.OnItemClickListener {

    public interface ColorListener {

        void onColorSelected(int color);
    }

    private final ColorAdapter adapter;
    private final GridView gridView;
    /**
     * Set only in the constructor and called once per tap.
     */
    private ColorListener listener;

    public ColorPickerPopup(Context context, ColorListener listener) {
        super(context);

        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.popup_choice_text_color);

        this.listener = listener;

        gridView = findViewById(R.id.popup_choice_text_color_gridview);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setOnItemClickListener(this);

        adapter = new ColorAdapter();
        gridView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismisses the picker before reading the color, then hands the unboxed Integer from
        // getItem to the listener.
        dismiss();
        int color = (Integer) adapter.getItem(position);
        listener.onColorSelected(color);
    }

    private class ColorAdapter extends BaseAdapter {

        /**
         * Each entry is a packed ARGB int whose alpha byte is FF, so every swatch is opaque. The
         * grid shows the entries in array order, and getCount returns the array length, so adding
         * an entry adds a swatch.
         */
        private int[] colors = {
                0xFF000000, 0xFF708090, 0xFF778899, 0xFF696969, 0xFF808080, 0xFFA9A9A9, 0xFFC0C0C0,
                0xFFD3D3D3, 0xFFDCDCDC, 0xFFCD5C5C, 0xFFF08080, 0xFFFA8072, 0xFFE9967A, 0xFFFFA07A,
                0xFFDC143C, 0xFFFF0000, 0xFFB22222, 0xFF8B0000, 0xFFFFC0CB, 0xFFFFB6C1, 0xFFFF69B4,
                0xFFFF1493, 0xFFC71585, 0xFFDB7093, 0xFFFFA07A, 0xFFFF7F50, 0xFFFF6347, 0xFFFF4500,
                0xFFFF8C00, 0xFFFFA500, 0xFFFFD700, 0xFFFFFF00, 0xFFFFFFE0, 0xFFFFFACD, 0xFFFAFAD2,
                0xFFFFEFD5, 0xFFFFE4B5, 0xFFFFDAB9, 0xFFEEE8AA, 0xFFF0E68C, 0xFFBDB76B, 0xFFE6E6FA,
                0xFFD8BFD8, 0xFFDDA0DD, 0xFFEE82EE, 0xFFDA70D6, 0xFFFF00FF, 0xFFBA55D3, 0xFF8A2BE2,
                0xFF9400D3, 0xFF9932CC, 0xFF8B008B, 0xFF800080, 0xFF4B0082, 0xFF6A5ACD, 0xFF483D8B,
                0xFF7B68EE, 0xFFADFF2F, 0xFF7FFF00, 0xFF7CFC00, 0xFF00FF00, 0xFF32CD32, 0xFF98FB98,
                0xFF90EE90, 0xFF00FA9A, 0xFF00FF7F, 0xFF3CB371, 0xFF2E8B57, 0xFF228B22, 0xFF008000,
                0xFF006400, 0xFF9ACD32, 0xFF6B8E23, 0xFF808000, 0xFF556B2F, 0xFF66CDAA, 0xFFBFBC8F,
                0xFF20B2AA, 0xFF008B8B, 0xFF008080, 0xFF00FFFF, 0xFFE0FFFF, 0xFFAFEEEE, 0xFF7FFFD4,
                0xFF40E0D0, 0xFF48D1CC, 0xFF00CED1, 0xFF5F9EA0, 0xFF46B2B4, 0xFFB0C4DE, 0xFFB0E0E6,
                0xFFADD8E6, 0xFF87CEEB, 0xFF87CEFA, 0xFF00BFFF, 0xFF1E90FF, 0xFF6495ED, 0xFF7B68EE,
                0xFF4169E1, 0xFF0000CD, 0xFF00008B, 0xFF000080, 0xFF191970, 0xFFFFF8DC, 0xFFFFEBCD,
                0xFFFFE4C4, 0xFFFFDEAD, 0xFFF5DEB3, 0xFFDEB887, 0xFFD2B48C, 0xFFBC8F8F, 0xFFF4A460,
                0xFFDAA520, 0xFFB8860B, 0xFFCD853F, 0xFFD2691E, 0xFF8B4513, 0xFFA0522D, 0xFFA52A2A,
                0xFF800000, 0xFFFFFFFF, 0xFFFFFAFA, 0xFFF0FFF0, 0xFFF5FFFA, 0xFFF0FFFF, 0xFFF0F8FF,
                0xFFF8F8FF, 0xFFF5F5F5, 0xFFFFF5EE, 0xFFF5F5DC, 0xFFFDF5E6, 0xFFFFFAF0, 0xFFFFFFF0,
                0xFFFAEBD7, 0xFFFAF0E6, 0xFFFFF0F5, 0xFFFFE4E1
        };

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids stay stable only while the array order does.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views handed back by the grid were created by this adapter, so the cast
            // holds; a null convertView means a new swatch is built.
            ColorSwatchView swatchView = (ColorSwatchView) convertView;
            if (swatchView == null) {
                swatchView = new ColorSwatchView(parent.getContext());
            }

            swatchView.setColor(colors[position]);
            return swatchView;
        }
    }

    private class ColorSwatchView extends FrameLayout {

        /**
         * Kept so that onLayout can rebuild the background with it after a size change.
         */
        private int color;

        public ColorSwatchView(Context context) {
            super(context);
        }

        public void setColor(int color) {
            this.color = color;

            // Before the first layout the width is 0, so the drawable is left to onLayout. A
            // recycled view that already has a size is repainted at once; for example, an 80 px
            // swatch passes 40 as the first argument.
            if (getWidth() > 0) {
                setBackground(new RoundedStateDrawable(getWidth() / 2, this.color));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Rebuilt on every layout, so the drawable always matches the current width and the
            // latest color.
            setBackground(new RoundedStateDrawable(getWidth() / 2, this.color));
        }

        // Square swatch: the height follows the width.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
