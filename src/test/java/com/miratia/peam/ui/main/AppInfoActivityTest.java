/*
 * Walks from the home screen into the app info screen and checks what it shows and where each of
 * its buttons leads. shownText is the shared path for the two document screens: it clicks a
 * button, checks which activity the recorded intent names, builds that activity from the intent,
 * reads the HTML its WebView loaded and closes it with the title's left button. asset reads the
 * bundled text files so the loaded HTML can be compared with them as a whole. A memory count is
 * stored before MainActivity starts, so the home screen starts without its first-launch loading
 * dialog.
 */
package com.miratia.peam.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.ui.main.actiity.AppInfoActivity;
import com.miratia.peam.ui.main.actiity.CopyrightActivity;
import com.miratia.peam.ui.main.actiity.LicenseActivity;
import com.miratia.peam.ui.main.actiity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest extends TestSupport {

    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty asset would make next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
        }
    }

    /** Opens what a button of the app info screen starts and returns the text its WebView shows. */
    private static String shownText(AppInfoActivity info, int button, Class<? extends Activity> screen, int webViewId) {
        info.findViewById(button).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the target activity is built and set up
        // by hand from that intent.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowWebView.LoadData data = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadData();
        assertEquals("text/html; charset=UTF-8", data.mimeType);
        // The title bar's left button must finish the document screen; the HTML is returned only
        // after that check.
        activity.findViewById(R.id.view_title_btn_left).performClick();
        assertTrue(activity.isFinishing());
        return data.data;
    }

    @Test
    public void appInfoShowsVersionAlbumLicensesAndPrivacy() throws Exception {
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 8);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.activity_main_btn_app_info).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();

        // The version text is read from the screen, not from the package, so the check fails if
        // the layout shows a different value.
        assertEquals("1.0", ((TextView) info.findViewById(R.id.activity_app_info_tv_version)).getText().toString());
        String album = ((TextView) info.findViewById(R.id.activity_app_info_tv_album_directory)).getText().toString();
        // the folder the album exports go to
        assertEquals(BitmapFileUtils.IMAGE_DIR, album);
        assertTrue(album.endsWith("/FunnyP"));

        String licenses = shownText(info, R.id.activity_app_info_btn_license, LicenseActivity.class, R.id.activity_license_wv_content);
        // Both sides are trimmed, so only whitespace around the text may differ between the
        // WebView data and the asset.
        assertEquals(asset("license/licenses.txt"), licenses.trim());
        assertTrue(licenses.contains("Open source licenses"));
        String credits = shownText(info, R.id.activity_app_info_btn_copyright, CopyrightActivity.class, R.id.activity_copyright_wv_content);
        assertEquals(asset("license/creadits.txt"), credits.trim());
        assertTrue(credits.contains("Copyright"));

        info.findViewById(R.id.activity_app_info_btn_privacy).performClick();
        Intent privacy = shadowOf(info).getNextStartedActivity();
        // The privacy button does not load an in-app WebView; it fires an ACTION_VIEW intent
        // carrying the page address as its data.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app.example/privacy", privacy.getDataString());

        // Starting the other screens leaves the app info screen open; only its own back button
        // finishes it.
        assertFalse(info.isFinishing());
        info.findViewById(R.id.view_title_btn_left).performClick();
        assertTrue(info.isFinishing());
    }
}
