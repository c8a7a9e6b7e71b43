/*
 * Lists cost records, showing time, app name, wallet amount and a formatted money amount in each
 * row, and recycles rows through a ViewHolder. append adds records at the end and replace swaps
 * the whole set. oSize and nSize hold the list size before and after the latest change.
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
import com.dorrevik.ng.bo.ResCost.CostInfo;

import java.util.Arrays;
import java.util.List;

/**
 * 消费列表
 * 
 */
public final class CostAdapter extends BaseAdapter {
    public Context context;
    protected LayoutInflater inflater;
    protected Resources resources;
    private List<CostInfo> data;

    public int oSize;
    public int nSize;

    public CostAdapter(Context ctx, List<CostInfo> dat) {
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        resources = ctx.getResources();
        data = dat;
        nSize = dat.size();
        oSize = nSize;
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
        ViewHolder holder;
        // Views are looked up only when a row is first inflated, then cached in the ViewHolder
        // kept as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_recharge_item, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.recharge_date);
            holder.title = (TextView) convertView.findViewById(R.id.recharge_title);
            holder.coins = (TextView) convertView.findViewById(R.id.recharge_ledou);
            holder.amount = (TextView) convertView.findViewById(R.id.recharge_money);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CostInfo info = data.get(position);

        holder.date.setText(info.time);
        holder.title.setText(info.appName);
        holder.coins.setText(info.walletMoney);
        // moneyAct fills the R.string.recharge_money pattern rather than being shown raw.
        holder.amount.setText(context.getString(R.string.recharge_money, info.moneyAct));
        return convertView;
    }

    private void append(List<CostInfo> dat) {
        if (dat != null && dat.size() > 0) {
            oSize = data.size();
            data.addAll(dat);
            nSize = data.size();
        } else {
            // An empty list leaves data alone and makes oSize equal nSize, so no rows count as
            // new.
            oSize = nSize;
        }
        notifyDataSetChanged();
    }

    public final void append(CostInfo[] array) {
        if (array != null && array.length > 0) {
            append(Arrays.asList(array));
        } else {
            // An empty or null array only resets oSize and sends no notification, so the list is
            // not redrawn.
            oSize = nSize;
        }
    }

    public final void replace(CostInfo[] array) {
        // Clears first, so a null or empty array leaves no rows; the else branch notifies because
        // append is not called there.
        data.clear();
        if (array != null && array.length > 0) {
            append(Arrays.asList(array));
        } else {
            oSize = nSize;
            notifyDataSetChanged();
        }
    }

    private final static class ViewHolder {
        TextView date;
        TextView title;
        TextView coins;
        TextView amount;
    }
}
