/*
 * Base for requests that run handleCommand against the DababaseManager, either synchronously
 * through executeSync or queued on the shared AsyncManager thread through execute. run stores the
 * response, or on any exception stores C_ERROR and its message. It then posts an empty message to
 * a main-looper handler, which calls notifyListener once on the UI thread. Delivery is suppressed
 * when the owning activity is finishing or the request was cancelled. Otherwise success goes to
 * onSuccess, and failure goes to onFail, falling back to the RequestManager common listener when
 * onFail returns false.
 */
package com.miratia.peam.framework.command;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.listener.IRequestListener;

import java.sql.SQLException;

public abstract class AbstractDatabaseRequest implements AbstractRequest, Runnable {
    private final RequestDefinition.REQUEST_ID mCommandId;
    private final IRequestListener mRequestListener;
    protected final Context mContext;
    /**
     * Bound to the main looper in the constructor, so run can be called from the worker thread and
     * still notify on the UI thread.
     */
    private Handler mHandler;
    private AbstractResponse mResponseData;
    protected int mResultCode = RequestDefinition.ErrorCode.C_SUCCESS;
    protected String mResultMessage;
    /**
     * Written by cancelCommand and read in notifyListener; volatile makes the write visible across
     * threads.
     */
    protected volatile boolean mCanceled;

    public AbstractDatabaseRequest(final Context context, final RequestDefinition.REQUEST_ID requestId, final IRequestListener listener) {
        super();

        mContext = context;
        mCommandId = requestId;
        mRequestListener = listener;

        mHandler = new AbstractCommandInnerHandler(this);
    }

    private void notifyListener() {
        // A finishing activity gets no callback, whether the request succeeded or failed.
        if (mContext != null && mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }

        if (mRequestListener != null) {
            if (mCanceled) {
                return;
            }

            if (mResultCode == RequestDefinition.ErrorCode.C_SUCCESS) {
                mRequestListener.onSuccess(this, mCommandId, mResponseData);
            } else {
                // onFail returning true means the screen handled the error; false hands it to the
                // common listener, such as the one MainActivity registers.
                if (!mRequestListener.onFail(this, mCommandId, mResultCode, mResultMessage)) {
                    RequestManager.OnCommonResponseListener listener = RequestManager.getInstance().getOnCommonResponseListener();
                    if (listener != null) {
                        listener.onCommonResponse(mContext, mCommandId, mResultCode, mResultMessage);
                    }
                }
            }
        }
    }

    @Override
    public final void cancelCommand() {
        // The request is removed only if it is still waiting in the queue; one already running
        // finishes, and the flag only suppresses its callback.
        AsyncManager.getInstance().cancelRequest(this);
        mCanceled = true;
    }

    @Override
    public final void execute() {
        AsyncManager.getInstance().request(this);
    }

    @Override
    public AbstractResponse executeSync() {
        try {
            mResponseData = handleCommand(DababaseManager.getInstance(mContext.getApplicationContext()));
            return mResponseData;
        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = RequestDefinition.ErrorCode.C_ERROR;
            mResultMessage = e.getMessage();
        }

        return null;
    }

    /**
     * Any exception thrown here, SQLException or otherwise, becomes C_ERROR with the exception's
     * message.
     */
    protected abstract AbstractResponse handleCommand(DababaseManager dbm) throws SQLException;

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelCommand();
    }

    @Override
    public final void run() {
        try {
            mResponseData = handleCommand(DababaseManager.getInstance(mContext.getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = RequestDefinition.ErrorCode.C_ERROR;
            mResultMessage = e.getMessage();
        }

        // Posted after success and failure alike, so the listener always hears the outcome unless
        // it is suppressed.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 알림 후 참조를 해제하여 화면의 소멸시 메모리 반환을 받지 못하는 경우를
     * 방지하는 Handler.
     * UI 메세지 처리를 위해 MainLooper를 사용한다.
     */
    private static class AbstractCommandInnerHandler extends Handler {
        /** Listener 에 대한 장기생존을 막기위한 이전 보관 참조변수 */
        private AbstractDatabaseRequest mReference;

        /**
         * 생성자를 통해 Listener에 대한 이전보관 참조를 받는다.
         * @param reference 알림을 전달할 요청 객체
         */
        public AbstractCommandInnerHandler(AbstractDatabaseRequest reference) {
            // The main looper makes handleMessage, and therefore every listener callback, run on
            // the UI thread.
            super(Looper.getMainLooper());
            mReference = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mReference != null) {
                mReference.notifyListener();
            }
            // The reference is dropped after the first message, so any later message does nothing
            // and the request can be collected.
            mReference = null;
        }
    }
}
