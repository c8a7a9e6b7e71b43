/*
 * Handles WeChat callbacks for this app by sending "get message" requests back to the home screen,
 * and keeps reward toasts made through tips until the activity stops. The queue is this class's
 * only state, and onStop dismisses every queued toast and empties the queue.
 */
package com.dorrevik.ng.wxapi;

import android.content.Intent;

import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.widget.AnimatedToast;
import com.dorrevik.ng.util.ToastHelper;
import com.dorrevik.sharesdk.wxapi.WXEntryActivityHanlder;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class WXEntryActivity extends WXEntryActivityHanlder {


	/**
	 * Every toast created by tips lands here, and it is emptied only in onStop.
	 */
	private Queue<AnimatedToast> toastQueue = new LinkedList<AnimatedToast>();
	
	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		Intent intent = new Intent(this, FActHome.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing FActHome in the task and removes the
		// activities above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Finishing keeps this callback activity from staying on the back stack behind the home
		// screen.
		finish();
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
	
	public void tips(ActionType actionType, int stringId) {
		AnimatedToast toast = ToastHelper.createRewardToast(this, actionType, stringId);
		toastQueue.add(toast);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Each toast is dismissed before the clear, so none is left showing after the queue drops
		// it.
		Iterator<AnimatedToast> iter = toastQueue.iterator();
		while (iter.hasNext()) {
			AnimatedToast toast = iter.next();
			toast.dismiss();
		}
		toastQueue.clear();
	}
}
