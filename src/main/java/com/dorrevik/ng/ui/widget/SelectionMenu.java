package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.dorrevik.ng.R;

/**
 * ActionMode中显示选中数目的按钮
 * <br/>A tap opens a popup with one entry, {@link R.id#action_select_all}, which reads "select
 * all" or, when everything is selected, "deselect all".
 */
public final class SelectionMenu implements View.OnClickListener {

	private Context context;
	private Button button;
	private PopupActions popupActions;
	private boolean allSelected = false;

	public SelectionMenu(Context context, Button button, PopupActions.PopupItemClickListener listener) {
		this.context = context;
		this.button = button;
		this.button.setOnClickListener(this);
		popupActions = new PopupActions(context, button);
		popupActions.addItem(R.id.action_select_all, context.getString(R.string.selection_select_all));
		popupActions.setOnPopupItemClickListener(listener);
	}

	public void setTitle(CharSequence title) {
		button.setText(title);
	}

	public void setAllSelected(boolean allSelected) {
		this.allSelected = allSelected;
		popupActions.setItemTitle(R.id.action_select_all, context.getString(
				allSelected ? R.string.selection_deselect_all : R.string.selection_select_all));
	}

	public boolean isAllSelected() {
		return allSelected;
	}

	@Override
	public void onClick(View v) {
		popupActions.show();
	}
}
