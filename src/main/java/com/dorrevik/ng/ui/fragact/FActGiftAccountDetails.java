/*
 * Shows one gift account, either one the user already holds or one still on offer, and lets the
 * user grab an offered one. onCreate reads the grabbed flag and either an object or an id from the
 * Intent built by a getIntent factory, then either fills the view at once or sends a request whose
 * answer comes back through update, as an Observer of the shared api manager. A grab runs inside a
 * GiftAnimDialog: its start sends the request, update stores the response in resAccount and ends
 * the animation, and its stop callback turns the status code into a toast. Observer registrations
 * made in onCreate are released in onDestroy, and open dialogs are dismissed in onPause.
 */
package com.dorrevik.ng.ui.fragact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AccountInfo;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.ResAccount;
import com.dorrevik.ng.bo.SaleSettingInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.widget.BindPhoneDialog;
import com.dorrevik.ng.ui.widget.GiftAnimDialog;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;
import com.dorrevik.ng.util.AppUninstaller;

import java.util.Observable;
import java.util.Observer;

/**
 * 礼包帐号详细页
 */
public class FActGiftAccountDetails extends FActBase implements View.OnClickListener, Observer {
	
    // state
    private NetworkImageView mAppIcon;
    /**
     * Shown only for gifts not yet grabbed; updateView switches it against mGrabbedGiftLayout.
     */
    private ViewGroup mGiftProgressLayout;/// 礼包进度layout
    private ProgressBar mProgressBar;//礼包进度条
    private ViewGroup mGrabbedGiftLayout;/// 已抢到礼包layout
    private TextView mGiftValidity;//礼包有效期
    private TextView tvPercent;//礼包百分比
    /**
     * Disabled and relabelled as gone when the computed progress is 0.
     */
    private Button mGrabBtnLayout;/// 抢礼包按钮layout
    /**
     * Mode from the Intent: true shows the grabbed layout and loads through mAccountInfo, false
     * shows progress and the grab button and loads through mSaleSettingInfo.
     */
    private boolean mIsGrabbed;
    private AccountInfo mAccountInfo;
    private TextView tvEndDate;
    private TextView tvDetails;
    private SaleSettingInfo mSaleSettingInfo;
    /**
     * Last grab response, set in update on API_GRAB, then read and cleared in the anim dialog's
     * onStop; null there means no response was stored.
     */
    private ResAccount resAccount;
    /**
     * Account id sent with the grab request, taken from mSaleSettingInfo.id or the id extra, which
     * gives -1 when absent. In grabbed mode with an accountInfo extra it keeps its field default,
     * but the grab button is hidden in that mode.
     */
    private int id;

    /**
     * Created lazily, reused while kept, and set to null in onPause once dismissed, so a later use
     * builds a new one.
     */
    private TipsAlertDialog mTipsAlertDialog;
    private GiftAnimDialog mGiftAnimDialog;
    private BindPhoneDialog mBindAlertDialog;

    /**
     * 根据账号对象启动礼包账号详细页
     * @param accountInfo 账号对象
     * @return Intent
     */
    public static Intent getIntent(AccountInfo accountInfo) {
        // Grabbed mode with the full account object; onCreate then only fetches the app details
        // for its channel.
        Intent i = new Intent(DLApp.instance.getBaseContext(), FActGiftAccountDetails.class);
        i.putExtra("IS_GRABBED_FOR_GIFT", true);
        i.putExtra("accountInfo", accountInfo);
        return i;
    }

    /**
     * 根据礼包账号对象启动礼包账号详细页
     * @param saleSettingInfo 礼包账号对象
     * @return Intent
     */
    public static Intent getIntent(SaleSettingInfo saleSettingInfo) {
        // Offer mode with the full offer object, so onCreate fills the view without any request.
        Intent i = new Intent(DLApp.instance.getBaseContext(), FActGiftAccountDetails.class);
        i.putExtra("IS_GRABBED_FOR_GIFT", false);
        i.putExtra("saleSettingInfo", saleSettingInfo);
        return i;
    }

    /**
     * 根据帐号ID启动礼包账号详细页
     * @param isGrabbed 是否已抢到
     * @param id  账号ID, 默认为-1
     * @return Intent
     */
    public static Intent getIntent(boolean isGrabbed, int id) {
        // Only the id travels; onCreate finds neither object extra and requests the account or the
        // offer by this id, depending on isGrabbed.
        Intent i = new Intent(DLApp.instance.getBaseContext(), FActGiftAccountDetails.class);
        i.putExtra("IS_GRABBED_FOR_GIFT", isGrabbed);
        i.putExtra("id", id);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gift_details);
        initView();
        displayHomeUp(true);
        // 注册观察者
        ApiService.apiManager.addObserver(ApiType.API_GRABDETAIL, this);
        ApiService.apiManager.addObserver(ApiType.API_DETAIL, this);
        ApiService.apiManager.addObserver(ApiType.API_GETACCOUNTDETAIL, this);
        // Grab results are keyed by sub-tag 101, the same tag grabGift passes in onStart;
        // onDestroy removes it by that tag.
        ApiService.apiManager.addSubObserver(ApiType.API_GRAB, 101, this);
        Intent intent = getIntent();
        if (intent != null) {
            mIsGrabbed = intent.getBooleanExtra("IS_GRABBED_FOR_GIFT", false);
            // Layout visibility is set from the flag before any data arrives.
            updateView(mIsGrabbed);
            if (mIsGrabbed) {
                mAccountInfo = (AccountInfo) intent.getSerializableExtra("accountInfo");
                if (mAccountInfo != null) {
                    // Account known: only the app details are fetched, and API_DETAIL in update
                    // calls refreshAccountInfo.
                    ApiService.requestManager.getGameDetail(String.valueOf(mAccountInfo.channelId),
                            ApiService.apiManager, ApiService.apiManager);
                } else {
                    id = intent.getIntExtra("id", -1);
                    // No account object: fetch it by id; API_GETACCOUNTDETAIL in update stores it
                    // and then sends the same app-detail request as above.
                    ApiService.requestManager.getAccountDetail(String.valueOf(id), ApiService.apiManager, ApiService.apiManager);
                }
            } else {
                mSaleSettingInfo = (SaleSettingInfo) intent.getSerializableExtra("saleSettingInfo");
                if (mSaleSettingInfo != null) {
                    id = mSaleSettingInfo.id;
                    // Offer object present: the view is filled right away and no request is sent.
                    refreshSaleSettingInfo(mSaleSettingInfo);
                } else {
                    id = intent.getIntExtra("id", -1);
                    // Fetch the offer by id; update fills the view on API_GRABDETAIL.
                    ApiService.requestManager.getGrabDetail(String.valueOf(id),
                            ApiService.apiManager, ApiService.apiManager);
                }
            }
        }

        // opened from a notification: the action bar's home view navigates up
        if(intent.getBooleanExtra("isNotify", false)) {
            View navView = getSupportActionBar().getCustomView();
            if(navView != null)
                navView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NavUtils.navigateUpFromSameTask(FActGiftAccountDetails.this);
                    }
                });
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Each dialog is dismissed and dropped only if showing; one that exists but is hidden
        // keeps its reference for reuse.
        if (mTipsAlertDialog != null && mTipsAlertDialog.isShowing()) {
            mTipsAlertDialog.dismiss();
            mTipsAlertDialog = null;
        }
        if (mGiftAnimDialog != null && mGiftAnimDialog.isShowing()) {
            mGiftAnimDialog.dismiss();
            mGiftAnimDialog = null;
        }
        if (mBindAlertDialog != null && mBindAlertDialog.isShowing()) {
            mBindAlertDialog.dismiss();
            mBindAlertDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the registrations made in onCreate, by the same types and the 101 grab tag.
        ApiDispatcher.clearObservers(ApiType.API_GRABDETAIL);
        ApiDispatcher.clearObservers(ApiType.API_DETAIL);
        ApiDispatcher.clearObservers(ApiType.API_GETACCOUNTDETAIL);
        ApiDispatcher.removeSubObserver(ApiType.API_GRAB, 101);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        mAppIcon = (NetworkImageView) findViewById(R.id.app_icon);
        mGrabbedGiftLayout = (ViewGroup) findViewById(R.id.grabbed_show_layout);// 已抢到礼包layout
        mGiftValidity = (TextView) findViewById(R.id.gift_validity);
        mGiftProgressLayout = (ViewGroup) findViewById(R.id.progress_layout);// 礼包进度layout
        mProgressBar = (ProgressBar) findViewById(R.id.ng_gift_progressbar);
        tvPercent = (TextView) findViewById(R.id.progressbar_percent);
        mGrabBtnLayout = (Button) findViewById(R.id.grab_gift_status_layout);// 抢礼包按钮，设进度为0时，不可点击
        // Both the grab button and the operate layout report to onClick, which tells them apart by
        // view id.
        mGrabBtnLayout.setOnClickListener(this);
        tvEndDate = (TextView) findViewById(R.id.ng_gift_deadline);
        tvDetails = (TextView) findViewById(R.id.gift_details_txt);

        findViewById(R.id.gift_operate_layout).setOnClickListener(this);
    }

    /**
     * 根据是否已抢到礼包 更新视图显示情况
     * @param isGrabbed 是否已抢到
     */
    private void updateView(final boolean isGrabbed) {
        // Grabbed: validity layout visible, progress and grab button gone; not grabbed: the
        // reverse.
        if (isGrabbed) {
            mGrabbedGiftLayout.setVisibility(View.VISIBLE);
            mGiftProgressLayout.setVisibility(View.GONE);
            mGrabBtnLayout.setVisibility(View.GONE);
        } else {
            mGrabbedGiftLayout.setVisibility(View.GONE);
            mGiftProgressLayout.setVisibility(View.VISIBLE);
            mGrabBtnLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up starts the parent activity in the same task instead of only finishing.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onRootBackPressed() {
        // Sends the root back action through the notification-aware logic of onBackPressed.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // when the act is opened by notification, open the parent Act
        // when the back button is pressed;
        Intent i = getIntent();
        // Opened from a notification with at most one entry in DLApp.activityStack: the parent is
        // started with CLEAR_TOP, and this screen finishes even when no parent is declared.
        if(i.getBooleanExtra("isNotify", false) && DLApp.activityStack.size() <=1 ) {
            Intent parentAct = NavUtils.getParentActivityIntent(this);
            if(parentAct != null) {
                parentAct.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parentAct);
            }
            finish();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.grab_gift_status_layout:
                // Not logged in: the login prompt is shown instead of grabbing.
                if (ApiDispatcher.oauthTokens == null) {
                    showLoginMsgDialog();
                } else {
                    // A grab also needs tasksByType loaded and a non-empty userInfo.num; otherwise
                    // the bind-phone dialog is shown.
                    boolean isValidate = ApiDispatcher.tasksByType != null
                            && ApiDispatcher.userInfo != null && !TextUtils.isEmpty(ApiDispatcher.userInfo.num);// 是否绑定手机
                    if (isValidate) {
                        mGiftAnimDialog = new GiftAnimDialog(FActGiftAccountDetails.this, new GiftAnimDialog.GiftAnimListener() {

                            @Override
                            public void onStart() {
                                // Sends the grab with tag 101 as the animation starts; the answer
                                // arrives in update, which stores resAccount and calls finishAnim.
                                ApiService.requestManager.grabGift(FActGiftAccountDetails.this.id, ApiService.apiManager,
                                        ApiService.apiManager, 101);
                            }

                            @SuppressWarnings("deprecation")
                            @Override
                            public void onStop(boolean cancelled) {
                                // 判断返回值，失败tips
                                if (resAccount == null) {
                                    // No stored response: failure toast, and the dialog is closed.
                                    DLApp.showToastRes(R.string.gift_grab_failure);
                                    if(mGiftAnimDialog != null && mGiftAnimDialog.isShowing()) {
                                        mGiftAnimDialog.dismiss();
                                        mGiftAnimDialog = null;
                                    }
                                } else {
                                    // Only 200 counts as success, matching finishAnim(statusCode
                                    // == 200) in update; 400 and any unlisted code share the
                                    // generic failure message.
                                    switch(resAccount.statusCode) {
                                        case 200:
                                        	 // Success: the granted account data is handed on
                                        	 // together with the offer, then a getMyItems request
                                        	 // is sent.
                                        	 AppUninstaller.handleGrabbedGift(FActGiftAccountDetails.this,mSaleSettingInfo,resAccount.data);
                                        	
                                            ApiService.requestManager.getMyItems(20, ApiService.apiManager,
                                                    ApiService.apiManager, false);
                                            break;
                                        case 105:
                                            DLApp.showToastRes(R.string.gift_invalid_token);
                                            break;
                                        case 401:
                                            DLApp.showToastRes(R.string.gift_need_binding);
                                            break;
                                        case 402:
                                            DLApp.showToastRes(R.string.gift_account_has_grab);
                                            break;
                                        case 403:
                                            DLApp.showToastRes(R.string.gift_phone_number_has_grab);
                                            break;
	                                    case 400:
	                                		DLApp.showToastRes(R.string.gift_grab_failure);
	                                		break;
                                        default:
                                            DLApp.showToastRes(R.string.gift_grab_failure);
                                    }
                                    // Cleared so the next grab cannot read this response as its
                                    // own.
                                    resAccount = null;

                                    if(mGiftAnimDialog != null && mGiftAnimDialog.isShowing()) {
                                        mGiftAnimDialog.dismiss();
                                        mGiftAnimDialog = null;
                                    }
                                }
                            }
                        });

                        mGiftAnimDialog.show();
                    } else {
                        if (mBindAlertDialog == null) {
                            mBindAlertDialog = new BindPhoneDialog(FActGiftAccountDetails.this);
                        }
                        if (!mBindAlertDialog.isShowing()) {
                            mBindAlertDialog.show();
                        }
                    }
                }
                break;
            case R.id.gift_operate_layout:
                // Opens the app detail page for the gift's channel, from mAccountInfo when grabbed
                // and from the offer's channelTO otherwise; nothing happens while that data is
                // still missing.
                if (mIsGrabbed) {
                    if(mAccountInfo != null ) {
                        startActivity(FActAppDetail.getIntent(mAccountInfo.channelId));
                    }
                }else {
                    /**
                     * 礼包详情页
                     */
                    if(mSaleSettingInfo != null && mSaleSettingInfo.channelTO != null) {
                        startActivity(FActAppDetail.getIntent(mSaleSettingInfo.channelTO.id));
                    }
                }
                break;
        }
    }
    private void refreshSaleSettingInfo(SaleSettingInfo saleSettingInfo) {
        displayTitle(saleSettingInfo.itemName);
        mAppIcon.setImageUrl(saleSettingInfo.channelTO.hdIcon, DLApp.imageLoader);

        // Percentage of stock left, rounded up: stocks 3 and saleCnt 7 give ceil(300/10) = 30;
        // stocks 1 and saleCnt 299 give ceil(0.33) = 1, so with non-negative counts 0 appears only
        // when stocks is 0. If both counts are 0, 0f/0 is NaN and the int cast gives 0.
        int progress = (int) (Math.ceil((saleSettingInfo.stocks * 100f )/(saleSettingInfo.saleCnt + saleSettingInfo.stocks)));
        mProgressBar.setProgress(progress);
        tvPercent.setText(progress + "%");
        tvEndDate.setText(getExpireDate(this, saleSettingInfo.saleSettingEndDate));
        tvDetails.setText(saleSettingInfo.description);
        // Sold out disables the button; otherwise it is enabled again, which matters when a later
        // response refreshes the same view.
        if (progress == 0) {
        	mGrabBtnLayout.setEnabled(false);
        	mGrabBtnLayout.setText(R.string.gift_has_gone);
        }else {
        	mGrabBtnLayout.setEnabled(true);
        	mGrabBtnLayout.setText(R.string.gift_grab);
        }
    }

    private void refreshAccountInfo(AccountInfo accountInfo, AppInfo appInfo) {
        // Either argument may be null and is skipped, so the icon and the account texts update
        // independently.
        if (appInfo != null) {
            mAppIcon.setImageUrl(appInfo.hdIcon, DLApp.imageLoader);
        }
        if (accountInfo != null) {
            displayTitle(accountInfo.itemName);
            // The same trimmed expiry text fills both the deadline and the validity field.
            tvEndDate.setText(getExpireDate(this, accountInfo.expireDate));
            mGiftValidity.setText(getExpireDate(this, accountInfo.expireDate));
            tvDetails.setText(accountInfo.itemDescription);
        }
    }
    
    /**
     * Returns the first 10 characters when expireDate is longer, the string unchanged when it has
     * 10 or fewer, and the forever-valid text when it is null.
     */
    private String getExpireDate(Context context, String expireDate) {
        String date = expireDate;
        if (date != null) {
            if (date.length() > 10) {
                date = date.substring(0, 10);
            }
        } else {
            date = context.getString(R.string.expire_date_forever);
        }
        return date;
    }

    @Override
   	@SuppressWarnings("deprecation")
	public void update(Observable observable, Object data) {
    	// Successes and errors arrive through the same Observer callback and are told apart by
    	// type, then by requestType.
    	if (data instanceof ApiDispatcher.ApiResponse) {
            ApiDispatcher.ApiResponse response = (ApiDispatcher.ApiResponse) data;
            switch (response.requestType) {
                case API_GRABDETAIL:
                    // A null offer leaves the view as it is.
                    mSaleSettingInfo = (SaleSettingInfo) response.data;
                    if (mSaleSettingInfo != null) {
                        refreshSaleSettingInfo(mSaleSettingInfo);
                    }

                    break;
                case API_GETACCOUNTDETAIL:
                    // Second step of the id-only grabbed path: keep the account, then fetch its
                    // app details, which come back as API_DETAIL.
                    mAccountInfo = (AccountInfo) response.data;
                    ApiService.requestManager.getGameDetail(String.valueOf(mAccountInfo.channelId),
                            ApiService.apiManager, ApiService.apiManager);
                    break;
                case API_GRAB:
                    resAccount = (ResAccount) response.data;
                    // 抢礼包动画结束
                    if (mGiftAnimDialog != null && mGiftAnimDialog.isShowing()) {
                        // Ends the grab animation only while it is showing; the dialog's onStop
                        // then reads resAccount.
                        mGiftAnimDialog.finishAnim(resAccount.statusCode == 200);
                    }
                    break;
                case API_DETAIL:
                    AppInfo appInfo = (AppInfo) response.data;
                    // Uses mAccountInfo from the Intent or from the earlier API_GETACCOUNTDETAIL
                    // step.
                    refreshAccountInfo(mAccountInfo, appInfo);
                    break;
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            ApiDispatcher.ApiError response = (ApiDispatcher.ApiError) data;
            switch (response.requestType) {
                case API_GRAB:
                   // A failed grab shows its own message and closes the animation dialog; failures
                   // of other request types only show a generic message.
                   DLApp.showToastRes(R.string.response_error_2);
                    if(mGiftAnimDialog != null && mGiftAnimDialog.isShowing()) {
                        mGiftAnimDialog.dismiss();
                        mGiftAnimDialog = null;
                    }
                    break;
                default:
                    DLApp.showToastRes(R.string.response_error_1);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search and more items of the shared menu are hidden on this screen.
        menu.removeItem(R.id.menu_search);
        menu.removeItem(R.id.menu_more);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 显示登录提醒
     */
    private void showLoginMsgDialog() {
        // Built once and reused; a second tap while it is showing does not show it again.
        if (mTipsAlertDialog == null) {
            mTipsAlertDialog = new TipsAlertDialog(FActGiftAccountDetails.this);
        }
        if (!mTipsAlertDialog.isShowing()) {
            mTipsAlertDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results returned with RESULT_OK from requests 1 and 2 (login) and 3 (bind phone) are handled.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 1:
                case 2:
                    // After a login result, tokens without an access token are discarded, so the
                    // next grab tap shows the login prompt again.
                    if (ApiDispatcher.oauthTokens != null
                            && TextUtils.isEmpty(ApiDispatcher.oauthTokens.access_token)) {
                        ApiDispatcher.oauthTokens = null;
                    }
                    break;
                case 3:
                    // The phone is bound now, so the next grab does not ask for it again.
                    if (ApiDispatcher.userInfo != null) {
                        // Any non-empty value passes the isEmpty check in onClick.
                        ApiDispatcher.userInfo.num = "tel";
                    }
                    break;
            }
    }
}
