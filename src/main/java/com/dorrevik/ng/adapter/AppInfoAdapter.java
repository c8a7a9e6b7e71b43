/*
 * Shows a list of AppInfo rows, each with an icon, name, description, an extra line of type, size
 * and status, and a download button whose label and background follow the app's download or
 * install state. getView recycles rows through a Holder and hands them to bindView. bindView reads
 * the shared DLApp.downloadStates and InstalledPackages.packages maps to choose the button state.
 * A click passes the DownloadInfo2 stored on the button to DownloadManager. The adapter observes
 * DLApp.queryHandler, so each state notification redraws the visible rows.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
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
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.widget.FlowIcon;
import com.dorrevik.ng.util.AppInfoHelper;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.TextUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 通用列表模版
 * 
 */
public class AppInfoAdapter extends BaseAdapter implements OnClickListener, Observer {

    protected LayoutInflater mInflater;
    protected Resources mResources;
    protected Context mContext;
    /**
     * Fallback text from R.string.label_unknown, loaded once and passed to TextUtil.formatFileSize
     * for each row.
     */
    protected String mUnkown;
    /**
     * 列表数据集合
     */
    private List<AppInfo> mData;

    public static final int HOLDER_TAG_URL = 0x02000000;
    public static final int HOLDER_TAG_ICON = 0x02000001;
    public static final int HOLDER_TAG_NAME = 0x02000002;
    public static final int HOLDER_TAG_FILESIZE = 0x02000003;
    public static final int HOLDER_TAG_PACKAGENAME = 0x02000004;

    /**
     * Size before and after the latest append; for 20 rows plus 10 appended, oSize is 20 and nSize
     * 30, and an empty append sets oSize to nSize so their difference is zero.
     */
    public int oSize;
    public int nSize;

    public AppInfoAdapter(Context context, List<AppInfo> data) {
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mContext = context;
        mData = data;
        // The list must not be null here even though getCount tolerates null, because its size is
        // read at once.
        nSize = mData.size();
        oSize = nSize;
        mUnkown = mResources.getString(R.string.label_unknown);
        // Registers for state changes; update then calls notifyDataSetChanged so the buttons
        // re-read the download and install maps.
        DLApp.queryHandler.addStateObserver(this);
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

        final Holder holder;
        // A Holder is built only for a newly inflated row and kept in its tag, so recycled rows
        // skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_simple_item_1, parent, false);
            holder = new Holder();
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.im_app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_dyn_item_title);
            holder.extra = (TextView) convertView.findViewById(R.id.tv_app_extra);
            holder.desc = (TextView) convertView.findViewById(R.id.tv_app_content);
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
     * 
     * @param holder 列表项ViewHolder
     * @param position 当前元素的position
     */
    protected void bindView(final Holder holder, int position) {
        final AppInfo app = mData.get(position);
        holder.name.setText(app.name);
        // The drawable's bounds must be set before setCompoundDrawables; the else branch clears it
        // because a recycled row may still show the previous item's marker.
        if (app.hasItem) {
            Drawable drawable = mResources.getDrawable(R.drawable.icon_has_gift);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            holder.name.setCompoundDrawables(null, null, drawable, null);
        } else {
            holder.name.setCompoundDrawables(null, null, null, null);
        }
        holder.desc.setText(app.slogan);
        PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(app);
        final String type = AppInfoHelper.getTypeName(app, 4);
        if (pkgInfo != null) {
            holder.dload.setEnabled(true);
            String status = DLApp.appStatusLabels.get(app.operationStatus.getId());
            String fileSize = TextUtil.formatFileSize(pkgInfo.fileSize, mUnkown);
            holder.extra.setText(extraInfo(type, fileSize, status));
            final DownloadInfo2 info = DownloadInfo2.fromObject(app);
            // The DownloadInfo2 stored as the tag is read back in onClick; the adapter itself is
            // the shared click listener for every row.
            holder.dload.setTag(info);
            holder.dload.setOnClickListener(this);
            // Order matters: an entry in downloadStates, keyed by URL, wins over an installed
            // package of the same name, which wins over the plain download label.
            if (DLApp.downloadStates.containsKey(pkgInfo.url)) {// 下载中
                int state = DLApp.downloadStates.get(pkgInfo.url).intValue();
                holder.dload.setText(DownloadStatus.getDownState(holder.dload.getContext(), state));
                holder.dload.setBackgroundResource(DownloadStatus.getBackgroundResId(state));
            } else if (InstalledPackages.packages.containsKey(pkgInfo.packageName)) { // 下载完成、本地存在
                PackageInfo installed = InstalledPackages.packages.get(pkgInfo.packageName);
                try {
                    final int lVer = installed.versionCode;
                    // The remote versionCode is a string; installed 5 against remote "7" gives the
                    // update label, and 7 against "7" gives the start label.
                    final int rVer = Integer.valueOf(pkgInfo.versionCode);
                    if (lVer < rVer) {// 存在新版本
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

        } else {
            // Without package info there is nothing to download, so the button is disabled and the
            // extra line shows just the type.
            holder.extra.setText(type);
            holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(R.string.game_detail_download)));
            holder.dload.setEnabled(false);
            holder.dload.setBackgroundResource(R.drawable.dcn_download_p);
        }
        holder.icon.setImageUrl(app.hdIcon, DLApp.imageLoader);
    }

    protected String extraInfo(String type, String sizeFormatd, String status) {
        // Fills the R.string.appInfo_extra pattern with type, formatted size and status in that
        // order.
        return mResources.getString(R.string.appInfo_extra, type, sizeFormatd, status);

    }

    /**
     * 在列表尾部添加一组数据
     * 
     * @param dat 数据源集合
     */
    public void append(List<AppInfo> dat) {
        // Null or empty input leaves the data alone but still notifies the list.
        if (dat != null && dat.size() > 0) {
            oSize = mData.size();
            mData.addAll(dat);
            nSize = mData.size();
        } else {
            oSize = nSize;
        }
        notifyDataSetChanged();
    }

    /**
     * 列表尾部加数组数据
     * 
     * @param array 数据源数组
     */
    public void append(AppInfo[] array) {
        if (array != null && array.length > 0) {
            append(Arrays.asList(array));
        } else {
            oSize = nSize;
            notifyDataSetChanged();
        }
    }

    /**
     * 替换列表数据
     * 
     * @param array 数据源数组
     */
    public void add(AppInfo[] array) {
        // Replaces the content: the list is cleared first, so an empty or null array leaves the
        // adapter with no rows.
        mData.clear();
        append(array);
    }

    /**
     * 直接获取列表所绑定的数据源
     * 
     * @return List
     */
    public List<AppInfo> getData() {
        // Returns the live list rather than a copy; callers that change it must call
        // notifyDataSetChanged themselves.
        return mData;
    }

    @Override
    public void onClick(View view) {
        DownloadInfo2 downloadInfo = (DownloadInfo2) view.getTag();
        boolean addDone = DownloadManager.getInstance().addTask(downloadInfo);
        // The tips are shown and the icon animated only when addTask reports that the task was
        // added.
        if (addDone) {
            // The adapter's context must be an FActBase, or this cast throws.
            FActBase act = (FActBase) mContext;
            act.tipsDownload();
            // The flying icon is skipped for apps already downloading or installed.
            if (!DLApp.downloadStates.containsKey(downloadInfo.url) && !InstalledPackages.packages.containsKey(downloadInfo.packageName)) {
                // Depends on the button sitting two levels below the row layout that holds
                // im_app_icon.
                View row = (View) view.getParent().getParent();// row_view
                if (row != null) {
                    View img = row.findViewById(R.id.im_app_icon);
                    FlowIcon.flyIcon((FActBase) img.getContext(), img);
                }
            }
        }
    }

    @Override
    public void update(Observable o, Object data) {
        notifyDataSetChanged();

    }
}
