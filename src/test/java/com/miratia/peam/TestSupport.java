package com.miratia.peam;

import android.os.Looper;

import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.RequestManager;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: requests run on the app's worker thread and answer on the main looper,
 * so a test idles the looper until what it waits for has happened.
 */
public abstract class TestSupport {

    /**
     * Idles the main looper until the condition holds, failing after a minute (the memory probe
     * alone takes seconds on a busy machine).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Stops the request worker and closes the database, which outlive one test otherwise. */
    @After
    public void releaseRequests() {
        RequestManager.getInstance().release();
    }

    /** Forgets the preference singleton, which would carry one test's settings into the next. */
    @After
    public void forgetPreferences() throws Exception {
        Field instance = PreferenceHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
