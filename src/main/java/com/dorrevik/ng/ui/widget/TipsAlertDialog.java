/*
 * Asks a user who is not logged in to log in: the positive button opens the login page for a
 * result, and either button closes the dialog.
 */
package com.dorrevik.ng.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActLogin;

/**
 * 未登录提示对话框
 * 
 */
public final class TipsAlertDialog extends CustomAlertDialog implements DialogInterface.OnClickListener {

	private Context context;
	/** request code the login page is started for; 1 unless set */
	private int requestCode = 1;

	public TipsAlertDialog(Context context) {
		super(context);
		this.context = context;
		setTitle(R.string.fav_tip_title);
		setMessage(R.string.tips_no_login);
		setPositiveButton(R.string.tips_login_now,this);
		setNegativeButton(R.string.cancel,this);
	}

	/**
	 * Lets a page tell apart logins started from different places; it must be set before the
	 * positive button is tapped.
	 */
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// context must be an Activity. The result comes back to that Activity's onActivityResult
		// with the request code.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((Activity)context).startActivityForResult(FActLogin.createIntent(), requestCode);
		}
		dialog.dismiss();
	}

}
