/*
 * Plays a short "+1" animation over a given view. A transparent popup holding a red text label is
 * placed over the view and above it, the label runs an animation resource, and the popup is
 * dismissed when the animation ends. The popup is kept in one static field shared by all calls;
 * each call sets it, and it is cleared after dismissal.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.ng.R;

/**
 * 加1动画
 * 
 *
 */
public final class PlusOneToast {

	private static PopupWindow popup;
	
	public static void showPlusOne(Context context, View view) {
		// A null context or view makes the call a no-op.
		if(null == context || null == view)
			return;
		
		// Uses the measured size, so the view must already have been measured; with a zero size
		// the popup has no area.
		int w = view.getMeasuredWidth();
		int h = view.getMeasuredHeight();
		
		RelativeLayout.LayoutParams layoutParams;
		
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		TextView plusOneView = new TextView(context);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pinned to the popup's bottom-right corner, which lines up with the view's bottom-right
		// corner.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		plusOneView.setLayoutParams(layoutParams);

		plusOneView.setTextColor(Color.RED);
		plusOneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		plusOneView.setText("+1");
		layout.addView(plusOneView);

		// The popup is as wide as the view and twice as tall. With drop-down placement and a y
		// offset of -2h, its top sits one view height above the view's top. For a 40-pixel-high
		// view, the popup is 80 pixels tall and starts 40 pixels above the view.
		popup = new PopupWindow(layout, w, h * 2);
		popup.setFocusable(true);
		popup.setOutsideTouchable(false);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		popup.showAsDropDown(view, 0, -2 * h);

		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.add_one);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The dismiss is posted to the current thread's looper rather than run inside the
				// animation callback; new Handler() needs a looper on this thread.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						if (popup != null && popup.isShowing()) {

							popup.dismiss();
							popup = null;
						}
					}
				});
			}
		});
		plusOneView.startAnimation(animation);
	}
}
