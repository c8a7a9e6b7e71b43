/*
 * Wraps an action-mode button and a PopupMenu anchored to it: a tap on the button shows the popup,
 * and the popup passes the tapped entry's id on to the given listener. The caller keeps the
 * select-all label in step with the selection through setAllSelected and shows the count through
 * setTitle.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.dorrevik.ng.R;

/**
 * ActionMode中显示选中数目的按钮
 * <br/>A tap opens a popup with one entry, {@link R.id#action_select_all}, which reads "select
 * all" or, when everything is selected, "deselect all".
 */
public final class SelectionMenu implements View.OnClickListener {

	private Context context;
	private Button button;
	private PopupMenu popupMenu;
	private boolean allSelected = false;

	public SelectionMenu(Context context, Button button, final PopupActions.PopupItemClickListener listener) {
		this.context = context;
		this.button = button;
		this.button.setOnClickListener(this);
		popupMenu = new PopupMenu(context, button);
		// The listener receives this id, and setAllSelected finds the entry by the same id to
		// relabel it.
		popupMenu.getMenu().add(0, R.id.action_select_all, 0, context.getString(R.string.selection_select_all));
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The listener's return value is handed back to the PopupMenu as whether the click
				// was handled.
				return listener.onPopupItemClick(item.getItemId());
			}
		});
	}

	public void setTitle(CharSequence title) {
		button.setText(title);
	}

	public void setAllSelected(boolean allSelected) {
		// The flag is kept only for isAllSelected; the entry's label is switched here as well, so
		// the caller does not update the two separately.
		this.allSelected = allSelected;
		popupMenu.getMenu().findItem(R.id.action_select_all).setTitle(context.getString(
				allSelected ? R.string.selection_deselect_all : R.string.selection_select_all));
	}

	public boolean isAllSelected() {
		return allSelected;
	}

	@Override
	public void onClick(View v) {
		popupMenu.show();
	}
}
