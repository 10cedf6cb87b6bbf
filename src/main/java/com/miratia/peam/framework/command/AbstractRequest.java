/*
 * Contract for commands that run queued or synchronously and can be cancelled, including from a
 * dialog cancel.
 */
package com.miratia.peam.framework.command;

import android.content.DialogInterface;

public interface AbstractRequest extends DialogInterface.OnCancelListener {
	public void cancelCommand();
	public void execute();
	public AbstractResponse executeSync();
	public boolean isCanceled();
}
