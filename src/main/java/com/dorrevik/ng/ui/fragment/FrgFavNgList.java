/*
 * Shows the user's favorite apps in a grid, read through a CursorLoader from DataProvider.favUri,
 * and offers actions on each item: speed up, download, update, details and notification settings.
 * onLoadFinished shows the grid only when ApiDispatcher.oauthTokens holds a non-empty access
 * token, and shows a login prompt otherwise. A successful login result asks the server for the
 * favorites again. A long press toggles the adapter's removal mode, in which item taps and item
 * buttons offer to delete a favorite. Back, a loader reset and an empty result turn the mode off
 * again. Tapping an item outside that mode opens a popup whose action views carry their data as
 * keyed view tags, and onClick reads those tags back.
 */
package com.dorrevik.ng.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadInfo;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.fragact.FActLogin;
import com.dorrevik.ng.ui.fragact.GameNotifiSettings;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;
import com.dorrevik.ng.ui.widget.FlowIcon;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.NetworkUtil;
import com.dorrevik.ng.util.PackageHelper;

/**
 * 收藏列表页
 */
public class FrgFavNgList extends FrgBase implements LoaderManager.LoaderCallbacks<Cursor>,
        OnClickListener, OnItemClickListener, OnItemLongClickListener {
    /**
     * Keys for setTag(int, Object) and getTag(int); a writer and its reader must use the same
     * constant.
     */
    private static final int TAG_DOWNLOAD_URL = 33554432;
    private static final int TAG_APP_ICO = 33554433;
    private static final int TAG_APP_NAME = 33554434;
    private static final int TAG_PACKAGE_NAME = 33554436;
    private static final int TAG_CHANNEL_ID = 33554437;
    private static final int TAG_LOCAL_PACKAGE_NAME = 33554438;
    /**
     * Besides binding rows, the adapter holds the removal-mode flag that several callbacks check
     * and toggle.
     */
    private FavNgAdapter mAdapter;
    private GridView mFavContent;
    private TextView mEmptyView;
    private Context mContext;
    private RequestLoading mRequestLoading;
    private PopupWindow mPopupWindow;
    private View mLoginLayout;
    private View mDelFavTip;
    /**
     * The item view the latest popup was anchored to; onClick uses its icon as the start of the
     * fly animation after a download is queued.
     */
    private View anchorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = inflater.getContext();
        View layout = inflater.inflate(R.layout.frg_my_fav_list, container, false);
        mEmptyView = (TextView) layout.findViewById(android.R.id.empty);
        mEmptyView.setText(R.string.tips_no_fav_data);
        mFavContent = (GridView) layout.findViewById(R.id.gv_fav_list);
        mFavContent.setOnItemClickListener(this);
        mFavContent.setOnItemLongClickListener(this);
        mFavContent.setEmptyView(mEmptyView);
        mRequestLoading = (RequestLoading) layout.findViewById(R.id.loading_container);
        mDelFavTip = layout.findViewById(R.id.del_fav_tip);
        mLoginLayout = layout.findViewById(R.id.login_layout);
        layout.findViewById(android.R.id.button1).setOnClickListener(this);

        // Only the loading indicator shows until onLoadFinished decides between the grid and the
        // login prompt.
        mFavContent.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mDelFavTip.setVisibility(View.GONE);
        mLoginLayout.setVisibility(View.GONE);
        mRequestLoading.setLoading(true);
        mRequestLoading.setVisibility(View.VISIBLE);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new FavNgAdapter(mContext, null, 0);
        mFavContent.setAdapter(mAdapter);
        mFavContent.setEmptyView(mEmptyView);
        // Loader id 0 with this fragment as the callbacks; the adapter must exist first because
        // onLoadFinished swaps cursors into it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The toggle is only called while the mode is on; this turns it off.
        if (mAdapter != null && mAdapter.getUninstallState()) {
            mAdapter.toggleUninstallState();
        }
    }

    @Override
    public boolean back() {
        // Returning true consumes the back press so that it only leaves removal mode.
        if (mAdapter != null && mAdapter.getUninstallState()) {
            mAdapter.toggleUninstallState();
            return true;
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            // Each long press flips the mode, so a second long press leaves it; returning true
            // stops a normal click from firing as well.
            mAdapter.toggleUninstallState();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id == -1L) {
            return;
        }
        Cursor favCursor = (Cursor) mAdapter.getItem(position);
        // getItem gives the adapter's cursor, which is moved to the position again before the
        // columns are read.
        if (favCursor != null && favCursor.moveToPosition(position)) {
            String appId = favCursor.getString(favCursor.getColumnIndexOrThrow("id"));
            String appName = favCursor.getString(favCursor.getColumnIndexOrThrow("name"));
            String appUrl = favCursor.getString(favCursor.getColumnIndexOrThrow("url"));
            String appPkg = favCursor.getString(favCursor.getColumnIndexOrThrow("pkg"));
            String appIcon = favCursor.getString(favCursor.getColumnIndexOrThrow("icon"));
            int versionCode = favCursor.getInt(favCursor
                    .getColumnIndexOrThrow("versionCode"));// app版本号
            if (mAdapter != null && mAdapter.getUninstallState()) {
                if(!NetworkUtil.isNetworkAvailable(getActivity())){
                    DLApp.showToastRes(R.string.response_error_1);
                    return;
                }
                // The id column is parsed as an int channel id, and a network check comes before
                // the delete dialog.
                showDelFavDialog(mContext, Integer.parseInt(appId));
            } else {
                showPopupWindow(view, appId, appName, appUrl, appIcon, appPkg, versionCode);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                // Request code 1 is the one onActivityResult checks for a finished login.
                startActivityForResult(FActLogin.createIntent(), 1);
                break;
            case R.id.tv_speed_up:
                // 加速、下载
                String localPackageName = (String) v.getTag(TAG_LOCAL_PACKAGE_NAME);
                // initSpeedUpView sets this tag only for an installed package, so its presence
                // chooses speed-up and launch over download.
                if (!TextUtils.isEmpty(localPackageName)) {
                    /** 加速 */
                    PackageHelper.getInstance(mContext).speedUp(localPackageName);
                    DownloadManager.getInstance().launchApp(localPackageName);
                } else {
                    /** 下载 */
                    String downURL = (String) v.getTag(TAG_DOWNLOAD_URL);
                    String downPackageName = (String) v.getTag(TAG_PACKAGE_NAME);
                    String appName = (String) v.getTag(TAG_APP_NAME);
                    String appIcon = (String) v.getTag(TAG_APP_ICO);
                    if (!TextUtils.isEmpty(downURL)) {
                        boolean ok = DownloadManager.getInstance().addTask(downURL, appIcon, appName, downPackageName);
                        if (ok) {
                            ((FActBase) mContext).tipsDownload();
                            // 播放动画
                            if (!DLApp.downloadStates.containsKey(downURL)
                                    && !InstalledPackages.packages.containsKey(downPackageName) && null != anchorView) {
                                View logo = anchorView.findViewById(R.id.iv_app_icon);
                                FlowIcon.flyIcon((FActBase) v.getContext(), logo);
                            }
                        }
                    } else {
                        // 下载链接无效
                        DLApp.showToastRes(R.string.tips_no_download);
                    }
                }
                dismissPopupWindow();
                break;
            case R.id.tv_details:
                // The untagged-key tag holds the channel id string that initDetailView set.
                int channelId = Integer.parseInt((String) v.getTag());
                mContext.startActivity(FActAppDetail.getIntent(channelId));
                dismissPopupWindow();
                break;
            case R.id.tv_update:
                // These tags are set only when initUpdateView found an upgrade; otherwise the view
                // has no listener and this case is not reached.
                String downURL = (String) v.getTag(TAG_DOWNLOAD_URL);
                String downPackageName = (String) v.getTag(TAG_PACKAGE_NAME);
                String appName = (String) v.getTag(TAG_APP_NAME);
                String appIcon = (String) v.getTag(TAG_APP_ICO);
                DownloadManager.getInstance().addTask(downURL, appIcon, appName, downPackageName);
                dismissPopupWindow();
                break;
            case R.id.tv_secretary:
                // 游戏小秘书
                String gameId = (String) v.getTag(TAG_CHANNEL_ID);
                String gameName = (String) v.getTag(TAG_APP_NAME);
                GameNotifiSettings.launchNotifySettings(mContext, gameName, Integer.parseInt(gameId));
                dismissPopupWindow();
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every favorite row with no filter, sorted ascending by the "initial" column.
        return new CursorLoader(mContext, DataProvider.favUri, null, null, null, "initial ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Without a token, the cursor is not handed to the adapter and the login prompt shows
        // instead.
        if (null != ApiDispatcher.oauthTokens && !TextUtils.isEmpty(ApiDispatcher.oauthTokens.access_token)) {
            mAdapter.swapCursor(cursor);
            mFavContent.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(View.GONE);
            mRequestLoading.setVisibility(View.GONE);
            // The tip appears once: the flag defaults to true until the delayed runnable stores
            // false, about 3000 ms after the tip first shows.
            boolean tipState = CacheTimeUtil.getBoolean("DEL_FAV_TIP_KEY", true);
            if (null != cursor && cursor.getCount() > 0 && tipState) {
                mDelFavTip.setVisibility(View.VISIBLE);
                // 三秒后消失
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDelFavTip.setVisibility(View.GONE);
                        CacheTimeUtil.putBoolean("DEL_FAV_TIP_KEY", false);
                    }
                }, 3000);
            }
            // An empty list drops removal mode, so the mode does not stay on with nothing to
            // remove.
            if ((cursor == null || cursor.getCount() == 0) && mAdapter != null && mAdapter.getUninstallState()) {
                mAdapter.toggleUninstallState();
            }
        } else {
            // 弹出登陆提示
            mFavContent.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mDelFavTip.setVisibility(View.GONE);
            mLoginLayout.setVisibility(View.VISIBLE);
            mRequestLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login the views return to the loading state used at creation, and
        // favorites are requested with apiManager passed as both callbacks.
        if (1 == requestCode && resultCode == Activity.RESULT_OK) {
            mFavContent.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mDelFavTip.setVisibility(View.GONE);
            mLoginLayout.setVisibility(View.GONE);
            mRequestLoading.setLoading(true);
            mRequestLoading.setVisibility(View.VISIBLE);
            ApiService.requestManager.getFavorites(ApiService.apiManager, ApiService.apiManager, new int[] {});
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's reference to the cursor that is being reset.
        mAdapter.swapCursor(null);
        if (mAdapter != null && mAdapter.getUninstallState()) {
            mAdapter.toggleUninstallState();
        }
    }

    /**
     * channelId is final so the anonymous listener can use it; the delete request is sent only
     * from OK, and cancel just closes the dialog.
     */
    private void showDelFavDialog(Context context, final int channelId) {
        CustomAlertDialog builder = new CustomAlertDialog(context);
        builder.setTitle(R.string.del_fav_guide_title);
        builder.setMessage(R.string.gamemng_del_fav_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ApiService.requestManager.deleteFavorite(channelId, ApiService.apiManager, ApiService.apiManager, new int[] {});
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * 点击应用后弹出的气泡窗口
     */
    private void showPopupWindow(View anchor, String channelid, String appName, String downloadUrl, String iconUrl,
            String packageName, int versionCode) {
        // A fresh layout is inflated for each tap; each init call fills in one action view, and
        // the window is created last, once the contents are set.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.expand_popup_window, null);
        initSpeedUpView(layout, downloadUrl, appName, iconUrl, packageName);
        initDetailView(layout, channelid);
        initUpdateView(layout, downloadUrl, packageName, versionCode, iconUrl, appName);
        initSecretaryView(layout, channelid, appName);
        createPopupWindow(anchor, layout);
    }

    private void initSpeedUpView(View layout, String downloadUrl, String appName, String appIcon, String packageName) {
        TextView speedUpTV = (TextView) layout.findViewById(R.id.tv_speed_up);
        speedUpTV.setOnClickListener(this);
        String tips;
        Drawable speedImg;
        if (null != InstalledPackages.packages && InstalledPackages.packages.containsKey(packageName)) {// 已安装
            speedUpTV.setTag(TAG_LOCAL_PACKAGE_NAME, packageName);
            speedImg = mContext.getResources().getDrawable(R.drawable.icon_operate_speed_up);
            tips = getString(R.string.gamemng_speed_up);
        } else { // 未安装//需要下载
            speedUpTV.setTag(TAG_DOWNLOAD_URL, downloadUrl);
            speedUpTV.setTag(TAG_APP_NAME, appName);
            speedUpTV.setTag(TAG_APP_ICO, appIcon);
            speedUpTV.setTag(TAG_PACKAGE_NAME, packageName);
            speedImg = mContext.getResources().getDrawable(R.drawable.icon_operate_download);
            // While the URL has a download state, the label shows that state's text instead of the
            // plain download text.
            if (!TextUtils.isEmpty(downloadUrl) && DLApp.downloadStates.containsKey(downloadUrl)) {
                int downStatus = DLApp.downloadStates.get(downloadUrl);
                tips = DownloadInfo.DownloadStatus.getDownStateText(mContext, downStatus);
            } else {
                tips = getString(R.string.gamemng_download);
            }
        }
        // setCompoundDrawables uses the drawable's bounds, so they are set first to the minimum
        // size; the icon goes above the text.
        speedImg.setBounds(0, 0, speedImg.getMinimumWidth(), speedImg.getMinimumHeight());
        speedUpTV.setCompoundDrawables(null, speedImg, null, null);
        speedUpTV.setText(tips);
    }

    /**
     * The update action is offered only when InstalledPackages.hasUpgrade is true for this package
     * and version code.
     */
    private void initUpdateView(View layout, String downURL, String appPkg, int currentVC, String appIcon, String appName) {
        TextView updateTV = (TextView) layout.findViewById(R.id.tv_update);
        Drawable updateImg;
        String tips;
        if (InstalledPackages.hasUpgrade(appPkg, currentVC)) {
            updateTV.setTag(TAG_DOWNLOAD_URL, downURL);
            updateTV.setTag(TAG_APP_NAME, appName);
            updateTV.setTag(TAG_APP_ICO, appIcon);
            updateTV.setTag(TAG_PACKAGE_NAME, appPkg);
            if (DLApp.downloadStates.containsKey(downURL)) {// 是否有在下载
                int downStatus = DLApp.downloadStates.get(downURL);
                tips = DownloadInfo.DownloadStatus.getDownStateText(mContext, downStatus);
                // A finished download (LOADED) shows the install icon, and every other state shows
                // the update icon.
                if (DownloadInfo.DownloadStatus.valueof(downStatus) == DownloadInfo.DownloadStatus.LOADED) {
                    updateImg = mContext.getResources().getDrawable(R.drawable.icon_operate_install);
                } else {
                    updateImg = mContext.getResources().getDrawable(R.drawable.icon_operate_update);
                }
            } else { // 没有下载过
                updateImg = mContext.getResources().getDrawable(R.drawable.icon_operate_update);
                tips = getString(R.string.gamemng_update);
            }
            updateTV.setOnClickListener(this);
            updateImg.setBounds(0, 0, updateImg.getMinimumWidth(), updateImg.getMinimumHeight());
            updateTV.setCompoundDrawables(null, updateImg, null, null);
            updateTV.setText(tips);
            updateTV.setVisibility(View.VISIBLE);
        } else {
            updateTV.setOnClickListener(null);
            // INVISIBLE rather than GONE keeps the view's space, so the popup layout keeps its
            // shape.
            updateTV.setVisibility(View.INVISIBLE);
        }
    }

    private void initDetailView(View layout, String channelid) {
        TextView detailsTV = (TextView) layout.findViewById(R.id.tv_details);
        detailsTV.setTag(channelid);
        detailsTV.setOnClickListener(this);
    }

    /** 游戏秘书 菜单 */
    private void initSecretaryView(View layout, String channelid, String appName) {
        TextView secretaryTV = (TextView) layout.findViewById(R.id.tv_secretary);
        secretaryTV.setTag(TAG_CHANNEL_ID, channelid);
        secretaryTV.setTag(TAG_APP_NAME, appName);
        secretaryTV.setOnClickListener(this);
    }

    /** 创建一个气泡 */
    private void createPopupWindow(View anchor, View layout) {
        // popwind处理
        int[] locationArray = new int[2];
        anchor.getLocationOnScreen(locationArray);
        int left = locationArray[0];
        int top = locationArray[1];
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // The anchor's top is compared with half the display height: on a 1920-pixel display an
        // item at y=600 gets a popup below it, and one at y=1200 gets a popup above it.
        if (top < height / 2) {
            layout.setBackgroundResource(R.drawable.ic_expand_dropdown_bg);
        } else {
            layout.setBackgroundResource(R.drawable.manage_ic_expand_bg);
        }
        mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus, outside touch and a non-null background together let a touch outside the popup
        // dismiss it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (top < height / 2) {
            // The negative y offset lifts the popup by half the anchor height; for a 200-pixel
            // item, the popup's top sits 100 pixels below the item's top.
            mPopupWindow.showAsDropDown(anchor, 0, -anchor.getHeight() / 2);
        } else {
            // The popup's bottom comes to the anchor's middle, as the drop-down's top does.
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // For example, with top=1200, an anchor height of 200 and a measured popup height of
            // 300, y = 1200 + 100 - 300 = 1000.
            mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, left,
                    top + anchor.getHeight() / 2 - layout.getMeasuredHeight());
        }
        // Stored for the fly animation in onClick.
        this.anchorView = anchor;
    }

    /** 关闭气泡 */
    private void dismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            // Clearing the reference makes later calls do nothing until a new popup is shown.
            mPopupWindow = null;
        }
    }

    public class FavNgAdapter extends CursorAdapter implements OnClickListener {
        private LayoutInflater mInflater = null;
        /**
         * True while removal mode is on; bindView and onClick both branch on it.
         */
        private boolean isDelngShown = false; // 卸载按钮状态

        public FavNgAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
        }

        public void toggleUninstallState() {
            // Callers check getUninstallState before calling it to turn the mode off.
            isDelngShown = !isDelngShown;
            // notifyDataSetChanged rebinds every visible item so that its button switches icon for
            // the new mode.
            notifyDataSetChanged();
        }

        public boolean getUninstallState() {
            return isDelngShown;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A cursor that is already closed is skipped rather than read.
            if (cursor.isClosed()) {
                return;
            }
            String appId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            String appName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            String packageName = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
            int versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("versionCode"));// app版本号
            String downURL = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            NetworkImageView iconIV = (NetworkImageView) view.findViewById(R.id.iv_app_icon);
            iconIV.setImageUrl(iconUrl, DLApp.imageLoader);
            TextView nameTV = (TextView) view.findViewById(R.id.tv_app_name);
            nameTV.setText(appName);
            ImageView operateBtn = (ImageView) view.findViewById(R.id.ib_operate);
            operateBtn.setTag(TAG_CHANNEL_ID, appId);
            operateBtn.setTag(TAG_APP_ICO, iconUrl);
            operateBtn.setTag(TAG_PACKAGE_NAME, packageName);
            operateBtn.setTag(TAG_DOWNLOAD_URL, downURL);
            operateBtn.setTag(TAG_APP_NAME, appName);
            // The adapter itself, not the fragment, handles clicks on the item's operate button.
            operateBtn.setOnClickListener(this);
            final boolean hasUpgrade = InstalledPackages.hasUpgrade(packageName, versionCode);
            // In removal mode every item shows the removal icon; otherwise the button shows only
            // when an upgrade exists.
            if (isDelngShown) {
                operateBtn.setImageResource(R.drawable.game_manage_uninstall);
                operateBtn.setVisibility(View.VISIBLE);
            } else {
                if (hasUpgrade) {
                    operateBtn.setImageResource(R.drawable.game_manage_upgrade);
                    operateBtn.setVisibility(View.VISIBLE);
                } else {
                    operateBtn.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with a null parent, so the grid supplies the layout params.
            return mInflater.inflate(R.layout.ng_grid_item, null);
        }

        @Override
        public void onClick(View v) { // 状态响应不同
            switch (v.getId()) {
                case R.id.ib_operate:
                    // In removal mode the button goes through the same network check and confirm
                    // dialog as an item tap.
                    if (isDelngShown) {// 取消收藏
                        String channelId = (String) v.getTag(TAG_CHANNEL_ID);
                        if (!NetworkUtil.isNetworkAvailable(mContext)) {
                            DLApp.showToastRes(R.string.response_error_1);
                            return;
                        }
                        showDelFavDialog(mContext, Integer.parseInt(channelId));
                    } else { // 下载或更新
                        String downUrl = (String) v.getTag(TAG_DOWNLOAD_URL);
                        String iconUrl = (String) v.getTag(TAG_APP_ICO);
                        String appName = (String) v.getTag(TAG_APP_NAME);
                        String packageName = (String) v.getTag(TAG_PACKAGE_NAME);
                        // Outside removal mode the button is visible only when an upgrade exists,
                        // so this queues the download for that upgrade; the result of addTask is
                        // not checked.
                        DownloadManager.getInstance().addTask(downUrl, iconUrl, appName, packageName);
                    }
                    break;
            }
        }
    }
}
