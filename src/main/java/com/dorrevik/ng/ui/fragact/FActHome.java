/*
 * Home screen with four tabs in a RadioGroup. The checked radio button id itself serves as the
 * position in MainFragmentPagerAdapter, which adds or reattaches each tab's fragment in the
 * content layout under the tag "android:switcher:<containerId>:<tabId>"; that tag is how the other
 * methods find tab fragments again. DLApp.checkedTabId remembers the last tab: onCreate reopens it
 * and drops leftover fragments of the other tabs, and finish resets it to the first tab. Each
 * onStart starts the app service and tries to log in by refreshing a cached token, then fires the
 * user-data requests. A second back press within three seconds exits and clears ApiDispatcher's
 * static data.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.VolleyError;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.types.TaskType;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.selection.SelectAction;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.oauth.OAuthMethod;
import com.dorrevik.ng.oauth.OAuthTokens;
import com.dorrevik.ng.oauth.OAuthUtil;
import com.dorrevik.ng.ui.fragment.FrgBase;
import com.dorrevik.ng.ui.fragment.FrgBasePager;
import com.dorrevik.ng.ui.fragment.FrgGameManage;
import com.dorrevik.ng.ui.fragment.FrgGiftManage;
import com.dorrevik.ng.ui.fragment.FrgTask;
import com.dorrevik.ng.ui.widget.DLSlidingPlayView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 主界面，通过RadioGroup切换各功能Fragment
 */
public class FActHome extends FActBaseManage implements RadioGroup.OnCheckedChangeListener,Observer{

    // 广告的intent
    private Intent mADIntent = new Intent(DLSlidingPlayView.AdPosition.ADPOSITIONIDOFF.toString());
    // 内容区
    private LinearLayout mContainer;
    // 存放要显示的fragment
    private SparseArray<Object> mArray = new SparseArray<Object>(4);
    // 适配器类
    private MainFragmentPagerAdapter mFunctions;
    // 标记是否跳转到礼包箱刷新
    private boolean isJumpToStorageBox = false;
    // 存放显示文字
    private SparseIntArray mLabels = new SparseIntArray(4);
    // 存放显示的图标
    private SparseIntArray mIcons = new SparseIntArray(4);
    // 点击返回键退出程序
    private long time;

    private String username;
    private String password;
    /**标题栏*/
    private RadioGroup radioGroup;
    
    /**
     * Taken when the activity object is constructed; the adapter and every tag lookup share this
     * one manager.
     */
    private FragmentManager fm = getSupportFragmentManager();
    
    public static final String ACTION_BOX = "";
    
    /**向AD列表发送消息的intent*/
    private Intent intent = new Intent();
    
    // 收到退出广播时关闭界面
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through the overridden finish(), which also closes every activity in
            // DLApp.activityStack.
            finish();
        }

    };

    private AtomicInteger apiCount = new AtomicInteger(0);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this screen out of DLApp.activityStack, so the loop in finish() never reaches this
        // activity and calls its own finish() again.
        DLApp.activityStack.remove(this);
        View root = getLayoutInflater().inflate(R.layout.act_home, null);// 主view
        setContentView(root);
        mContainer = (LinearLayout) root.findViewById(R.id.content);

        // Created before any tab is checked, because checking the remembered tab further down
        // calls onCheckedChanged, which uses this adapter.
        mFunctions = new MainFragmentPagerAdapter(fm);
        // 添加初始化变量值
        initData();
        // 注册已安装列表更新监听
        ApiService.apiManager.addObserver(ApiType.API_INSTALLED,this);
        // 注册收藏夹列表更新监听
        ApiService.apiManager.addObserver(ApiType.API_FAVLIST,this);
        // 更新本地的已安装游戏列表
        ApiService.requestManager.submitPackages(InstalledPackages.getAll(),ApiService.apiManager, ApiService.apiManager, false);
        radioGroup = (RadioGroup) root.findViewById(R.id.home_rb_group);
        radioGroup.setOnCheckedChangeListener(this);
        // 第一次进入app
        if(-1 == DLApp.checkedTabId){
            // A value of -1 means no tab has been chosen yet in this process, so the first tab
            // becomes the remembered one.
            DLApp.checkedTabId = R.id.home_rb_1;
        }else{
            // 非第一次进入app。清空非记录Fragment
            int[] ids = {R.id.home_rb_1,R.id.home_rb_2,R.id.home_rb_3,R.id.home_rb_4};
            // Fragments of the other tabs that the fragment manager still holds are removed, so
            // only the remembered tab's fragment gets reattached and the others are built fresh
            // when their tabs are next opened.
            for(int i=0; i < ids.length; i++){
                if(DLApp.checkedTabId != ids[i]){
                    // Built with R.id.content, the id of mContainer, so it matches the tags the
                    // adapter creates.
                    String tag = makeFragmentName(R.id.content, ids[i]);
                    Fragment currentFragment = fm.findFragmentByTag(tag);
                    if(currentFragment != null){
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(currentFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
            }
        }
            
       
            ((RadioButton) radioGroup.findViewById(DLApp.checkedTabId)).setChecked(true);
    
     // 注册退出广播
        IntentFilter filter = new IntentFilter("APP_EXIT");
        // Matched by the unregisterReceiver call in onDestroy.
        registerReceiver(mReceiver, filter);

    }
    /**
     * 不是第一次登陆时，刷新Token自动登陆
     */
    private void autoLogin() {
    	CacheTimeUtil.getBoolean("key_rem_pwd", true);
    	// The listener below handles responses. It runs only when the refresh is started at the
    	// end of this method, that is, when FIRST_LOGIN is false and the cached response parses
    	// into a token.
    	final OAuthUtil mOAuthUtil = OAuthUtil.getInstance(this);
    	Resources res = getResources();
    	final String appId = res.getString(R.string.app_id);
    	final String reqSignate = res.getString(R.string.req_signate);
    	// 自动登录回调
    	OAuthUtil.OAuthListener listener = new OAuthUtil.OAuthListener() {

    		@Override
    		public void onOAuthResponse(int requestCode, String response) {
    			// Only token responses, either from a refresh or from a password login, are
    			// handled here; other request codes are ignored.
    			if(requestCode == OAuthMethod.REFRESH_TOKEN || requestCode == OAuthMethod.REQUEST_TOKEN_WITH_PWD){
    				
    				// Clears any earlier token first, so a response that doesn't parse leaves the
    				// app logged out and does not keep an old token.
    				if(ApiDispatcher.oauthTokens != null){
    					ApiDispatcher.oauthTokens = null;
    				}
    				OAuthTokens token = mOAuthUtil.createAuthTokens(response);
    				// A token counts as valid only with a non-empty access_token. The raw response
    				// is then cached and FIRST_LOGIN is cleared, so the next onStart refreshes
    				// from this newer response.
    				if(token != null && !TextUtils.isEmpty(token.access_token)){
    					ApiDispatcher.oauthTokens = token;
    					CacheTimeUtil.putString("LOGIN_RESPONSE_KEY", response);
    					CacheTimeUtil.putBoolean("FIRST_LOGIN", false);
    				}else{
    					// On a bad token the user is treated as logged out, and the locally stored
    					// favorites are replaced with nothing.
    					ApiDispatcher.oauthTokens = null;
    					DorrevikDatabase.getInstance(FActHome.this).replaceFavorites((AppInfo[]) null);
    				}
    				// Runs for both a valid and a failed token, so the user-data requests go out
    				// either way.
    				requestUserData();
    			}
    		}

    	};
    	
    	OAuthUtil.OAuthErrorListener errorListener = new OAuthUtil.OAuthErrorListener() {
    		
    		@Override
    		public void onOAuthErrorResponse(VolleyError error) {
    			// On a network error the token is dropped, and no user-data requests are sent.
    			ApiDispatcher.oauthTokens = null;
    		}
    	};
    	//FIRST_LOGIN = true 代表第一次登陆
    	if(!CacheTimeUtil.getBoolean("FIRST_LOGIN", true)){
    		// The response cached by a previous successful login is parsed again here, only to get
    		// its refresh_token.
    		String response = CacheTimeUtil.getString("LOGIN_RESPONSE_KEY", "");
    		OAuthTokens token = mOAuthUtil.createAuthTokens(response);
    		if(token != null){
    			// 刷新 Token
    			mOAuthUtil.refreshToken(OAuthMethod.METHOD_REFRESH_TOKEN, appId, reqSignate, token.refresh_token, listener, errorListener);
    		}
    	}
    }

    /**
     * 登录后获取用户的数据（自动登录与登录页共用）
     */
    static void requestUserData() {
    	//获取最新的用户信息
    	ApiService.requestManager.getMemberInfo(ApiService.apiManager, ApiService.apiManager, new int[]{});
    	//获取收藏列表
    	ApiService.requestManager.getMyItems(20,ApiService.apiManager, ApiService.apiManager, false, new int[]{});
    	//自动登录，获取乐币的明细信息
    	ActionType[] actionTypes = new ActionType[]{
    			ActionType.FIRST_LOGIN, 
    			ActionType.SHARE_CLIENT_APP,
    			ActionType.SHARE_GAME, 
    			ActionType.DOWN_GAME, 
    			ActionType.PUBLISH_OR_REPLY_COMMENT
    			, ActionType.BIND_PHONE_NUM,
    			ActionType.FIRST_CHARGE,
    			ActionType.BBS_PUBLISCH_OR_COMMENT };
    	// Like the requests above and below it, this passes ApiService.apiManager for both
    	// callback arguments and an empty int array.
    	ApiService.requestManager.getTodayTasks(actionTypes, ApiService.apiManager, ApiService.apiManager, new int[]{});
    	//获取任务列表
    	ApiService.requestManager.getRewards(new TaskType[]{}, ApiService.apiManager, ApiService.apiManager, new int[]{});
    	//获取已经奖励的list
    	ApiService.requestManager.getUseMoneyGames(1, 4,  ApiService.apiManager, ApiService.apiManager, new int[]{});
    	//获取用户的共享的游戏列表
    	ApiService.requestManager.getSigninInfo(ApiService.apiManager, ApiService.apiManager, new int[]{});
    	//获得用户是否绑定信息
    	ApiService.requestManager.getMoney(ApiService.apiManager, ApiService.apiManager, new int[]{});
    	//查询更新后的互助区gameid
    	ApiService.requestManager.getFavorites(ApiService.apiManager, ApiService.apiManager, new int[]{});
    }

    /**
     * 添加初始化变量值
     */
    private void initData() {
        mArray.put(R.id.home_rb_1, new FActChoice());
        mArray.put(R.id.home_rb_2, new FrgGiftManage());
        mArray.put(R.id.home_rb_3, new FrgGameManage());
        mArray.put(R.id.home_rb_4, new FrgTask());
        
        // Labels and icons are keyed by tab id; onCheckedChanged reads them to set the title and
        // home icon for the tab being shown.
        mLabels.put(R.id.home_rb_1, R.string.label_home);
        mLabels.put(R.id.home_rb_2, R.string.label_publish);
        mLabels.put(R.id.home_rb_3, R.string.label_manage);
        mLabels.put(R.id.home_rb_4, R.string.label_task);
        
        mIcons.put(R.id.home_rb_1, R.drawable.logo_home);
        mIcons.put(R.id.home_rb_2, R.drawable.logo_gift);
        mIcons.put(R.id.home_rb_3, R.drawable.logo_manager);
        mIcons.put(R.id.home_rb_4, R.drawable.logo_task);

    }
    

    @Override
    public void onBackPressed() {
    	// On the game-manage tab that fragment's back() is asked first, and a true result consumes
    	// the press.
    	int checkedId = radioGroup.getCheckedRadioButtonId();
    	if(checkedId == R.id.home_rb_3){
    		Log.d("", "onBackPressed checked radio button is is home_rb_3");
    		FrgBase frgGameManage = (FrgBase)fm.findFragmentByTag(makeFragmentName(R.id.content, R.id.home_rb_3));
    		if(frgGameManage.back())
    			return;
    	}
        // 提示用户点击3秒退出程序
        long current = System.currentTimeMillis();
        // The first press at t=10000 with time=0 gives a difference above 3000, so the app shows
        // the toast and stores 10000. A press at 12500 (difference 2500) exits, while a press at
        // 14000 (difference 4000) shows the toast again.
        if( current - time > 3000L){
            DLApp.showToastRes(R.string.tips_exit);
            time = current;
        }else{
            // 3秒内点击，退出程序，并把api数据清空
            ApiDispatcher.oauthTokens = null;
            // The shared static API state is cleared before leaving, so a later launch starts with
            // no token or user data.
            ApiDispatcher.moneyInfo = null;
            ApiDispatcher.userInfo = null;
            ApiDispatcher.useMoneyGames = null;
            ApiDispatcher.rewardAppList = null;
            ApiDispatcher.tasksByType.clear();
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    	// 开启Service
    	startService(DLApp.serviceIntent);
    	autoLogin();
    }

    @Override
    public void finish() {
        // 清除数据,回到第一个fragment
        super.finish();
        // Resets the remembered tab, so the next launch opens on the first tab.
        DLApp.checkedTabId = R.id.home_rb_1;
        if(!DLApp.activityStack.isEmpty()){
            for(FActBase activity : DLApp.activityStack){
                activity.finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroupButton, int checkedId) {
		// 切换界面时释放ActionMode
        finishActionMode();
        // 记录当前显示的fragment
        DLApp.checkedTabId = checkedId;
        RadioButton radioBtn = (RadioButton)radioGroup.findViewById(checkedId);
        // checkedTabId is already updated before this check. When jumpToStorageBox calls this
        // method while tab 2 is not yet checked, the call stops here. The following
        // setChecked(true) then triggers the listener again with the button checked.
        if(!radioBtn.isChecked()){
        	return;
        }
        
        // menu can still be null when this runs before the options menu has been created; in that
        // case the search item is left as it is.
        if (menu != null) {
	        // The fourth tab turns the search item into a help item; every other tab turns it back
	        // into search.
	        if (checkedId == R.id.home_rb_4) {
	            menu.findItem(R.id.menu_search).setTitle(R.string.menu_label_help);
	            menu.findItem(R.id.menu_search).setIcon(R.drawable.menu_help);
	        } else {	    	
	    	    if(checkedId == R.id.home_rb_3){
	    		    finishActionMode();
	    	    }
	            menu.findItem(R.id.menu_search).setTitle(R.string.menu_label_search);
	            menu.findItem(R.id.menu_search).setIcon(R.drawable.menu_home_search_n);
	        }
        }
        

        // mADIntent carries the ADPOSITIONIDOFF action and is sent on each tab switch.
        DLApp.instance.handleAdPositionIntent(mADIntent);
        // The tab id is passed as the position, so the adapter's tag and getItem both work on R.id
        // values and not on 0 to 3.
        Fragment fragment = (Fragment) mFunctions.instantiateItem(mContainer, checkedId);
        // This adapter ignores the position argument; the call only moves menu visibility and the
        // user-visible hint to the new fragment.
        mFunctions.setPrimaryItem(mContainer, 0, fragment);
        // Commits the pending add or attach and runs it at once, so tag lookups right after this
        // see the fragment.
        mFunctions.finishUpdate(mContainer);
        displayHome(mIcons.get(checkedId));
        displayTitle(mLabels.get(checkedId));
        
        // 如果游戏管理界面有选中的多选框，取消选中效果
        FrgBase frgGameManage = (FrgBase)fm.findFragmentByTag(makeFragmentName(R.id.content, R.id.home_rb_3));
        if(frgGameManage != null){
        		frgGameManage.back();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // the installed and favourites list listeners registered in onCreate go with the screen
        ApiDispatcher.clearObservers(ApiType.API_INSTALLED, ApiType.API_FAVLIST);
    }

    @Override
    protected boolean createActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        // Delete is the only action item and is always shown in the bar.
        MenuItem deleteItem = menu.add(Menu.NONE, R.id.menu_delete, 0, R.string.delete).setIcon(R.drawable.actionbar_delete);
        MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected boolean actionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_delete:
            DLApp.showToastRes(R.string.tips_delgiftbox);
            // Observers receive DELETE before the mode is closed; the method returns true for any
            // item.
            notifyChanged(SelectAction.DELETE);
            finishActionMode();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onPause() {
        // Reuses the shared intent and sets its action to OFF before it is sent.
        intent.setAction(DLSlidingPlayView.AdPosition.ADPOSITIONIDOFF.toString());
        DLApp.instance.handleAdPositionIntent(intent);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 配置ads
        Fragment mTarget = fm.findFragmentByTag(makeFragmentName(R.id.content, R.id.home_rb_1));
        if (mTarget != null && !mTarget.isHidden()) {
            intent.setAction(DLSlidingPlayView.AdPosition.ADPOSITIONIDON.toString());
            DLApp.instance.handleAdPositionIntent(intent);
        }
    }

    /**
     * 获取当前的Page Fragment;
     */
    @Override
    public FrgBasePager getBasePagerFragment(){
        // Returns the remembered tab's fragment only when it is a FrgBasePager, otherwise null;
        // the instanceof test also covers a missing fragment.
        Fragment fragment = fm.findFragmentByTag(makeFragmentName(R.id.content, DLApp.checkedTabId));
        if(fragment != null && fragment instanceof FrgBasePager){
            return (FrgBasePager) fragment;
        }
        return null;
    }

    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            Rect outRect = new Rect();
            // The top of the visible frame is stored as the status bar height each time the window
            // gains focus.
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            DLApp.statusBarHeight = outRect.top;
        }
    }

    /**
     * 标记当前界面是否为礼包箱
     */
    public boolean isJumpToStorageBox() {
        return isJumpToStorageBox;
    }
    
    /**
     * 跳转到礼包箱
     */
    private void jumpToStorageBox() {
        // When tab 2 is not checked, this call only records the tab id, and the setChecked below
        // does the real switch. When tab 2 is already checked, this call shows it directly.
        onCheckedChanged(radioGroup,R.id.home_rb_2);
        RadioButton tab_second = (RadioButton) radioGroup.findViewById(R.id.home_rb_2);
        if(!tab_second.isChecked()){
            isJumpToStorageBox = true;
            tab_second.setChecked(true);
        }
        // Looks up the gift fragment by tag, or creates it, and moves its inner pager from the
        // first page to the second.
        FrgGiftManage giftFrag = (FrgGiftManage)mFunctions.instantiateItem(mContainer,R.id.home_rb_2);
        if(giftFrag != null && giftFrag.getPager().getCurrentItem() == 0){
            giftFrag.getPager().setCurrentItem(1);
        }
    }
    /**
     * 收到礼包箱的Action时跳转到礼包箱
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Only intents whose action equals ACTION_BOX open the gift box; other new intents are
    	// ignored.
    	if(ACTION_BOX.equals(intent.getAction())){
    		jumpToStorageBox();
    	}
    }
    
    /**
     * 将结果分发给当前选中的Fragment处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the checked tab's fragment; instantiateItem creates that fragment if
        // the manager doesn't have it.
        Fragment fragment = (Fragment) mFunctions.instantiateItem(mContainer, radioGroup.getCheckedRadioButtonId());
        fragment.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     *  生成Fragment的Tag, 这个地方按照FragmentPagerAdapter的规则构建Tag.
     */
    private String makeFragmentName(int viewId, long position) {
        // For example, viewId 100 and position 5 give "android:switcher:100:5". Callers pass tab
        // ids as the position, and the adapter builds its tags the same way.
        return "android:switcher:" + viewId + ":" + position;
    }
    
    /**
     * PagerAdapter
     */
    private class MainFragmentPagerAdapter extends FragmentPagerAdapter{
        /** 调试类名称*/
        private static final String TAG = "FragmentPagerAdapter";
        /** 调试标志*/
        private static final boolean DEBUG = false;

        /**
         * Opened lazily by instantiateItem or destroyItem, then committed and cleared in
         * finishUpdate.
         */
        private FragmentTransaction mCurTransaction = null;
        private final FragmentManager mFragmentManager;

        /**
         * The fragment whose menus and user-visible hint are currently on; setPrimaryItem changes
         * it.
         */
        private Fragment mCurrentPrimaryItem = null;

        public MainFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        @Override
        public long getItemId(int position) {
            // The identity mapping puts the tab id itself into each fragment's tag.
            return position;
        }
        @Override
        public Fragment getItem(int position) {
            // Switches on the tab id; an unknown id falls back to a new FActChoice.
            FrgBase fragment;
            switch(position){
            case R.id.home_rb_1:
                fragment = new FActChoice();
                break;
            case R.id.home_rb_2:
                fragment = new FrgGiftManage();
                break;
            case R.id.home_rb_3:
                fragment = new FrgGameManage();
                break;
            case R.id.home_rb_4:
                fragment = new FrgTask();
                break;
            default:
                fragment = new FActChoice();
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Callers pass tab ids as positions, so this count does not bound the positions used
            // here.
            return 4;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            final long itemId = getItemId(position);

            String name = makeFragmentName(container.getId(), itemId);
            Fragment fragment = mFragmentManager.findFragmentByTag(name);
            // An existing fragment is reattached; otherwise a new one is added under the same tag,
            // so each tab has at most one fragment found by tag.
            if (fragment != null) {
                mCurTransaction.attach(fragment);
            } else {
                fragment = getItem(position);
                mCurTransaction.add(container.getId(), fragment,
                        makeFragmentName(container.getId(), itemId));
            }
            
            // Any fragment other than the current primary starts with its menu and user-visible
            // hint off. The cast requires every tab fragment to extend FrgBase.
            if (fragment != mCurrentPrimaryItem) {
                ((FrgBase) fragment).setMainMenuVisibility(false);
                fragment.setUserVisibleHint(false);
            }
            
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            // Detaching keeps the fragment in the manager, so instantiateItem can find it by tag
            // and reattach it.
            mCurTransaction.detach((Fragment)object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment)object;
            // The old primary's menu and hint are turned off before the new one's are turned on,
            // so only one tab's menu is visible.
            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                	((FrgBase) mCurrentPrimaryItem).setMainMenuVisibility(false);
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
                if (fragment != null) {
                	((FrgBase) fragment).setMainMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }
                mCurrentPrimaryItem = fragment;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurTransaction != null) {
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                // Runs the commit at once instead of later, so findFragmentByTag in
                // onCheckedChanged and onResume sees fragments just added.
                mFragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return ((Fragment) o).getView() == view;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; onCreate rebuilds the tab state from DLApp.checkedTabId
            // instead.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

	@Override
	public void update(Observable observable, Object obj) {
		// Called for both observed API types and ignores its arguments; each change starts
		// ApiService with the "API_ACTION_MSG" action.
		Intent intent = new Intent(this, ApiService.class);
		intent.setAction("API_ACTION_MSG");
		startService(intent);
	}
}
