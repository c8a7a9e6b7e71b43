/*
 * Shows a dropdown menu as a dialog whose window is sized and placed over the page's content area,
 * with a root view filling that area to catch taps beside the panel. The constructor sets the
 * window geometry and sends every item's taps to onClick; onStart slides the panel in, and
 * closeMenu slides it out and dismisses after the same duration through the Handler. An item tap
 * starts a page or sends a broadcast and then dismisses at once, with no closing animation. A tap
 * on the root area, or the Menu key, goes through closeMenu instead.
 */
package com.dorrevik.ng.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FAcShortMsg;
import com.dorrevik.ng.ui.fragact.FActAbout;
import com.dorrevik.ng.ui.fragact.FActHistory;

//更多菜单
/**
 * The "more" menu of every page: messages (with the unread count), recharge and spending
 * history, check for update, about, and exit.
 * <br/>The window covers the page's content area, below the action bar; the menu sits at its top
 * right, and a tap on the rest of the area closes it.
 */
public final class MoreMenuDialog extends Dialog implements View.OnClickListener {

	/** 展开、收起动画时长 */
	private static final long ANIM_DURATION = 200;

	/**
	 * The host page; every page start and broadcast in onClick goes through it.
	 */
	private Activity activity;
	private View menuPanel;
	private TextView msgCountView;
	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the dialog,
	 * and closeMenu's delayed dismiss runs on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * @param contentHeight height of the page's content area
	 * @param actionBarOffset top of the content area inside the window, i.e. the action bar height
	 * @param statusBarHeight height of the status bar above the window's content
	 */
	public MoreMenuDialog(Activity activity, int contentHeight, int actionBarOffset, int statusBarHeight) {
		super(activity, R.style.FacMenuDialog);
		this.activity = activity;
		setContentView(R.layout.more_menu);

		// The window is placed in screen coordinates over the content area, so the action bar
		// stays uncovered.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		// With FLAG_LAYOUT_IN_SCREEN, y counts from the top of the screen. Example: a 50 px status
		// bar and a 96 px action bar give y = 146, the first pixel below the action bar.
		lp.y = statusBarHeight + actionBarOffset;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The height matches the content area, so the root view's tap-to-close region covers
		// exactly the page below the action bar.
		lp.height = contentHeight;
		window.setGravity(Gravity.TOP | Gravity.RIGHT);
		window.setAttributes(lp);

		findViewById(R.id.more_menu_root).setOnClickListener(this);
		menuPanel = findViewById(R.id.more_menu_panel);
		// The menu is 40% of the screen width, as the forum menu is.
		ViewGroup.LayoutParams panelParams = menuPanel.getLayoutParams();
		// Example: a 1080 px wide screen gives a 432 px panel; the cast drops any fraction.
		panelParams.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.4F);
		menuPanel.setLayoutParams(panelParams);

		findViewById(R.id.more_menu_msg).setOnClickListener(this);
		findViewById(R.id.more_menu_history).setOnClickListener(this);
		findViewById(R.id.more_menu_upgrade).setOnClickListener(this);
		findViewById(R.id.more_menu_about).setOnClickListener(this);
		findViewById(R.id.more_menu_exit).setOnClickListener(this);
		msgCountView = (TextView) findViewById(R.id.more_menu_msg_count);
		// The badge starts hidden until the caller supplies a count.
		setMessageCount("");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The menu slides down from under the action bar.
		Animation open = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0);
		// Y runs from -1.0 to 0 of the panel's own height: a 300 px panel starts 300 px up and
		// ends at its laid-out place, so no fill-after is needed.
		open.setDuration(ANIM_DURATION);
		menuPanel.startAnimation(open);
	}

	/**
	 * 未读消息数，空串时不显示
	 */
	public void setMessageCount(String count) {
		// TextUtils.isEmpty treats null as empty, so null also hides the badge.
		if (TextUtils.isEmpty(count)) {
			msgCountView.setVisibility(View.GONE);
		} else {
			msgCountView.setText(count);
			msgCountView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 收起菜单：动画结束后关闭
	 */
	public void closeMenu() {
		Animation close = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f);
		close.setDuration(ANIM_DURATION);
		// Holds the panel at its end position, out of view, until dismiss runs; without it the
		// panel would jump back into view for the moment before the dialog closes.
		close.setFillAfter(true);
		menuPanel.startAnimation(close);
		// The dismiss is timed to the animation's length rather than to an animation listener. The
		// isShowing check skips it when the dialog has already closed, for example after an item
		// tap during the animation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isShowing()) {
					dismiss();
				}
			}
		}, ANIM_DURATION);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_menu_root:
			// a tap beside the menu
			closeMenu();
			// Returns before the trailing dismiss so the close animation can play; closeMenu's
			// delayed task dismisses afterwards.
			return;
		case R.id.more_menu_msg:
			activity.startActivity(new Intent(activity, FAcShortMsg.class));
			break;
		case R.id.more_menu_history:
			activity.startActivity(new Intent(activity, FActHistory.class));
			break;
		case R.id.more_menu_upgrade:
			// FActBase's receiver checks for an upgrade; USERCLICK makes it report "no update" too.
			Intent upgrade = new Intent("com.dorrevik.ng.API_ACTION_UPGRADE");
			upgrade.putExtra("USERCLICK", true);
			activity.sendBroadcast(upgrade);
			break;
		case R.id.more_menu_about:
			activity.startActivity(new Intent(activity, FActAbout.class));
			break;
		case R.id.more_menu_exit:
			// FActHome finishes on APP_EXIT, and with it every page in DLApp.activityStack.
			activity.sendBroadcast(new Intent("APP_EXIT"));
			break;
		default:
			break;
		}
		// Every item closes the dialog right away, with no closing animation, once its action has
		// been started.
		dismiss();
	}

	/* 点击Menu，收起菜单 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handled only while showing; other keys, and Menu when the dialog is hidden, get the
		// default Dialog handling.
		if (KeyEvent.KEYCODE_MENU == keyCode && isShowing()) {
			closeMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
