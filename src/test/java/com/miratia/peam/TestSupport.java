package com.miratia.peam;

import android.os.Looper;

import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.RequestManager;
import com.miratia.peam.framework.command.listener.IRequestListener;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

    /** A request listener that notes success and fails the test on failure. */
    public static class Done implements IRequestListener {
        public volatile boolean done;

        @Override
        public void onSuccess(AbstractRequest r, RequestDefinition.REQUEST_ID id, AbstractResponse res) {
            done = true;
        }

        @Override
        public boolean onFail(AbstractRequest r, RequestDefinition.REQUEST_ID id, int code, String msg) {
            fail(msg);
            return true;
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
