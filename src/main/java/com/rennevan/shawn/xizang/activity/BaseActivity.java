/*
 * Gives activities one progress dialog, created on first use and reused after that.
 */
package com.rennevan.shawn.xizang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.rennevan.shawn.xizang.R;

public class BaseActivity extends Activity {

	private Dialog mDialog = null;

	/**
	 * 显示等待框，已显示时不再显示第二个
	 */
	public void showDialog() {
		if (mDialog == null) {
			mDialog = new Dialog(this, R.style.CustomProgressDialog);
			mDialog.setContentView(new ProgressBar(this));
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * 隐藏等待框
	 */
	public void cancelDialog() {
		// Does nothing when the dialog was never created or is already hidden.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
