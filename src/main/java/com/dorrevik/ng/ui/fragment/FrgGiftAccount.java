/*
 * Shows a pull-to-refresh list of sale settings from API_GETSALESETTINGLIST and lets the user grab
 * one through API_GRAB. Each row shows how much stock is left as a percentage. The fragment
 * observes the API dispatcher, so list data and grab results both come back through update(),
 * which fills the adapter or finishes the grab animation. A grab button click first checks login
 * and phone binding. It then opens GiftAnimDialog, whose start callback sends the grab request
 * tagged 102. update() stores the result in resAccount, and the dialog's stop callback reads it to
 * pick a toast. resAccount, mSaleSettingInfo and mGiftAnimDialog are shared between the adapter's
 * click handler, update() and the dialog callbacks.
 */
package com.dorrevik.ng.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResAccount;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.bo.SaleSettingInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.fragact.FActGiftAccountDetails;
import com.dorrevik.ng.ui.widget.BindPhoneDialog;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;
import com.dorrevik.ng.ui.widget.GiftAnimDialog;
import com.dorrevik.ng.ui.widget.GiftProgressBar;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.AppUninstaller;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 礼包账号兑换主页 <br>
 * API_GETSALESETTINGLIST <br>
 */
public class FrgGiftAccount extends FrgBase implements AdapterView.OnItemClickListener, XListView.LoadListener, Observer {
    /**
     * Also used as the key for the last-refresh time: formatLastTime reads under it and
     * CacheTimeUtil.saveTime writes under it.
     */
    public static final String TAG = "FrgGiftAccount";

    /**
     * Captured in onActivityCreated and used as the context for the grab animation dialog and for
     * handling a grabbed gift.
     */
    private Activity mParentAct;

    private XListView lvContent;

    private View ivEmpty;

    private RequestLoading mRequestLoading;

    private LayoutInflater mInflater;

    private GiftAdapter mAdapter;

    private TipsAlertDialog mTipsAlertDialog;

    private GiftAnimDialog mGiftAnimDialog;

    private BindPhoneDialog mBindAlertDialog;

    /**
     * Set from each API_GRAB response in update() and read by the dialog's stop callback, which
     * clears it after handling. A null value at stop time is treated as a failed grab.
     */
    private ResAccount resAccount;

    /**
     * The item whose grab button was clicked, taken from the button tag; the dialog's start
     * callback sends its id.
     */
    private SaleSettingInfo mSaleSettingInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiDispatcher apiDispatcher = ApiService.apiManager;
        apiDispatcher.addObserver(ApiType.API_GETSALESETTINGLIST, this);
        // Sub id 102 matches the id passed to grabGift, so grab results for this screen arrive in
        // update(); onDestroy removes both registrations.
        apiDispatcher.addSubObserver(ApiType.API_GRAB, 102, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each dialog is dismissed and nulled on pause only if it is showing; the show helpers
        // recreate a nulled dialog on demand.
        if ((mTipsAlertDialog != null) && (mTipsAlertDialog.isShowing())) {
            mTipsAlertDialog.dismiss();
            mTipsAlertDialog = null;
        }
        if ((mGiftAnimDialog != null) && (mGiftAnimDialog.isShowing())) {
            mGiftAnimDialog.dismiss();
            mGiftAnimDialog = null;
        }
        if ((mBindAlertDialog != null) && (mBindAlertDialog.isShowing())) {
            mBindAlertDialog.dismiss();
            mBindAlertDialog = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApiDispatcher.clearObservers(ApiType.API_GETSALESETTINGLIST);
        ApiDispatcher.removeSubObserver(ApiType.API_GRAB, 102);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.common_list, null);

        lvContent = (XListView) v.findViewById(android.R.id.list);
        lvContent.setPullRefreshEnable(true);
        // No paging: load-more stays off here and update() turns it off again after every list
        // response, so onLoadMore is never needed.
        lvContent.setPullLoadEnable(false);
        lvContent.setLoadListener(this);
        ivEmpty = v.findViewById(android.R.id.empty);
        lvContent.setEmptyView(ivEmpty);
        mRequestLoading = (RequestLoading) v.findViewById(R.id.error);
        mRequestLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {

            @Override
            public void requst() {
                // The retry action in the error view takes the same path as a pull refresh.
                onRefresh();
            }
        });
        // The loading state stays visible until the first list response hides it or an error
        // switches it to the failure state.
        mRequestLoading.setLoading(true);
        mRequestLoading.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParentAct = getActivity();

        // Starts with a mutable ArrayList because setData and append clear and extend this same
        // list in place.
        mAdapter = new GiftAdapter(new ArrayList<SaleSettingInfo>());
        lvContent.setAdapter(mAdapter);
        lvContent.setOnItemClickListener(this);

        String time = TextUtil.formatLastTime(getActivity(), TAG);
        // Shows the time of the last refresh saved under TAG before any new request is made.
        lvContent.setRefreshTime(time);

        // The initial load passes false, while onRefresh passes true for the same request.
        ApiService.requestManager.getSaleSettings(ApiService.apiManager, ApiService.apiManager, false);
    }

    @Override
    public void onRefresh() {
        ApiService.requestManager.getSaleSettings(ApiService.apiManager, ApiService.apiManager, true);

        String time = TextUtil.formatLastTime(getActivity(), TAG);
        // The label is read before the response arrives, so it still shows the previous successful
        // refresh; the saved time changes only in update().
        lvContent.setRefreshTime(time);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ApiDispatcher.ApiResponse) {
            ApiDispatcher.ApiResponse apiResponse = (ApiDispatcher.ApiResponse) data;

            switch (apiResponse.requestType) {

                case API_GETSALESETTINGLIST:
                    // Assumes the dispatcher delivers a SaleSettingInfo[] for this type. A null
                    // array leaves the list unchanged but still hides the loading view.
                    SaleSettingInfo[] saleSettingInfos = (SaleSettingInfo[]) apiResponse.data;
                    if (saleSettingInfos != null) {
                        // Sorts in place by the natural ordering of SaleSettingInfo, so the
                        // elements must be Comparable.
                        Arrays.sort(saleSettingInfos);
                        // The list's state decides the update: a refresh replaces the data and
                        // records the time, a load-more appends, and any other case (the first
                        // load) replaces the data.
                        if (lvContent.isRefreshing()) {
                            lvContent.stopRefresh();
                            CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
                            mAdapter.setData(saleSettingInfos);
                        } else if (lvContent.isLoadingMore()) {
                            mAdapter.append(saleSettingInfos);
                            lvContent.stopLoadMore();
                        } else {
                            mAdapter.setData(saleSettingInfos);
                        }
                    }
                    lvContent.setPullLoadEnable(false);
                    mRequestLoading.showLoadState(true);
                    mRequestLoading.setVisibility(View.GONE);
                    break;

                case API_GRAB:
                    // Stored before finishAnim so the stop callback can read it. The animation is
                    // told it succeeded only when statusCode is 200.
                    resAccount = (ResAccount) apiResponse.data;
                    if ((mGiftAnimDialog != null) && (mGiftAnimDialog.isShowing())) {
                        mGiftAnimDialog.finishAnim(resAccount.statusCode == 200);
                    }
                    break;

                default:
                    break;
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            ApiDispatcher.ApiError error = (ApiDispatcher.ApiError) data;
            switch (error.requestType) {
                case API_GETSALESETTINGLIST:
                    // Both are stopped because either could be in progress; the error view then
                    // shows its failure state with a retry option.
                    lvContent.stopRefresh();
                    lvContent.stopLoadMore();
                    mRequestLoading.showLoadState(false);
                    mRequestLoading.setVisibility(View.VISIBLE);
                    break;

                case API_GRAB:
                    // A failed grab request shows a toast and closes the animation; resAccount is
                    // left untouched.
                    DLApp.showToastRes(R.string.response_error_2);
                    if ((mGiftAnimDialog != null) && (mGiftAnimDialog.isShowing())) {
                        mGiftAnimDialog.dismiss();
                        mGiftAnimDialog = null;
                    }
                    break;

                default:
                    DLApp.showToastRes(R.string.response_error_1);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adv, View v, int position, long id) {
        // id comes from getItemId, which returns the data position. Header and footer rows report
        // -1 and are skipped. With a refresh header at position 0, tapping the first item gives
        // position 1 but id 0, so id indexes mData correctly.
        if ((id != -1) && (mAdapter != null)) {
            SaleSettingInfo info = (SaleSettingInfo) mAdapter.getItem((int) id);
            Intent it = FActGiftAccountDetails.getIntent(false, info.id);
            startActivity(it);
        }
    }

    /**
     * 需要处理登陆失败回调
     * 
     * @see android.support.v4.app.Fragment#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1: if tokens exist but hold an empty access token, they are dropped.
        // onClick then treats the user as logged out.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if ((ApiDispatcher.oauthTokens != null) && (TextUtils.isEmpty(ApiDispatcher.oauthTokens.access_token))) {
                        ApiDispatcher.oauthTokens = null;
                    }
                    break;
                case 3:
                    // Request code 3: if a BIND_PHONE_NUM task exists and the user has no number
                    // yet, num is set to a non-empty value so onClick's isBind check passes. A
                    // task tip is then shown, which requires the host activity to be an FActBase.
                    ResTask.TaskInfo taskInfo = ApiDispatcher.tasksByType.get(ActionType.BIND_PHONE_NUM);
                    if (taskInfo != null && ApiDispatcher.userInfo != null
                            && TextUtils.isEmpty(ApiDispatcher.userInfo.num)) {
                        ApiDispatcher.userInfo.num = "tel";
                        ((FActBase) getActivity()).tips(ActionType.BIND_PHONE_NUM, R.string.alert_bind_success);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    class GiftAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Holds the same list passed to the constructor; setData and append modify it rather than
         * replacing it.
         */
        private List<SaleSettingInfo> mData;

        /**
         * oSize and nSize record the list size before and after the last setData or append. On
         * empty input oSize is set to nSize instead.
         */
        private int oSize;

        private int nSize;

        public GiftAdapter(List<SaleSettingInfo> gift) {
            mData = gift;
            oSize = mData.size();
            nSize = mData.size();
        }

        @Override
        public int getCount() {
            // Guards against a null list; the other accessors assume it is set.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id that onItemClick uses to look up the item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Views are inflated and looked up once per row view and then reused through the
            // Holder tag. The grab listener is the adapter itself, and the clicked item travels in
            // the button tag.
            if ((convertView == null)) {
                convertView = mInflater.inflate(R.layout.item_gift_account, null);
                holder = new Holder();
                holder.icon = (NetworkImageView) convertView.findViewById(R.id.app_icon);
                holder.title = (TextView) convertView.findViewById(R.id.gift_title);
                holder.date_tab = (TextView) convertView.findViewById(R.id.gift_deadline_tab);
                holder.date = (TextView) convertView.findViewById(R.id.ng_gift_deadline);

                holder.progressBar = (GiftProgressBar) convertView.findViewById(R.id.ng_gift_progressbar);
                holder.percent = (TextView) convertView.findViewById(R.id.progressbar_percent);
                holder.grab = (Button) convertView.findViewById(R.id.grab_gift_icon);
                holder.grab.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bindData(holder, position);

            return convertView;
        }

        private void bindData(Holder holder, int position) {
            SaleSettingInfo info = mData.get(position);
            // Assumes channelTO is non-null for every item.
            holder.icon.setImageUrl(info.channelTO.hdIcon, DLApp.imageLoader);
            holder.title.setText(info.itemName);
            holder.date.setText(giftDeadLine(info.saleSettingEndDate));
            // Percent of stock remaining, rounded up. With stocks 3 and saleCnt 97 it is 300/100 =
            // 3%. With stocks 1 and saleCnt 299 it is 0.33, which ceil makes 1%, so any stock left
            // keeps the button enabled. If both are zero, 0/0 is NaN, which casts to 0 and shows
            // as gone.
            int percent = (int) Math.ceil((info.stocks * 100.0f) / (info.saleCnt + info.stocks));
            holder.progressBar.setProgress(percent);
            holder.percent.setText(percent + "%");
            if (percent > 0) {
                // The tag hands the item to onClick. A sold-out row gets a null tag and a disabled
                // button.
                holder.grab.setTag(info);
                holder.grab.setText(R.string.gift_grab);
                holder.grab.setEnabled(true);
                holder.date_tab.setText(R.string.gift_deadline_tab);
                holder.date.setVisibility(View.VISIBLE);
            } else {
                holder.grab.setTag(null);
                holder.grab.setText(R.string.gift_has_gone);
                holder.grab.setEnabled(false);
                holder.date_tab.setText(R.string.gift_has_gone_description);
                holder.date.setVisibility(View.GONE);
            }
        }

        private String giftDeadLine(String time) {
            if (time != null) {
                // Keeps only the first 10 characters, for example the date part of a "yyyy-MM-dd
                // HH:mm:ss" value; null or shorter strings are returned unchanged.
                if (time.length() > 10) {
                    return time.substring(0, 10);
                }
            }
            return time;
        }

        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.grab_gift_icon) {
                // A grab needs both tokens and user info, otherwise the login tips dialog appears.
                // A bound phone means a non-empty num, otherwise the bind dialog appears.
                if ((ApiDispatcher.oauthTokens != null) && (ApiDispatcher.userInfo != null)) {
                    boolean isBind = !TextUtils.isEmpty(ApiDispatcher.userInfo.num);
                    if (isBind) {
                        // Kept in a field because the dialog callbacks read it later; another
                        // click before the request is sent would replace it.
                        mSaleSettingInfo = (SaleSettingInfo) v.getTag();
                        mGiftAnimDialog = new GiftAnimDialog(mParentAct, new GiftAnimDialog.GiftAnimListener() {
                            @Override
                            public void onStart() {
                                // Tagged 102 so the result reaches this fragment's sub-observer in
                                // update().
                                ApiService.requestManager
                                        .grabGift(mSaleSettingInfo.id, ApiService.apiManager,
                                                ApiService.apiManager, new int[] {
                                                102
                                                });
                            }

                            @Override
                            public void onStop(boolean success) {
                                // No stored response, for example after the grab request failed,
                                // counts as a failure and closes the dialog.
                                if (resAccount == null) {
                                    DLApp.showToastRes(R.string.gift_grab_failure);
                                    if ((mGiftAnimDialog != null) && (mGiftAnimDialog.isShowing())) {
                                        mGiftAnimDialog.dismiss();
                                        mGiftAnimDialog = null;
                                    }
                                } else {
                                    switch (resAccount.statusCode) {
                                        case 200:
                                            // On success the returned account data is passed to
                                            // handleGrabbedGift. The user's item list is then
                                            // fetched with Integer.MAX_VALUE as the count and no
                                            // sub ids.
                                            AppUninstaller.handleGrabbedGift(mParentAct, mSaleSettingInfo, resAccount.data);
                                            ApiService.requestManager.getMyItems(Integer.MAX_VALUE,
                                                    ApiService.apiManager, ApiService.apiManager, false, new int[] {});
                                            break;
                                        case 400:
                                            DLApp.showToastRes(R.string.gift_grab_failure); // 礼包兑换失败
                                            break;
                                        case 401:
                                            DLApp.showToastRes(R.string.gift_need_binding); // 未登陆/未绑定
                                            break;
                                        case 402:
                                            DLApp.showToastRes(R.string.gift_account_has_grab); // 该用户帐号已达到上限
                                            break;
                                        case 403:
                                            DLApp.showToastRes(R.string.gift_phone_number_has_grab); // 该用户关联手机号已达到上限
                                            break;
                                        case 105:
                                            DLApp.showToastRes(R.string.gift_invalid_token); // 当前登陆的帐号无效，请重新登陆
                                            break;
                                        default:
                                            DLApp.showToastRes(R.string.gift_grab_failure);
                                            break;
                                    }
                                    // Cleared so the next grab does not see a stale result.
                                    resAccount = null;
                                    if ((mGiftAnimDialog != null) && (mGiftAnimDialog.isShowing())) {
                                        mGiftAnimDialog.dismiss();
                                        mGiftAnimDialog = null;
                                    }
                                }
                            }
                        });
                        mGiftAnimDialog.show();
                    } else {
                        showBindDialog();
                    }
                } else {
                    showLoginMsgDialog();
                }
            }
        }

        public void append(SaleSettingInfo[] giftArr) {
            // A null or empty array adds nothing, but the list is still notified.
            if ((giftArr != null) && ((giftArr.length > 0))) {
                oSize = mData.size();
                mData.addAll(Arrays.asList(giftArr));
                nSize = mData.size();
            } else {
                oSize = nSize;
            }
            notifyDataSetChanged();

        }

        public void setData(SaleSettingInfo[] giftArr) {
            // Unlike append, null or empty input empties the list, so an empty response shows the
            // empty view.
            if ((giftArr != null) && (giftArr.length > 0)) {
                oSize = mData.size();
                mData.clear();
                mData.addAll(Arrays.asList(giftArr));
                nSize = mData.size();
            } else {
                oSize = nSize;
                mData.clear();
            }
            notifyDataSetChanged();
        }

        private void showLoginMsgDialog() {
            FragmentActivity act = getActivity();
            if (act == null) return;
            // Created on first use and reused until onPause dismisses and nulls it.
            if (mTipsAlertDialog == null) {
                mTipsAlertDialog = new TipsAlertDialog(act);
            }
            if (!mTipsAlertDialog.isShowing()) {
                mTipsAlertDialog.show();
            }
        }

        private void showBindDialog() {
            FragmentActivity act = getActivity();
            if (act == null) return;
            // Same lazy rule as the login dialog: it is recreated only after onPause has nulled
            // it.
            if (mBindAlertDialog == null) {
                mBindAlertDialog = new BindPhoneDialog(act);
            }
            if (!mBindAlertDialog.isShowing()) {
                mBindAlertDialog.show();
            }
        }
    }

    /**
     * Caches each row's child views so that bindData avoids repeated findViewById calls when rows
     * are recycled.
     */
    static class Holder {
        NetworkImageView icon;

        TextView title;

        TextView date_tab;

        TextView date;

        GiftProgressBar progressBar;

        TextView percent;

        Button grab;

    }
}
