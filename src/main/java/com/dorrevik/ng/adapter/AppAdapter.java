/*
 * Renders each AppInfo as a row with its icon, name, an optional gift marker, an extra-info line
 * and a download button. When no package info exists, the button is disabled. Otherwise the
 * button's label and background come first from the state in DLApp.downloadStates for the package
 * url. Without a state, they come from comparing the installed versionCode with the offered one,
 * and failing both the button shows plain download. A click queues the attached DownloadInfo2 with
 * DownloadManager. For a download that is neither tracked nor installed, it also animates the row
 * icon.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.List;

/**
 * List Item Adapter for AppList show
 */
public class AppAdapter extends AppInfoAdapter {

    public AppAdapter(final Context context, final List<AppInfo> data) {
        super(context, data);
    }

    @Override
    public View getView(final int position, View convertView,
            final ViewGroup parent) {
        // Holder pattern: views are looked up once per inflated row, and recycled rows reuse the
        // holder stored in the tag.
        Holder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_simple_item_3, parent, false);
            holder = new Holder();
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.im_app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_dyn_item_title);
            holder.extra = (TextView) convertView.findViewById(R.id.tv_app_extra);
            holder.dload = (Button) convertView.findViewById(R.id.bt_download);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        bindView(holder, position);
        return convertView;
    }

    @Override
    protected void bindView(final Holder holder, final int position) {
        final AppInfo ai = (AppInfo) getItem(position);
        holder.name.setText(ai.name);
        // if app has item, show the gift icon
        if (ai.hasItem) {
            Drawable drawable = mResources.getDrawable(R.drawable.icon_has_gift);
            // 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            holder.name.setCompoundDrawables(null, null, drawable, null);
        } else {
            // Clearing is needed because a recycled row may still carry the gift drawable of an
            // earlier item.
            holder.name.setCompoundDrawables(null, null, null, null);
        }
        PkgInfo pi = AppInfoHelper.getPkgInfo(ai);
        String appExtra = AppInfoHelper.getTypeName(ai, 4);
        if (pi != null) {
            holder.dload.setEnabled(true);
            // SparseArray returns null when the status id has no entry in the label map.
            String statusLabel = DLApp.appStatusLabels
                    .get(ai.operationStatus.getId());
            // An empty or non-numeric fileSize shows as unknown.
            String size = TextUtil.formatFileSize(pi.fileSize, mUnkown);
            String extraLabel = extraInfo(appExtra, size,
                    statusLabel);
            holder.extra.setText(extraLabel);

            // onClick reads this tag back. One listener, the adapter, serves every row.
            DownloadInfo2 downloadInfo = DownloadInfo2.fromObject(ai);
            holder.dload.setTag(downloadInfo);
            holder.dload.setOnClickListener(this);
            // A tracked download state takes precedence over the installed-package check.
            if (DLApp.downloadStates.containsKey(pi.url)) {
                int status = DLApp.downloadStates.get(pi.url).intValue();
                holder.dload.setText(DownloadStatus.getDownState(
                        holder.dload.getContext(), status));
                holder.dload
                        .setBackgroundResource(DownloadStatus
                                .getBackgroundResId(status));
            } else if (InstalledPackages.packages.containsKey(pi.packageName)) {
                PackageInfo installed = InstalledPackages.packages.get(pi.packageName);
                try {
                    // Example: installed 5 and offered "7" shows update, while offered "5" shows
                    // start. A non-numeric value such as "abc" throws and falls back to the
                    // download label.
                    if (installed.versionCode < Integer
                            .valueOf(pi.versionCode)) {
                        holder.dload.setText(Html.fromHtml(holder.dload
                                .getContext().getString(R.string.game_detail_update)));
                        holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                    } else {
                        holder.dload.setText(Html.fromHtml(holder.dload
                                .getContext().getString(R.string.game_detail_start)));
                        holder.dload.setBackgroundResource(R.drawable.dcn_download_03);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    holder.dload.setText(Html.fromHtml(holder.dload
                            .getContext().getString(R.string.game_detail_download)));
                    holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
                }
            } else {
                holder.dload.setText(Html.fromHtml(holder.dload
                        .getContext().getString(R.string.game_detail_download)));
                holder.dload.setBackgroundResource(R.drawable.dcn_download_01);
            }
        } else {
            // Without package info only the type name is shown and the button is disabled, so no
            // click reaches onClick for this row.
            holder.extra.setText(appExtra);
            holder.dload.setText(Html.fromHtml(holder.dload.getContext().getString(R.string.game_detail_download)));
            holder.dload.setEnabled(false);
            holder.dload.setBackgroundResource(R.drawable.dcn_download_p);
        }
        // Setting the url on a recycled NetworkImageView replaces the image request of the earlier
        // item.
        holder.icon.setImageUrl(ai.hdIcon, DLApp.imageLoader);
    }

    @Override
    public void onClick(final View v) {
        DownloadInfo2 info = (DownloadInfo2) v.getTag();
        // addTask reports whether a task was started. Nothing else happens when it returns false.
        boolean started = DownloadManager.getInstance().addTask(info);
        if (started) {
            // tip user download started
            ((FActBase) mContext).tipsDownload();
            // The fly animation plays only for a fresh download: the url is not yet tracked and
            // the package is not installed.
            if (!DLApp.downloadStates.containsKey(info.url)
                    && !InstalledPackages.packages.containsKey(info.packageName)) {
                View parent = (View) v.getParent();
                if (parent != null) {
                    // The icon is looked up among the descendants of the button's parent view.
                    View icon = parent.findViewById(R.id.im_app_icon);
                    FlowIcon.flyIcon((FActBase) icon.getContext(), icon);
                }
            }
        }
    }

}
