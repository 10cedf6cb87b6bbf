/*
 * Base activity that supplies a reusable loading dialog, runtime permission checks and
 * preservation of window UI flags. The loading dialog is created lazily and reused, and its cancel
 * is routed through this activity's onCancel to the listener most recently passed in.
 * checkAndRequestPermissions returns true at once when every permission is held, or when running
 * below M. Otherwise it shows a rationale dialog or asks the system with request code 500, and the
 * system's answer is reduced to a single boolean for onPermissionResult. For a MainActivity
 * instance, onCreate initializes ads and registers the common response listener, and onDestroy
 * releases RequestManager.
 */
package com.miratia.peam.framework;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.MobileAds;
import com.miratia.peam.R;
import com.miratia.peam.framework.command.RequestManager;
import com.miratia.peam.framework.commonui.a.LoadingDialog;
import com.miratia.peam.framework.commonui.a.ToastHelper;
import com.miratia.peam.ui.main.CommonResponseDialogListener;
import com.miratia.peam.ui.main.actiity.MainActivity;

public class BaseActivity extends Activity implements DialogInterface.OnCancelListener {
	/**
	 * One dialog instance is kept for the activity's lifetime and reused by every showLoading
	 * call.
	 */
	private LoadingDialog	loadingDialog			= null;
	protected DialogInterface.OnCancelListener cancelListener = null;
	private int systemUiVisibility;

	protected void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	protected void showLoading(DialogInterface.OnCancelListener cancelListener) {
		showLoadingCancelable(cancelListener, true);
	}

	protected void showLoadingCancelable(final DialogInterface.OnCancelListener cancelListener, boolean cancelable) {

		if (null == loadingDialog) {
			loadingDialog = new LoadingDialog(this);
		}

		// The dialog's own cancel listener is always this activity, which forwards to the stored
		// listener, so each call replaces the listener from any earlier call.
		this.cancelListener = cancelListener;
		loadingDialog.setCancelable(cancelable);
		loadingDialog.setOnCancelListener(this);

		// Guard keeps a repeated call from showing a dialog that is already visible; it only
		// updates the cancelable flag and the listener.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}

	}

	/**
	 * Hook for subclasses, called with the outcome of request code 500.
	 */
	protected void onPermissionResult(boolean isPermissionAllowed) {}
	/**
	 * Returns true when nothing needs asking; false means the activity is waiting on the user. The
	 * permissions array must be non-null and, when any permission is missing, non-empty.
	 */
	protected boolean checkAndRequestPermissions(final String[] permissions) {
		if (permissions == null) {
			throw new IllegalArgumentException();
		}
		// Below M, permissions are granted at install time, so the method returns true without
		// checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean granted = true;
			for (String permission : permissions) {
				if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}

			if (!granted) {
				// Only the first permission decides whether a rationale is shown and which message
				// is used; only WRITE_EXTERNAL_STORAGE has a message here.
				if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
					switch (permissions[0]) {
						case "android.permission.WRITE_EXTERNAL_STORAGE":
							builder.setMessage(R.string.not_allowed_permission_read_write_external_storage);
							break;
					}
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							switch (permissions[0]) {
								case "android.permission.WRITE_EXTERNAL_STORAGE":
									ToastHelper.getInstance().showResource(R.string.not_allowed_permission_read_write_external_storage_toast);
									break;
							}
							// Cancelling the rationale dialog shows a toast and closes the
							// activity.
							finish();
						}
					});
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
							// Opens the app's system settings page. Its result comes back through
							// onActivityResult, not onRequestPermissionsResult, so
							// onPermissionResult is not called on this path.
							startActivityForResult(intent, 500);
						}
					});
					builder.show();
				} else {
					android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, 500);
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		if (null != cancelListener) {
			cancelListener.onCancel(dialogInterface);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ads setup and the common response listener are owned by MainActivity; other subclasses
		// skip them.
		if (this instanceof MainActivity) {
			MobileAds.initialize(this, getString(R.string.banner_ad_unit_id_always));
			MobileAds.initialize(this, getString(R.string.banner_ad_unit_id_exit));

			RequestManager.getInstance().setOnCommonResponseListener(new CommonResponseDialogListener());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this instanceof MainActivity) {
			// Releasing on MainActivity's destroy drops the common listener, stops the request
			// queue thread and releases the database manager.
			RequestManager.getInstance().release();
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 500:
				boolean isPermissionAllowed = false;
				// An empty result array, as returned for an interrupted request, counts as denied.
				// For example, {GRANTED, DENIED} also yields false.
				if (grantResults.length > 0) {
					isPermissionAllowed = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							isPermissionAllowed = false;
							break;
						}
					}
				}
				onPermissionResult(isPermissionAllowed);
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Flags saved when focus was lost are restored when it returns. Before the first focus
		// loss the field is 0, so the first focus gain applies 0.
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
		} else {
			systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
		}
	}
}
