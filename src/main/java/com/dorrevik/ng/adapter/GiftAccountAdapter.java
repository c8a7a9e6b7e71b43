/*
 * Lists gift accounts as StorageBoxItem rows with game name, account, expiry date and an action
 * button, and keeps selection state through SelectableAdapter. Each account is identified by the
 * key id#channelId#itemId, used both for removing rows and for the gift flags in DorrevikDatabase.
 * appendAccounts and removeAccountsById change the shared account list in place, pass it on
 * through setItems, record previousCount and count, and redraw.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.AccountInfo;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragment.FrgBaseManage;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActGiftAccountDetails;
import com.dorrevik.ng.ui.widget.item.StorageBoxItem;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 狂发礼品账号列表适配器
 */
public final class GiftAccountAdapter extends SelectableAdapter {
	Context context;
	/** 数据集合 */
	private List<AccountInfo> accounts;
	FrgBaseManage fragment;
	/** 之前列表的元素个数 */
	public int previousCount;
	/** 列表现在的元素个数 */
	public int count;
	/** 狂发礼品数据表操作对象 */
	private DorrevikDatabase giftStore;

	public GiftAccountAdapter(FrgBaseManage frgBaseManage, Context context,
			List<AccountInfo> accounts) {
		super(frgBaseManage);
		this.fragment = frgBaseManage;
		this.context = context;
		this.accounts = accounts;
		this.previousCount = accounts.size();
		this.count = accounts.size();
		// The database handle is kept for the gift-flag checks in appendAccounts; getView fetches
		// the instance again itself.
		this.giftStore = DorrevikDatabase.getInstance(context);
	}

	@Override
	public int getCount() {
		return accounts == null ? 0 : accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		StorageBoxItem item;
		// A new row gets the selection listener once; recycled rows already have it and only need
		// new data and click listeners.
		if (convertView == null) {
			item = new StorageBoxItem(context);
			item.setOnSelectListener(itemListener);
		} else {
			item = (StorageBoxItem) convertView;
		}
		final AccountInfo bo = accounts.get(position);
		item.setAccountInfo(bo); // 绑定数据
		item.setItemSelected(isSelected(bo)); // 设置仓库Item是否为选中状态
		item.setItemName(bo.itemName); // 设置游戏名称
		item.setAccount(bo.account); // 设置游戏账号
		String expiryDate = bo.expireDate;
        if (expiryDate != null) {
            // Only the first 10 characters are shown, so a 19-character timestamp keeps its date
            // part. A null expiry shows the never-expires label instead.
            if (expiryDate.length() > 10) {
            	expiryDate = expiryDate.substring(0, 10);
            }
        } else {
        	expiryDate = context.getString(R.string.expire_date_forever);
        }
        item.setExpireDate(expiryDate); // 设置游戏有效期
		// A non-empty package name from the local database for this channel means the game can be
		// launched. Otherwise the button opens the game detail screen.
		final String packageName = DorrevikDatabase.getInstance(this.context).getLocalPkgById(bo.channelId);
		if (!TextUtils.isEmpty(packageName)) {
			item.setButtonMode(10, this.context.getString(R.string.gift_details_start));
			// Listeners are replaced on every bind so a recycled row acts on its current account.
			item.setOnButtonClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DownloadManager.getInstance().launchApp(packageName);
                }
			});
		} else {
			item.setButtonMode(20, this.context.getString(R.string.gift_details_button));
			item.setOnButtonClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    GiftAccountAdapter.this.context.startActivity(FActAppDetail.getIntent(bo.channelId));
                }
			});
		}
		item.setOnItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GiftAccountAdapter.this.context.startActivity(FActGiftAccountDetails.getIntent(bo));
            }
        });
		item.setOnCopyClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TextUtil.copyToClipboard(bo.account);
                DLApp.showToastRes(R.string.gift_copy_done);
            }
        });
		return item;
	}

    @Override
    public void removeByKey(String key) {
    	String accountKey = null;
        // 清除内存数据
    	for (Iterator<AccountInfo> iterator = accounts.iterator(); iterator.hasNext();) {
    		AccountInfo info = iterator.next();
    		accountKey = info.id + "#" + info.channelId + "#" + info.itemId;
    		if (accountKey.equals(key)) {
    			iterator.remove();
    			break;
    		}
    	}
    	// 清除已选数据
    	for (Iterator<String> iterator = itemKeys.iterator(); iterator.hasNext();) {
    		String itemKey = iterator.next();
    		if (itemKey.equals(accountKey)) {
    			iterator.remove();
    			break;
    		}
		}
    }
    
    public void clear() {
        accounts.clear();
        this.notifyDataSetChanged();
    }

	/**
	 * 添加数据
	 * 
	 * @param accounts 账号信息
	 */
	public void appendAccounts(AccountInfo[] accounts) {
		if (accounts != null && accounts.length > 0) {
			this.previousCount = this.accounts.size();
			for (AccountInfo info : accounts) {
				// 已有标识的不添加
				if (!giftStore.hasGiftFlag(info.id + "#" + info.channelId + "#" + info.itemId)) {
					this.accounts.add(info);
				}
			}
			// The full merged list, not only the new accounts, goes to the superclass.
			this.setItems(this.accounts);
			this.count = this.accounts.size();
		} else {
			// Null or empty input resets both counts to zero but keeps the existing rows.
			this.count = this.previousCount = 0;
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 根据ID删除
	 * 
	 * @param ids ID集合
	 */
    public void removeAccountsById(List<Integer> ids) {
        // Kept accounts are collected first and then copied back into the same list object, so
        // other holders of that list see the removal.
        List<AccountInfo> newData = new ArrayList<AccountInfo>();
        for (AccountInfo info : this.accounts) {
            if (!ids.contains(info.id)) {
                newData.add(info);
            }
        }
        // previousCount is the size before removal and count the size after.
        this.previousCount = this.accounts.size();
        this.setItems(newData);
        this.accounts.clear();
        this.accounts.addAll(newData);
        this.count = this.accounts.size();
        this.notifyDataSetChanged();
    }
    
}
