/*
 * Drives the task screen: a user header that switches between a login prompt and sign-in, recharge
 * and balance controls, seven daily-task rows, and two groups of up to four game slots (reward
 * apps and games that accept the balance). onCreate subscribes to nine API response types, and
 * requests go out from refreshView, pull-to-refresh and activity results. Replies come back
 * through update(), which reads shared static state in ApiDispatcher and DLApp and repaints the
 * matching part. A per-minute time-tick receiver reloads daily tasks when the day of year changes
 * and tints the background by hour. Each slot button carries a DownloadInfo2 tag, so later
 * repaints and clicks can recover which package that slot shows.
 */
package com.dorrevik.ng.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.api.ApiClientFactory;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.bo.ResSign;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.bo.ResTaskApp;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.types.TaskType;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadInfo;
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.util.AppInfoHelper;
import com.dorrevik.ng.util.DeviceInfo;
import com.dorrevik.ng.util.NetworkUtil;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.DeviceUtils;
import com.dorrevik.ng.util.ShareHelper;
import com.dorrevik.ng.util.TextUtil;
import com.dorrevik.ng.ui.fragact.FActBandingPhone;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.fragact.FActHelpSignin;
import com.dorrevik.ng.ui.fragact.FActLogin;
import com.dorrevik.ng.ui.fragact.FActMoreReward;
import com.dorrevik.ng.ui.fragact.FActMoreUse;
import com.dorrevik.ng.ui.fragact.FActWebView;
import com.dorrevik.ng.ui.widget.FacScrollView;
import com.dorrevik.ng.ui.widget.FlowIcon;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class FrgTask extends FrgBase implements View.OnClickListener, Observer {
    public static final int DOWN_TAG_TASK = 0x2000000;

    public static final int DOWN_TAG_URL = 0x2000001;

    public static final int DOWN_TAG_ICON = 0x2000002;

    public static final int DOWN_TAG_NAME = 0x2000003;

    public static final int DOWN_TAG_PACKAGENAME = 0x2000004;

    public static final int DOWN_TAG_COMPLETE = 0x2000005;

    /**
     * Holds the hosting activity from onActivityCreated onward and is null before that;
     * refreshReward checks it before calling checkComplete, which casts it to FActBase.
     */
    private Activity mContext;

    private NetworkImageView mIcon;
    
    /**
     * Count labels for the seven daily tasks. changeTaskView fills them by fixed index: bind
     * phone, share client, share game, download game, comment, forum post, first charge.
     */
    private int[] ctIDs = new int[] { R.id.ct_task_1, R.id.ct_task_2, R.id.ct_task_3, R.id.ct_task_4,
            R.id.ct_task_5, R.id.ct_task_6, R.id.ct_task_7, };

    /**
     * Completion labels, parallel to ctIDs by index; onCreateView sizes the view array from
     * ctIDs.length, so both arrays must keep the same length.
     */
    private int[] ctIDshow = new int[] { R.id.ct_task_1_1, R.id.ct_task_2_1, R.id.ct_task_3_1,
            R.id.ct_task_4_1, R.id.ct_task_5_1, R.id.ct_task_6_1, R.id.ct_task_7_1, };

    /**
     * Four reward-app slots; their count caps how many entries of ApiDispatcher.rewardAppList are
     * drawn.
     */
    private int[] rwIDs = new int[] { R.id.task_group_1, R.id.task_group_2, R.id.task_group_3,
            R.id.task_group_4 };

    /**
     * Four slots for games that accept the balance; the count matches the page size of 4 passed to
     * getUseMoneyGames.
     */
    private int[] usIDs = new int[] { R.id.task_group_5, R.id.task_group_6, R.id.task_group_7,
            R.id.task_group_8 };

    private TextView[] cts;

    private TextView[] ctShow;

    private ViewGroup[] vgUse;

    private ViewGroup[] vgReward;

    /**
     * Row of the first-charge task; changeTaskView hides it once that task is complete or when the
     * task list has no such entry.
     */
    private View rechangeGroup;
    
    /**
     * Row of the bind-phone task; it also acts as the click target that opens binding or the login
     * dialog.
     */
    private View bindGroup;

    /**
     * Sign-in, recharge and day-count controls; changeView shows them only when token, user info
     * and money info are all present.
     */
    private ViewGroup regGroup;

    private Button btLogin;

    private Button btSignin;

    private ViewGroup vgRewardGroup;

    private ViewGroup vgUseableGroup;

    /**
     * Whether today's sign-in is done. A tap sets it before the server answers, and each
     * API_SIGNINCNT reply sets it again from the server's flag.
     */
    private boolean signined;

    private TextView tvSignCoun;

    private FacScrollView parent;

    private TextView tvUserInfo;

    private TextView tvUserMoney;

    /**
     * Created on first need in showLoginMsgDialog and reused afterwards.
     */
    private TipsAlertDialog mTipsAlertDialog;

    /**
     * Starts at -1 so the first receiver call always sets the background level, because no real
     * hour equals -1.
     */
    private int mLastHour = -1;

    /**
     * onCreateView sets this to the current day before the receiver first runs, so the first call
     * does not clear and reload the task list.
     */
    private int mLastDay = -1;

    private ImageView ivTaskBg;
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUSET_LOGIN = 1;
    public static final int REQUEST_REGISTER = 2;
    public static final int REQUEST_BIND = 3;
    public static final int REQUEST_REWARD = 4;
    public static final int REQUEST_USE = 5;
    public static final int REQUEST_RECHARGE = 6;
    /**
     * Static, so it outlives a single fragment instance. It starts as true, which means a
     * completion tip for the first charge is shown only after a reply has reported the task as not
     * yet complete.
     */
    public static boolean lastRechange = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each type registered here has a matching clearObservers call in onDestroy; a new
        // response type needs both lines and a case in update().
        super.onCreate(savedInstanceState);
        ApiService.apiManager.addObserver(ApiType.API_MEMBERINFO, this);
        ApiService.apiManager.addObserver(ApiType.API_GETMONEY, this);
        ApiService.apiManager.addObserver(ApiType.API_SIGNIN, this);
        ApiService.apiManager.addObserver(ApiType.API_SIGNINCNT, this);
        ApiService.apiManager.addObserver(ApiType.API_TODAY, this);
        ApiService.apiManager.addObserver(ApiType.API_REWARD, this);
        ApiService.apiManager.addObserver(ApiType.API_GETUSEMONEYGAMELIST, this);
        ApiService.apiManager.addObserver(ApiType.API_HIS_RECHARGE, this);
        ApiService.apiManager.addObserver(ApiType.API_HIS_COST, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scroll view is the refresh host; the real content is the refreshContainer child,
        // which is looked up before it is handed back through setContentView.
        parent = (FacScrollView) inflater.inflate(R.layout.act_task, null);
        parent.setOnRefreshListener(refreshListener);
        ViewGroup p = (ViewGroup) parent.findViewById(R.id.refreshContainer);

        vgRewardGroup = (ViewGroup) parent.findViewById(R.id.task_reward_group);
        vgUseableGroup = (ViewGroup) parent.findViewById(R.id.task_useable_group);
        ivTaskBg = (ImageView) p.findViewById(R.id.task_bg);
        parent.setContentView(p);

        parent.findViewById(R.id.tv_reward_more).setOnClickListener(this);
        parent.findViewById(R.id.tv_use_more).setOnClickListener(this);
        bindGroup = parent.findViewById(R.id.task_1);
        bindGroup.setOnClickListener(this);
        rechangeGroup = parent.findViewById(R.id.task_7);
        parent.findViewById(R.id.task_2).setOnClickListener(this);

        tvUserInfo = (TextView) parent.findViewById(R.id.task_person_info);
        tvUserMoney = (TextView) parent.findViewById(R.id.task_person_money);
        mIcon = (NetworkImageView) parent.findViewById(R.id.task_person_icon);
        btLogin = (Button) parent.findViewById(R.id.task_person_login);
        regGroup = (ViewGroup) parent.findViewById(R.id.lay_task_reg_group);
        regGroup.findViewById(R.id.bt_task_recharge).setOnClickListener(this);
        btSignin = (Button) regGroup.findViewById(R.id.bt_task_signin);
        btSignin.setOnClickListener(this);
        tvSignCoun = (TextView) regGroup.findViewById(R.id.tv_signin_days);

        // The loops below resolve each id array into views once, so later code indexes views
        // directly.
        cts = new TextView[ctIDs.length];
        for (int i = 0; i < ctIDs.length; i++) {
            cts[i] = (TextView) parent.findViewById(ctIDs[i]);
        }

        ctShow = new TextView[ctIDs.length];
        for (int i = 0; i < ctIDs.length; i++) {
            ctShow[i] = (TextView) parent.findViewById(ctIDshow[i]);
        }

        vgReward = new ViewGroup[rwIDs.length];
        for (int i = 0; i < rwIDs.length; i++) {
            vgReward[i] = (ViewGroup) parent.findViewById(rwIDs[i]);
        }

        vgUse = new ViewGroup[usIDs.length];
        for (int i = 0; i < usIDs.length; i++) {
            vgUse[i] = (ViewGroup) parent.findViewById(usIDs[i]);
        }
        // refreshView draws from whatever is already cached and starts a member-info fetch; the
        // later reply repaints through update().
        refreshView();
        mLastDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return parent;
    }

    private void refreshView() {
        // changeView gets firstShow=true when there is no token, which keeps the avatar from being
        // reset to the default image on this pass. showTastApp then draws both game groups from
        // the cached lists.
        ApiService.requestManager.getMemberInfo(ApiService.apiManager, ApiService.apiManager);
        changeView(ApiDispatcher.oauthTokens == null);
        showTastApp();
    }

    /**
     * ACTION_TIME_TICK is sent once a minute and is delivered only to receivers registered at
     * runtime, so it cannot go in the manifest. onDestroyView removes the receiver.
     */
    private void registReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Ignores the intent, which lets onActivityCreated call it directly with null to apply the
     * current hour straight away.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ivTaskBg is null until onCreateView runs, so a tick that arrives earlier does
            // nothing.
            if (ivTaskBg != null) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                if (doy != mLastDay) {
                    // a new day: reload the daily task list
                    ApiDispatcher.tasksByType.clear();
                    ActionType[] actions = {
                            ActionType.FIRST_LOGIN,
                            ActionType.SHARE_CLIENT_APP,
                            ActionType.SHARE_GAME,
                            ActionType.DOWN_GAME,
                            ActionType.PUBLISH_OR_REPLY_COMMENT,
                            ActionType.BIND_PHONE_NUM, ActionType.FIRST_CHARGE,
                            ActionType.BBS_PUBLISCH_OR_COMMENT};
                    ApiService.requestManager.getTodayTasks(actions, ApiService.apiManager,
                            ApiService.apiManager);
                    mLastDay = doy;
                }
                if (hour != mLastHour) {
                    // the background image level follows the hour of the day
                    int level = (hour + 1) % 24;
                    ivTaskBg.setImageLevel(level);
                    mLastHour = hour;
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        registReceiver(mContext);
        // Applies the hour level now instead of waiting up to a minute for the first tick.
        mReceiver.onReceive(mContext, null);
        // Paired with removeStateObserver in onDestroy.
        DLApp.queryHandler.addStateObserver(this);
        // Must follow the mContext assignment, because checkComplete casts mContext when it shows
        // a tip.
        checkComplete();
        // The flag is written only when the popup is dismissed, so the tip keeps appearing on each
        // creation until it has been dismissed once.
        boolean isLoginTip = CacheTimeUtil.getBoolean("LOGIN_TIP_KEY", false);
        if (!isLoginTip) {
            // Posting waits until the button has been laid out, so the popup has a real position
            // to anchor below.
            btLogin.post(new Runnable() {
                @Override
                public void run() {
                    showLoginTip(mContext, btLogin);
                }
            });

        }
    }

    private void showLoginTip(Context context, View anchor) {
        View popView = LayoutInflater.from(mContext).inflate(R.layout.login_tip_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                CacheTimeUtil.putBoolean("LOGIN_TIP_KEY", true);
            }
        });
        
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background lets outside touches dismiss the popup on older platform versions;
        // the colour 0 is fully transparent.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAsDropDown(anchor, 0, 0);
        // Closes the popup after 3000 ms. Both a timeout and an outside tap go through onDismiss,
        // which stores the shown flag.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, 3000);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onActivityCreated.
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the same nine types that onCreate registered, listed in a different order.
        ApiService.apiManager.clearObservers(ApiType.API_MEMBERINFO);
        ApiService.apiManager.clearObservers(ApiType.API_GETMONEY);
        ApiService.apiManager.clearObservers(ApiType.API_SIGNIN);
        ApiService.apiManager.clearObservers(ApiType.API_SIGNINCNT);
        ApiService.apiManager.clearObservers(ApiType.API_TODAY);
        ApiService.apiManager.clearObservers(ApiType.API_REWARD);
        ApiService.apiManager.clearObservers(ApiType.API_GETUSEMONEYGAMELIST);
        ApiService.apiManager.clearObservers(ApiType.API_HIS_COST);
        ApiService.apiManager.clearObservers(ApiType.API_HIS_RECHARGE);
        DLApp.queryHandler.removeStateObserver(this);
    }

    /**
     * Draws the logged-out header when any of token, user info or money info is missing, and
     * otherwise the full member header with balance and task rows. firstShow=false also resets the
     * avatar to the default image, which is how logout and API errors differ from the first draw.
     */
    private void changeView(boolean firstShow) {
        if (ApiDispatcher.oauthTokens == null || ApiDispatcher.userInfo == null
                || ApiDispatcher.moneyInfo == null) {
            regGroup.setVisibility(View.GONE);
            btLogin.setVisibility(View.VISIBLE);
            btLogin.setOnClickListener(this);
            changeTaskView(new HashMap<ActionType, ResTask.TaskInfo>());
            ResTask.TaskInfo task = ApiDispatcher.tasksByType.get(ActionType.FIRST_LOGIN);
            // The reward amount for logging in is shown only when there is no token; a token that
            // lacks user or money info falls back to the generic share label.
            if (task != null && ApiDispatcher.oauthTokens == null) {
                tvUserInfo.setText(getString(R.string.tips_login_reason, task.money));
            } else {
                tvUserInfo.setText(getString(R.string.label_share_addmoney));
            }
            tvUserMoney.setText("");
            if (!firstShow) {
                mIcon.setDefaultImageResId(R.drawable.icon_default_3);
                mIcon.setImageUrl(null, DLApp.imageLoader);
            }
            return;
        } else {
            regGroup.setVisibility(View.VISIBLE);
            btLogin.setVisibility(View.GONE);
            mIcon.setImageUrl(ApiDispatcher.userInfo.avatar, DLApp.imageLoader);
            tvUserInfo.setText(getString(R.string.task_user_info, ApiDispatcher.userInfo.name));
            // A whole balance drops its decimal part, so 12.0 shows as "12", while 12.5 goes to
            // the format string unchanged.
            String moneyText = String.valueOf(ApiDispatcher.moneyInfo.money);
            if (moneyText.endsWith(".0")) {
                int index = moneyText.indexOf(".");
                String str = moneyText.substring(0, index);
                tvUserMoney.setText(Html.fromHtml(getString(R.string.task_user_money, str)));
            } else {
                tvUserMoney.setText(Html.fromHtml(getString(R.string.task_user_money,
                        ApiDispatcher.moneyInfo.money)));
            }

            // Task rows are drawn only in the logged-in branch, from the cached per-type map.
            if (ApiDispatcher.tasksByType != null) {
                changeTaskView(ApiDispatcher.tasksByType);
            }

        }
    }

    /**
     * refreshTime starts when the listener is created, so a pull within 5 seconds of creating the
     * fragment is also ignored.
     */
    private FacScrollView.OnRefreshListener refreshListener = new FacScrollView.OnRefreshListener() {
        private long refreshTime = System.currentTimeMillis();

        @Override
        public void onRefresh() {
            long currentTime = System.currentTimeMillis();
            // Throttles refreshes, for example a pull at 4 s after the previous accepted one is
            // dropped and one at 5 s goes through.
            if (currentTime - refreshTime >= 5000) {
                refreshTime = System.currentTimeMillis();
                ActionType[] actions = {
                        ActionType.FIRST_LOGIN,
                        ActionType.SHARE_CLIENT_APP,
                        ActionType.SHARE_GAME,
                        ActionType.DOWN_GAME,
                        ActionType.PUBLISH_OR_REPLY_COMMENT,
                        ActionType.BIND_PHONE_NUM, ActionType.FIRST_CHARGE,
                        ActionType.BBS_PUBLISCH_OR_COMMENT};
                ApiService.requestManager.getTodayTasks(actions, ApiService.apiManager,
                        ApiService.apiManager);

                // Clearing the cached list first means a failed fetch leaves it null, and the next
                // refreshReward then hides the reward group instead of showing old entries.
                ApiDispatcher.rewardAppList = null;
                TaskType[] types = new TaskType[] { TaskType.FIRST_INSTALL, TaskType.FIRST_PLAY,
                        TaskType.FIRST_USE };
                ApiService.requestManager.getRewards(types, ApiService.apiManager,
                        ApiService.apiManager);

                ApiDispatcher.useMoneyGames = null;
                // Page 1 with 4 items fills exactly the four use slots.
                ApiService.requestManager.getUseMoneyGames(1, 4, ApiService.apiManager,
                        ApiService.apiManager);

                ApiService.requestManager
                        .getSigninInfo(ApiService.apiManager, ApiService.apiManager);
                ApiService.requestManager
                        .getMoney(ApiService.apiManager, ApiService.apiManager);

                ApiService.requestManager
                        .getMemberInfo(ApiService.apiManager, ApiService.apiManager);
                ApiService.requestManager.getFavorites(ApiService.apiManager,ApiService.apiManager);
                ApiService.requestManager.getMyItems(20, ApiService.apiManager, ApiService.apiManager, true);
            }
        }
    };

    private void showTastApp() {
        refreshReward();
        refreshUse();
    }

    /**
     * Fills up to four reward slots from ApiDispatcher.rewardAppList. It hides the whole group
     * when the list is null or empty, and hides any slot left without an entry.
     */
    private void refreshReward() {
        if (mContext != null) {
            // Runs the unannounced-reward check on each reward redraw, but only once the activity
            // is known.
            checkComplete();
        }
        if (ApiDispatcher.rewardAppList == null || ApiDispatcher.rewardAppList.length <= 0) {
            vgRewardGroup.setVisibility(View.GONE);
            return;
        }
        vgRewardGroup.setVisibility(View.VISIBLE);
        // For example, six apps fill all four slots, while two apps fill slots 0 and 1 and the
        // tail loop hides slots 2 and 3.
        int len = Math.min(ApiDispatcher.rewardAppList.length, vgReward.length);
        for (int i = 0; i < len; i++) {
            ResTaskApp.TaskAppInfo info = ApiDispatcher.rewardAppList[i];
            // An app without a resolvable package hides its own slot, and the next app keeps its
            // index, so this leaves a gap instead of moving up.
            PkgInfo pkg = AppInfoHelper.getPkgInfo(info.channel);
            final ViewGroup vg = vgReward[i];
            if (pkg == null) {
                vg.setVisibility(View.GONE);
                vg.setEnabled(false);
                continue;
            }
            vg.setVisibility(View.VISIBLE);
            vg.setEnabled(true);
            final NetworkImageView iiv = (NetworkImageView) vg.findViewById(android.R.id.icon);
            iiv.setImageUrl(info.channel.hdIcon, DLApp.imageLoader);
            TextView tname = (TextView) vg.findViewById(android.R.id.title);
            tname.setText(info.channel.name);

            TextView tads = (TextView) vg.findViewById(android.R.id.text1);
            // A label registered for the task type wins; the server's description is used only
            // when that label is empty.
            String text = DLApp.appTaskLabels.get(info.type);
            if (TextUtils.isEmpty(text)) {
                text = info.desc;
            }
            tads.setText(Html.fromHtml(getString(R.string.label_task_addmoney, text, info.money)));

            Button bt = (Button) vg.findViewById(android.R.id.button1);
            // Button state priority is an active download state first, then an installed package
            // (update when the installed version is lower, otherwise start), and otherwise
            // download.
            if (DLApp.downloadStates.containsKey(pkg.url)) {
                int status = DLApp.downloadStates.get(pkg.url);
                bt.setText(DownloadInfo.DownloadStatus.getDownState(bt.getContext(), status));
                bt.setBackgroundResource(DownloadInfo.DownloadStatus.getBackgroundResId(status));
            } else if (InstalledPackages.packages.containsKey(pkg.packageName)) {
                PackageInfo pi = InstalledPackages.packages.get(pkg.packageName);
                try {
                    // A server version that is not numeric raises NumberFormatException and falls
                    // back to the download label.
                    if (pi.versionCode < Integer.valueOf(pkg.versionCode)) {
                        bt.setText(Html.fromHtml(getString(R.string.game_detail_update)));
                        bt.setBackgroundResource(R.drawable.dcn_download_01);
                    } else {
                        bt.setText(Html.fromHtml(getString(R.string.game_detail_start)));
                        bt.setBackgroundResource(R.drawable.dcn_download_03);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                    bt.setBackgroundResource(R.drawable.dcn_download_01);
                }
            } else {
                bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                bt.setBackgroundResource(R.drawable.dcn_download_01);
            }
            // The tag is what onTaskAppClick and the Integer branch of update() read to know which
            // package this slot stands for.
            bt.setTag(DownloadInfo2.fromObject(info));
            bt.setOnClickListener(this);
        }
        // diff counts the unused slots, which are hidden from the last slot backwards; with len=2
        // it hides indexes 3 and 2.
        int diff = vgReward.length - len;

        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                ViewGroup vg = vgReward[vgReward.length - 1 - i];
                vg.setVisibility(View.GONE);
                vg.setEnabled(false);
            }
        }
    }
    
    /**
     * For each completed task app, looks up a per-member, per-task key. A stored 1 marks a reward
     * not yet announced, and -1 means no entry. However many keys hold 1, it shows a single tip
     * and sets each of them to 0, so the same reward is not announced again. It does nothing
     * without a task list or a login.
     */
    private void checkComplete() {
        if (ApiDispatcher.taskAppList == null || ApiDispatcher.oauthTokens == null) return;
        boolean tipPending = true;
        for (int i = 0; i < ApiDispatcher.taskAppList.length; i++) {
            ResTaskApp.TaskAppInfo info = ApiDispatcher.taskAppList[i];
            if (info.isCompletion) {
                // a stored value of 1 marks a reward not yet announced to the user
                String key = "REWARD#" + ApiDispatcher.oauthTokens.mid + "#" + info.id;
                int flag = CacheTimeUtil.getInt(key, -1);
                if (flag == 1) {
                    if (tipPending) {
                        ((FActBase) mContext).tips(R.string.tips_task_getmoney, 0);
                        tipPending = false;
                    }
                    CacheTimeUtil.putInt(key, 0);
                }
            }
        }
    }

    /**
     * Fills use slots from ApiDispatcher.useMoneyGames. Only a null list hides the group, and
     * slots beyond the list length are left as they were.
     */
    private void refreshUse() {
        if (ApiDispatcher.useMoneyGames == null) {
            vgUseableGroup.setVisibility(View.GONE);
            return;
        }
        vgUseableGroup.setVisibility(View.VISIBLE);
        int len = Math.min(ApiDispatcher.useMoneyGames.length, vgUse.length);
        for (int i = 0; i < len; i++) {
            final AppInfo info = ApiDispatcher.useMoneyGames[i];
            ViewGroup vg = vgUse[i];
            final PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(info);
            if (pkgInfo == null) {
                vg.setVisibility(View.GONE);
                vg.setEnabled(false);
                continue;
            }

            // Only hidden slots and slots that show another game are filled. A slot that already
            // shows this game keeps its content and button state.
            if (vg.getVisibility() == View.VISIBLE && TextUtils.equals(pkgInfo.url,
                    ((DownloadInfo2) vg.findViewById(android.R.id.button1).getTag()).url)) {
                continue;
            }
            vg.setVisibility(View.VISIBLE);
            vg.setEnabled(true);
            final NetworkImageView iiv = (NetworkImageView) vg.findViewById(android.R.id.icon);
            iiv.setImageUrl(info.hdIcon, DLApp.imageLoader);
            TextView tname = (TextView) vg.findViewById(android.R.id.title);
            tname.setText(info.name);
            // Use slots carry no task description, so the reward text line is hidden.
            vg.findViewById(android.R.id.text1).setVisibility(View.GONE);
            Button bt = (Button) vg.findViewById(android.R.id.button1);
            if (DLApp.downloadStates.containsKey(pkgInfo.url)) {
                int status = DLApp.downloadStates.get(pkgInfo.url);
                bt.setText(DownloadInfo.DownloadStatus.getDownState(bt.getContext(), status));
                bt.setBackgroundResource(DownloadInfo.DownloadStatus.getBackgroundResId(status));
            } else  if (InstalledPackages.packages.containsKey(pkgInfo.packageName)) {
                PackageInfo pi = InstalledPackages.packages.get(pkgInfo.packageName);
                try {
                    if (pi.versionCode < Integer.valueOf(pkgInfo.versionCode)) {
                        bt.setText(Html.fromHtml(getString(R.string.game_detail_update)));
                        bt.setBackgroundResource(R.drawable.dcn_download_01);
                    } else {
                        bt.setText(Html.fromHtml(getString(R.string.game_detail_start)));
                        bt.setBackgroundResource(R.drawable.dcn_download_03);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                    bt.setBackgroundResource(R.drawable.dcn_download_01);
                }

            } else {
                bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                bt.setBackgroundResource(R.drawable.dcn_download_01);
            }
            // The tag is stored after the state is chosen, so the same-game check above compares
            // against the URL from the previous fill.
            bt.setTag(DownloadInfo2.fromObject(info));
            bt.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every view listed here was given this fragment as its click listener in onCreateView,
        // refreshReward, refreshUse or getSignInfo.
        switch (v.getId()) {
            case R.id.task_person_login: {
                Intent intent = FActLogin.createIntent();
                // A successful login result reloads both game lists in onActivityResult and then
                // calls refreshView.
                startActivityForResult(intent, REQUSET_LOGIN);
                break;
            }
            case R.id.bt_task_recharge: {
                // Does nothing when logged out. Otherwise it checks for a network and builds a
                // recharge URL signed with the MD5 of the access token, "|" and the app key
                // string, and opens it only if the request manager returns one.
                if (ApiDispatcher.oauthTokens != null) {
                    if (!NetworkUtil.isNetworkAvailable(mContext)) {
                        DLApp.showToastRes(R.string.tips_no_network);
                        return;
                    }
                    String game = DeviceUtils.getGameId(mContext);
                    long mid = ApiDispatcher.oauthTokens.mid;
                    String accessToken = ApiDispatcher.oauthTokens.access_token;
                    String appKey = TextUtil.md5(accessToken + "|" + getString(R.string.app_key));
                    String osType = "android";
                    String appVersion = "20";
                    String deviceCode = DeviceUtils.getDeviceCode(mContext);
                    String deviceToken = DeviceInfo.getDeviceToken();
                    String url = ApiService.requestManager.getRechargeUrl(game, mid, accessToken, appKey,
                            osType, appVersion, deviceCode, deviceToken);
                    if (url != null) {
                        startActivityForResult(FActWebView.getIntent(url), REQUEST_RECHARGE);
                    }
                }
                break;
            }
            case R.id.bt_task_signin:
                // The button switches to its signed state before the reply arrives, and a second
                // tap only shows a toast. The API_SIGNIN reply then updates the day count and
                // tips, and API_SIGNINCNT can set the button back.
                if (signined) {
                    DLApp.showToastRes(R.string.tips_task_signin_success);
                } else {
                    btSignin.setBackgroundResource(R.drawable.dcn_download_p);
                    btSignin.setText(R.string.task_label_signed);
                    signined = true;
                    ApiService.requestManager.signIn(ApiService.apiManager, ApiService.apiManager);
                }
                break;
            case R.id.tv_signin_days: {
                Intent intent = new Intent(mContext, FActHelpSignin.class);
                startActivity(intent);
                break;
            }
            case R.id.task_2: {
                // Builds a minimal AppInfo with a single package that holds the client share URL,
                // so the share helper can work without a server record.
                AppInfo info = new AppInfo();
                info.hdIcon = getString(R.string.client_share_icon);
                PkgInfo pi = new PkgInfo();
                pi.url = getString(R.string.client_share_url);
                info.name = getString(R.string.app_name);
                info.pkgs = new PkgInfo[] { pi };
                new ShareHelper(mContext, info, true).share();
                break;
            }
            case R.id.task_1:
                // Binding a phone needs a login; otherwise the shared login dialog is shown.
                if (ApiDispatcher.oauthTokens != null) {
                    startActivityForResult(FActBandingPhone.createIntent(), REQUEST_BIND);
                } else {
                    showLoginMsgDialog();
                }
                break;
            case R.id.tv_reward_more: {
                Intent intent = new Intent(mContext, FActMoreReward.class);
                startActivityForResult(intent, REQUEST_REWARD);
                break;
            }
            case R.id.tv_use_more: {
                Intent intent = new Intent(mContext, FActMoreUse.class);
                startActivityForResult(intent, REQUEST_USE);
                break;
            }
        // Both reward and use slots use android.R.id.button1, so both arrive here.
        case android.R.id.button1:
                onTaskAppClick(v);
                break;
            default:
                break;
        }
    }

    /**
     * A reward or use slot's button; FActMoreReward's rows (AppListAdapter) share it.
     */
    public static void onTaskAppClick(View v) {
                // The tag must be a DownloadInfo2; refreshReward, refreshUse and the rows of the
                // more-rewards list set it.
                final DownloadInfo2 info = (DownloadInfo2) v.getTag();
                int taskType = info.type;
                boolean isCompletion = info.completion;
                PackageInfo pi = null;
                if (InstalledPackages.packages.containsKey(info.packageName)) {
                    pi = InstalledPackages.packages.get(info.packageName);
                }
                // If the package is already installed at the target version or newer, the task is
                // reported as complete straight away, before any download is queued.
                if (pi != null && pi.versionCode >= info.versionCode) {
                    ApiService.requestManager.completeTask(info.id, ApiService.apiManager,
                            ApiService.apiManager);
                }

                // The tip is shown only when the download manager accepts the task. The flying
                // icon plays only when the package is neither downloading nor installed.
                boolean isOk2Add = DownloadManager.getInstance().addTask(info);

                if (isOk2Add) {
                    ((FActBase) v.getContext()).tipsDownload();
                    if (!DLApp.downloadStates.containsKey(info.url)
                            && !InstalledPackages.packages.containsKey(info.packageName)) {
                        // The slot layout holds the icon as a sibling of the button, so the
                        // button's parent is searched for android.R.id.icon.
                        View vg = (View) v.getParent();
                        if (vg != null) {
                            View content = vg.findViewById(android.R.id.icon);
                            FlowIcon.flyIcon((FActBase) v.getContext(), content);
                        }
                    }
                }
                // Only play and use tasks that are not yet complete are accepted with the server,
                // and the URL is marked as requested with the query handler.
                if (taskType != -1
                        && (taskType == ActionType.FIRST_PLAY.getValue() || taskType == ActionType.FIRST_USE
                                .getValue())) {
                    if (!isCompletion) {
                        ApiClientFactory.getInstance(v.getContext()).acceptTask(taskType, ApiService.apiManager,
                                ApiService.apiManager);
                        DLApp.queryHandler.markRequested(info.url);
                    }
                }
    }

    private void showLoginMsgDialog() {
        // getActivity is null once the fragment is detached; the dialog is then skipped.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (mTipsAlertDialog == null) {
                mTipsAlertDialog = new TipsAlertDialog(activity);
            }
            if (mTipsAlertDialog.isShowing() == false) {
                mTipsAlertDialog.show();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ApiDispatcher.ApiResponse) {
            ApiDispatcher.ApiResponse rspInfo = (ApiDispatcher.ApiResponse) data;
            switch (rspInfo.requestType) {
                case API_TODAY:
                    if (ApiDispatcher.tasksByType != null) {
                        changeTaskView(ApiDispatcher.tasksByType);
                    }
                    break;
                case API_MEMBERINFO:
                // changeView(false) resets the avatar when the member data shows a logged-out
                // state.
                case API_GETMONEY:
                    changeView(false);
                    break;
                case API_REWARD:
                    refreshReward();
                    break;
                case API_GETUSEMONEYGAMELIST:
                    refreshUse();
                    break;
                case API_RECHARGE:
                    // The response data must be a String URL for this cast.
                    startActivity(FActWebView.getIntent((String) rspInfo.data));
                    break;
                case API_SIGNIN: {
                    // getSignInfo refreshes the day count and requests the balance. A streak of
                    // exactly 7 or 30 days adds its bonus tip, and the daily tip follows whenever
                    // user and sign info exist, so two tips can appear.
                    getSignInfo();
                    if (ApiDispatcher.signInfo != null) {
                        if (ApiDispatcher.signInfo.continueCnt == 7) {
                            ((FActBase) mContext).tips(R.string.tips_7days,
                                    ApiDispatcher.signInfo.continue7SiginMoney);
                        } else if (ApiDispatcher.signInfo.continueCnt == 30) {
                            ((FActBase) mContext).tips(R.string.tips_30days,
                                    ApiDispatcher.signInfo.continue30SiginMoney);
                        }
                    }
                    if (ApiDispatcher.userInfo != null && ApiDispatcher.signInfo != null) {
                        ((FActBase) mContext).tips(R.string.alert_signin_success,
                                ApiDispatcher.signInfo.dailySinginMoney);
                    }
                }
                    break;

                case API_SIGNINCNT: {
                    // The server's todayIsSignin replaces the state set by a tap, both ways.
                    if (rspInfo.data != null) {
                        ResSign.SignInfo info = (ResSign.SignInfo) rspInfo.data;
                        if (info.todayIsSignin) {
                            btSignin.setBackgroundResource(R.drawable.dcn_download_p);
                            btSignin.setText(R.string.task_label_signed);
                            signined = true;
                        } else {
                            btSignin.setBackgroundResource(R.drawable.dcn_download_01);
                            btSignin.setText(R.string.task_label_signin);
                            signined = false;
                        }
                    }
                    getSignInfo();
                }
                    break;

                default:
                    break;
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            DLApp.showToastRes(R.string.response_error_1);
            // true keeps the current avatar while the header is redrawn.
            changeView(true);
        } else if (data instanceof Integer) {
            // The Integer's value is not read; each slot is repainted from its own tag with the
            // same priority as refreshReward. A slot without a tag goes on with a null URL and
            // package name.
            HashMap<String, Integer> downloadStates = DLApp.downloadStates;
            int rlen = vgReward.length;
            for (int i = 0; i < rlen; i++) {
                ViewGroup vg = vgReward[i];
                Button bt = (Button) vg.findViewById(android.R.id.button1);
                if (bt == null) {
                    continue;
                }
                String url = null;
                String pkgName = null;
                int versionCode = -1;
                DownloadInfo2 info = (DownloadInfo2) bt.getTag();
                if (info != null) {
                    url = info.url;
                    pkgName = info.packageName;
                    versionCode = info.versionCode;
                }

                if (downloadStates.containsKey(url)) {
                    int status = downloadStates.get(url);
                    bt.setText(DownloadInfo.DownloadStatus.getDownState(vg.getContext(), status));
                    bt.setBackgroundResource(DownloadInfo.DownloadStatus.getBackgroundResId(status));
                } else {
                    if (InstalledPackages.packages.containsKey(pkgName)) {
                        PackageInfo pi = InstalledPackages.packages.get(pkgName);
                        try {
                            if (pi.versionCode < Integer.valueOf(versionCode)) {
                                bt.setText(Html.fromHtml(getString(R.string.game_detail_update)));
                                bt.setBackgroundResource(R.drawable.dcn_download_01);
                            } else {
                                bt.setText(Html.fromHtml(getString(R.string.game_detail_start)));
                                bt.setBackgroundResource(R.drawable.dcn_download_03);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                            bt.setBackgroundResource(R.drawable.dcn_download_01);
                        }
                    } else {
                        bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                        bt.setBackgroundResource(R.drawable.dcn_download_01);
                    }
                }
            }

            // Same repaint for the use slots.
            int ulen = vgUse.length;
            for (int i = 0; i < ulen; i++) {
                ViewGroup vg = vgUse[i];
                Button bt = (Button) vg.findViewById(android.R.id.button1);
                if (bt == null) {
                    continue;
                }
                String url = null;
                String pkgName = null;
                int versionCode = -1;
                DownloadInfo2 info = (DownloadInfo2) bt.getTag();
                if (info != null) {
                    url = info.url;
                    pkgName = info.packageName;
                    versionCode = info.versionCode;
                }

                if (downloadStates.containsKey(url)) {
                    int status = downloadStates.get(url);
                    bt.setText(DownloadInfo.DownloadStatus.getDownState(vg.getContext(), status));
                    bt.setBackgroundResource(DownloadInfo.DownloadStatus.getBackgroundResId(status));
                } else {
                    if (InstalledPackages.packages.containsKey(pkgName)) {
                        PackageInfo pi = InstalledPackages.packages.get(pkgName);
                        try {
                            if (pi.versionCode < Integer.valueOf(versionCode)) {
                                bt.setText(Html.fromHtml(getString(R.string.game_detail_update)));
                                bt.setBackgroundResource(R.drawable.dcn_download_01);
                            } else {
                                bt.setText(Html.fromHtml(getString(R.string.game_detail_start)));
                                bt.setBackgroundResource(R.drawable.dcn_download_03);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                            bt.setBackgroundResource(R.drawable.dcn_download_01);
                        }
                    } else {
                        bt.setText(Html.fromHtml(getString(R.string.game_detail_download)));
                        bt.setBackgroundResource(R.drawable.dcn_download_01);
                    }
                }
            }
        }
    }

    /**
     * Despite the name, this pushes the consecutive-day count into the label and requests a fresh
     * balance. The label becomes clickable, opening sign-in help, only after the first sign-in
     * reply.
     */
    private void getSignInfo() {

        if (ApiDispatcher.signInfo != null) {
            tvSignCoun.setText(getString(R.string.task_signin_tips, ApiDispatcher.signInfo.continueCnt));
        }
        tvSignCoun.setOnClickListener(this);
        ApiService.requestManager.getMoney(ApiService.apiManager, ApiService.apiManager);
    }

    /**
     * A null or empty map returns at once, so the rows keep their earlier text. Otherwise each
     * task type writes its reward into a fixed index of cts and its status into ctShow, and a
     * missing type shows as not completed.
     */
    private void changeTaskView(HashMap<ActionType, ResTask.TaskInfo> taskHashMap) {
        if (taskHashMap == null || taskHashMap.size() == 0) {
            return;
        } else {
            ResTask.TaskInfo bindPhoneTask = taskHashMap.get(ActionType.BIND_PHONE_NUM);
            if (bindPhoneTask != null) {
                cts[0].setText(getString(R.string.task_label_count, bindPhoneTask.money));
                // Phone binding counts as done when the user record has a non-null number, and the
                // row is hidden once it is done.
                if (ApiDispatcher.userInfo == null || ApiDispatcher.userInfo.num == null) {
                    ctShow[0].setText(Html.fromHtml(getString(R.string.task_completion_false)));
                    bindGroup.setVisibility(View.VISIBLE);
                }else{
                    ctShow[0].setText(Html.fromHtml(getString(R.string.task_completion_true)));
                    bindGroup.setVisibility(View.GONE);
                }
            }else{
                ctShow[0].setText(Html.fromHtml(getString(R.string.task_completion_false))); 
                bindGroup.setVisibility(View.VISIBLE);
            }
            ResTask.TaskInfo shareClientTask = taskHashMap.get(ActionType.SHARE_CLIENT_APP);
            if (shareClientTask != null) {
                cts[1].setText(getString(R.string.task_label_count, shareClientTask.money));
                if (shareClientTask.isCompletion) {
                    ctShow[1].setText(Html.fromHtml(getString(R.string.task_completion_true)));
                } else {
                    ctShow[1].setText(Html.fromHtml(getString(R.string.task_completion_false)));
                }
            }else{
                ctShow[1].setText(Html.fromHtml(getString(R.string.task_completion_false)));
            }

            ResTask.TaskInfo shareGameTask = taskHashMap.get(ActionType.SHARE_GAME);
            if (shareGameTask != null) {
                cts[2].setText(getString(R.string.task_label_count, shareGameTask.money));
                if (shareGameTask.isCompletion) {
                    ctShow[2].setText(Html.fromHtml(getString(R.string.task_completion_true)));
                } else {
                    ctShow[2].setText(Html.fromHtml(getString(R.string.task_completion_false)));
                }
            }else{
                ctShow[2].setText(Html.fromHtml(getString(R.string.task_completion_false)));
            }
            
            ResTask.TaskInfo downGameTask = taskHashMap.get(ActionType.DOWN_GAME);
            if (downGameTask != null) {
                cts[3].setText(getString(R.string.task_label_count, downGameTask.money));
                if (downGameTask.isCompletion) {
                    ctShow[3].setText(Html.fromHtml(getString(R.string.task_completion_true)));
                } else {
                    ctShow[3].setText(Html.fromHtml(getString(R.string.task_completion_false)));
                }
            }else{
                ctShow[3].setText(Html.fromHtml(getString(R.string.task_completion_false)));
            }

            ResTask.TaskInfo commentTask = taskHashMap.get(ActionType.PUBLISH_OR_REPLY_COMMENT);
            if (commentTask != null) {
                cts[4].setText(getString(R.string.task_label_count, commentTask.money));
                if (commentTask.isCompletion) {
                    ctShow[4].setText(Html.fromHtml(getString(R.string.task_completion_true)));
                } else {
                    ctShow[4].setText(Html.fromHtml(getString(R.string.task_completion_false)));
                }
            }else{
                ctShow[4].setText(Html.fromHtml(getString(R.string.task_completion_false)));
            }
            
            ResTask.TaskInfo bbsTask =taskHashMap.get(ActionType.BBS_PUBLISCH_OR_COMMENT);
            if (bbsTask != null) {
                cts[5].setText(getString(R.string.task_label_count, bbsTask.money));
                if (bbsTask.isCompletion) {
                    ctShow[5].setText(Html.fromHtml(getString(R.string.task_completion_true)));
                } else {
                    ctShow[5].setText(Html.fromHtml(getString(R.string.task_completion_false)));
                }
            }else{
                ctShow[5].setText(Html.fromHtml(getString(R.string.task_completion_false)));
            }
            
            ResTask.TaskInfo firstPayTask = taskHashMap.get(ActionType.FIRST_CHARGE);
            if (firstPayTask != null) {
                cts[6].setText(getString(R.string.task_label_count, firstPayTask.money));
                // The tip fires only on a change from not completed to completed while logged in.
                // For example, a reply with false followed by one with true shows it once, and
                // lastRechange then stays true.
                if (ApiDispatcher.oauthTokens != null && !lastRechange && firstPayTask.isCompletion) {
                    ((FActBase) mContext).tips(ActionType.FIRST_CHARGE, R.string.alert_rechange_success);
                }
                lastRechange = firstPayTask.isCompletion;
                if (firstPayTask.isCompletion) {
                    ctShow[6].setText(Html.fromHtml(getString(R.string.task_completion_true)));
                    rechangeGroup.setVisibility(View.GONE);
                } else {
                    ctShow[6].setText(Html.fromHtml(getString(R.string.task_completion_false)));
                    rechangeGroup.setVisibility(View.VISIBLE);
                }
            }else{
                ctShow[6].setText(Html.fromHtml(getString(R.string.task_completion_false))); 
                // Without a first-charge task in the map, the row is hidden rather than shown as
                // pending.
                rechangeGroup.setVisibility(View.GONE);
            }
        }
       
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. After any handled code, refreshView runs to
        // redraw the header and both groups.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_BIND:
                    ResTask.TaskInfo bindPhoneTask = ApiDispatcher.tasksByType
                            .get(ActionType.BIND_PHONE_NUM);
                    if (bindPhoneTask != null && ApiDispatcher.userInfo != null) {
                        // Any non-null number makes changeTaskView treat binding as done without
                        // waiting for a member-info fetch.
                        ApiDispatcher.userInfo.num="tel";
                        ((FActBase) mContext).tips(ActionType.BIND_PHONE_NUM,
                                R.string.alert_bind_success);
                    }
                    if (ApiDispatcher.tasksByType != null) {
                        changeTaskView(ApiDispatcher.tasksByType);
                    }
                    break;
                case REQUEST_REGISTER:
                    // A token without an access token is dropped, so the screen treats the user as
                    // logged out.
                    if (ApiDispatcher.oauthTokens != null
                            && TextUtils.isEmpty(ApiDispatcher.oauthTokens.access_token)) {
                        ApiDispatcher.oauthTokens = null;
                    }
                    break;
                case REQUSET_LOGIN:
                    // Clears and refetches both game lists, which can depend on the user who just
                    // logged in.
                    ApiDispatcher.rewardAppList = null;
                    TaskType[] types = new TaskType[] { TaskType.FIRST_INSTALL,
                            TaskType.FIRST_PLAY, TaskType.FIRST_USE };
                    ApiService.requestManager.getRewards(
                            types,
                            ApiService.apiManager,
                            ApiService.apiManager);
                    ApiDispatcher.useMoneyGames = null;
                    ApiService.requestManager.getUseMoneyGames(1, 4,
                            ApiService.apiManager, ApiService.apiManager);

                    break;
                case REQUEST_REWARD:
                    refreshReward();
                    break;
                case REQUEST_USE:
                    refreshUse();
                    break;
                default:
                    break;
            }
            refreshView();
        }
    }
}
