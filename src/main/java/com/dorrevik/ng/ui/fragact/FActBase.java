/*
 * Base activity for the app's front pages: it puts a custom view into the support action bar and
 * keeps the activity in DLApp.activityStack from onCreate to onDestroy. Between onStart and onStop
 * it listens for upgrade and connectivity broadcasts. The upgrade check answers through a one-shot
 * Observer, and the mobile-data alert is shared by every instance through static fields. Download
 * counts pushed by DLApp.queryHandler feed an action provider on the download menu item. The
 * "more" dialog starts an AsyncQueryHandler query for the message count. Reward toasts go into a
 * queue, and new ones are retried every 2 seconds while any queued toast is still showing.
 */
package com.dorrevik.ng.ui.fragact;

import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.actionprovider.GoDownloadingActionProvider;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.BaseBo;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.bo.ResUpgrade;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.common.DownLoadNotificationService;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.widget.AnimatedToast;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;
import com.dorrevik.ng.ui.widget.MoreMenuDialog;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.NetworkUtil;
import com.dorrevik.ng.util.ToastHelper;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * Front activity base
 * 
 */
public class FActBase extends ActionBarActivity {

	/**
	 * These three fields are static, so one lock, one alert dialog and one "continue" choice are
	 * shared by every FActBase instance. The dialog therefore never appears twice even when
	 * several pages resume.
	 */
	private static final Object mLock = new Object();
	private static CustomAlertDialog gprsDialog = null;
	/**
	 * Set by the positive button of the network alert. Unlike SHOW_ALERT_NO_MORE it is not
	 * persisted, so it silences the alert only while this class stays loaded.
	 */
	private static boolean CONTINUE = false;
	

	protected ViewGroup mACTCustomView;
	protected MenuItem goDownloading;
	protected MoreMenuDialog menuDialog;
	
	
	private ImageView mACTBack;
	private ImageView mACTHome;
	private TextView mACTTitle;
	protected Menu menu;
	private GoDownloadingActionProvider mActionProvider;
	private Context mContext;
	/**
	 * Last download count delivered by mDownLoadObserver, replayed by onWindowFocusChanged so a
	 * page shows it again when it regains focus.
	 */
	protected Integer count;
	private AsyncQueryHandler mQueryHandler;
	/**
	 * Result of the last message-count query. An empty cursor leaves the previous value in place;
	 * only an exception resets it to 0.
	 */
	private int msgCount = 0;

	/**
	 * 返回 下载图标的 textview 供本地操作
	 */
	public TextView getNumTextView() {
		// The provider is created lazily by refreshDownloadCount, so this returns null until a
		// count has been shown once.
		if (mActionProvider == null)
			return null;
		return mActionProvider.getCountView();
	}


	/**
	 * The upgrade action subscribes mObserver before sending the check, so that the response
	 * reaches it. A true USERCLICK extra marks the check as user-triggered, so that a "no update"
	 * toast is shown. A connectivity change only re-runs the network alert check.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.dorrevik.ng.API_ACTION_UPGRADE".equals(intent.getAction())) {
				if (intent.getBooleanExtra("USERCLICK",
						false)) {
					// A broadcast without the extra never clears the flag. Only a response with no
					// upgrade resets it, after showing the toast.
					if (!mUserClick)
						mUserClick = true;
				}
				ApiService.apiManager.addObserver(ApiType.API_UPGRADE, mObserver);
				ApiService.requestManager.checkUpgrade(ApiService.apiManager, ApiService.apiManager);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				showNetworkAlert();
			}
		}

	};

	/**
	 * Runs from onResume and on each connectivity change. It returns early if "no more" was
	 * persisted or "continue" was chosen. It shows the alert only on a mobile connection when no
	 * alert from any instance is already showing. The lock makes that check and the show one step.
	 */
	private void showNetworkAlert() {
		synchronized (mLock) {
			if (CacheTimeUtil.getBoolean("SHOW_ALERT_NO_MORE", false) || CONTINUE) {
				return;
			}
			if (NetworkUtil.isMobileConnected(getApplicationContext())
					&& (FActBase.gprsDialog == null || !FActBase.gprsDialog.isShowing())) {
				// The local variable shadows the static field. It is stored in the static field at
				// once so that other instances see the dialog while it shows.
				CustomAlertDialog gprsDialog = new CustomAlertDialog(this);
				FActBase.gprsDialog = gprsDialog;
				gprsDialog.setTitle(R.string.alert_network_title);
				gprsDialog.setMessage(R.string.alert_network_tips);
				gprsDialog.setNegativeButton(R.string.alert_network_notips,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The "no more" choice is persisted, and ApiService is started
								// with action com.dorrevik.ng.top and cancel set to true.
								CacheTimeUtil.putBoolean("SHOW_ALERT_NO_MORE", true);
								Intent i = new Intent(FActBase.this,
										ApiService.class);
								i.setAction("com.dorrevik.ng.top");
								i.putExtra("cancel", true);
								startService(i);

							}
						});
				gprsDialog.setPositiveButton(R.string.alert_netowrk_contiune,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Choosing "continue" silences the alert for this process and
								// keeps the persisted flag false. ApiService then receives the
								// same action as the "no more" button, but with cancel false.
								CONTINUE = true;
								CacheTimeUtil.putBoolean("SHOW_ALERT_NO_MORE", false);
								Intent i = new Intent(FActBase.this,
										ApiService.class);
								i.setAction("com.dorrevik.ng.top");
								i.putExtra("cancel", false);
								startService(i);
							}
						});
				gprsDialog.show();
			}
		}
	}


	/**
	 * 是否是用户点击触发
	 */
	private boolean mUserClick;
	/**
	 * 升级信息
	 */
	private ResUpgrade mUpgrade;

	/**
	 * Receives the upgrade response as a ResUpgrade. A STATUS_CODE of 500 shows an error toast.
	 * HAS_UPGRADE opens a dialog with the HTML change log. Otherwise a toast is shown only for a
	 * user-triggered check.
	 */
	private Observer mObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof ApiDispatcher.ApiResponse) {
				mUpgrade = (ResUpgrade) ((ApiDispatcher.ApiResponse) data).data;
				if (mUpgrade.STATUS_CODE != 500) {
					if (mUpgrade.HAS_UPGRADE) {
						CustomAlertDialog dialog = new CustomAlertDialog(
								mContext);
						dialog.setTitle(R.string.label_upgrade);
						dialog.setMessage(Html.fromHtml(mUpgrade.CHANGE_LOG));
						dialog.setPositiveButton(R.string.label_upgrade_ok,
								mUpgradeListener);
						dialog.setNegativeButton(R.string.cancel,
								mUpgradeListener);
						dialog.show();
					} else if (mUserClick) {
						mUserClick = false;
						DLApp.showToastRes(R.string.tips_no_update);
					}
				} else {
					DLApp.showToastRes(R.string.response_error_1);
				}
			}
			// Clears every API_UPGRADE observer after each notification, so each broadcast gets at
			// most one answer and the next broadcast must subscribe again.
			ApiDispatcher.clearObservers(new ApiType[] {ApiType.API_UPGRADE});
		}

	};

	/**
	 * The positive button queues DOWN_URL in DownloadManager, labelled with an android.resource
	 * URI of the launcher icon and the app name. It relies on mUpgrade having been set by
	 * mObserver before the dialog opened. Both buttons dismiss.
	 */
	private DialogInterface.OnClickListener mUpgradeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				DownloadManager.getInstance().addTask(mUpgrade.DOWN_URL,
						"android.resource://" + R.drawable.ic_launcher,
						getString(R.string.app_name));

			}
			dialog.dismiss();
		}
	};

	/**
	 * Queued toasts are dismissed before leaving. onRootBackPressed calls the superclass directly,
	 * so neither this cleanup nor any subclass override of onBackPressed runs on that path.
	 */
	@Override
	public void onBackPressed() {
		for (AnimatedToast t : toastQueue) {
			t.dismiss();
		}
		toastQueue.clear();
		super.onBackPressed();
	}
	
	public void onRootBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The custom view is inflated and its back, home and title views are looked up before
	 * onCreateExtraMenu gets the custom_menu group. mContext is set before any observer can fire.
	 * Query results are forwarded to onFacQueryComplete. The download observer added here is
	 * removed in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLApp.activityStack.add(this);
		/** 自定义ActionBar **/
		mACTCustomView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.customview, null);
		ActionBar ab = getSupportActionBar();
		ab.setCustomView(mACTCustomView);
		mACTBack = (ImageView) mACTCustomView.findViewById(R.id.abs__up);
		mACTHome = (ImageView) mACTCustomView.findViewById(R.id.abs__home);
		mACTTitle = (TextView) mACTCustomView.findViewById(R.id.abs__title);
		mACTTitle.setText("");
		onCreateExtraMenu((ViewGroup) mACTCustomView
				.findViewById(R.id.custom_menu));
		// Turning off the built-in home and title leaves the custom view as the only content of
		// the action bar.
		ab.setTitle((CharSequence) null);
		/** ActionBar元素 **/
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowCustomEnabled(true);

		mContext = this;


		mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {

				onFacQueryComplete(token, cookie, cursor);
			}
		};
		DLApp.queryHandler.addStateObserver(mDownLoadObserver);

	}
	
	/**自定义ACTBar*/
	protected void onCreateExtraMenu(ViewGroup menu) {

	}

	/**栈中只剩当前页时打开首页*/
	protected final void startHomeIfneed(boolean goBack) {
		// Opens home only when going back from the last or only tracked activity. For example, a
		// stack size of 1 starts FActHome. CLEAR_TOP with SINGLE_TOP reuses a running FActHome
		// instead of stacking a new one.
		if (goBack && DLApp.activityStack.size() <= 1) {
			Intent i = new Intent(FActBase.this, FActHome.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}

	}

	public void displayHomeUp(boolean visibility) {
		// When shown, the wider customview_up area handles the tap through onRootBackPressed. When
		// hidden, the whole custom view is disabled.
		mACTBack.setVisibility(visibility ? View.VISIBLE : View.GONE);// 首页则隐藏后退按钮
		if (visibility) {
			mACTCustomView.findViewById(R.id.customview_up).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onRootBackPressed();
						}
					});
		} else {
			mACTCustomView.setEnabled(false);
		}
	}

	public void displayHome(int home) {
		// -1 hides the home icon. Any other value is used as a drawable resource id.
		if (home != -1) {
			mACTHome.setVisibility(View.VISIBLE);
			mACTHome.setImageResource(home);
		} else {
			mACTHome.setVisibility(View.GONE);
		}
	}

	public void displayTitle(int title) {
		// -1 hides the title. Any other value is resolved as a string id and passed to the String
		// overload, where an empty string also hides it.
		if (-1 != title) {
			displayTitle(getString(title));
		} else {
			mACTTitle.setVisibility(View.GONE);
		}
	}

	public void displayTitle(String title) {

		if (!TextUtils.isEmpty(title)) {
			mACTTitle.setVisibility(View.VISIBLE);
			mACTTitle.setText(title);
		} else {
			mACTTitle.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 进入主界面，取消下载通知
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification is cancelled under the int value of
		// R.string.down_notify_title, so it must have been posted with that same id.
		notificationManager.cancel(R.string.down_notify_title);
		showNetworkAlert();
		// Subscribes under sub-key 2 while the page is in front. onPause removes the same key.
		ApiService.apiManager.addSubObserver(ApiType.API_COMPLETION, 2, completionObserver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorrevik.ng.API_ACTION_UPGRADE");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onStop, so broadcasts reach only pages that are
		// started.
		registerReceiver(mReceiver, filter);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		// onCreateRootOptionMenu stores the menu in this.menu, and subclasses may override it. The
		// download item is looked up afterwards for refreshDownloadCount.
		boolean flag = onCreateRootOptionMenu(menu);
		goDownloading = menu.findItem(R.id.menu_dmanager);
		return flag;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			refreshDownloadCount(count);

		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The hardware menu key opens or closes the "more" dialog through the same path as the
		// menu item, once the menu has been stored.
		if (this.menu != null && keyCode == KeyEvent.KEYCODE_MENU) {
			MenuItem item = this.menu.findItem(R.id.menu_more);
			if (item != null) {
				onOptionsItemSelected(item);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * If the download item is not found yet, the menu is invalidated so onCreateOptionsMenu runs.
	 * The count is not applied on that call and waits for the next update or focus change. The
	 * provider is attached only once.
	 */
	private void refreshDownloadCount(int num) {
		if (goDownloading != null) {
			if (mActionProvider == null) {
				mActionProvider = new GoDownloadingActionProvider(mContext);
				MenuItemCompat.setActionProvider(goDownloading, mActionProvider);
			}
			mActionProvider.updateCount(num);
		} else {
			supportInvalidateOptionsMenu();
		}
	}

	
	protected boolean onCreateRootOptionMenu(Menu menu) {
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 点击bar上的图标返回的id是这个
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_search:
			CharSequence title = item.getTitle();
			// The menu_search item serves two screens, chosen by its current title. A title that
			// matches neither label does nothing but is still reported as handled.
			if (title.equals(getString(R.string.menu_label_search))) {
				startActivity(new Intent(this, FActSearch.class));
			} else if (title.equals(getString(R.string.menu_label_help))) {
				startActivity(new Intent(this, FActHelp.class));
			}

			break;
		case R.id.menu_dmanager:
			startActivity(new Intent(this, FActDownLoad.class));
			break;
		case R.id.menu_more:
			// The dialog is built lazily from three values: the content area's height, its top
			// offset below the action bar, and the status bar height, which is the top of the
			// visible display frame.
			if (menuDialog == null) {
				// 获得内容区域的高度和顶部
				View view = getWindow().findViewById(android.R.id.content);
				int height = view.getHeight();
				int actionBarOffet = view.getTop();
				// 获得状态栏的高度
				Rect frame = new Rect();
				getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
				int statusBarHeight = frame.top;
				menuDialog = new MoreMenuDialog(this, height, actionBarOffet,
						statusBarHeight);
				menuDialog.setOnDismissListener(onDismissListener);
			}
			// Toggle: a showing dialog is closed and dropped. Otherwise it is shown, the message
			// count is queried with token 0, and the item stays disabled until onDismissListener
			// enables it again.
			if (menuDialog.isShowing()) {
				menuDialog.closeMenu();
				menuDialog = null;
			} else {
				menuDialog.show();
				startQuery(0, null, DorrevikDatabase.MsgUris.msgCountUri, null, null, null, null);
				item.setEnabled(false);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Begins an asynchronous query with the specified parameters.
	 * 
	 * @param token
	 *            Query token provided by application that is returned in
	 *            the callback. This can be used to match an incoming query with
	 *            its outgoing request when multiple queries
	 *            have outstanding.<br>
	 * @param cookie
	 *            An application-defined object that is returned in the callback
	 *            intact.<br>
	 * @param uri
	 *            The uri, using the content:// scheme, for the content to retrieve.
	 * @param projection
	 *            A list of which columns to return. Passing null will return all
	 *            columns, which is discouraged to prevent reading data from
	 *            storage that isn't going to be used.<br>
	 * @param selection
	 *            A filter declaring which rows to return, formatted as an SQL
	 *            WHERE clause (excluding the WHERE itself). Passing null will
	 *            return all rows for the given URI.<br>
	 * @param selectionArgs
	 *            You may include ?s in selection, which will be replaced by the
	 *            values from selectionArgs, in order that they appear in
	 *            the selection.
	 *            The values will be bound as Strings.
	 * @param orderBy
	 *            How to order the rows, formatted as an SQL ORDER BY clause
	 *            (excluding the ORDER BY itself).
	 *            Passing null will use
	 *            the default sort order, which may be unordered.
	 */
	void startQuery(int token, Object cookie, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String orderBy) {
		// 查询消息数目
		mQueryHandler.startQuery(token, cookie, uri, projection, selection,
				selectionArgs, orderBy);
	}

	/**
	 * Takes the first column of the first row as the count, and the cursor is always closed. The
	 * count reaches the dialog only if it is still showing. For example, 3 becomes "3", and 0
	 * clears the label to "".
	 */
	private void onFacQueryComplete(int token, Object cookie, Cursor cursor) {
		try {
			if (cursor != null && cursor.moveToFirst())
				msgCount = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			msgCount = 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (menuDialog != null && menuDialog.isShowing()) {
			if (msgCount == 0) {
				menuDialog.setMessageCount("");
			} else {
				menuDialog.setMessageCount(String.valueOf(msgCount));
			}
		}
	}

	/**
	 * Enables the item that was disabled when the dialog opened, and drops the dialog so the next
	 * tap rebuilds it with fresh measurements.
	 */
	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			MenuItem item = menu.findItem(R.id.menu_more);
			if (item != null) {
				item.setEnabled(true);
			}
			if (menuDialog != null) {
				menuDialog = null;
			}
		}
	};


	
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the subscriptions from onResume and from the upgrade broadcast. Dismissing the
		// dialog runs onDismissListener.
		ApiDispatcher.removeSubObserver(ApiType.API_COMPLETION, 2);
		ApiDispatcher.clearObservers(new ApiType[] {ApiType.API_UPGRADE});
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with registerReceiver in onStart.
		unregisterReceiver(mReceiver);
		// DownLoadNotificationService is started with action com.dorrevik.ng.top each time a page
		// stops.
		Intent downservice = new Intent("com.dorrevik.ng.top");
		downservice.setClass(this, DownLoadNotificationService.class);
		startService(downservice);
		for (AnimatedToast t : toastQueue) {
			t.dismiss();
		}
		toastQueue.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mDownLoadObserver);
		DLApp.activityStack.remove(this);
	}
	private Observer mDownLoadObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// The data is expected to be an Integer count. It is stored so focus changes can
			// replay it.
			count = (Integer) data;
			refreshDownloadCount(count);
		}
	};
	
	/**
	 * Bound to the looper of the thread that creates the activity. It runs the 2-second tip
	 * retries.
	 */
	private Handler mBaseHandler = new Handler();

	/**
	 * Acts only with OAuth tokens and an uncompleted DOWN_GAME task. While any queued toast shows,
	 * it retries every 2 seconds. isCompletion is set before the request, so later calls do not
	 * send it again.
	 */
	public void tipsDownload() {
        ResTask.TaskInfo t = ApiDispatcher.tasksByType.get(ActionType.DOWN_GAME);
        if (ApiDispatcher.oauthTokens != null && t != null && !t.isCompletion) {
            if (toastShowing()) {
                mBaseHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tipsDownload();
                    }

                }, 2000);
            } else {
                t.isCompletion = true;
                ApiService.requestManager.completeTask(t.id, ApiService.apiManager, ApiService.apiManager,
                        new int[] {2});
            }

        }
    }

    /**
     * Toasts are added here but removed only on back press and in onStop, so toastShowing scans
     * every toast shown since then.
     */
    private Queue<AnimatedToast> toastQueue = new LinkedList<AnimatedToast>();

	/**
	 * Waits in 2-second steps until no queued toast is showing, then creates the reward toast for
	 * the action type.
	 */
	public void tips(final ActionType type, final int resid) {
        if (ApiDispatcher.oauthTokens != null) {
            if (toastShowing()) {
                mBaseHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tips(type, resid);
                    }

                }, 2000);
            } else {
                AnimatedToast t = ToastHelper.createRewardToast(this, type, resid);
                toastQueue.add(t);
            }
        }
    }

    public void tips(final int resid, final int number) {
        if (ApiDispatcher.oauthTokens != null) {
            if (toastShowing()) {
                mBaseHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tips(resid, number);
                    }

                }, 2000);
            } else {
                AnimatedToast aToast = AnimatedToast.create(this,
                        getString(resid, number), getWindow().getDecorView());
                // The icon is shown only above 10. For example, 11 shows it and 10 does not.
                aToast.showWithIcon(number > 10);
                toastQueue.add(aToast);
            }
        }
    }

    private boolean toastShowing() {
        boolean isShowing = false;
        for (AnimatedToast t : toastQueue) {
            if (t.isShowing()) {
                isShowing = true;
                break;
            }
        }
        return isShowing;
    }
	
	/**
	 * A 200 status adds a DOWN_GAME success toast at once. It does not wait for other toasts the
	 * way the tips methods do.
	 */
	private Observer completionObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof ApiDispatcher.ApiResponse) {
                ApiDispatcher.ApiResponse r = (ApiDispatcher.ApiResponse) data;
                if (((BaseBo) r.data).statusCode == 200) {
                    AnimatedToast t = ToastHelper.createRewardToast(FActBase.this, ActionType.DOWN_GAME, R.string.alert_common_success);
                    toastQueue.add(t);
                }
            }
        }
    };

}
