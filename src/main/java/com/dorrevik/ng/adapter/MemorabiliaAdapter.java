/*
 * Lists game events for one time range, and each row shows the event name and part of its time
 * text. When a game is attached, the row also shows the game's type, its size, a download button
 * and a favourite check box. getView reuses a Holder and bindView fills it from the list; the
 * button's label and background come first from the app-wide download states, then from installed
 * packages compared by versionCode. Clicking the button queues a download through DownloadManager,
 * and as an Observer the adapter refreshes its rows whenever it is notified. append adds rows and
 * records the list size before and after in oSize and nSize.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.Holder;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.bo.ResMemorabilia;
import com.dorrevik.ng.bo.ResMemorabilia.MemorabiliaInfo;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.types.TimeRange;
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
 * 游戏大事件适配器
 */
public class MemorabiliaAdapter extends BaseAdapter implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, Observer {
    protected LayoutInflater mInflater;
    private Resources mResources;
    private Context mContext;
    /**
     * Chooses which characters of activityTime bindView shows.
     */
    private TimeRange mType;
    private List<MemorabiliaInfo> mData;
    /**
     * nSize表示当前的列表大小，oSize表示当前列表追加之前的大小
     */
    public int nSize;
    public int oSize;

    /**
     * data must be non-null, since its size seeds oSize and nSize.
     */
    public MemorabiliaAdapter(Context context, List<MemorabiliaInfo> data, TimeRange type) {
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mContext = context;
        mData = data;
        mType = type;
        oSize = nSize = data.size();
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
        // Equals position unless an equal element comes earlier in the list, in which case indexOf
        // returns that earlier index.
        return mData.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // Inflated with no parent, so layout attributes on the row's root element are not
            // applied.
            convertView = mInflater.inflate(R.layout.list_simple_item_2, null);
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.im_app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_open_item_title);
            holder.extra = (TextView) convertView.findViewById(R.id.tv_app_extra);
            holder.desc = (TextView) convertView.findViewById(R.id.tv_open_item_time);
            holder.dload = (Button) convertView.findViewById(R.id.bt_download);
            holder.isFav = (CheckBox) convertView.findViewById(R.id.bt_fav);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        bindView(holder, position);

        return convertView;
    }

    protected void bindView(Holder holder, int position) {
        MemorabiliaInfo info = mData.get(position);
        holder.name.setText(info.showName);

        // activityTime must be at least 16 characters long for FUTURE and TODAY and at least 11
        // for PASS. For a 19-character value, FUTURE shows characters 0 to 15, PASS 0 to 10 and
        // TODAY 11 to 15; any other range shows the whole text.
        int start = 0;
        int end = info.activityTime.length();
        switch (mType) {
            case FUTURE:
                start = 0;
                end = 16;
                break;
            case PASS:
                start = 0;
                end = 11;
                break;
            case TODAY:
                start = 11;
                end = 16;
                break;
            default:
                break;
        }
        // Type 1 events show only the time here, and their info text moves into the extra line;
        // other events show their info in orange followed by the time.
        if (info.type == 1) {
            holder.desc.setText(info.activityTime.substring(start, end));
        } else {
            holder.desc.setText(descInfo(info.info, info.activityTime.substring(start, end)));
        }

        if (info.channel == null) {
            // No game: a recycled row must not keep the previous game's size, button or favourite.
            holder.icon.setImageUrl(null, DLApp.imageLoader);
            holder.extra.setText("");
            holder.dload.setVisibility(View.GONE);
            holder.isFav.setVisibility(View.GONE);
        } else {
            // When a channel has no package info, the else branch below shows a disabled button
            // and an empty size.
            PkgInfo pkg = AppInfoHelper.getPkgInfo(info.channel);
            if (pkg != null) {
                // A fileSize that is not a decimal number shows as unknown.
                String size = TextUtil.formatFileSize(pkg.fileSize,
                        mResources.getString(R.string.label_unknown));
                // 显示类型还是标签
                String realDesc = "";
                if (info.type == 1) {
                    realDesc = info.info;
                }
                holder.extra.setText(extraInfo(AppInfoHelper.getTypeName(info.channel, 2), size, realDesc));

                holder.icon.setImageUrl(info.channel.hdIcon, DLApp.imageLoader);
                // The button carries its own download description in its tag, which onClick reads
                // back.
                DownloadInfo2 downloadInfo = DownloadInfo2.fromObject(info.channel);
                holder.dload.setVisibility(View.VISIBLE);
                holder.dload.setEnabled(true);
                holder.dload.setTag(downloadInfo);
                holder.dload.setOnClickListener(this);

                // A known download state for the package URL takes precedence over install state
                // for the button's label and background.
                if (DLApp.downloadStates.containsKey(pkg.url)) {
                    int state = DLApp.downloadStates.get(pkg.url);
                    holder.dload.setText(DownloadStatus.getDownState(holder.dload.getContext(),
                            state));
                    holder.dload.setBackgroundResource(DownloadStatus.getBackgroundResId(state));
                } else {
                    if (InstalledPackages.packages.containsKey(pkg.packageName)) {
                        PackageInfo installed = InstalledPackages.packages.get(pkg.packageName);
                        try {
                            // If the installed build is older than the offered versionCode the
                            // button shows update, otherwise start; a versionCode that is not a
                            // number falls back to download.
                            if (installed.versionCode < Integer.valueOf(pkg.versionCode)) {
                                holder.dload.setText(Html.fromHtml(holder.dload.getContext()
                                        .getString(R.string.game_detail_update)));
                                holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                            } else {
                                holder.dload.setText(Html.fromHtml(holder.dload.getContext()
                                        .getString(R.string.game_detail_start)));
                                holder.dload.setBackgroundResource(R.drawable.dcn_download_03);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            holder.dload.setText(Html.fromHtml(holder.dload.getContext()
                                    .getString(R.string.game_detail_download)));
                            holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                        }
                    } else {
                        holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(
                                R.string.game_detail_download)));
                        holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                    }
                }
            } else {
                String realDesc = "";
                if (info.type == 1) {
                    realDesc = info.info;
                }
                holder.extra.setText(extraInfo(AppInfoHelper.getTypeName(info.channel, 2), "", realDesc));

                holder.icon.setImageUrl(info.channel.hdIcon, DLApp.imageLoader);
                holder.dload.setVisibility(View.VISIBLE);
                holder.dload.setEnabled(false);
                holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(
                        R.string.game_detail_download)));
                holder.dload.setBackgroundResource(R.drawable.dcn_download_p);
            }

            // 收藏控件的设置
            holder.isFav.setVisibility(View.VISIBLE);
            holder.isFav.setTag(info);
            // The listener is detached before setChecked, so restoring the stored state on a
            // recycled row does not call onFavChanged; it is attached again afterwards.
            holder.isFav.setOnCheckedChangeListener(null);
            // check box是否选中由数据库决定
            boolean isFav = DorrevikDatabase.getInstance(mContext).isFavorite(info.channel.id);
            holder.isFav.setChecked(isFav);
            holder.isFav.setOnCheckedChangeListener(this);
        }
    }

    /**
     * 生成Extra信息，只是对"描述"信息着色
     *
     * @param appType 游戏类型
     * @param size 游戏大小
     * @param desc 类型或标签(具体是哪个字段，要看调用的时候)信息
     */
    protected CharSequence extraInfo(String appType, String size, String desc) {
        // The span covers the last desc.length() characters, so it marks desc only if the
        // appInfo_extra format ends with it; e.g. a 3-character desc in a 20-character result
        // colours characters 17 to 20. An empty desc returns the plain text.
        String fmt = mResources.getString(R.string.appInfo_extra, appType, size, desc);
        if (desc.length() > 0) {
            int len = fmt.length();
            SpannableString ssText = new SpannableString(fmt);
            ssText.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.orange)), len
                    - desc.length(),
                    len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssText;
        } else {
            return fmt;
        }
    }

    /**
     * 将活动简介和时间进行区别显示
     *
     * @param info 简介
     * @param timeShow 时间显示
     * @return CharSequence
     */
    protected CharSequence descInfo(String info, String timeShow) {
        // For info "Open" and time "10:00" the text is "Open 10:00", with characters 0 to 4 in
        // orange.
        String fmt = info + " " + timeShow;
        SpannableString ssText = new SpannableString(fmt);
        int len = info.length();
        ssText.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.orange)), 0, len,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssText;
    }

    /**
     * 追加列表数据
     *
     * @param list 新数据
     */
    public void append(List<ResMemorabilia.MemorabiliaInfo> list) {
        // Null or empty input changes nothing and does not refresh, unlike the array overload,
        // which resets oSize.
        if (list != null && list.size() > 0) {
            oSize = mData.size();
            mData.addAll(list);
            nSize = mData.size();
            notifyDataSetChanged();
        }
    }

    /**
     * 追加列表数据
     *
     * @param infos 新数据
     */
    public void append(ResMemorabilia.MemorabiliaInfo[] infos) {
        if (infos != null && infos.length > 0) {
            append(Arrays.asList(infos));
        } else {
            // Setting oSize equal to nSize signals that nothing was added; the list is not
            // refreshed.
            oSize = nSize;
        }
    }

    public List<ResMemorabilia.MemorabiliaInfo> getData() {
        return mData;
    }

    @Override
    public void onClick(View v) {
        // The tag is the DownloadInfo2 set in bindView. mContext must be an FActBase for the cast
        // to succeed.
        DownloadInfo2 downloadInfo = (DownloadInfo2) v.getTag();
        // addTask reports whether the task was accepted; nothing else happens when it returns
        // false.
        boolean result = DownloadManager.getInstance().addTask(downloadInfo);
        if (result) {
            ((FActBase) mContext).tipsDownload();
            // 下载任务不存在且游戏未安装时，对图标执行动画
            if (!DLApp.downloadStates.containsKey(downloadInfo.url)
                    && !InstalledPackages.packages.containsKey(downloadInfo.packageName)) {
                // The icon is found from the button's grandparent, so the button must sit two
                // levels below the view that holds im_app_icon.
                View container = (View) v.getParent().getParent();
                if (container != null) {
                    View icon = container.findViewById(R.id.im_app_icon);
                    FlowIcon.flyIcon((FActBase) icon.getContext(), icon);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Every toggle by the user goes to onFavChanged, which does nothing here and is where a
        // subclass can react.
        onFavChanged(v, isChecked);
    }

    protected void onFavChanged(CompoundButton v, boolean isChecked) {
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from an observed Observable rebinds the visible rows, which re-reads
        // download states, installed packages and favourites.
        notifyDataSetChanged();
    }
}
