/*
 * Checks the home screen's help menu: its first entry opens an eleven-page guide and its second an
 * FAQ WebView. The guide tests move with the Next and Prev buttons. After each step frame lets the
 * pager animation settle and renders the window into a bitmap, page picks the child lined up with
 * the pager's scroll offset, and dot reads indicator colours from that bitmap. choose opens the
 * help dialog again on each call and taps a row, so it can be used once per entry. The FAQ test
 * pushes history entries to check that back steps through the WebView before closing.
 */
package com.miratia.peam.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.ui.editphoto.activity.GuideActivity;
import com.miratia.peam.ui.main.actiity.FaqActivity;
import com.miratia.peam.ui.main.actiity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends TestSupport {

    /**
     * Expected titles in page order: index 0 to 10 matches the pager position, and the eleven
     * entries match the eleven dots that dot assumes.
     */
    private static final String[] TITLES = {"Welcome", "Move and transform", "Auto erase", "Eraser",
            "Pen tool crop", "Path crop", "Stamp", "Layers", "Text", "Library", "Save"};

    /** Lets the page animation run out and draws the screen, as the display would. */
    private static Bitmap frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Idling one second at a time, three times, gives the page change animation time to end;
        // each pass redraws, so the bitmap returned holds the last, settled frame.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            decor.draw(new Canvas(screen));
        }
        return screen;
    }

    /** The page view in sight. */
    private static View page(GuideActivity guide) {
        ViewPager pager = guide.findViewById(R.id.activity_guide_vp);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Once scrolling has ended, the page in sight starts exactly at the pager's scroll
            // offset; while an animation is still running no child may match, and the error is
            // thrown.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page in sight");
    }

    /** Colour of the indicator's dot for a page, as drawn on the screen. */
    private static int dot(GuideActivity guide, Bitmap screen, int index) {
        View indicator = guide.findViewById(R.id.activity_guide_indicator_view);
        int[] at = new int[2];
        indicator.getLocationInWindow(at);
        int radius = indicator.getHeight() / 2;
        // Assumes eleven dots of diameter 2r with ten equal gaps across the width: gap = (w - 22r)
        // / 10 and step = (w + gap) / 11 = 2r + gap. For a width of 330 and height 20, r = 10, gap
        // = 11 and step = 31, so dot 2 is sampled at 10 + 62 = 72 pixels from the left.
        int step = (indicator.getWidth() + (indicator.getWidth() - 22 * radius) / 10) / 11;
        // Samples the centre of the dot, on the indicator's vertical middle, in window coordinates
        // to match the decor view bitmap.
        return screen.getPixel(at[0] + radius + index * step, at[1] + radius);
    }

    private static void choose(MainActivity home, int item) {
        home.findViewById(R.id.activity_main_btn_help).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A null view is enough to fire the dialog's item listener for that position; idling then
        // runs what the click posted before the started intent is read.
        items.performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpOpensTheSimpleGuideAndTheFaq() {
        // A stored memory count keeps the home screen from showing its startup loading dialog, so
        // the latest dialog after the click is the help menu.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 8);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.activity_main_btn_help).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Simple guide", items.getAdapter().getItem(0));
        assertEquals("FAQ", items.getAdapter().getItem(1));
        choose(home, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        Button prev = guide.findViewById(R.id.activity_guide_btn_prev);
        Button next = guide.findViewById(R.id.activity_guide_btn_next);
        for (int i = 0; i < 11; i++) {
            Bitmap screen = frame(guide);
            View page = page(guide);
            assertEquals(TITLES[i], ((TextView) page.findViewById(R.id.item_guide_view_tv_title)).getText().toString());
            VideoView video = page.findViewById(R.id.item_guide_view_vv_video);
            // Pages 1 to 6, Move and transform through Stamp, show a video; every other page shows
            // an image instead.
            boolean hasVideo = i >= 1 && i <= 6;
            assertEquals(hasVideo, video.isShown());
            assertEquals(!hasVideo, page.findViewById(R.id.item_guide_view_iv_image).isShown());
            if (hasVideo) {
                assertTrue(shadowOf(video).getVideoURIString().startsWith("android.resource://com.miratia.peam/"));
                // A video page must start playback as soon as it is in sight, without a tap.
                assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
            }
            // The current page's dot is white; the other dot checked, dot 1 when on page 0 and dot
            // 0 otherwise, has the inactive colour.
            assertEquals(0xFFFFFFFF, dot(guide, screen, i));
            assertEquals(0xFF868686, dot(guide, screen, i == 0 ? 1 : 0));
            assertEquals(i > 0, prev.isShown());
            // On the last page Next reads Close, and the click that follows finishes the guide,
            // which is checked after the loop.
            assertEquals(i == 10 ? "Close" : "Next", next.getText().toString());
            assertFalse(guide.isFinishing());
            next.performClick();
        }
        assertTrue(guide.isFinishing());

        choose(home, 1);
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), intent.getComponent().getClassName());
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        WebView web = faq.findViewById(R.id.activity_help_webview);
        // The FAQ screen loads its fixed address with JavaScript and DOM storage on and text zoom
        // at 100 percent.
        assertEquals("https://faq.example/?m=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals(100, web.getSettings().getTextZoom());
    }

    @Test
    public void guidePrevStepsBackAndStopsAtTheFirstPage() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        Button prev = guide.findViewById(R.id.activity_guide_btn_prev);
        Button next = guide.findViewById(R.id.activity_guide_btn_next);
        // Prev on the first page does nothing: the title after the frame is still Welcome.
        prev.performClick();
        frame(guide);
        assertEquals("Welcome", ((TextView) page(guide).findViewById(R.id.item_guide_view_tv_title)).getText().toString());
        // Ten Next clicks move from index 0 to the last page, index 10, without any frame in
        // between.
        for (int i = 0; i < 10; i++) {
            next.performClick();
        }
        frame(guide);
        assertEquals("Close", next.getText().toString());
        // One Prev from the last page returns to index 9, Library; the button text goes back to
        // Next and the dots move with it.
        prev.performClick();
        Bitmap screen = frame(guide);
        assertEquals("Library", ((TextView) page(guide).findViewById(R.id.item_guide_view_tv_title)).getText().toString());
        assertEquals("Next", next.getText().toString());
        assertEquals(0xFFFFFFFF, dot(guide, screen, 9));
        assertEquals(0xFF868686, dot(guide, screen, 10));
        assertFalse(guide.isFinishing());
    }

    @Test
    public void faqBackStepsThroughItsPagesBeforeClosing() {
        FaqActivity faq = Robolectric.setupActivity(FaqActivity.class);
        WebView web = faq.findViewById(R.id.activity_help_webview);
        // the FAQ page, then a link followed inside it
        shadowOf(web).pushEntryToHistory("https://faq.example/?m=1");
        shadowOf(web).pushEntryToHistory("https://faq.example/answer");
        // With two entries in history the first back goes back inside the WebView and keeps the
        // screen; the second back finishes it.
        faq.onBackPressed();
        assertFalse(faq.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        faq.onBackPressed();
        assertTrue(faq.isFinishing());
    }
}
