/*
 * A Robolectric test of the drag-smoothing level chosen in the settings drop-down. The level is
 * kept in a static field and in the preferences. It is checked by how far a dragged photo trails
 * the finger, and by the later moves the view schedules on the main looper, which bring the photo
 * almost to where it would land without smoothing. Both stored copies are reset after each test,
 * so later tests start with smoothing off.
 */
package com.miratia.peam.ui.editphoto;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.editphoto.EditPhotoConstants;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.view.SettingsMenuView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorSettingsTest extends TestSupport {

    /** The level outlives the test in a static and in the preference helper. */
    @After
    public void smoothingOff() {
        EditPhotoConstants.kalmanFilterLevel = 0;
        // Both copies are reset, because either one left at 3 would smooth drags in later tests in
        // the same process.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putInt("PREF_KEY_SETTING_KALMAN_FILTER_LEVEL", 0);
    }

    private static void touch(EditDrawingView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Uses a single pointer with down time equal to event time, and recycles the event once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void smoothingLevelIsStoredAndSmoothsTheNextDrag() throws Exception {
        // An 800x600 canvas in a 320x312 view: scale 0.4, canvas (400, 300) is at view (160, 156).
        EditPhotoMainActivity editor = EditorTestSupport.openEditor(800, 600);
        EditDrawingView view = EditorTestSupport.drawingView(editor);
        File red = EditorTestSupport.writePng(new File(editor.getCacheDir(), "red.png"), 100, 100, Color.RED);
        // The 100x100 photo is centred at canvas (400, 300), so view (160, 156) lands on it.
        view.addPhotoItem(red.getPath(), 0, 1f, 0, 0, 0f, Float.MIN_VALUE, Float.MIN_VALUE, false);

        editor.findViewById(R.id.activity_edit_photo_btn_settings).performClick();
        SettingsMenuView settings = (SettingsMenuView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((RadioGroup) settings.getChildAt(1)).getChildAt(3).performClick();
        assertEquals(3, EditPhotoConstants.kalmanFilterLevel);
        assertEquals(3, PreferenceHelper.getInstance(editor).getInt("PREF_KEY_SETTING_KALMAN_FILTER_LEVEL"));

        // Unsmoothed, this drag moves the photo by (240 - 170) / 0.4 = 175 to left 525.
        touch(view, MotionEvent.ACTION_DOWN, 160, 156);
        // Sends eight moves, from x 170 to 240 in steps of 10.
        for (int x = 170; x <= 240; x += 10) {
            touch(view, MotionEvent.ACTION_MOVE, x, 156);
        }
        float lagging = view.getFocusedDrawingItem().getTransformedRectangleArea().left;
        // A smoothed photo is still short of the unsmoothed left edge of 525 right after the last
        // move.
        assertTrue("lagging " + lagging, lagging < 500);

        // The resting finger's last move is replayed until the photo has caught up, then no more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float rested = view.getFocusedDrawingItem().getTransformedRectangleArea().left;
        // After 2 s of looper time the photo ends within 15 of 525 and has not passed it.
        assertTrue("rested " + rested, rested > 510 && rested <= 525);
        // Duration.ZERO here means nothing is left on the looper, so the replaying stopped once
        // the photo caught up.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        touch(view, MotionEvent.ACTION_UP, 240, 156);
    }
}
