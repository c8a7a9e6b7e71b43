package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * 弹出操作列表
 * <br/>A small popup list under an anchor view; a tap on an entry reports its id.
 */
public final class PopupActions {

	public interface PopupItemClickListener {
		/**
		 * @param itemId id of the tapped entry
		 */
		public boolean onPopupItemClick(int itemId);
	}

	private PopupMenu popupMenu;

	public PopupActions(Context context, View anchor) {
		popupMenu = new PopupMenu(context, anchor);
	}

	public void addItem(int itemId, CharSequence title) {
		popupMenu.getMenu().add(0, itemId, 0, title);
	}

	public void setItemTitle(int itemId, CharSequence title) {
		MenuItem item = popupMenu.getMenu().findItem(itemId);
		if (item != null) {
			item.setTitle(title);
		}
	}

	public void setOnPopupItemClickListener(final PopupItemClickListener listener) {
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return listener != null && listener.onPopupItemClick(item.getItemId());
			}
		});
	}

	public void show() {
		popupMenu.show();
	}
}
