/*
 * Shows a centered popup holding an icon and a message. create() inflates the layout, builds a
 * focusable PopupWindow of fixed density-scaled size and stores the anchor; showWithIcon() then
 * displays it. Each showWithIcon call first dismisses a popup already on screen, then swaps in one
 * of two frame animations and plays it once, and attaches an animation resource to the text.
 * Tapping the content, or touching outside the popup, closes it.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.util.DeviceInfo;

/**
 * Toast Widget with Animation
 * 
 */
public final class AnimatedToast {
	final Context context;
	private boolean moreIcon;
	PopupWindow popup;

	View anchor;
	int type;
	/**
	 * Sizes are given in dp and scaled to pixels once per instance; at density 2.0 the popup is
	 * 500 by 300 pixels.
	 */
	int popupWidth = (int) (DeviceInfo.getDisplayMetrics().density * 250);
	int popupHeight = (int) (DeviceInfo.getDisplayMetrics().density * 150);

	/**
	 * Private so that instances come only from create(), which fills popup and anchor; the other
	 * methods dereference popup without a null check.
	 */
	private AnimatedToast(Context context) {
		super();

		// save context
		this.context = context;
	}

	/** 表示更多/还是更少 */
	public final void showWithIcon(boolean more){
		this.moreIcon = more;
		// Dismissing first lets repeated calls reshow the popup at the centre of the anchor's
		// window.
		if (popup.isShowing()) {
			popup.dismiss();
		}
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		
		View contentView = popup.getContentView();
		ImageView iv = (ImageView) contentView.findViewById(android.R.id.icon);
		if(moreIcon){
			iv.setImageResource(R.drawable.money_more);
		}else{
			iv.setImageResource(R.drawable.money_less);
		}
		// The cast requires both icon resources to be animation-list drawables; setOneShot(true)
		// plays the frames once and stops on the last one.
		AnimationDrawable ad = (AnimationDrawable)iv.getDrawable();
		ad.setOneShot(true);
		ad.start();
		
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_trans);
		contentView.findViewById(android.R.id.text1).setAnimation(animation);
	}
	
	public final void dismiss() {
		popup.dismiss();
	}

	public final boolean isShowing() {
		return popup.isShowing();
	}

	public static AnimatedToast create(Context context, CharSequence msg,
			View anchor) {
		final AnimatedToast toast = new AnimatedToast(context);
		
		View contentView = LayoutInflater.from(context).inflate(R.layout.toast_anim_item, null);
		((TextView) contentView.findViewById(android.R.id.text1)).setText(msg);
		toast.popup = new PopupWindow(contentView, toast.popupWidth, toast.popupHeight, true);
		// A background drawable is set together with outside touch so that a touch outside the
		// popup dismisses it.
		toast.popup.setBackgroundDrawable(new BitmapDrawable());
		toast.popup.setOutsideTouchable(true);
		
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toast.popup.dismiss();
			}
		});
		
		toast.anchor = anchor;
		toast.type = 1;
		return toast;
	}
}
