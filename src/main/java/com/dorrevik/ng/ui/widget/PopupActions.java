/*
 * Declares only the callback through which popup lists such as SelectionMenu report the id of the
 * tapped entry.
 */
package com.dorrevik.ng.ui.widget;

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
}
