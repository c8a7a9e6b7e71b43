/*
 * Shows task apps as list rows with name, type, size, reward text, icon and a download button
 * whose label depends on download progress and installed version. Rows enter through the
 * constructor, append or add. The constructor and append first drop entries that lack a channel or
 * package info, and append records the list size before and after in oSize and nSize. bindView
 * reads shared state in DLApp and InstalledPackages each time a row is drawn, so update, called by
 * an observed Observable, only has to redraw. Button clicks carry a DownloadInfo2 in the button
 * tag and are passed to FrgTask.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.Holder;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.bo.ResTaskApp;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.ui.fragment.FrgTask;
import com.dorrevik.ng.util.AppInfoHelper;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 游戏列表适配器
 */
public class AppListAdapter extends BaseAdapter
        implements OnClickListener, Observer {

    protected LayoutInflater mInflater;
    /** 资源引用 */
    private Resources mResources;
    /** 数据列表 */
    private List<ResTaskApp.TaskAppInfo> mData;
    /** 前一个数据的大小 */
    public int oSize;
    /** 当前数据的大小 */
    public int nSize;
    
    /**
     * The given list is kept, not copied, and validation removes entries from it, so the caller's
     * list shrinks too.
     */
    public AppListAdapter(Context context, List<ResTaskApp.TaskAppInfo> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mResources = context.getResources();
        this.mData = data;
        
        // Both sizes are taken before validation runs, so they can count rows that the next line
        // removes.
        nSize = oSize = mData.size();
        
        validation(mData);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and cached in a Holder stored as the view tag,
        // so recycled rows skip findViewById.
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_simple_item_3, parent, false);
            holder = new Holder();
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.im_app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_dyn_item_title);
            holder.extra = (TextView) convertView.findViewById(R.id.tv_app_extra);
            // The size is applied in pixels because getDimension already converts the dimension
            // resource to pixels.
            holder.extra.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            		mResources.getDimension(R.dimen.font_size_extra));
            holder.dload = (Button) convertView.findViewById(R.id.bt_download);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        bindView(holder, position);
        return convertView;
    }
    
    /**
     * 绑定数据
     */
    protected void bindView(Holder holder, int position) {
        ResTaskApp.TaskAppInfo taskAppInfo = mData.get(position);
        
        AppInfo channel = taskAppInfo.channel;
        
        // Rows without a channel or package info hide the whole button container. Validation
        // normally removes such rows before they get here.
        if (channel == null) {
            View parentDownload = (View) holder.dload.getParent();
            holder.icon.setImageUrl(null, DLApp.imageLoader);
            parentDownload.setVisibility(View.GONE);
        } else {
            holder.name.setText(channel.name);
            PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(channel);
            String appType = AppInfoHelper.getTypeName(channel, 2);
            if (pkgInfo == null) {
                holder.icon.setImageUrl(null, DLApp.imageLoader);
                ((View) holder.dload.getParent()).setVisibility(View.GONE);
            } else {
                // A recycled row may come from a row whose button container was hidden.
                ((View) holder.dload.getParent()).setVisibility(View.VISIBLE);
                // The label is looked up by task type, and the reward text combines it with the
                // task's desc and money.
                String label = DLApp.appTaskLabels.get(taskAppInfo.type);
                String desc = mResources.getString(R.string.task_label_reward_count, 
                		label, taskAppInfo.desc, taskAppInfo.money); 
                // A file size that is not a decimal string shows as unknown.
                String size = TextUtil.formatFileSize(pkgInfo.fileSize,
                        mResources.getString(R.string.label_unknown));
                holder.extra.setText(extraInfo(appType, size, desc));
                holder.icon.setImageUrl(channel.hdIcon, DLApp.imageLoader);

                // An entry in DLApp.downloadStates for this URL wins over install status.
                // Otherwise, installed and older shows update, installed and same or newer shows
                // start, and not installed shows download.
                if(DLApp.downloadStates.containsKey(pkgInfo.url)) {
                    int state = DLApp.downloadStates.get(pkgInfo.url);
                    holder.dload.setText(DownloadStatus.getDownState(holder.dload.getContext(), state));
                    holder.dload.setBackgroundResource(DownloadStatus.getBackgroundResId(state));
                } else {
                    boolean exist = InstalledPackages.packages.containsKey(pkgInfo.packageName);
                    if(exist) {
                        PackageInfo packageInfo = InstalledPackages.packages.get(pkgInfo.packageName);
                        try {
                           // Example: installed versionCode 3 with server value "5" shows update,
                           // and server "3" shows start. A server value such as "abc" throws here
                           // and falls back to the download label.
                           int newVersion = Integer.valueOf(pkgInfo.versionCode).intValue();
                           if(packageInfo.versionCode < newVersion) {
                               holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(R.string.game_detail_update)));
                               holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                            } else {
                                holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(R.string.game_detail_start)));
                                holder.dload.setBackgroundResource(R.drawable.dcn_download_03);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(R.string.game_detail_download)));
                            holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                        }
                    } else {
                        holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(R.string.game_detail_download)));
                        holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                    }
                }
                // The button tag carries download info built from this task, so the shared click
                // handler can tell rows apart.
                DownloadInfo2 downloadInfo = DownloadInfo2.fromObject(taskAppInfo);
                holder.dload.setTag(downloadInfo);

                // One listener, this adapter, serves every row.
                holder.dload.setOnClickListener(this);
            }
        }
    }
    
    /**
     * Joins type, size and description with the appInfo_extra format; it is protected so
     * subclasses can change the line.
     */
    protected String extraInfo(String appType, String size, String desc) {
        return mResources.getString(R.string.appInfo_extra, appType, size, desc);
    }
    
    /**
     * 追加数据
     * 
     * @param data 数据集合
     */
    public void append(List<ResTaskApp.TaskAppInfo> data) {
        // Null or empty input leaves the list and both sizes untouched and triggers no redraw.
        if (data != null && data.size() > 0) {
            
            // Validation runs on the incoming list before it is merged, so the list passed in
            // loses invalid entries as well.
            validation(data);
            // oSize and nSize bracket the appended rows: appending 10 valid rows to 20 gives oSize
            // 20 and nSize 30.
            oSize = mData.size();
            mData.addAll(data);
            nSize = mData.size();
            notifyDataSetChanged();
        }
    }
    
    /**
     * 追加数据
     */
    public void append(ResTaskApp.TaskAppInfo[] apps) {
        if (apps != null && apps.length > 0) {
            // Arrays.asList returns a fixed-size list whose iterator cannot remove, so it is
            // copied into an ArrayList before validation removes entries.
            append(new ArrayList<ResTaskApp.TaskAppInfo>(Arrays.asList(apps)));
        }
    }
    
    /**
     * 添加数据
     */
    public void add(ResTaskApp.TaskAppInfo[] apps) {
        // Unlike append, this replaces the whole list and skips validation, so entries without
        // channel or package info stay and bindView hides their button.
        if (apps != null && apps.length > 0) {
            oSize = mData.size();
            mData.clear();
            mData.addAll(Arrays.asList(apps));
            nSize = mData.size();
        } else {
            // With null or empty input the list is emptied, oSize takes the last nSize, and nSize
            // keeps its value.
            mData.clear();
            oSize = nSize;
        }
        notifyDataSetChanged();
    }
    
    /**
     * 获取数据列表
     */
    public List<ResTaskApp.TaskAppInfo> getData() {
        return this.mData;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is the button whose tag holds the DownloadInfo2 set in bindView.
        FrgTask.onTaskAppClick(v);
    }
    
    @Override
    public void update(Observable observable, Object data) {
        // Only redraws; new button states come from the shared maps read in bindView.
        notifyDataSetChanged();
    }

    /**
     * 数据效验
     * 
     * @param data 数据集合
     */
    private void validation(List<ResTaskApp.TaskAppInfo> data) {
        // Removes through the iterator so entries can be dropped while walking, which requires a
        // list that supports removal. An entry goes if its channel is null or AppInfoHelper finds
        // no package info for it.
        for (Iterator<ResTaskApp.TaskAppInfo> it = data.iterator(); it.hasNext();) {
            AppInfo channel = it.next().channel;
            if (channel == null) {
                it.remove();
            } else {
                PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(channel);
                if (pkgInfo == null) {
                    it.remove();
                }
            }
        }
    }
    
}
