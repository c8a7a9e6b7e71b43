/*
 * Turns the list of maps built by ShareSDKMainUI into list rows, each a TextView showing the
 * "key_image" drawable on its left and the "key_title" text. Rows are recycled: a newly inflated
 * row stores its TextView as its tag, and a reused row reads it back instead of searching again.
 */
package com.dorrevik.sharesdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrevik.sharesdk.R;

import java.util.List;
import java.util.Map;

public class ShareSDKUIAdapter extends BaseAdapter {

	List<Map<String, Object>> datas = null;
	LayoutInflater mInflater = null;
	
	/**
	 * 构造函数
	 */
	public ShareSDKUIAdapter(Context context, List<Map<String, Object>> datas){
		
		mInflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, not copied.
		this.datas = datas;
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView itemView;
		Map<String, Object> data = datas.get(position);
		// Only a new row needs inflating; a recycled convertView already holds its TextView in the
		// tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.dorrevik_sharesdk_viewitem_layout, null);
			itemView = (TextView) convertView.findViewById(R.id.dorrevik_sharesdk_item);
			convertView.setTag(itemView);
		} else{
			itemView = (TextView) convertView.getTag();
		}
		
		// These keys must match the ones ShareSDKMainUI puts into each map.
		Drawable itemDrawable = (Drawable) data.get("key_image");
		itemView.setCompoundDrawablesWithIntrinsicBounds(itemDrawable, null, null, null);
		itemView.setText((String) data.get("key_title"));
		return convertView;
	}
	

}
