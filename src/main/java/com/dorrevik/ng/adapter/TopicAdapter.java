/*
 * Shows topics as rows with a banner picture, title and app count, built on ReflectAdapter with
 * the list_simple_item_4 layout. Tapping the picture opens that topic's screen. Replacing the data
 * first cancels image requests for the rows being replaced.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.Holder;
import com.dorrevik.ng.bo.ResSummary;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.fragact.FActTopicItem;
import com.dorrevik.ng.util.DeviceInfo;

import java.util.List;

/**
 * 游戏专题
 */
public final class TopicAdapter extends ReflectAdapter<ResSummary.SummaryInfo>
        implements OnClickListener {

    private Context context;
    /** 资源引用 */
    private Resources resources;
    /** 请求队列 */
    private RequestQueue requestQueue;
    
    /**
     * 构造方法
     * 
     * @param context 上下文
     * @param data    数据
     */
    public TopicAdapter(Context context, List<ResSummary.SummaryInfo> data) {
        this(context, data, R.layout.list_simple_item_4);
        // The fields are set after delegating because this() must come first; the private
        // constructor only passes the layout and null for the last two superclass arguments.
        this.context = context;
        this.resources = this.context.getResources();
    }
    
    /**
     * 构造方法
     * 
     * @param context 上下文
     * @param data    数据
     * @param layout  布局
     */
    private TopicAdapter(Context context, 
            List<ResSummary.SummaryInfo> data, int layout) {
        super(context, data, layout, null, null);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
            holder = new Holder();
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.im_topic_icon);
            
            // Height is three eighths of the screen width and is set once per inflated row: a
            // 1080-pixel screen gives 405 pixels.
            holder.icon.getLayoutParams().height = (DeviceInfo.getScreenWidth() * 3) / 8;
            
            holder.name = (TextView) convertView.findViewById(R.id.tv_topic_title);
            holder.extra = (TextView) convertView.findViewById(R.id.tv_app_count);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ResSummary.SummaryInfo info = (ResSummary.SummaryInfo) getItem(position);
        holder.icon.setScaleType(ImageView.ScaleType.CENTER);
        holder.icon.setImageUrl(info.pic, DLApp.imageLoader);
        // The item is stored on the icon so onClick can read it back.
        holder.icon.setTag(info);
        holder.icon.setOnClickListener(this);
        holder.name.setText(info.name);
        holder.extra.setText(resources.getString(R.string.label_share_title, info.channelCnt));
        return convertView;
    }
    
    @Override
    public void add(List<ResSummary.SummaryInfo> data) {
        // The queue is fetched on first use.
        if (requestQueue == null) {
            requestQueue = ApiService.requestManager.getRequestQueue();
        }
        // Requests tagged with the picture URL of each current row are cancelled before the rows
        // are replaced, so loads for old pictures stop.
        for (ResSummary.SummaryInfo info : mData) {
            requestQueue.cancelAll(info.pic);
        }
        super.add(data);
    }
    
    @Override
    public void onClick(View v) {
        // The tag is the SummaryInfo set in getView.
        ResSummary.SummaryInfo info = (ResSummary.SummaryInfo) v.getTag();
        context.startActivity(FActTopicItem.getIntent(info.id, 
                info.name, info.description));
    }

}
