/*
 * Builds the whole settings panel in the constructor: a title above one horizontal row of radio
 * buttons, one per smoothing level. Each button carries its level as its tag. The constructor
 * checks the button for the current level before it registers itself as the listener. After that,
 * each pick reaches onCheckedChanged, which reads the tag and writes the level both to the static
 * field the editor reads and to the preference store.
 */
package com.miratia.peam.ui.editphoto.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.editphoto.EditPhotoConstants;

/**
 * Content of the editor's settings drop-down, built in code. It offers the touch smoothing level
 * (0 = off, 1..MAX_LEVEL = KalmanFilter level) and applies a choice at once to
 * EditPhotoConstants.kalmanFilterLevel and to the stored preference.
 */
public class SettingsMenuView extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

    /**
     * Highest selectable level, so there are MAX_LEVEL + 1 buttons counting off; any stored level
     * above it is shown as this one.
     */
    private static final int MAX_LEVEL = 5;
    /**
     * Preference key the chosen level is saved under; it must match the key the level is read back
     * with elsewhere.
     */
    private static final String PREF_KEY_LEVEL = "PREF_KEY_SETTING_KALMAN_FILTER_LEVEL";

    public SettingsMenuView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Converts 12 dp to pixels, for example 24 px at density 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.settings_touch_smoothing);
        title.setTextColor(Color.BLACK);
        addView(title);

        // The stored value is Integer.MIN_VALUE until the first choice, which shows as off.
        int current = Math.min(Math.max(EditPhotoConstants.kalmanFilterLevel, 0), MAX_LEVEL);
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(HORIZONTAL);
        for (int level = 0; level <= MAX_LEVEL; level++) {
            RadioButton button = new RadioButton(context);
            // RadioGroup keeps buttons mutually exclusive by view id, so each button needs its own
            // id.
            button.setId(generateViewId());
            // The boxed level is the only link between a button and its value; onCheckedChanged
            // casts it back to Integer.
            button.setTag(level);
            button.setTextColor(Color.BLACK);
            if (level == 0) {
                button.setText(R.string.settings_touch_smoothing_off);
            } else {
                button.setText(String.valueOf(level));
            }
            group.addView(button);
            if (level == current) {
                button.setChecked(true);
            }
        }
        // Attached after the initial setChecked, so showing the current level does not write it
        // back to the preferences.
        group.setOnCheckedChangeListener(this);
        addView(group);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // RadioGroup reports -1 when the selection is cleared; there is then no level to apply.
        if (checkedId == -1) {
            return;
        }
        int level = (Integer) group.findViewById(checkedId).getTag();
        EditPhotoConstants.kalmanFilterLevel = level;
        PreferenceHelper.getInstance(getContext()).putInt(PREF_KEY_LEVEL, level);
    }
}
