/*
 * Shows recharge records as list rows with the time, payment channel, wallet amount and a
 * formatted money amount, reusing a view holder for recycled rows. append and replace take arrays,
 * convert them to lists and pass them to appendList, which records the list size before and after
 * in oSize and nSize and refreshes the list.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.ResRecharge;

import java.util.Arrays;
import java.util.List;

public final class RechargeAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected Resources resources;
    private List<ResRecharge.RechargeInfo> data;
    public Context context;
    public int nSize;
    /**
     * nSize minus oSize is the number of rows added by the last append; it is zero after an empty
     * one.
     */
    public int oSize;

    public RechargeAdapter(Context context, List<ResRecharge.RechargeInfo> data) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        resources = context.getResources();
        this.data = data;
        oSize = nSize = data.size();
    }

    @Override
    public final int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public final Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        RechargeViewHolder vh = null;
        if (convertView == null) {
            vh = new RechargeViewHolder();
            convertView = inflater.inflate(R.layout.adapter_recharge_item, parent, false);
            vh.dateView = (TextView) convertView.findViewById(R.id.recharge_date);
            vh.titleView = (TextView) convertView.findViewById(R.id.recharge_title);
            vh.coinView = (TextView) convertView.findViewById(R.id.recharge_ledou);
            vh.moneyView = (TextView) convertView.findViewById(R.id.recharge_money);
            convertView.setTag(vh);
        } else {
            vh = (RechargeViewHolder) convertView.getTag();
        }

        ResRecharge.RechargeInfo info = data.get(position);
        vh.dateView.setText(info.time);
        vh.titleView.setText(info.payChannelName);
        vh.coinView.setText(info.walletMoney);
        vh.moneyView.setText(context.getString(R.string.recharge_money, info.moneyAct));
        return convertView;
    }

    private static final class RechargeViewHolder {
        TextView dateView;
        TextView titleView;
        TextView coinView;
        TextView moneyView;
    }

    private void appendList(List<ResRecharge.RechargeInfo> list) {
        if (list != null && list.size() > 0) {
            oSize = data.size();
            data.addAll(list);
            nSize = data.size();
        } else {
            // Null or empty input keeps the row count and makes the added count zero.
            oSize = nSize;
        }
        notifyDataSetChanged();
    }

    public final void append(ResRecharge.RechargeInfo[] infos) {
        if (infos != null && infos.length > 0) {
            appendList(Arrays.asList(infos));
        } else {
            // Unlike appendList, empty input here does not refresh the list.
            oSize = nSize;
        }
    }

    public final void replace(ResRecharge.RechargeInfo[] infos) {
        // The list is cleared first, so a non-empty array leaves oSize at 0 and nSize at its
        // length; for an empty one, the now empty list is refreshed and oSize is set to nSize.
        data.clear();
        if (infos != null && infos.length > 0) {
            appendList(Arrays.asList(infos));
        } else {
            oSize = nSize;
            notifyDataSetChanged();
        }
    }
}
