/*
 * Confirmation dialog, built on CustomAlertDialog, that asks the user to bind a phone; the
 * positive button starts the binding screen for a result, and both buttons end by dismissing the
 * dialog.
 */
package com.dorrevik.ng.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActBandingPhone;

/**
 * 绑定手机对话框
 * 
 */
public final class BindPhoneDialog extends CustomAlertDialog implements DialogInterface.OnClickListener {

	private Context context;
	public BindPhoneDialog(Context context) {
		super(context);
		this.context = context;
		setTitle(R.string.fav_tip_title);
		setMessage(R.string.tips_banding_phone);
		setPositiveButton(R.string.fav_tip_bind_now,this);
		setNegativeButton(R.string.cancel,this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The context passed to the constructor must be an Activity, because the cast below is
		// needed to start the screen for a result.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((Activity)context).startActivityForResult(FActBandingPhone.createIntent(), 3);
		}
		dialog.dismiss();
	}

}
