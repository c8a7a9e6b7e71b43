/*
 * Shows one forum topic with its paged replies and lets the user post a reply containing emoji and
 * images. Every request goes through ApiService.requestManager, and every answer comes back
 * asynchronously through update(), which onCreate registers for six request types under one key
 * built from the forum and topic ids; onDestroy unregisters the same six. Replies load one page at
 * a time: mPage is reset to 1 and post-incremented on each request, and update() uses its value to
 * choose between replacing and appending. A reply with images first uploads each image and
 * rewrites the text's image paths from the upload results, then sends the reply once the success
 * count matches the image count.
 */
package com.dorrevik.ng.ui.fragact;

import static com.dorrevik.ng.api.ApiDispatcher.oauthTokens;
import static com.dorrevik.ng.api.ApiDispatcher.removeSubObserver;
import static com.dorrevik.ng.api.ApiDispatcher.tasksByType;
import static com.dorrevik.ng.api.ApiType.API_FORUM_DETAIL;
import static com.dorrevik.ng.api.ApiType.API_FORUM_REPLY_ADD;
import static com.dorrevik.ng.api.ApiType.API_FORUM_REPLY_LIST;
import static com.dorrevik.ng.api.ApiType.API_FORUM_TOPIC_DETAIL;
import static com.dorrevik.ng.api.ApiType.API_FORUM_UPLOAD;
import static com.dorrevik.ng.api.ApiType.API_FORUM_UPLOADINFO;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.EmojiAdapter;
import com.dorrevik.ng.adapter.ForumDetailAdapter;
import com.dorrevik.ng.adapter.ForumDetailAdapter.OnTagClickListener;
import com.dorrevik.ng.api.ApiDispatcher.ApiError;
import com.dorrevik.ng.api.ApiDispatcher.ApiResponse;
import com.dorrevik.ng.bo.BaseForumBo;
import com.dorrevik.ng.bo.ResForumDetail;
import com.dorrevik.ng.bo.ResForumTopicDetail;
import com.dorrevik.ng.bo.ResForumUpload;
import com.dorrevik.ng.bo.ResForumUpload.FileList;
import com.dorrevik.ng.bo.ResTask.TaskInfo;
import com.dorrevik.ng.bo.ResUploadInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.util.ImageUtil;
import com.dorrevik.ng.util.StorageUtil;
import com.dorrevik.ng.util.TextUtil;
import com.dorrevik.ng.util.ToastHelper;
import com.dorrevik.ng.ui.widget.ForumMenuDialog;
import com.dorrevik.ng.ui.widget.ForumMenuDialog.ContentMode;
import com.dorrevik.ng.ui.widget.ForumMenuDialog.ModeChangeListener;
import com.dorrevik.ng.ui.widget.ForumMenuDialog.OrderMode;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.RequestLoading.OnRequestListener;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.ui.widget.xlistview.XListView.LoadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 帖子详情页面
 */
public class FActForumDetail extends FActBase implements View.OnClickListener, OnScrollListener, OnItemClickListener,
		ModeChangeListener, LoadListener, Observer{
	private static final String TAG = "FActForumDetail"; 
	public static final String EXTRA_FORUM_ID = "forumId";
	public static final String EXTRA_TOPIC_ID = "topicId";
	public static final String EXTRA_FORUM_TITLE = "forumTitle";
	/**
	 * Request codes for results delivered to onActivityResult; only REQUEST_TOPIC_REPLY and
	 * REQUEST_LOGIN_FOR_VIEW_MY_REPLY are handled there, while codes 1 and 2 carry gallery and
	 * camera results.
	 */
	private static final int REQUEST_TOPIC_REPLY = 1024;
	private static final int REQUEST_LOGIN_FOR_POST_REPLY = 1024 + 2;
	private static final int REQUEST_LOGIN_FOR_VIEW_MY_REPLY = 1024 + 1;
	/**
	 * A reply page shorter than this is treated as the last page and turns off pull-to-load-more.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * Returned by the URL parsers when a link cannot be read as a forum topic link, which sends it
	 * to the browser instead.
	 */
	private static final int INVALID_ID = -1;

	/*
	 * UX交互
	 */
	private ForumMenuDialog mForumMenuDialog = null;

	private Resources mResources;
	private ImageButton mShowOperation;
	private View mTopicOperationGroup;

	private XListView lvContent;
	private RequestLoading errorLoading;
	private EmojiAdapter mEmotionAdapter;
	private GridView gvTopicEmotion;
	private EditText mEtReplyTopic;
	private Button mBtnReplyTopic;
	private ImageView imGoTop;

	private View mEmptyView;

	/*
	 * 业务
	 */
	private ForumDetailAdapter mAdapter = null;

	/**
	 * Observer key shared by every request and registration of this screen, so answers meant for
	 * other topics are not delivered here.
	 */
	private int mKey;
	private int mForumId;
	private int mTopicId;
	/**
	 * Target of a link into another forum, kept while that forum's name is fetched and read back
	 * when the ResForumDetail answer arrives.
	 */
	private int mJumpForumId;
	private int mJumpTopicId;
	/**
	 * Next reply page to request, already advanced past the page in flight; a value above 2 in
	 * update() means the answer is a load-more page.
	 */
	private int mPage = 1;

	private String mForumTitle;
	private ResForumTopicDetail mTopicDetail;

	private File mediaFile;
	private ResUploadInfo mResUploadInfo;
	private List<File> uploadImageList = new ArrayList<File>();
	/**
	 * Reply text being sent; each successful upload replaces local image paths in it before the
	 * reply is posted.
	 */
	private String mContentString;
	/**
	 * Counts successful image uploads for the current reply; it is compared with
	 * uploadImageList.size() to decide when to post.
	 */
	private AtomicInteger uploadResponse = new AtomicInteger(0);
	private TipsAlertDialog mTipsAlertDialog;

	private Dialog mProgressDialog;

	/**
	 * Builds the Intent that opens this screen; onCreate reads all three extras, so callers must
	 * supply them.
	 */
	public static Intent getIntent(int forumId, int topicId, String forumTitle) {
		Intent intent = new Intent(DLApp.instance.getBaseContext(), FActForumDetail.class);
		intent.putExtra(EXTRA_FORUM_ID, forumId);
		intent.putExtra(EXTRA_TOPIC_ID, topicId);
		intent.putExtra(EXTRA_FORUM_TITLE, forumTitle);
		return intent;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Drops the download-manager and search entries from the shared menu and gives the
		// overflow item this screen's icon.
		menu.removeItem(R.id.menu_dmanager);
		menu.removeItem(R.id.menu_search);
		
		MenuItem menuItemMore = menu.findItem(R.id.menu_more);
		menuItemMore.setIcon(R.drawable.dcn_actionbar_forum_menu_ic);
		return super.onPrepareOptionsMenu(menu);
	}
	
	// 处理返回按钮。当表情是可见时候点击回退键，不是退出activity，而是设置表情状态不可见
	@Override
	public void onBackPressed() {
		// Back first closes an open emoji grid or operation panel, and only finishes the activity
		// when neither is visible.
		if(gvTopicEmotion.getVisibility() != View.VISIBLE
				&& mTopicOperationGroup.getVisibility() != View.VISIBLE){
			setResult(RESULT_OK);
			finish();
		}else {
			gvTopicEmotion.setVisibility(View.GONE);
			mTopicOperationGroup.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 给actionbar上的home添加事件响应，点击后关闭当前activity
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result =  false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.menu_more:
			// Creates the mode dialog lazily if needed and shows it; its mode changes come back
			// through onContentModeChanged and onOrderModeChanged.
			if (mForumMenuDialog == null) {
				mForumMenuDialog = new ForumMenuDialog(this);
				mForumMenuDialog.setListener(this);
			}
			mForumMenuDialog.show();
			
			result =  true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forum_detail);

		lvContent = (XListView) findViewById(android.R.id.list);
		lvContent.setPullRefreshEnable(true);
		lvContent.setPullLoadEnable(true);
		lvContent.setLoadListener(this);
		lvContent.setOnScrollListener(this);

		mAdapter = new ForumDetailAdapter(this, mTagClickListener);
		lvContent.setAdapter(mAdapter);

		mEmptyView = findViewById(android.R.id.empty);
		lvContent.setEmptyView(mEmptyView);

		String time =TextUtil.formatLastTime(FActForumDetail.this, TAG);
		lvContent.setRefreshTime(time);

		imGoTop = (ImageView) findViewById(R.id.im_go_top);
		imGoTop.setOnClickListener(this);

		mEtReplyTopic = (EditText) findViewById(R.id.edt_reply_topic);
		mEtReplyTopic.setOnClickListener(this);
		// Focusing the edit box closes both panels so the soft keyboard is not covered.
		mEtReplyTopic.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mTopicOperationGroup.setVisibility(View.GONE);
				gvTopicEmotion.setVisibility(View.GONE);
			}
		});
		mEtReplyTopic.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button is enabled only while the box holds text.
				mBtnReplyTopic.setEnabled(!TextUtils.isEmpty(s));
			}
		});

		mShowOperation = (ImageButton) findViewById(R.id.btn_show_operation);
		mShowOperation.setOnClickListener(this);

		mBtnReplyTopic = (Button) findViewById(R.id.btn_reply_topic);
		mBtnReplyTopic.setOnClickListener(this);

		mTopicOperationGroup = findViewById(R.id.topic_operation_group);
		findViewById(R.id.btn_add_emotion).setOnClickListener(this);
		findViewById(R.id.btn_add_image).setOnClickListener(this);
		findViewById(R.id.btn_capture_image).setOnClickListener(this);

		gvTopicEmotion = (GridView) findViewById(R.id.gv_topic_emotion);
		mEmotionAdapter = new EmojiAdapter(this);
		gvTopicEmotion.setAdapter(mEmotionAdapter);
		gvTopicEmotion.setOnItemClickListener(this);

		errorLoading = (RequestLoading) findViewById(R.id.error);
		// Tapping the error view retries by reloading the topic and the first reply page.
		errorLoading.setOnRequestListener(new OnRequestListener() {
			
			@Override
			public void requst() {
				onRefresh();
			}
		});
		
		mResources = getResources();
		mForumMenuDialog = new ForumMenuDialog(this);
		mForumMenuDialog.setListener(this);

		Intent intent = getIntent();
		// The key below hashes these ids, so they must be read before getKey() is called.
		mForumId = intent.getExtras().getInt(EXTRA_FORUM_ID);
		mTopicId = intent.getExtras().getInt(EXTRA_TOPIC_ID);
		mForumTitle = intent.getExtras().getString(EXTRA_FORUM_TITLE);
		displayTitle(mForumTitle);
		displayHomeUp(true);

		// Registers this activity for the answers of all six request types under mKey; onDestroy
		// must remove exactly the same set.
		mKey = getKey();
		ApiService.apiManager.addSubObserver(
				API_FORUM_TOPIC_DETAIL, mKey, this);
		ApiService.apiManager.addSubObserver(
				API_FORUM_REPLY_LIST, mKey, this);
		ApiService.apiManager.addSubObserver(
				API_FORUM_DETAIL, mKey, this);
		ApiService.apiManager.addSubObserver(
				API_FORUM_UPLOADINFO, mKey, this);
		ApiService.apiManager.addSubObserver(
				API_FORUM_UPLOAD, mKey, this);
		ApiService.apiManager.addSubObserver(
				API_FORUM_REPLY_ADD, mKey, this);

		// Loads topic and first reply page, and fetches image upload settings that the upload and
		// image-insert calls later receive.
		onRefresh();
		ApiService.requestManager.getForumUploadInfo("img", mForumId,
				ApiService.apiManager, ApiService.apiManager, mKey);
		showLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeSubObserver(API_FORUM_TOPIC_DETAIL, mKey);
		removeSubObserver(API_FORUM_REPLY_LIST, mKey);
		removeSubObserver(API_FORUM_DETAIL, mKey);
		removeSubObserver(API_FORUM_UPLOADINFO, mKey);
		removeSubObserver(API_FORUM_UPLOAD, mKey);
		removeSubObserver(API_FORUM_REPLY_ADD, mKey);
	}

	/**
	 * Hashes "forumId#topicId"; for forum 12 and topic 345 the string is "12#345", so two screens
	 * on the same topic share a key.
	 */
	private int getKey() {
		StringBuilder keyStr = new StringBuilder();
		keyStr.append(mForumId).append("#").append(mTopicId);
		return keyStr.toString().hashCode();
	}

	/**
	 * Falls back to descending order when no menu dialog exists, otherwise uses the order chosen
	 * in it.
	 */
	private int getOrderType() {
		int orderType = ForumMenuDialog.OrderMode.DESC.getValue();
		if (mForumMenuDialog != null) {
			ForumMenuDialog.OrderMode mode = mForumMenuDialog.getOrderMode();
			orderType = mode.getValue();
		}
		return orderType;
	}

	/**
	 * Picks the author filter for the reply request: the signed-in member id for MY_REPLY, the
	 * topic author for AUTHOR_ONLY, and -1 otherwise or when the tokens or topic detail are not
	 * yet available.
	 */
	private int getReplyAuthor(){
		int authorId = -1;
		if (mForumMenuDialog != null) {
			ForumMenuDialog.ContentMode mode = mForumMenuDialog
					.getContentMode();
			if (mode == ContentMode.MY_REPLY) {
				if (oauthTokens != null) {
					authorId =  (int) oauthTokens.mid;
				}
			} else if (mode == ContentMode.AUTHOR_ONLY) {
				if (mTopicDetail != null) {
					authorId =  mTopicDetail.MEMBER_ID;
				}
			}
		}
		return authorId;
	}
	@Override
	public void onRefresh() {
		// Requests page 1 and leaves mPage at 2, so update() replaces the list and the next
		// load-more asks for page 2.
		mPage = 1;
		ApiService.requestManager.getForumTopicDetail(mForumId,
				mTopicId, ApiService.apiManager, ApiService.apiManager, mKey);
		ApiService.requestManager.getForumReplies(mForumId,
				mTopicId, getReplyAuthor(), mPage ++, getOrderType(), ApiService.apiManager, ApiService.apiManager, mKey);
	}

	@Override
	public void onLoadMore() {
		// Requests the page in mPage and advances it; after the first load-more, page 2 is
		// requested and mPage becomes 3.
		ApiService.requestManager.getForumReplies(mForumId,
				mTopicId, getReplyAuthor(), mPage ++, getOrderType(), ApiService.apiManager, ApiService.apiManager, mKey);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ApiResponse) {
			ApiResponse response = (ApiResponse) data;
			// Upload and reply-add answers are matched by request type; all other answers are told
			// apart by the class of their data.
			if (response.requestType == API_FORUM_UPLOADINFO) {
				mResUploadInfo = (ResUploadInfo) response.data;
			} else if (response.requestType == API_FORUM_UPLOAD) {
				// 上传帖子中的图片
				ResForumUpload resForumUpload = (ResForumUpload) response.data;
				// Status 1 is a successful upload; any other status dismisses the progress dialog
				// and shows the server message without counting.
				switch (Integer.parseInt(resForumUpload.statusCode)) {
				case 1:
					uploadResponse.addAndGet(1);
					FileList[] fileLists = resForumUpload.fileList;
					for (int i = 0; i < fileLists.length; i++) {
						mContentString = ImageUtil.replaceImagePath(this,
								fileLists[i], mContentString);
					}
					break;
				default:
					dismissProgressDialog();
					DLApp.showToast(resForumUpload.message);
					break;
				}
				// The reply is posted only when the success count reaches the number of images, so
				// with three images it is sent on the third success.
				if (uploadResponse.get() == uploadImageList.size()) {
					ApiService.requestManager.addForumReply(mForumId,
							mTopicId, -1, mContentString, ApiService.apiManager, ApiService.apiManager, mKey);
				}
			} else if (response.requestType == API_FORUM_REPLY_ADD) {
				// 添加回复
				dismissProgressDialog();
				BaseForumBo baseForumBo = (BaseForumBo) response.data;
				// A CODE of 200 marks the reply as accepted and triggers the task-completion step;
				// other codes show the server's MSG.
				switch (baseForumBo.CODE) {
				case 200:
					completeTask();
					DLApp.showToastRes( R.string.tips_topic_reply_success);
					break;
				default:
					DLApp.showToast(baseForumBo.MSG);
					break;
				}
			} else {
				if (response.data instanceof ResForumTopicDetail) {
					mTopicDetail = (ResForumTopicDetail) response.data;
				
					mAdapter.setTopic(mTopicDetail);
				} else if (response.data instanceof LinkedList) {
					LinkedList list = (LinkedList) response.data;
					// mPage above 2 means page 2 or later was requested; for example after
					// onRefresh mPage is 2 and the list is replaced, after one load-more it is 3
					// and the page is appended.
					if (mPage > 2) {
						mAdapter.appendReplies(list);
						lvContent.stopLoadMore();
					} else {
						mAdapter.setReplies(list);
						lvContent.stopRefresh();

					}

					// For example, 7 replies on a page with PAGE_SIZE 10 means the end was
					// reached, so load-more is turned off.
					if (list.size() < PAGE_SIZE) {
						// 显示到底了
						lvContent.setPullLoadEnable(false);
					}else {
						lvContent.setPullLoadEnable(true);
					}
				} else if (response.data instanceof ResForumDetail) {
					// Reached only after a link into another forum: opens that topic with the
					// forum name just fetched.
					ResForumDetail forumDetail = (ResForumDetail) response.data;
					Intent intent = getIntent(mJumpForumId, mJumpTopicId, forumDetail.NAME);
					startActivity(intent);
				}
				
				// The error view stays up until topic detail has arrived at least once.
				if(mTopicDetail != null){
					updateNetworkError(false);
				}
			}
		} else if (data instanceof ApiError) {
			ApiError error = (ApiError) data;

			switch (error.requestType) {
			// A failed upload-settings request is ignored.
			case API_FORUM_UPLOADINFO:
				break;
			case API_FORUM_UPLOAD:
				// 上传图片失败
				dismissProgressDialog();
				DLApp.showToastRes(R.string.tips_topic_reply_failed_1);
 				break;
			case API_FORUM_REPLY_ADD:
				dismissProgressDialog();
				// With no HTTP response, a generic failure is shown; otherwise the body is read as
				// JSON and its MSG field is shown, falling back to the generic text when parsing
				// fails. An empty body dismisses the dialog without a toast.
				if (error.error.networkResponse == null) {
					DLApp.showToastRes(R.string.tips_topic_reply_failed_1);
				}else {
					String jsonMessage = new String(error.error.networkResponse.data);
					if (!TextUtils.isEmpty(jsonMessage)) {
						com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
						try {
							String msg = parser.parse(jsonMessage).getAsJsonObject().get("MSG").getAsString();
							DLApp.showToast(msg);
						} catch (RuntimeException e) {
							// no JSON object with a MSG (an error page)
							DLApp.showToastRes(R.string.tips_topic_reply_failed_1);
						}
					}
				}
				break;
			// Errors for topic detail, reply list and forum detail stop both list animations and
			// show the retry view.
			default:
				DLApp.showToastRes(R.string.response_error_1);
				 
				lvContent.stopLoadMore();
				lvContent.stopRefresh();
				updateNetworkError(true);
				break;
			}
		}
	}

	/**
	 * Toggles the overlay between error state, with the load state hidden, and hidden, with the
	 * load state restored.
	 */
	private void updateNetworkError(boolean isNetworkError) {
		if(isNetworkError){
			//屏蔽列表时间显示
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
		}else {
			errorLoading.setVisibility(View.GONE);
			//显示列表时间
			errorLoading.showLoadState(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_emotion:
			mTopicOperationGroup.setVisibility(View.GONE);
			gvTopicEmotion.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_add_image:
			// 从图片库添加
			ImageUtil.pickImage(this);
			break;
		case R.id.btn_capture_image:
			// 从相机添加
			mediaFile = StorageUtil.createImageFile();
			ImageUtil.captureImage(this, mediaFile);
			break;
		case R.id.im_go_top:
			// 回到顶部
			lvContent.setSelection(0);
			imGoTop.setVisibility(View.GONE);
			break;
		case R.id.btn_show_operation:
			// 显示软键盘、加表情、加图片
			if (mTopicOperationGroup.getVisibility() == View.VISIBLE) {
				mTopicOperationGroup.setVisibility(View.GONE);
				showSoftKeyboard();
			} else {
				mTopicOperationGroup.setVisibility(View.VISIBLE);
				gvTopicEmotion.setVisibility(View.GONE);
				hideSoftKeyboard();
			}
			break;
		case R.id.edt_reply_topic:
			mTopicOperationGroup.setVisibility(View.GONE);
			gvTopicEmotion.setVisibility(View.GONE);
			break;
		case R.id.btn_reply_topic:
			// 回复
			if (oauthTokens == null
					|| TextUtils.isEmpty(oauthTokens.access_token)) {
				showLoginMsgDialog(REQUEST_LOGIN_FOR_POST_REPLY);
			} else {

				String content = TextUtil.getTrimmedText(mEtReplyTopic);
				mContentString = content;
				if (TextUtils.isEmpty(mContentString)) {
					DLApp.showToastRes(R.string.tips_topic_content_empty);
					break;
				}else {
					// The reply starts from a fresh upload counter and the image files found in
					// the text; with none it is posted at once, otherwise each image is uploaded
					// and update() posts the reply after the last success.
					showProgressDialog();
					uploadImageList.clear();
					uploadResponse.set(0);
					uploadImageList = ImageUtil.getImageFiles(mContentString);
					if (uploadImageList.size() == 0) {
						ApiService.requestManager.addForumReply(mForumId, mTopicId, -1, content, ApiService.apiManager, ApiService.apiManager, mKey);
					} else {
						for (File file : uploadImageList) {
							ApiService.requestManager.uploadFile("",
									mForumId, file, mResUploadInfo, ApiService.apiManager, ApiService.apiManager, mKey);
						}
					}
					// The box and panels are cleared right after sending, before any server answer
					// arrives.
					mEtReplyTopic.setText("");
					gvTopicEmotion.setVisibility(View.GONE);
					mTopicOperationGroup.setVisibility(View.GONE);
				}
			}
			hideSoftKeyboard();
			break;
		}
	}

	@Override
	public boolean onContentModeChanged(ContentMode mode) {
		// Refuses author-only mode until topic detail gives an author id, and my-reply mode until
		// the user is signed in, showing the login prompt through a posted Runnable.
		if (mode == ContentMode.AUTHOR_ONLY && mTopicDetail == null) {
			return false;
		} else {
			if (mode == ContentMode.MY_REPLY
					&& oauthTokens == null) {

				// 提示登录
				errorLoading.postDelayed(new Runnable() {

					@Override
					public void run() {
						showLoginMsgDialog(REQUEST_LOGIN_FOR_VIEW_MY_REPLY);

					}
				}, 10);
				return false;
			}
		}

		// A mode change reloads from page 1; without topic detail the full refresh also fetches
		// the topic.
		showLoading();
		if (mTopicDetail == null) {
			onRefresh();
		}else {
			mPage = 1;
			ApiService.requestManager
					.getForumReplies(mForumId, mTopicId, getReplyAuthor(), mPage ++, getOrderType(), ApiService.apiManager, ApiService.apiManager, mKey);
		}
		return true;
	}

	@Override
	public boolean onOrderModeChanged(OrderMode mode) {
		// Confirms the new order with a toast, then reloads page 1 using the order now held by the
		// dialog.
		if (mode == OrderMode.ASC) {
			DLApp.showToastRes(R.string.menu_order_asc);
		} else {
			DLApp.showToastRes(R.string.menu_order_desc);
		}

		showLoading();
		if (mTopicDetail == null) {
			onRefresh();
		}else {
			mPage = 1;
			ApiService.requestManager
					.getForumReplies(mForumId, mTopicId, getReplyAuthor(), mPage ++, getOrderType(), ApiService.apiManager, ApiService.apiManager, mKey);
		}
		return true;
	}

	/**
	 * Posts the loading state to the view's queue so it runs on the UI thread after the current
	 * work.
	 */
	private void showLoading() {

		errorLoading.post(new Runnable() {

			@Override
			public void run() {
				errorLoading.setLoading(true);
				errorLoading.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 处理回到顶部
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

			// The go-top button appears only when scrolling stops well down the list; for example
			// first=10, last=14 gives 11 > 8 and shows it, while first=3, last=10 gives 4 > 14 and
			// hides it.
			if (lvContent.getFirstVisiblePosition() > 2
					&& (lvContent.getFirstVisiblePosition()+1) 

					> (lvContent.getLastVisiblePosition() - lvContent
							.getFirstVisiblePosition())*2) {
				imGoTop.setVisibility(View.VISIBLE);
			} else {
				imGoTop.setVisibility(View.GONE);
			}
		} else {
			imGoTop.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String realFilePath = "";
		// Gallery and camera results fall through to insert the picked image into the reply box;
		// every other branch returns before that step.
		switch (requestCode) {
		case 1:
			// 从图片库添加
			if (resultCode == RESULT_OK) {
				realFilePath = ImageUtil.getPathFromUri(this, data.getData());
			} else {
				return;
			}
			break;
		case 2:
			// 从相机添加
			if (resultCode == RESULT_OK) {
				// The camera writes to mediaFile created in onClick, so its path is read from
				// there rather than from the result Intent.
				if (mediaFile != null) {
					realFilePath = mediaFile.getAbsolutePath();
				}
			} else {
				return;
			}
			break;
		case REQUEST_TOPIC_REPLY:
			if(resultCode == RESULT_OK){
				showLoading();
				//更新页面
				mPage = 1;
				ApiService.requestManager
				.getForumReplies(mForumId, mTopicId, getReplyAuthor(), mPage ++, getOrderType(), ApiService.apiManager, ApiService.apiManager, mKey);
			}

			return;
		case REQUEST_LOGIN_FOR_VIEW_MY_REPLY:
			// After a successful login, the menu is switched to my-reply mode.
			if(resultCode == RESULT_OK && oauthTokens != null){
				if (mForumMenuDialog != null) {
					mForumMenuDialog.setContentMode(ContentMode.MY_REPLY);
				}
			}
			return ;
		default:
			return;
		}
		ImageUtil.insertImage(this, mEtReplyTopic, realFilePath,
				mResUploadInfo);
	}

	private void showLoginMsgDialog(int requestCode){
		// One alert dialog is reused; only its request code changes, and it is not shown twice.
		if(mTipsAlertDialog == null){
			mTipsAlertDialog = new TipsAlertDialog(this);
		}

		mTipsAlertDialog.setRequestCode(requestCode);
		if (!mTipsAlertDialog.isShowing()) {
			mTipsAlertDialog.show();
		}
	}


	/**
	 * Handles links tapped inside topic or reply content: topic links in this forum open directly,
	 * topic links in another forum first fetch that forum's name, and anything else opens in the
	 * browser.
	 */
	private OnTagClickListener mTagClickListener = new ForumDetailAdapter.OnTagClickListener() {

		@Override
		public void onTagClick(View view, String url) {
			// 处理链接事件
			int forumId = getForumIdFromURL(url);
			int topicId = getTopicIdFromURL(url);
			if (forumId != INVALID_ID
					&& topicId != INVALID_ID) {
				// 其他版块需先获取版块名称再跳转
				if (forumId != mForumId) {
					mJumpForumId = forumId;
					mJumpTopicId = topicId;
					ApiService.requestManager.getForumDetail( forumId,
							ApiService.apiManager, ApiService.apiManager, mKey);
				} else {
					// 跳转到话题详情具体实现
					Intent intent = FActForumDetail.getIntent(forumId, topicId, mForumTitle);
					startActivity(intent);
				}
			} else {
				//处理打开浏览器
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
			}
		}
	};

	/**
	 * 从帖子链接获取论坛编号
	 */
	private int getForumIdFromURL(String url) {
		int forumId = INVALID_ID;

		// The URL is split on underscores and one field is parsed as the forum id; any exception,
		// such as a missing field or non-numeric text, is caught and leaves -1.
		if (!TextUtils.isEmpty(url)) {
			try {
				String[] result = url.split("_");
				if (url.contains("")) {
					forumId = Integer.valueOf(result[2]);
				} else if (url.contains("")) {
					forumId = Integer.valueOf(result[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return forumId;
	}

	/**
	 * 从帖子链接获取话题编号
	 */
	private int getTopicIdFromURL(String url) {
		int topicId = INVALID_ID;

		// The topic id is read from an underscore-separated field with its suffix after the first
		// dot cut off; any parse or index failure leaves -1.
		if (!TextUtils.isEmpty(url)) {
			try {
				String[] result = url.split("_");
				if (url.contains("")) {
					if (result != null && result.length > 0) {
						// 去掉后缀得到话题编号
						int postfixEnd = result[3].indexOf(".");
						if (result[3].contains(".")) {
							topicId = Integer.valueOf(result[3].substring(0, postfixEnd));
						}
					}
				} else if (url.contains("")) {
					String topicStr = result[2];
					int topicIdEnd = topicStr.indexOf(".");
					if (topicIdEnd != -1) {
						topicId = Integer.valueOf(topicStr.substring(0, topicIdEnd));
					} else {
						topicId = Integer.valueOf(topicStr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return topicId;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Emoji taps insert an image span labelled with the emoji's name into the reply box at the
		// cursor.
		if(id != -1){
			//向编辑框添加表情
			int resId = (Integer) mEmotionAdapter.getItem((int)id);
			SpannableString emotionSpan = ImageUtil.createImageSpan(
					this,
					BitmapFactory.decodeResource(mResources, resId),
					EmojiAdapter.emojiNames.get(resId));
			ImageUtil.insertSpan(mEtReplyTopic, emotionSpan);
		}
	}

	private void showProgressDialog(){
		if (mProgressDialog == null) {
			mProgressDialog = ToastHelper.createLoadingDialogWithText(this, getString(R.string.tips_topic_add_sending));
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	/**
	 * The dialog is discarded after dismissal, so showProgressDialog builds a new one next time.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Marks the comment task done locally and on the server the first time; the tip is shown
	 * unless the task was already complete, including when no such task exists.
	 */
	private void completeTask() {
		if (oauthTokens == null || tasksByType == null) {
			return;
		}
		boolean isCompletion = false;
		TaskInfo taskInfo = tasksByType.get(ActionType.BBS_PUBLISCH_OR_COMMENT);
		if (taskInfo != null) {
			isCompletion = taskInfo.isCompletion;
			if (!taskInfo.isCompletion) {
				taskInfo.isCompletion = true;
				ApiService.requestManager.completeTask(taskInfo.id, ApiService.apiManager, ApiService.apiManager, mKey);
			}
		}
		if (!isCompletion) {
			tips(ActionType.BBS_PUBLISCH_OR_COMMENT, R.string.alert_bbs_comment_success);						
		}
	}
	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEtReplyTopic, 0);
	}
	
	/**
	 * HIDE_NOT_ALWAYS hides the keyboard unless it was forced open.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEtReplyTopic.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
