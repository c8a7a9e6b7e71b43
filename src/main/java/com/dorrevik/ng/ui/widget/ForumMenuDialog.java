/*
 * Drop-down menu dialog pinned to the top right, under the action bar, that offers three content
 * filters and two sort orders as selectable text items. Clicking an item asks the registered
 * ModeChangeListener to apply the new mode. The dialog keeps the new mode and marks its item
 * selected only if the listener returns true; otherwise the previous mode is restored. Either way,
 * the menu then closes. The menu key also closes it while it is showing.
 */
package com.dorrevik.ng.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrevik.ng.R;

//更多菜单
public final class ForumMenuDialog extends Dialog implements View.OnClickListener {

	public static enum OrderMode {
		DESC(1/*倒序*/), 
		ASC(2/*正序*/);

		/**
		 * Any constructor argument other than 1 becomes 2, so getValue returns 1 for DESC and 2
		 * for ASC.
		 */
		private int mode = 1;

		private OrderMode(int mode) {
			if (mode == 1) {
				this.mode = 1;
			} else {
				this.mode = 2;
			}
		}

		public int getValue() {
			return mode;
		}
	}

	public static enum ContentMode {
		ALL/*全部*/, 
		AUTHOR_ONLY/*只看楼主*/, 
		MY_REPLY/*我的回复*/;
	}

	private TextView allView;
	private TextView authorOnlyView;
	private TextView orderAscView/*正序*/, orderDescView/*倒序*/;
	private TextView myReplyView;

	private OrderMode orderMode = OrderMode.DESC;
	private ContentMode contentMode = ContentMode.ALL;//全部

	private ModeChangeListener listener = null;

	public interface ModeChangeListener {
		public boolean onOrderModeChanged(OrderMode orderMode);

		public boolean onContentModeChanged(ContentMode contentMode);
	}

	public final ContentMode getContentMode() {
		return contentMode;
	}

	/**
	 * The new mode is assigned before the listener is called, so getContentMode already returns it
	 * inside the callback; with no listener set, changed stays false and the old mode is restored.
	 */
	public final void setContentMode(ContentMode contentMode) {
		ContentMode oldMode = this.contentMode;
		if (oldMode != contentMode) {
			this.contentMode = contentMode;
			boolean changed = false;

			if (null != listener) {
				changed = listener.onContentModeChanged(contentMode);
			}
			if (changed) {
				updateModeViews();
			} else {// recovery
				this.contentMode = oldMode;
			}
		}
	}

	public final OrderMode getOrderMode() {
		return orderMode;
	}

	/**
	 * Private, unlike setContentMode, so order changes come only from menu clicks; the same
	 * accept-or-restore rule applies.
	 */
	private void setOrderMode(OrderMode orderMode) {
		OrderMode oldMode = this.orderMode;
		if (oldMode != orderMode) {
			this.orderMode = orderMode;

			boolean changed = false;
			if (null != listener) {
				changed = listener.onOrderModeChanged(orderMode);
			}
			if (changed) {
				updateOrderViews();
			} else {// recovery
				this.orderMode = oldMode;
			}

		}
	}

	public final void setListener(ModeChangeListener listener) {
		this.listener = listener;
	}

	public ForumMenuDialog(Context context) {
		super(context, R.style.FacMenuDialog);
		setContentView(R.layout.forum_more_menu);

		// Here, we've got our attributes that will be changed
		Window window      = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		Resources res = context.getResources();
		int actionBarHeight = (int) res.getDimension(R.dimen.actionbar_height);

		// 40% of the screen width in pixels; on a 1080-pixel-wide screen the menu is 432 pixels
		// wide.
		int menuWidth      = (int) (res.getDisplayMetrics().widthPixels * 0.4F);
		Rect rect 			 = new Rect();
		View view      = window.getDecorView();
		view.getDrawingRect(rect);

		// With TOP gravity, lp.y is an offset from the top of the screen, so the menu starts one
		// action bar height below the decor view's drawing top.
		int verticalMargin   = rect.top + actionBarHeight; 
		
		lp.y     = verticalMargin;
		lp.width = menuWidth;
		window.setGravity(Gravity.TOP | Gravity.RIGHT);
		window.setAttributes(lp);

		setCanceledOnTouchOutside(true);
		// All
		allView = (TextView) findViewById(R.id.menu_all);
		allView.setOnClickListener(this);

		authorOnlyView = (TextView) findViewById(R.id.menu_author_only);
		authorOnlyView.setOnClickListener(this);

		orderAscView = (TextView) findViewById(R.id.menu_order_asc);
		orderAscView.setOnClickListener(this);

		orderDescView = (TextView) findViewById(R.id.menu_order_desc);
		orderDescView.setOnClickListener(this);

		myReplyView = (TextView) findViewById(R.id.menu_my_reply);
		myReplyView.setOnClickListener(this);

		// Marks the defaults, ALL and DESC, as selected before the first show.
		updateModeViews();
		updateOrderViews();
	}

	/**
	 * 设置模式UI
	 */
	private void updateModeViews() {
		// All three content items are cleared first, so at most one stays selected.
		allView.setSelected(false);
		authorOnlyView.setSelected(false);
		myReplyView.setSelected(false);
		if (contentMode == ContentMode.ALL) {
			allView.setSelected(true);
		} else if (contentMode == ContentMode.AUTHOR_ONLY) {
			authorOnlyView.setSelected(true);
		} else if (contentMode == ContentMode.MY_REPLY) {
			myReplyView.setSelected(true);
		}
	}

	/**
	 * 设置排序模式的UI
	 */
	private void updateOrderViews() {
		// Only two orders exist, so the else branch covers ASC.
		if (orderMode == OrderMode.DESC) {
			orderDescView.setSelected(true);
			orderAscView.setSelected(false);
		} else {
			orderDescView.setSelected(false);
			orderAscView.setSelected(true);
		}
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_order_asc:
			setOrderMode(OrderMode.ASC);
			break;
		case R.id.menu_order_desc:
			setOrderMode(OrderMode.DESC);
			break;
		case R.id.menu_all:
			setContentMode(ContentMode.ALL);
			break;
		case R.id.menu_author_only:
			setContentMode(ContentMode.AUTHOR_ONLY);
			break;
		case R.id.menu_my_reply:
			setContentMode(ContentMode.MY_REPLY);
			break;
		default:
			break;
		}
		// The menu closes after any click, including one the listener rejected.
		dismiss();
	}

	/* 点击Menu，隐藏Dialog */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// The event is still passed on to Dialog.onKeyUp after dismissing.
		if (KeyEvent.KEYCODE_MENU == keyCode && isShowing()) {
			this.dismiss();
		}
		return super.onKeyUp(keyCode, event);
	}

}
