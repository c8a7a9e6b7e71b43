/*
 * Builds one row of the gift storage list by inflating its layout into itself and keeping the
 * child views. The adapter fills the row through the setters and hands in click listeners for the
 * row and for the copy and action buttons. The select box reports user taps to the CheckListener
 * together with the row's AccountInfo, so both must be set before a tap is reported.
 */
package com.dorrevik.ng.ui.widget.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.SelectableAdapter;
import com.dorrevik.ng.bo.AccountInfo;

/**
 * 礼包仓库列表的一行
 * <br/>Select box, game name, account, expiry date, copy button and an action button that launches
 * the game or opens its details.
 */
public class StorageBoxItem extends LinearLayout {

	/** 按钮模式：启动游戏 */
	private static final int MODE_LAUNCH = 10;

	private CheckBox selectBox;
	private TextView nameView;
	private TextView accountView;
	private TextView expireView;
	private Button copyButton;
	private Button actionButton;
	/**
	 * The row's item, passed to the select listener; a recycled row keeps the old one until
	 * setAccountInfo is called again.
	 */
	private AccountInfo accountInfo;
	private SelectableAdapter.CheckListener selectListener;

	public StorageBoxItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.storage_box_item, this, true);
		selectBox = (CheckBox) findViewById(R.id.storage_box_select);
		nameView = (TextView) findViewById(R.id.storage_box_name);
		accountView = (TextView) findViewById(R.id.storage_box_account);
		expireView = (TextView) findViewById(R.id.storage_box_expire);
		copyButton = (Button) findViewById(R.id.storage_box_copy);
		actionButton = (Button) findViewById(R.id.storage_box_action);
		// Only a tap by the user reports the change; setItemSelected does not.
		selectBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectListener != null && accountInfo != null) {
					// isChecked already holds the new state here, because a CheckBox toggles
					// itself before its click listener runs.
					selectListener.onItemCheckChanged(accountInfo, selectBox.isChecked());
				}
			}
		});
	}

	public void setOnSelectListener(SelectableAdapter.CheckListener listener) {
		this.selectListener = listener;
	}

	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public void setItemSelected(boolean selected) {
		// Because no listener fires, the adapter can restore a recycled row's check state without
		// the change being reported back.
		selectBox.setChecked(selected);
	}

	public void setItemName(String name) {
		nameView.setText(name);
	}

	public void setAccount(String account) {
		accountView.setText(account);
	}

	public void setExpireDate(String expireDate) {
		expireView.setText(expireDate);
	}

	/**
	 * @param mode 10 launches the game, 20 opens its details
	 * @param label the button text
	 */
	public void setButtonMode(int mode, String label) {
		actionButton.setText(label);
		// Any mode other than 10, not only 20, gets the details background.
		actionButton.setBackgroundResource(mode == MODE_LAUNCH ? R.drawable.dcn_download_03
				: R.drawable.dcn_download_01);
	}

	public void setOnButtonClickListener(View.OnClickListener l) {
		actionButton.setOnClickListener(l);
	}

	public void setOnItemClickListener(View.OnClickListener l) {
		// Uses the row's own click listener, so it fires for taps on the parts of the row that do
		// not handle clicks themselves.
		setOnClickListener(l);
	}

	public void setOnCopyClickListener(View.OnClickListener l) {
		copyButton.setOnClickListener(l);
	}
}
