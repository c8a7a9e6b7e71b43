/*
 * Shows the games stored at DataProvider.installUri in a grid, or a list of recommended games from
 * ApiDispatcher.hostGames when the cursor is empty. A CursorLoader feeds InstalledNgAdapter, and
 * onLoadFinished decides which of the grid, the recommend list and the RequestLoading view is
 * visible. Tapping a grid cell opens a popup whose buttons carry their data in view tags and route
 * back through onClick. A long press toggles the adapter's uninstall mode, in which cell taps and
 * the per-cell button uninstall instead. Each API_GETGAMELIST_HOST notification calls initLoader
 * again, so the view choice is made again against the current hostGames.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.types.ForumSort;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.GameNotifiSettings;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.util.AppUninstaller;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.PackageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FrgInstallNgList extends FrgBase implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Observer {
    /**
     * Keys for View.setTag(int, Object), which rejects a key whose top byte is below 2. Here 1 <<
     * 25 is 0x02000000, top byte 2, so it passes, and the small offsets keep each key distinct.
     */
    private static final int TAG_LOCAL_PACKAGE_NAME = (1 << 25) + 6;
    private static final int TAG_CHANNEL_ID = (1 << 25) + 5;
    /** Keys of the download url, icon, name and package name, the same as FrgFavNgList's. */
    private static final int TAG_DOWNLOAD_URL = 1 << 25;
    private static final int TAG_APP_ICO = (1 << 25) + 1;
    private static final int TAG_APP_NAME = (1 << 25) + 2;
    private static final int TAG_PACKAGE_NAME = (1 << 25) + 4;
    /**
     * Cap on recommend rows shown before the footer's view-more button. Example: 25 host games
     * show 10 with the button, 7 show all 7 without it.
     */
    private static final int RECOMMEND_GAME_NUM = 10;

    private Context mContext;
    private InstalledNgAdapter mAdapter;
    private RecommendAdapter mRecommendAdapter;
    private GridView mInstalledContent;
    private ListView mRecommendContent;
    private View mDelNgTip;
    private View btnMore;
    /**
     * Holds the one open popup. createPopupWindow sets it and dismissPopupWindow clears it.
     */
    private PopupWindow mPopupWindow;
    private RequestLoading mRequestLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and cleared in onDestroy, so update() can run before any view exists.
        ApiService.apiManager.addObserver(ApiType.API_GETGAMELIST_HOST, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = inflater.getContext();
        View view = inflater.inflate(R.layout.frg_my_ng_list, container, false);
        mInstalledContent = (GridView) view.findViewById(R.id.gv_ng_list);
        mInstalledContent.setOnItemClickListener(this);
        mInstalledContent.setOnItemLongClickListener(this);

        // The footer holds the view-more button. The header takes list position 0, which is why
        // onItemClick reads the row id and not the position for this list.
        View header = inflater.inflate(R.layout.recommend_list_header, null);
        View footer = inflater.inflate(R.layout.recommend_list_footer, null);
        btnMore = footer.findViewById(R.id.tv_view_more);
        btnMore.setOnClickListener(this);
        mRecommendContent = (ListView) view.findViewById(R.id.lv_recommend_content);
        mRecommendContent.setOnItemClickListener(this);
        // Header and footer are added before refreshRecommendList sets the adapter; older ListView
        // versions require that order.
        mRecommendContent.addHeaderView(header);
        mRecommendContent.addFooterView(footer);
        mDelNgTip = view.findViewById(R.id.tv_del_ng_tip);
        mRequestLoading = (RequestLoading) view.findViewById(R.id.loading_container);
        // The retry action requests page 1 of the host list again. The answer comes back through
        // update().
        mRequestLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {

            @Override
            public void requst() {
                ApiService.requestManager
                        .getGameList(ForumSort.HOST, 1, ApiService.apiManager, ApiService.apiManager, true);
            }
        });
        // Only the loading view shows until the first onLoadFinished picks a content view.
        mRequestLoading.setLoading(true);
        mRequestLoading.setVisibility(View.VISIBLE);
        mInstalledContent.setVisibility(View.GONE);
        mRecommendContent.setVisibility(View.GONE);
        mDelNgTip.setVisibility(View.GONE);
        return view;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor; onLoadFinished swaps in the loaded one.
        mAdapter = new InstalledNgAdapter(mContext, null, 0);
        mInstalledContent.setAdapter(mAdapter);
        // Loader id 0 is the same id update() uses, so later calls reuse this loader rather than
        // creating a second one.
        getLoaderManager().initLoader(0, null, this);
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // The toggle is called only when uninstall mode is on, to switch it off.
        if (mAdapter != null && mAdapter.getUninstallState()) {
            mAdapter.toggleUninstallState();
        }
        DLApp.queryHandler.removeStateObserver(mRecommendAdapter);
        ApiService.apiManager.clearObservers(ApiType.API_GETGAMELIST_HOST);
    }

    @Override
    public boolean back() {
        boolean ret = false;
        // Returns true only when the back press was used to leave uninstall mode; otherwise the
        // caller handles back.
        if (mAdapter != null && mAdapter.getUninstallState()) {
            mAdapter.toggleUninstallState();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the grid registers this listener, so only grid cells toggle the mode, both on and
        // off.
        mAdapter.toggleUninstallState();
        return true;
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header and footer rows of the recommend list report INVALID_ROW_ID and are ignored here.
        if (id == AbsListView.INVALID_ROW_ID) {
            return;
        }
        switch (parent.getId()) {
            case R.id.gv_ng_list:
                // CursorAdapter.getItem returns the shared cursor moved to this row, so the reads
                // below and in showPopupWindow see this cell's values.
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                if (cursor != null && cursor.moveToPosition(position)) {
                    if (mAdapter != null && mAdapter.getUninstallState()) {
                        // get uninstall info
                        int appId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                        String localPackageName = cursor.getString(cursor
                                .getColumnIndexOrThrow("localPkg"));

                        AppUninstaller.uninstall(mContext, appId, localPackageName);
                    } else {
                        showPopupWindow(view, cursor);
                    }
                }
                break;
            case R.id.lv_recommend_content:
                // The row id is used as the adapter index, so it must line up with the data index
                // rather than with the list position, which the header shifts by one.
                AppInfo appInfo = (AppInfo) mRecommendAdapter.getItem((int) id);
                startActivity(FActAppDetail.getIntent(appInfo));
                break;
        }

    }


	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_speed_up:
                // initSpeedUpView tags this button with the row's localPkg value. An empty tag
                // skips both speed-up and launch, but the popup still closes.
                String packageName = (String) v.getTag();
                if (!TextUtils.isEmpty(packageName)) {
                    // accelerate apk
                    PackageHelper.getInstance(mContext).speedUp(packageName);
                    // run apk
                    DownloadManager.getInstance().launchApp(packageName);
                }
                dismissPopupWindow();
                break;
            case R.id.tv_details:
                // initDetailView tags this button with the id column as text, parsed here.
                int appId = Integer.parseInt((String) v.getTag());
                mContext.startActivity(FActAppDetail.getIntent(appId));
                dismissPopupWindow();
                break;
            case R.id.tv_update:
                // initUpdateView builds this info only when an update exists; otherwise the button
                // is INVISIBLE and receives no clicks.
                DownloadInfo2 info = (DownloadInfo2) v.getTag();
                DownloadManager.getInstance().addTask(info);
                dismissPopupWindow();
                break;
            case R.id.tv_secretary:
                // initSecretaryView stores the app id under this key as the channel id, and the
                // name under TAG_APP_NAME.
                int channelId = Integer.parseInt((String) v.getTag(TAG_CHANNEL_ID));
                String channelName = (String) v.getTag(TAG_APP_NAME);
                GameNotifiSettings.launchNotifySettings(mContext, channelName, channelId);
                dismissPopupWindow();
                break;
            case R.id.tv_view_more:
                // Replaces the capped list with every cached host game, and the button hides
                // because nothing is left to show.
                mRecommendAdapter.setData(ApiDispatcher.hostGames);
                btnMore.setVisibility(View.GONE);
                break;

        }

    }

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All columns of the install table, sorted by the initial column in ascending order.
        return new CursorLoader(mContext, DataProvider.installUri, null, null, null, "initial ASC");
    }

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped first, so the grid holds the new rows before it is made visible.
        mAdapter.swapCursor(data);
        if (data != null && data.getCount() > 0) {
            mInstalledContent.setVisibility(View.VISIBLE);
            mRecommendContent.setVisibility(View.GONE);
            mRequestLoading.showLoadState(true);
            mRequestLoading.setVisibility(View.GONE);
            // The delete tip shows only while the stored flag is true (the default). The runnable
            // hides it after 3 seconds and sets the flag to false, so it shows once. If the
            // runnable never runs, the flag stays true and the tip shows again.
            if (CacheTimeUtil.getBoolean("DEL_NG_TIP_KEY", true)) {
                mDelNgTip.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {

					@Override
                    public void run() {
                        mDelNgTip.setVisibility(View.GONE);
                        CacheTimeUtil.putBoolean("DEL_NG_TIP_KEY", false);
                    }
                }, 3000);
            }
        } else {
            // With no installed games, cached host games fill the recommend list; without them the
            // error state with its retry is shown. In both cases uninstall mode is switched off,
            // since there is nothing left to uninstall.
            if (ApiDispatcher.hostGames != null && ApiDispatcher.hostGames.length > 0) {
                refreshRecommendList(ApiDispatcher.hostGames);
                mInstalledContent.setVisibility(View.GONE);
                mRecommendContent.setVisibility(View.VISIBLE);
                mRequestLoading.showLoadState(true);
                mRequestLoading.setVisibility(View.GONE);
                mDelNgTip.setVisibility(View.GONE);
                if (mAdapter != null && mAdapter.getUninstallState()) {
                    mAdapter.toggleUninstallState();
                }
            } else {
                mInstalledContent.setVisibility(View.GONE);
                mRecommendContent.setVisibility(View.GONE);
                mRequestLoading.showLoadState(false);
                mRequestLoading.setVisibility(View.VISIBLE);
                mDelNgTip.setVisibility(View.GONE);
                if (mAdapter != null && mAdapter.getUninstallState()) {
                    mAdapter.toggleUninstallState();
                }
            }
        }
    }

	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
        // Uninstall mode is switched off along with the data so a later cursor starts in normal
        // mode.
        if (mAdapter != null && mAdapter.getUninstallState()) {
            mAdapter.toggleUninstallState();
        }
    }

    private void showPopupWindow(View anchor, Cursor cursor) {
        // The cursor was already moved to the tapped row in onItemClick. These values go into view
        // tags, so the popup's clicks do not depend on the cursor afterwards.
        String localPackageName = cursor.getString(cursor.getColumnIndexOrThrow("localPkg"));
        String appId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        String downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        String packageName = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
        String fileSize = cursor.getString(cursor.getColumnIndexOrThrow("fileSize"));
        String versionName = cursor.getString(cursor.getColumnIndexOrThrow("versionName"));
        int versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("versionCode"));

        View view = LayoutInflater.from(mContext).inflate(R.layout.expand_popup_window, null);
        initSpeedUpView(view, localPackageName);
        initDetailView(view, appId);
        initUpdateView(view, name, downloadUrl, iconUrl, localPackageName, packageName, fileSize, versionCode,
                versionName);
        initSecretaryView(view, appId, name);
        createPopupWindow(anchor, view);
    }

    private void initSpeedUpView(View container, String packageName) {
        TextView speedUp = (TextView) container.findViewById(R.id.tv_speed_up);
        speedUp.setTag(packageName);
        speedUp.setOnClickListener(this);
    }

    private void initDetailView(View container, String AppId) {
        TextView details = (TextView) container.findViewById(R.id.tv_details);
        details.setTag(AppId);
        details.setOnClickListener(this);
    }

    private void initUpdateView(View container, String title, String url, String iconUrl, String localPackageName,
            String packageName, String filesize, int versionCode, String versionName) {
        TextView tvUpdate = (TextView) container.findViewById(R.id.tv_update);
        // The result decides both whether the button shows and whether a DownloadInfo2 is built
        // for it.
        boolean hasUpdate = InstalledPackages.hasUpgrade(packageName, versionCode);
        String text = null;
        Drawable dwUpdate = null;
        DownloadInfo2 info = null;
        if (hasUpdate) {
            info = new DownloadInfo2(url);
            info.iconUrl = iconUrl;
            info.packageName = packageName;
            info.fileSize = filesize;
            try {
                info.versionCode = Integer.valueOf(versionCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                info.versionCode = -1;
            }
            info.versionName = versionName;
            info.name = title;
            // downloadStates is keyed by download url. A known state shows its text, and the
            // LOADED state swaps in the install icon.
            if (DLApp.downloadStates.containsKey(url)) {
                int nState = DLApp.downloadStates.get(url);
                text = DownloadStatus.getDownStateText(mContext, nState);
                if (DownloadStatus.valueof(nState) == DownloadStatus.LOADED) {
                    dwUpdate = mContext.getResources().getDrawable(R.drawable.icon_operate_install);
                } else {
                    dwUpdate = mContext.getResources().getDrawable(R.drawable.icon_operate_update);
                }
            } else {
                text = mContext.getString(R.string.gamemng_update);
                dwUpdate = mContext.getResources().getDrawable(R.drawable.icon_operate_update);
            }
        } else {
            text = mContext.getString(R.string.gamemng_update);
            dwUpdate = mContext.getResources().getDrawable(R.drawable.icon_operate_update);
        }

        // setCompoundDrawables uses the drawable's bounds as they are, so they must be set first
        // or the icon may not appear.
        dwUpdate.setBounds(0, 0, dwUpdate.getMinimumWidth(), dwUpdate.getMinimumHeight());
        tvUpdate.setCompoundDrawables(null, dwUpdate, null, null);
        tvUpdate.setText(text);
        // The tag is null when there is no update, which matches the INVISIBLE button below.
        tvUpdate.setTag(info);
        tvUpdate.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space, so the popup's layout does not
        // shift.
        tvUpdate.setVisibility(hasUpdate ? View.VISIBLE : View.INVISIBLE);
    }

    private void initSecretaryView(View container,String channelId, String channelName) {
        TextView secretary = (TextView) container.findViewById(R.id.tv_secretary);
        // The value stored as the channel id is the app id from the cursor, read back in onClick
        // for the notify settings.
        secretary.setTag(TAG_CHANNEL_ID, channelId);
        secretary.setTag(TAG_APP_NAME, channelName);
        secretary.setOnClickListener(this);
    }

    private void createPopupWindow(View anchor, View view) {
        int[] location = new int[2];
        // Screen coordinates, matched against the display height below and passed to
        // showAtLocation.
        anchor.getLocationOnScreen(location);
        final int x = location[0];
        final int y = location[1];
        // Example: on a 1920 px display the split is at 960. An anchor at y = 1200 with height 200
        // and a popup 150 high gets the popup's top-left at (x, 1150).
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // upper half of the screen: drop down below the anchor, otherwise show above it
        if (y < height / 2) {
            view.setBackgroundResource(R.drawable.ic_expand_dropdown_bg);
        } else {
            view.setBackgroundResource(R.drawable.manage_ic_expand_bg);
        }
        // Focusable, outside-touchable and given a background, so a touch outside or the back key
        // closes it; older platform versions need a background for that.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (y < height / 2) {
            // The negative y offset lifts the popup by half the anchor's height, so its top lines
            // up with the anchor's middle. Example: a 200 px anchor gives an offset of -100.
            mPopupWindow.showAsDropDown(anchor, 0, -anchor.getHeight() / 2);
        } else {
            // The popup's bottom comes to the anchor's middle, as the drop-down's top does.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x,
                    y + anchor.getHeight() / 2 - view.getMeasuredHeight());
        }
    }

    private void dismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            // Clearing the field makes a later dismiss a no-op.
            mPopupWindow = null;
        }
    }

    private void refreshRecommendList(AppInfo[] infos) {
        List<AppInfo> infoList = new ArrayList<AppInfo>();
        int recommendSize = Math.min(infos.length, RECOMMEND_GAME_NUM);
        for (int i = 0; i < recommendSize; i++) {
            infoList.add(infos[i]);
        }
        // An existing adapter is refilled and scrolled to the top instead of being replaced. This
        // keeps the one instance that onDestroy removes as a state observer.
        if (mRecommendAdapter != null) {
            mRecommendAdapter.setData(infoList);
            mRecommendContent.setSelection(0);
        } else {
            mRecommendAdapter = new RecommendAdapter(mContext, infoList);
            mRecommendContent.setAdapter(mRecommendAdapter);
        }
        if (infos.length > RECOMMEND_GAME_NUM) {
            btnMore.setVisibility(View.VISIBLE);
        } else {
            btnMore.setVisibility(View.GONE);
        }
    }

    /**
     * Recommend rows drawn by AppAdapter with a transparent background. setData clears the rows
     * and then appends the new ones.
     */
    private class RecommendAdapter extends AppAdapter {

        public RecommendAdapter(Context context, List<AppInfo> apps) {
            super(context, apps);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = super.getView(i, view, viewGroup);
            convertView.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }

        public void setData(AppInfo[] apps) {
            getData().clear();
            append(apps);
        }

        public void setData(List<AppInfo> apps) {
            getData().clear();
            append(apps);
        }
    }

    /**
     * Grid adapter whose uninstall flag decides both the icon each cell shows and what its operate
     * button does.
     */
    class InstalledNgAdapter extends CursorAdapter implements View.OnClickListener {

		private LayoutInflater mInflater;
        /**
         * Toggled by a long press, back, or an empty or reset load; read by the fragment and by
         * onClick below.
         */
        private boolean hasInUinstallState = false;

        public InstalledNgAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
        }

		@Override
        public void bindView(View view, Context context, Cursor cursor) {
            String localPackageName = cursor.getString(cursor.getColumnIndexOrThrow("localPkg"));
            String appId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            String downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            String packageName = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
            int versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("versionCode"));

            NetworkImageView ivIcon = (NetworkImageView) view.findViewById(R.id.iv_app_icon);
            ivIcon.setImageUrl(iconUrl, DLApp.imageLoader);
            TextView tvName = (TextView) view.findViewById(R.id.tv_app_name);
            tvName.setText(name);
            ImageView ivOperate = (ImageView) view.findViewById(R.id.ib_operate);
            // The row's values are stored on the button under fixed keys, so onClick can act
            // without the cursor, which moves on as cells are rebound.
            ivOperate.setTag(TAG_CHANNEL_ID, appId);
            ivOperate.setTag(TAG_LOCAL_PACKAGE_NAME, localPackageName);
            ivOperate.setTag(TAG_APP_ICO, iconUrl);
            ivOperate.setTag(TAG_PACKAGE_NAME, packageName);
            ivOperate.setTag(TAG_DOWNLOAD_URL, downloadUrl);
            ivOperate.setTag(TAG_APP_NAME, name);
            ivOperate.setOnClickListener(this);

            boolean hasUpdate = InstalledPackages.hasUpgrade(packageName, versionCode);
            // Uninstall mode comes before the update icon. With neither, the button is INVISIBLE
            // and so cannot be tapped.
            if (hasInUinstallState) {
                ivOperate.setImageResource(R.drawable.game_manage_uninstall);
                ivOperate.setVisibility(View.VISIBLE);
            } else if (hasUpdate) {
                ivOperate.setImageResource(R.drawable.game_manage_upgrade);
                ivOperate.setVisibility(View.VISIBLE);
            } else {
                ivOperate.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Inflated with no parent, so the grid supplies the layout params.
            return mInflater.inflate(R.layout.ng_grid_item, null);
        }

        public void toggleUninstallState() {
            hasInUinstallState = !hasInUinstallState;
            // Rebinds the visible cells so each operate icon switches at once.
            notifyDataSetChanged();
        }

        public boolean getUninstallState() {
            return hasInUinstallState;
        }

		@Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_operate:
                    // The same flag that picked the icon in bindView picks the action: uninstall,
                    // or queue a download with the tagged values.
                    if (hasInUinstallState) {
                        int appId = Integer.parseInt((String) v.getTag(TAG_CHANNEL_ID));
                        String localPackageName = (String) v.getTag(TAG_LOCAL_PACKAGE_NAME);
                        AppUninstaller.uninstall(mContext, appId, localPackageName);
                    } else {
                        String url = (String) v.getTag(TAG_DOWNLOAD_URL);
                        String icon = (String) v.getTag(TAG_APP_ICO);
                        String name = (String) v.getTag(TAG_APP_NAME);
                        String packageName = (String) v.getTag(TAG_PACKAGE_NAME);
                        DownloadManager.getInstance().addTask(url, icon, name, packageName);
                    }
                    break;
            }
        }

    }

	@Override
    public void update(Observable observable, Object data) {
        // Calls initLoader with the existing id, which hands the current cursor back to
        // onLoadFinished so the view choice uses the fresh host list.
        getLoaderManager().initLoader(0, null, this);
    }

}
