/*
 * Runs queued Runnables one at a time, in FIFO order, on a single background thread started by the
 * first request. The singleton's queue is shared with that thread. cancelRequest removes a request
 * only while it is still waiting. release stops the thread, clears the queue and drops the
 * singleton, so the next getInstance builds a fresh manager and the next request starts a new
 * thread.
 */
package com.miratia.peam.framework.command;

import java.util.concurrent.LinkedBlockingQueue;

class AsyncManager {

    private static AsyncManager mAsyncExecuteManager = null;
    private LinkedBlockingQueue<Runnable> mRequestQueue;
    private RequestQueueThread mRequestQueueThread;

    class RequestQueueThread extends Thread {
        private LinkedBlockingQueue<Runnable> targetQueue = null;
        private volatile boolean mCanceled = false;

        protected RequestQueueThread(LinkedBlockingQueue<Runnable> queue) {
            setName("RequestQueueThread");
            this.targetQueue = queue;
        }

        protected void cancel() {
            mCanceled = true;
            // The interrupt wakes a take() blocked on an empty queue; the resulting
            // InterruptedException is caught and the loop then sees mCanceled. A task already
            // running is not stopped.
            interrupt();
        }

        @Override
        public void run() {

            while (!mCanceled) {
                if (mCanceled) {
                    break;
                }

                try {
                    // take blocks until an item arrives and never returns null.
                    Runnable r = targetQueue.take();
                    if (r != null) {
                        r.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private AsyncManager() {
        mRequestQueue = new LinkedBlockingQueue<Runnable>();
    }

    protected static AsyncManager getInstance() {
        if (mAsyncExecuteManager == null) {
            mAsyncExecuteManager = new AsyncManager();
        }

        return mAsyncExecuteManager;
    }

    protected boolean cancelRequest(final Runnable r) {
        if (r == null) {
            return false;
        }

        for (Runnable queued : mRequestQueue) {
            // Comparison is by identity, so only that exact request object is removed.
            if (queued == r) {
                mRequestQueue.remove(queued);
                return true;
            }
        }
        return false;
    }

    protected void release() {
        // UI Thread에서 화면이 종료되면 cancelled 가 되도록
        if (mRequestQueueThread != null) {
            mRequestQueueThread.cancel();
            mRequestQueueThread = null;
        }

        if (mRequestQueue != null) {
            // Pending requests are dropped without any listener being notified.
            mRequestQueue.clear();
        }

        mAsyncExecuteManager = null;
    }

    protected boolean request(final Runnable r) {
        if (r == null) {
            return false;
        }

        try {
            mRequestQueue.put(r);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        // The thread is created lazily. After release the field is null, so the first request on
        // the new instance starts another thread.
        if (mRequestQueueThread == null) {
            mRequestQueueThread = new RequestQueueThread(mRequestQueue);
            mRequestQueueThread.setPriority(Thread.MAX_PRIORITY);
            mRequestQueueThread.start();
        }
        return true;
    }
}
