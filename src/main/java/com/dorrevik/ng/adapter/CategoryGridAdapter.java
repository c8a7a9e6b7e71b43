/*
 * Shows category summaries two per row: row i holds items 2i and 2i+1, and a final odd item leaves
 * the second cell invisible and disabled. Each cell carries its SummaryInfo as its tag. A click on
 * a cell starts the category item screen for that id and name. The public constructor forwards to
 * a private overload, then stores the context and resources that getView and onClick use.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.ResSummary;
import com.dorrevik.ng.bo.ResSummary.SummaryInfo;
import com.dorrevik.ng.ui.fragact.FActCategoryItem;

import java.util.List;

public final class CategoryGridAdapter extends ReflectAdapter<SummaryInfo> implements
        View.OnClickListener {

    private Context context;
    private Resources resources;

    public CategoryGridAdapter(Context context, List<ResSummary.SummaryInfo> data) {
        // The byte argument only selects the private overload. Context and resources are set
        // afterwards and are needed before any getView call.
        this(context, data, (byte) 0);
        this.context = context;
        this.resources = this.context.getResources();
    }

    @Override
    public int getCount() {
        // Rounds up, so 5 items give 3 rows and 0 items give 0 rows.
        return mData == null ? 0 : (mData.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        // Example: position 2 with 5 items gives start 4 and end min(6, 5) = 5, a one-item list.
        // subList is a view backed by mData.
        int start = position * 2;
        int end = Math.min(start + 2, mData.size());
        return mData.subList(start, end);
    }

    private CategoryGridAdapter(Context context, List<SummaryInfo> data, byte unused) {
        super(context, data, R.layout.list_simple_item_5, null, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
            holder = new CategoryViewHolder();
            holder.cateGroup1 = (ViewGroup) convertView.findViewById(R.id.cate_group1);
            holder.icon1 = (NetworkImageView) holder.cateGroup1.findViewById(R.id.im_category_icon);
            holder.title1 = (TextView) holder.cateGroup1.findViewById(R.id.tv_category_title);
            holder.count1 = (TextView) holder.cateGroup1.findViewById(R.id.tv_category_count);
            
            holder.cateGroup2 = (ViewGroup) convertView.findViewById(R.id.cate_group2);
            holder.icon2 = (NetworkImageView) holder.cateGroup2
                    .findViewById(R.id.im_category_icon_1);
            holder.title2 = (TextView) holder.cateGroup2.findViewById(R.id.tv_category_title_1);
            holder.count2 = (TextView) holder.cateGroup2.findViewById(R.id.tv_category_count_1);
            
            // Listeners are attached once per inflated row. Rebinding changes only the tags they
            // read.
            holder.cateGroup1.setOnClickListener(this);
            holder.cateGroup2.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        List<SummaryInfo> subList = (List<SummaryInfo>) getItem(position);
        SummaryInfo item = subList.get(0);
        holder.cateGroup1.setTag(item);
        holder.icon1.setImageUrl(item.pic, DLApp.imageLoader);
        holder.title1.setText(item.name);        
        // The label_share_title string is formatted with the item's channelCnt.
        holder.count1.setText(resources.getString(R.string.label_share_title, item.channelCnt));
        if (subList.size() == 2) {
            // Both branches set enabled and visibility, because a recycled row may have hidden its
            // second cell earlier.
            holder.cateGroup2.setEnabled(true);
            holder.cateGroup2.setVisibility(View.VISIBLE);
            item = subList.get(1);
            holder.cateGroup2.setTag(item);
            holder.icon2.setImageUrl(item.pic, DLApp.imageLoader);
            holder.title2.setText(item.name);
            holder.count2.setText(resources.getString(R.string.label_share_title, item.channelCnt));
        } else {
            holder.cateGroup2.setEnabled(false);
            // INVISIBLE still takes up layout space, unlike GONE.
            holder.cateGroup2.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    
    @Override
    public void onClick(View v) {
        // The tag is the SummaryInfo set during getView for this cell.
        SummaryInfo info = (SummaryInfo) v.getTag();
        context.startActivity(FActCategoryItem.getIntent(info.id, info.name));
    }
    
    /**
     * Caches both cells' views for one row, with fields ending in 1 for the first cell and 2 for
     * the second.
     */
    static final class CategoryViewHolder {
        public ViewGroup cateGroup1;
        public ViewGroup cateGroup2;
        public NetworkImageView icon1;
        public NetworkImageView icon2;
        public TextView title1;
        public TextView title2;
        public TextView count1;
        public TextView count2;
    }
}
