/*
 * Composes a new forum topic or a reply to an existing one, with the mode and target ids taken
 * from the intent built by the two static factories. onCreate subscribes this activity to the
 * shared ApiService.apiManager for five request types, keyed by its own hashCode. It then asks for
 * image-upload settings and, in add mode, for the category list. All answers come back through
 * update. The send control built in onCreateExtraMenu checks the input and either posts at once or
 * first uploads every image found in the content; update counts the successful uploads and posts
 * once the count matches. In add mode, unsent input can be stored as a JSON draft under
 * TOPIC_DRAFT_KEY and offered for import in onStart.
 */
package com.dorrevik.ng.ui.fragact;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.EmojiAdapter;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.bo.BaseForumBo;
import com.dorrevik.ng.bo.ResForumCate;
import com.dorrevik.ng.bo.ResForumUpload;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.bo.ResUploadInfo;
import com.dorrevik.ng.bo.TopicDraft;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.util.BitmapUtils;
import com.dorrevik.ng.util.EmotionParser;
import com.dorrevik.ng.util.ImageUtil;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.StorageUtil;
import com.dorrevik.ng.util.TextUtil;
import com.dorrevik.ng.util.ToastHelper;
import com.dorrevik.ng.ui.widget.ColumnLayout;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, item-click listener, checkbox listener and Observer, so every UI
 * event and API callback is handled by the methods of this one activity.
 */
public class FActAddOrReplyTopic extends FActBase implements View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Observer {
    /**
     * Intent extra keys. FORUM_CATE is public so callers can pass categories they already have;
     * onCreate drops the first element of that array before using it.
     */
    private static final String ADD_TOPIC = "ADD_TOPIC";
    public static final String FORUM_CATE = "FORUM_CATE";
    private static final String FORUM_ID = "FORUM_ID";
    private static final String TOPIC_ID = "TOPIC_ID";
    private static final String QUOTED_ID = "QUOTED_ID";

    private EditText mTitle, mContent;
    private TextView mCategoryTitle;
    private GridView mEmotion;
    private EmojiAdapter emotionAdapter;

    /**
     * Each of these is -1 when its intent extra is missing. The reply factory only writes
     * QUOTED_ID when it is positive, so a quoted id of 0 arrives here as -1.
     */
    private int forumId, topicId, quotedId;
    /**
     * Trimmed content of the post being sent. Each successful upload response rewrites the local
     * image paths in it before it is posted.
     */
    private String mContentString;
    /**
     * Visibility flag sent with new topics only: 2 when the checkbox is checked, 1 otherwise.
     */
    private int loginVisible = 1;
    private Gson mGson;
    private ColumnLayout mCategoryContent;
    private File mediaFile;

    /**
     * Key under which this activity's subscriptions are registered and removed, and which is
     * passed with every request it makes.
     */
    private int hashCode;

    private EmotionParser mEmotionParser;
    private boolean isAddTopic = false;// 是添加主題还是回复主题
    /**
     * -1 means no category is chosen; the send handler refuses a new topic while this is negative.
     */
    private int categoryId = -1;// 文章分类
    /**
     * Filled asynchronously by the API_FORUM_UPLOADINFO response, so it is still null if an image
     * is inserted or sent before that response arrives.
     */
    private ResUploadInfo mResUploadInfo;
    /**
     * Images found in the content of the current send; the send handler replaces this list each
     * time.
     */
    private List<File> uploadImageList = new ArrayList<File>();
    /**
     * Uploaded file descriptors collected from upload responses, serialized by toJsonArray when a
     * new topic is posted.
     */
    private List<ResForumUpload.FileList> addTopicList = new ArrayList<ResForumUpload.FileList>();
    /**
     * Counts successful upload responses for the current send. It grows once per response, not
     * once per file in a response, and posting waits until it equals uploadImageList.size().
     */
    private AtomicInteger uploadResponse = new AtomicInteger(0);
    /**
     * Created lazily on the first send and set back to null on dismissal, so the next send builds
     * a fresh one.
     */
    private Dialog mProgressDialog;
    /**
     * Inflated in onCreateExtraMenu. The content TextWatcher dereferences it, so it must exist
     * before the content text changes.
     */
    private View mCustomMenuTopicAdd;

    private Resources mResources;

    /** 创建增加主题用的Intent */
    public static Intent getTopicAddIntent(int forumId) {
        Intent intent = new Intent(DLApp.instance.getBaseContext(),
                FActAddOrReplyTopic.class);
        intent.putExtra(ADD_TOPIC, true);
        intent.putExtra(FORUM_ID, forumId);
        return intent;
    }

    /**
     * 创建回复主题用的Intent
     * 
     * @param forumId
     *            论坛板块ID
     * @param topicId
     *            回复的主题ID
     * @param quotedId
     *            引用回复的楼主ID,直接回复填0
     */
    public static Intent getTopicReplyIntent(int forumId, int topicId,
            int quotedId) {
        Intent intent = new Intent(DLApp.instance.getBaseContext(),
                FActAddOrReplyTopic.class);
        intent.putExtra(ADD_TOPIC, false);
        intent.putExtra(FORUM_ID, forumId);
        intent.putExtra(TOPIC_ID, topicId);
        if (quotedId > 0)
            intent.putExtra(QUOTED_ID, quotedId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_or_reply_topic);
        hashCode = hashCode();
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing ADD_TOPIC extra defaults to true, so an intent without it opens in add mode.
        boolean isAddTopic = intent.getBooleanExtra(ADD_TOPIC, true);
        this.isAddTopic = isAddTopic;
        this.forumId = intent.getIntExtra(FORUM_ID, -1);
        this.topicId = intent.getIntExtra(TOPIC_ID, -1);
        this.quotedId = intent.getIntExtra(QUOTED_ID, -1);

        // initView reads isAddTopic to show or hide the title and category groups, so the mode has
        // to be set before this call.
        initView();
        initEmotion();

        mGson = new Gson();
        mEmotionParser = EmotionParser.getInstance(this);
        mResources = getResources();

        displayTitle(isAddTopic ? R.string.forum_topic_add
                : R.string.forum_topic_reply);
        displayHomeUp(true);

        /** 注册ApiManager 订阅 */
        ApiService.apiManager.addSubObserver(ApiType.API_FORUM_UPLOAD, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_FORUM_TOPIC_ADD, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_FORUM_REPLY_ADD, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_FORUM_CLASSTYPE, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_FORUM_UPLOADINFO, hashCode, this);
        // Upload settings for images, later passed to insertImage and uploadFile.
        ApiService.requestManager.getForumUploadInfo("img", forumId, ApiService.apiManager, ApiService.apiManager, hashCode);

        // 请求分类
        if (isAddTopic) {
            // When the caller passed categories, the first element is skipped. The rest goes
            // through update as a locally built response, so both sources fill the panel the same
            // way; for example, 4 parcelables yield 3 categories.
            final Parcelable[] cates = intent
                    .getParcelableArrayExtra(FORUM_CATE);
            if (cates == null)
                ApiService.requestManager.getForumClassTypes(forumId, ApiService.apiManager, ApiService.apiManager, hashCode);
            else {
                ApiDispatcher.ApiResponse resp = new ApiDispatcher.ApiResponse();
                resp.requestType = ApiType.API_FORUM_CLASSTYPE;
                resp.data = Arrays.asList(cates).subList(1, cates.length)
                        .toArray(new ResForumCate[0]);
                update(null, resp);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final String draft = CacheTimeUtil.getString("TOPIC_DRAFT_KEY", "");
        if (isAddTopic && !TextUtils.isEmpty(draft)) {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
            customAlertDialog.setTitle(R.string.fav_tip_title);
            customAlertDialog.setMessage(R.string.tips_topic_draft_import);
            customAlertDialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The category is restored only when the draft holds both an id and a
                            // label, which keeps categoryId and the visible label in step.
                            TopicDraft topicDraft = mGson.fromJson(draft,
                                    TopicDraft.class);
                            if (topicDraft.hasTitle() && mTitle != null) {
                                mTitle.setText(topicDraft.getTitle());
                            }
                            if (topicDraft.hasCategoryId()
                                    && topicDraft.hasCategoryDesc()
                                    && mCategoryTitle != null) {
                                categoryId = topicDraft.getCategoryId();
                                mCategoryTitle.setText(topicDraft
                                        .getCategoryDesc());
                            }
                            if (topicDraft.hasContent() && mContent != null) {
                                String str = topicDraft.getContent();
                                // Emotion codes are first turned into spans by the parser, then
                                // any [imgpath] segments are rendered as images by addPictureSpan.
                                CharSequence sequence = addPictureSpan(mEmotionParser
                                        .parse(str));
                                mContent.setText(sequence);
                            }
                            CacheTimeUtil.putString(
                                    "TOPIC_DRAFT_KEY", "");
                        }
                    });
            customAlertDialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CacheTimeUtil.putString(
                                    "TOPIC_DRAFT_KEY", "");
                        }
                    });
            customAlertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_UPLOAD, hashCode);
        ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_TOPIC_ADD, hashCode);
        ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_REPLY_ADD, hashCode);
        ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_CLASSTYPE, hashCode);
        ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_UPLOADINFO, hashCode);
    }

    private void initView() {
        mTitle = (EditText) findViewById(R.id.et_topic_title);
        mCategoryTitle = (TextView) findViewById(R.id.tv_topic_category_title);
        mCategoryContent = (ColumnLayout) findViewById(R.id.topic_category_content);
        mContent = (EditText) findViewById(R.id.et_topic_content);

        // The emoji, pick-image and capture buttons work only while the content field has focus,
        // because they insert into that field.
        mContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                findViewById(R.id.btn_add_emotion).setEnabled(hasFocus);
                findViewById(R.id.btn_add_image).setEnabled(hasFocus);
                findViewById(R.id.btn_capture_image).setEnabled(hasFocus);
            }
        });
        mContent.addTextChangedListener(new TextWatcher() {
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
                // The send control is enabled only while the content field holds text.
                mCustomMenuTopicAdd.setEnabled(!TextUtils.isEmpty(s));
            }
        });
        mContent.setOnClickListener(this);
        findViewById(R.id.btn_add_emotion).setOnClickListener(this);
        findViewById(R.id.btn_add_image).setOnClickListener(this);
        findViewById(R.id.btn_capture_image).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.cb_login_visiable))
                .setOnCheckedChangeListener(this);
        mCategoryTitle.setOnClickListener(this);
        mCategoryContent.setOnItemClickListener(this);
        // Title and category input exist only for new topics; replies carry content alone.
        findViewById(R.id.topic_title_group).setVisibility(isAddTopic ? View.VISIBLE : View.GONE);
        findViewById(R.id.topic_category_group).setVisibility(isAddTopic ? View.VISIBLE : View.GONE);
    }

    private void initEmotion() {
        mEmotion = (GridView) findViewById(R.id.gv_topic_emotion);
        emotionAdapter = new EmojiAdapter(this);
        mEmotion.setAdapter(emotionAdapter);
        // Emoji taps go to onItemClick, which inserts the chosen image into the content.
        mEmotion.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || requestCode == 3) {// 请求码3为登录界面返回
            return;
        }

        // With an unknown request code, or a camera result when mediaFile is null, the path stays
        // empty and is still passed to insertImage.
        String path = "";
        switch (requestCode) {
        case 1:
            // 调用选择图片的系统功能返回的
            path = ImageUtil.getPathFromUri(this, data.getData());
            break;
        case 2:
            // 调用拍照功能返回的
            if (mediaFile != null) {
                path = mediaFile.getAbsolutePath();
            }
            break;
        default:
            break;
        }
        ImageUtil.insertImage(this, mContent, path, mResUploadInfo);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        /** 展开/收缩 主题分类 */
        case R.id.tv_topic_category_title: {
            // The right-hand arrow swaps between the expand and collapse icons to match the panel
            // state.
            Drawable right;
            if (mCategoryContent.getVisibility() == View.VISIBLE) {
                mCategoryContent.setVisibility(View.GONE);

                right = mResources.getDrawable(R.drawable.dcn_topic_category_zhankai);
            } else {
                right = mResources.getDrawable(R.drawable.dcn_topic_category_shouqi);

                mCategoryContent.setVisibility(View.VISIBLE);
            }
            // setCompoundDrawables draws with each drawable's existing bounds, so the bounds are
            // set to the intrinsic minimum size first.
            right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());

            Drawable category = mResources.getDrawable(R.drawable.details_tag_orange);
            category.setBounds(0, 0, category.getMinimumWidth(), category.getMinimumHeight());
            mCategoryTitle.setCompoundDrawables(category, null, right, null);
            break;
        }
        /** 隐藏表情 */
        case R.id.et_topic_content:
            // Tapping the content field closes the emoji grid so that the keyboard and the grid
            // are not shown together.
            mEmotion.setVisibility(View.GONE);
            break;
        /** 表情图标 **/
        case R.id.btn_add_emotion:

            // The emoji grid and the soft keyboard take turns: showing the grid hides the
            // keyboard, and hiding it shows the keyboard again.
            if (mEmotion.getVisibility() == View.GONE) {
                mEmotion.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
            } else {
                mEmotion.setVisibility(View.GONE);
                showSoftKeyboard();
            }
            break;
        /** 调用系统功能,选择图片 */
        case R.id.btn_add_image:
            ImageUtil.pickImage(this);
            break;
        /** 调用系统功能,进行拍照 */
        case R.id.btn_capture_image:
            // A new target file is created for each capture; onActivityResult reads its path back
            // under request code 2.
            mediaFile = StorageUtil.createImageFile();
            ImageUtil.captureImage(this, mediaFile);
            break;
        // Category cells carry their ResForumCate in the view tag. Picking one stores its ID,
        // collapses the panel, resets the arrow to the expand icon and shows the category label.
        case R.id.column_layout_item_text: {
            ResForumCate cate = (ResForumCate) v.getTag();

            categoryId = cate.ID;
            mCategoryContent.setVisibility(View.GONE);

            Drawable right = mResources.getDrawable(R.drawable.dcn_topic_category_zhankai);
            right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
            Drawable category = mResources.getDrawable(R.drawable.details_tag_orange);
            category.setBounds(0, 0, category.getMinimumWidth(), category.getMinimumHeight());
            mCategoryTitle.setCompoundDrawables(category, null, right, null);

            mCategoryTitle.setText(cate.DESC);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Builds the attachment JSON for a new topic, one object per uploaded file. The file name
     * fills both ftitle and fname.
     */
    private String toJsonArray(List<ResForumUpload.FileList> fileLists) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (ResForumUpload.FileList fileList : fileLists) {
                StringBuilder iconSb = new StringBuilder();
                // Joins the icon URLs with commas and no trailing comma; for example {"a","b"}
                // becomes "a,b".
                for (int i = 0; i < fileList.iconUrls.length; i++) {
                    if (i == fileList.iconUrls.length - 1) {
                        iconSb.append(fileList.iconUrls[i]);
                    } else {
                        iconSb.append(fileList.iconUrls[i]).append(",");
                    }
                }

                JSONObject json = new JSONObject();
                json.put("ftitle", fileList.fileName);
                json.put("fname", fileList.fileName);
                json.put("fileSize", fileList.destFileSize);
                json.put("imageUrl", fileList.url);
                json.put("iconUrl", iconSb.toString());
                json.put("hashCode", fileList.md5);
                jsonArray.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton,
     *      boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        loginVisible = isChecked ? 2 : 1;
    }

    /** 触发完成任务 */
    private void completeTask() {
        // flag records whether the task was already complete. It stays false when no task of this
        // type exists, so the tip is shown in that case too.
        boolean flag = false;
        // Acts only when a login token and the task table are both present.
        if (ApiDispatcher.oauthTokens != null && ApiDispatcher.tasksByType != null) {
            ResTask.TaskInfo task = ApiDispatcher.tasksByType.get(ActionType.BBS_PUBLISCH_OR_COMMENT);
            if (task != null) {
                flag = task.isCompletion;
                if (!task.isCompletion) {
                    // The task is marked complete locally before the request, so a later post does
                    // not send the completion request again.
                    task.isCompletion = true;
                    ApiService.requestManager.completeTask(task.id, ApiService.apiManager, ApiService.apiManager, hashCode);
                }
            }
            if (!flag) {
                tips(ActionType.BBS_PUBLISCH_OR_COMMENT, R.string.alert_bbs_comment_success);
            }
        }
    }

    /**
     * @see java.util.Observer#update(java.util.Observable,
     *      java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ApiDispatcher.ApiResponse) {
            ApiDispatcher.ApiResponse resp = (ApiDispatcher.ApiResponse) data;
            switch (resp.requestType) {
            /** 发表主题结果 */
            case API_FORUM_TOPIC_ADD:
                // Topic creation counts as a success without inspecting the payload: the progress
                // dialog closes, the task check runs and the screen closes.
                dismissProgressDialog();
                DLApp.showToastRes(R.string.tips_topic_add_success);
                completeTask();
                finish();
                break;
            /** 回复主题结果 */
            case API_FORUM_REPLY_ADD:
                dismissProgressDialog();
                BaseForumBo bbs = (BaseForumBo) resp.data;
                // A reply succeeds only when the payload CODE is 200. Otherwise the server message
                // is shown and the screen stays open, so the user can retry.
                if (bbs.CODE == 200) {
                    completeTask();
                    DLApp.showToastRes(R.string.tips_topic_reply_success);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    DLApp.showToast(bbs.MSG);
                }
                break;
            /** 图片上传信息 */
            case API_FORUM_UPLOADINFO:
                mResUploadInfo = (ResUploadInfo) resp.data;
                break;
            case API_FORUM_UPLOAD:
                ResForumUpload bbsUpload = (ResForumUpload) resp.data;
                // statusCode arrives as a string and "1" means success. A failure closes the
                // dialog and shows the server message without bumping the counter, so that send is
                // never posted.
                switch (Integer.parseInt(bbsUpload.statusCode)) {
                /** 图片上传成功 */
                case 1:
                    uploadResponse.addAndGet(1);
                    ResForumUpload.FileList[] files = bbsUpload.fileList;
                    for (int i = 0; i < files.length; i++) {
                        // Each uploaded file rewrites its local path in the pending content to the
                        // uploaded form and is added to the attachment list.
                        mContentString = ImageUtil.replaceImagePath(this, files[i], mContentString);
                        addTopicList.add(files[i]);
                    }

                    break;
                /** 图片上传失败 */
                default:
                    dismissProgressDialog();
                    DLApp.showToast(bbsUpload.message);
                    break;
                }
                // 所有图片都上传成功后再提交帖子
                if (uploadResponse.get() == uploadImageList.size()) {
                    if (isAddTopic) {
                        String title = TextUtil.getTrimmedText(mTitle);
                        String contentJson = toJsonArray(addTopicList);
                        ApiService.requestManager.addForumTopic(forumId, title, categoryId, mContentString, loginVisible, contentJson, "", ApiService.apiManager, ApiService.apiManager, hashCode);
                    } else {
                        // Replies send only the rewritten content; the attachment JSON goes with
                        // new topics alone.
                        ApiService.requestManager.addForumReply(forumId, topicId, quotedId, mContentString, ApiService.apiManager, ApiService.apiManager, hashCode);
                    }
                }
                break;
            /** 获取分类结果 */
            case API_FORUM_CLASSTYPE:
                ResForumCate[] cates = (ResForumCate[]) resp.data;
                mCategoryContent.populateCates(cates);
                break;
            default:
                break;
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            ApiDispatcher.ApiError error = (ApiDispatcher.ApiError) data;
            int resID;
            switch (error.requestType) {
            /** 发表主题出错 */
            case API_FORUM_TOPIC_ADD:
                dismissProgressDialog();
                // Without error details the dialog is closed and nothing is shown.
                if (error.error == null) {
                    return;
                }
                if (error.error.networkResponse == null) {
                    DLApp.showToastRes(R.string.tips_topic_add_failed_1);
                    break;
                }
                // When the error body is a JSON object with MSG, that message is shown. Otherwise
                // parsing throws and the status code chooses the message.
                String jsonStr = new String(error.error.networkResponse.data);
                if (!TextUtils.isEmpty(jsonStr)) {
                    JsonParser parser = new JsonParser();
                    try {
                        DLApp.showToast(parser.parse(jsonStr).getAsJsonObject().get("MSG").getAsString());
                        return;
                    } catch (RuntimeException e) {
                        // no JSON object with a MSG (an error page): the status code tells the failure
                    }
                }
                switch (error.error.networkResponse.statusCode) {
                case 401:
                    resID = R.string.tips_no_login;
                    break;
                case 403:
                    resID = R.string.tips_topic_add_failed_no_permission;
                    break;
                case 405:
                // 405 and 505 are treated as needing login: worthwhile input is saved as a draft
                // first, then the login screen opens with request code 3, whose result
                // onActivityResult ignores.
                case 505:
                    if (isWorthToSaved()) {
                        saveDraft();
                    }
                    startActivityForResult(FActLogin.createIntent(), 3);
                    return;
                case 500:
                case 503:
                    resID = R.string.tips_topic_add_failed_1;
                    break;
                case 504:
                    resID = R.string.tips_topic_add_failed_504;
                    break;
                // Status codes not listed here close the dialog and show nothing.
                default:
                    return;
                }
                DLApp.showToastRes(resID);
                break;
            /** 回复主题出错 */
            case API_FORUM_REPLY_ADD:
                dismissProgressDialog();
                resID = R.string.tips_topic_reply_failed_1;
                DLApp.showToastRes(resID);
                break;
            // An upload error leaves uploadResponse short of the image count, so the post for this
            // send never goes out; the user has to send again.
            case API_FORUM_UPLOAD:
                dismissProgressDialog();
                if (isAddTopic) {
                    resID = R.string.tips_topic_add_failed_1;
                } else {
                    resID = R.string.tips_topic_reply_failed_1;
                }
                DLApp.showToastRes(resID);
                break;
            default:
                return;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /** 检查发表主题的标题是否合法 */
    private boolean verifyTopicTitle() {
        // The trimmed title must be 4 to 30 characters inclusive; for example, "abc" (3) is too
        // short.
        long len = TextUtil.getTrimmedText(mTitle).length();
        if (len < 4L) {
            DLApp.showToastRes(R.string.tips_topic_title_too_short);
            return false;
        }

        if (len > 30L) {
            DLApp.showToastRes(R.string.tips_topic_title_too_long);
            return false;
        }

        return true;
    }

    /** 检查发表主题的内容是否合法 */
    private boolean verifyTopicContent() {
        // Empty and too-short content get separate messages. The trimmed text needs at least 10
        // characters, so 9 is rejected and 10 passes.
        String str = TextUtil.getTrimmedText(mContent);
        if (TextUtils.isEmpty(str)) {
            DLApp.showToastRes(R.string.tips_topic_content_empty);
            return false;
        }
        if (str.length() < 10L) {
            DLApp.showToastRes(R.string.tips_topic_content_too_short);
            return false;
        }

        return true;
    }

    /** 选择表情图标 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // -1 is AdapterView's invalid row id and is skipped. For other rows the item is a drawable
        // resource id; it is decoded to a bitmap and inserted at the cursor as a span built with
        // its name from emojiNames.
        if (id != -1L) {
            int resId = (Integer) emotionAdapter.getItem((int) id);
            Bitmap bitmap = BitmapFactory.decodeResource(mResources, resId);
            SpannableString span = ImageUtil.createImageSpan(this, bitmap,
                    EmojiAdapter.emojiNames.get(resId));
            ImageUtil.insertSpan(mContent, span);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open emoji grid.
        if (mEmotion.getVisibility() == View.VISIBLE) {
            mEmotion.setVisibility(View.GONE);
            return;
        }

        // In add mode with something worth keeping, the user chooses to save a draft or discard
        // it; both choices close the screen. In reply mode the screen closes with no prompt.
        if (isAddTopic && isWorthToSaved()) {
            CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setTitle(R.string.fav_tip_title);
            dialog.setMessage(R.string.tips_topic_draft_save);
            dialog.setPositiveButton(R.string.label_topic_save,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveDraft();
                            dialog.dismiss();
                            finish();
                        }
                    });
            dialog.setNegativeButton(R.string.label_topic_not_save,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            dialog.show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRootBackPressed() {
        // Sends the root back action through the same emoji-grid and draft handling.
        onBackPressed();
    }

    /**
     * Stores the trimmed title, categoryId, the category label text and the trimmed content as
     * JSON under TOPIC_DRAFT_KEY, replacing any earlier draft. onStart restores it, and
     * addPictureSpan turns any [imgpath]...[/imgpath] text in it back into images.
     */
    private void saveDraft() {
        String title = TextUtil.getTrimmedText(mTitle);
        String content = TextUtil.getTrimmedText(mContent);
        String categoryDesc = mCategoryTitle.getText().toString().trim();
        TopicDraft draft = new TopicDraft(title, categoryId, categoryDesc, content);

        CacheTimeUtil.putString("TOPIC_DRAFT_KEY",
                mGson.toJson(draft));
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * True when there is a title, content, or a chosen category with a label. For example, a
     * chosen category alone, with an empty title and content, is still worth saving.
     */
    private boolean isWorthToSaved() {
        String title = TextUtil.getTrimmedText(mTitle);
        String content = TextUtil.getTrimmedText(mContent);
        String categoryDesc = mCategoryTitle.getText().toString().trim();
        return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)
                || (!TextUtils.isEmpty(categoryDesc) && categoryId >= 0);
    }

    private CharSequence addPictureSpan(CharSequence str) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str);

        // Matches [imgpath]...[/imgpath] runs that have no '[' inside. Each match is covered by an
        // ImageSpan of its decoded file, and the markup text stays underneath the span.
        Pattern pt = Pattern.compile("\\[imgpath\\][^\\[]*\\[/imgpath\\]");
        Matcher mt = pt.matcher(str);
        while (mt.find()) {
            String path = mt.group();
            File file = ImageUtil.getImageFile(path);
            Bitmap bt = BitmapUtils.decodeFile(file.getAbsolutePath());
            builder.setSpan(new ImageSpan(this, bt), mt.start(),
                    mt.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    @Override
    protected void onCreateExtraMenu(ViewGroup container) {
        super.onCreateExtraMenu(container);
        mCustomMenuTopicAdd = getLayoutInflater().inflate(
                R.layout.custom_menu_topic_add, container, false);
        mCustomMenuTopicAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // A missing or empty access token skips validation and goes straight to the login
                // branch at the end.
                if (ApiDispatcher.oauthTokens != null
                        && !TextUtils
                                .isEmpty(ApiDispatcher.oauthTokens.access_token)) {
                    if (isAddTopic) {
                        if (!verifyTopicTitle()) {
                            return;
                        }
                        if (!verifyTopicContent()) {
                            return;
                        }
                        // A new topic needs a category, besides a valid title and content; a reply
                        // needs only non-empty content.
                        if (categoryId < 0) {
                            DLApp.showToastRes(R.string.tips_topic_category_empty);
                            return;
                        }
                    } else {
                        if (TextUtils
                                .isEmpty(TextUtil.getTrimmedText(mContent))) {
                            DLApp.showToastRes(R.string.tips_topic_content_empty);
                            return;
                        }
                    }

                    if (mProgressDialog == null) {
                        String str = getString(R.string.tips_topic_add_sending);
                        mProgressDialog = ToastHelper.createLoadingDialogWithText(FActAddOrReplyTopic.this, str);
                    }
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    // Clears the state of any earlier attempt so its counts and attachments do not
                    // mix with this send.
                    uploadImageList.clear();
                    addTopicList.clear();
                    uploadResponse.set(0);

                    // 找到img,上传
                    String str = TextUtil.getTrimmedText(mContent);

                    mContentString = str;
                    // The images referenced in the content decide the path: with none, the post
                    // goes out at once with an empty attachment JSON; otherwise one upload is sent
                    // per file, and update posts after the last success.
                    uploadImageList = ImageUtil.getImageFiles(str);

                    if (uploadImageList.size() == 0) {
                        if (isAddTopic) {
                            String title = TextUtil.getTrimmedText(mTitle);
                            ApiService.requestManager.addForumTopic(forumId, title, categoryId, str, loginVisible, "", "", ApiService.apiManager, ApiService.apiManager, hashCode);
                        } else {
                            ApiService.requestManager.addForumReply(forumId, topicId, quotedId, str, ApiService.apiManager, ApiService.apiManager, hashCode);
                        }
                    } else {
                        for (File file : uploadImageList) {
                            ApiService.requestManager.uploadFile("", forumId, file, mResUploadInfo, ApiService.apiManager, ApiService.apiManager, hashCode);
                        }
                    }
                } else {
                    DLApp.showToastRes(R.string.gift_invalid_token);
                    // The draft is saved here in either mode, but onStart offers it for import
                    // only in add mode.
                    if (isWorthToSaved()) {
                        saveDraft();
                    }
                    startActivityForResult(FActLogin.createIntent(), 3);
                }
            }
        });
        container.addView(mCustomMenuTopicAdd);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard for the content field, used when the emoji grid closes.
        imm.showSoftInput(mContent, 0);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
        imm.hideSoftInputFromWindow(mContent.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
