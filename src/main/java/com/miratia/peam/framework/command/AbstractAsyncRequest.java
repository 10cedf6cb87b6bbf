package com.miratia.peam.framework.command;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miratia.peam.framework.command.listener.IRequestListener;

/**
 * handleCommand runs on AsyncManager's single queue thread. The result fields are written there
 * and read on the main thread after the handler message.
 */
public abstract class AbstractAsyncRequest implements AbstractRequest, Runnable {
	/** 해당 Command를 구분짓는 ID값 */
	private final RequestDefinition.REQUEST_ID mCommandId;
	/** 화면에 전달된 Listener */
	private final IRequestListener mRequestListener;
	/** 현재 화면(Activity)를 담고 있는 Context */
    protected final Context mContext;
	/** 비동기 처리 완료여부를 확인하기 위한 Handler */
	private Handler mHandler;

	/** 비동기 처리를 통해 얻어낸 결과 데이터 */
	protected AbstractResponse mResponseData;
	/** 비동기 처리를 통한 최종 결과 코드 */
	protected int mResultCode = RequestDefinition.ErrorCode.C_SUCCESS;
	/** 비동기 처리를 통한 최종 결과 메세지 */
	protected String mResultMessage;
	/** 비동기 처리의 취소 여부 */
	protected volatile boolean mIsCanceled;

	/**
	 * 메인 스레드의 Looper를 사용하는 InnerHandler를 생성한다.
	 *
	 * @param context		Context
	 * @param requestId	요청 아이디
	 * @param listener		리스너
	 */
	public AbstractAsyncRequest(final Context context, final RequestDefinition.REQUEST_ID requestId, final IRequestListener listener) {
		super();
		
		mContext = context;
		mCommandId = requestId;
		mRequestListener = listener;

		// The handler is bound to the main looper, so the request can be built on any thread.
		mHandler = new AbstractCommandInnerHandler(this);
	}

	/**
	 * 등록된 리스너를 통해 처리완료를 알린다.
	 */
	private void notifyListener() {
		// No callback is made for a finishing activity or a cancelled request.
		if (mContext != null && mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}

		if (mRequestListener != null) {
			if (mIsCanceled) {
				return;
			}

			if (mResultCode == RequestDefinition.ErrorCode.C_SUCCESS) {
				mRequestListener.onSuccess(this, mCommandId, mResponseData);
			} else {
				// If onFail returns false, the failure goes to the shared listener, when one is
				// set.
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
		// The flag is set before removal from the queue, so a request that is already running
		// still has its callback suppressed.
		mIsCanceled = true;
		// AsyncManager에 최종적으로 실행 취소처리를 요청한다.
		AsyncManager.getInstance().cancelRequest(this);
	}

	@Override
	public final void execute() {
		AsyncManager.getInstance().request(this);
	}

	/**
	 * Runs on the calling thread and notifies no listener. The caller reads the result code
	 * itself.
	 */
	@Override
	public AbstractResponse executeSync() {
		try {
			mResponseData = handleCommand();
			return mResponseData;
		} catch (Exception e) {
			e.printStackTrace();
			mResultCode = RequestDefinition.ErrorCode.C_ERROR;
			mResultMessage = e.getMessage();
		}

		return null;
	}

	/**
	 * 실제로 처리할 작업을 구현한다.
	 * @return	처리 결과 데이터
	 */
	protected abstract AbstractResponse handleCommand();

	@Override
	public boolean isCanceled() {
		return mIsCanceled;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelCommand();
	}

	@Override
	public final void run() {
		try {
			mResponseData = handleCommand();
		} catch (Exception e) {
			e.printStackTrace();
			mResultCode = RequestDefinition.ErrorCode.C_ERROR;
			mResultMessage = e.getMessage();
		}

		// Exceptions become C_ERROR carrying the exception message, which may be null.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * 알림 후 참조를 해제하여 화면의 소멸시 메모리 반환을 받지 못하는 경우를
	 * 방지하는 Handler.
	 * UI 메세지 처리를 위해 MainLooper를 사용한다.
	 */
	private static class AbstractCommandInnerHandler extends Handler {
		/** Listener 에 대한 장기생존을 막기위한 이전 보관 참조변수 */
		private AbstractAsyncRequest mReference;

		/**
		 * 생성자를 통해 Listener에 대한 이전보관 참조를 받는다.
		 * @param reference 알림을 전달할 요청 객체
		 */
		public AbstractCommandInnerHandler(AbstractAsyncRequest reference) {
			super(Looper.getMainLooper());
			mReference = reference;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mReference != null) {
				mReference.notifyListener();
			}
			// The reference is dropped after the first message, so a request notifies at most
			// once.
			mReference = null;
		}
	}
}
