package com.miratia.peam.ui.main;

import android.widget.Button;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.ui.main.actiity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Test
    public void startShowsHomeAndProbesMemory() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.findViewById(R.id.activity_main_btn_new_work).isShown());
        waitFor(() -> PreferenceHelper.getInstance(activity).getInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720") > 0);
    }
}
