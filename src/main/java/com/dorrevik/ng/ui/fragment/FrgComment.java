/*
 * Shows one app's comments in a pull-to-refresh list and posts new comments and replies to it. The
 * app id comes from the host activity's intent. Every list fetch goes through
 * ApiService.requestManager, and results arrive later in update(), which onCreate registers under
 * hashCode and onDestroy unregisters. mPage is post-incremented on each fetch and reset to 1 on
 * refresh and after a successful post. Replying puts a QuoteSpan prefix into the edit box;
 * getContentWithoutSpan strips it before sending, and isComment uses its position to choose
 * between a top-level comment and a sub-comment to mReplyTo.
 */
package com.dorrevik.ng.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.CommentAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.api.Callbacks;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.ResComment;
import com.dorrevik.ng.bo.ResCommentResult;
import com.dorrevik.ng.bo.ResSubCommentResult;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.common.ChangeListener;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.widget.PlusOneToast;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrgComment extends FrgBase implements View.OnClickListener, XListView.LoadListener, Observer {

    private static final String TAG = "FrgComment";

    /**
     * mPage is the page the next getComments call will ask for; every call passes mPage++, so
     * after the first load it is 2. mPSize is both the page size and the threshold update() uses
     * to decide whether load-more stays enabled.
     */
    private int mPage = 1, mPSize = 10;
    /**
     * -1 means no app id was found in the intent; refresh, load-more and posting all check for it
     * and do nothing or show a toast.
     */
    private int mAppId = -1;

    private CommentAdapter mAdapter;
    private XListView lvContent;
    private Button btnComment;
    private View mEmpty;
    private Activity mActivity;

    /**
     * Set by the adapter's reply callback and never reset to null here, so isComment checks the
     * text for the quote rather than relying on this field alone.
     */
    private ResComment.CommentInfo mReplyTo = null;
    private EditText edtComment;
    /**
     * Key shared by the observer registrations and every request, read from FActAppDetail.hashCode
     * when the fragment is created.
     */
    private int hashCode;
    private RequestLoading errorLoading;
    /**
     * Built lazily by showLoginMsgDialog and reused on later calls.
     */
    private TipsAlertDialog mTipsAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hashCode = FActAppDetail.hashCode;
        // Registering here, before onActivityCreated sends the first request, means the first
        // page's response already has this observer to reach.
        ApiService.apiManager.addSubObserver(ApiType.API_GETCOMMENT, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_GETSUBCOMMENT, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_COMMENT, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_ADDSUBCOMMENT, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_COMPLETION, hashCode, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frg_comment, null);

        lvContent = (XListView) view.findViewById(android.R.id.list);
        lvContent.setDivider(getResources().getDrawable(R.drawable.comment_divide));
        // Both pull directions start enabled; update() later turns load-more off when a page comes
        // back short.
        lvContent.setPullRefreshEnable(true);
        lvContent.setPullLoadEnable(true);
        lvContent.setLoadListener(this);
        lvContent.setHeaderDividersEnabled(false);
        lvContent.setFooterDividersEnabled(false);

        // The refresh-time label is keyed by TAG, the same key update() uses with
        // CacheTimeUtil.saveTime after a full reload.
        String lastTime = TextUtil.formatLastTime(inflater.getContext(), TAG);
        lvContent.setRefreshTime(lastTime);

        edtComment = (EditText) view.findViewById(R.id.edt_add_comment);
        edtComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only when the text outside the reply quote is
                // non-empty after trimming, so a box holding only the quote keeps it disabled.
                String content = getContentWithoutSpan(s).trim();
                btnComment.setEnabled(!TextUtils.isEmpty(content));
            }
        });

        btnComment = (Button) view.findViewById(R.id.btn_add_comment);
        btnComment.setOnClickListener(this);

        mEmpty = view.findViewById(android.R.id.empty);

        errorLoading = (RequestLoading) view.findViewById(R.id.error);
        errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {

            @Override
            public void requst() {
                // Retry from the error view takes the same path as a pull-to-refresh.
                onRefresh();
            }
        });
        // The view starts in its loading state and stays visible until the first response calls
        // updateNetworkError(false).
        errorLoading.setLoading(true);
        errorLoading.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = this.getActivity();
        Intent intent = mActivity.getIntent();
        // A serialized AppInfo extra takes priority; otherwise the plain integer ID extra is used,
        // defaulting to -1.
        AppInfo appInfo = (AppInfo) intent.getSerializableExtra(FActAppDetail.APP);
        if (null != appInfo) {
            mAppId = appInfo.id;
        } else {
            mAppId = intent.getIntExtra(FActAppDetail.ID, -1);
        }
        if (-1 != mAppId) {
            // Requests page 1 and leaves mPage at 2 for the next load-more.
            ApiService.requestManager.getComments(mPage++, mPSize, mAppId, ApiService.apiManager,
                    ApiService.apiManager, hashCode);
        }

        mAdapter = new CommentAdapter(mActivity, new ArrayList<ResComment.CommentInfo>());
        mAdapter.setListener(new CommentAdapter.CommentListener() {

            @Override
            public void reply(View view, ResComment.CommentInfo t) {

                if (null == ApiDispatcher.oauthTokens) {
                    showLoginMsgDialog();
                } else {
                    mReplyTo = t;
                    Editable text = edtComment.getText();

                    StringBuilder sb = new StringBuilder(text.toString());
                    // Earlier quote ranges are cut from the copy in sb so that only one reply
                    // prefix remains.
                    QuoteSpan[] spans = text.getSpans(0, text.length(), QuoteSpan.class);
                    if (null != spans && spans.length > 0) {
                        for (QuoteSpan span : spans) {
                            int start = text.getSpanStart(span);
                            int end = text.getSpanEnd(span);

                            text.removeSpan(span);
                            sb.delete(start, end);
                        }
                    }

                    String replyString = getString(R.string.reply_to, t.title);
                    SpannableString ss = new SpannableString(replyString + sb);

                    // Width inside the edit box's horizontal padding, used to cap the quote
                    // drawable. If the box has not been laid out, getWidth() is 0, the cap becomes
                    // negative, and TextDrawable falls back to its uncapped width.
                    int padding = edtComment.getWidth() - edtComment.getPaddingLeft()
                            - edtComment.getPaddingRight();

                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the quote
                    // span.
                    ss.setSpan(new QuoteSpan(replyString, padding - 4), 0, replyString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    edtComment.setText(ss);
                    edtComment.setSelection(ss.length());
                    edtComment.requestFocus();

                    showSoftKeyboard();
                }
            }

            @Override
            public void addMoreReply(View view, final ResComment.CommentInfo t) {

                // Sub-comments bypass update(): this inline listener parses the reply with Gson,
                // stores it on t and refreshes the adapter.
                ApiService.requestManager.getSubComments(mAppId, t.id,
                        new Callbacks.ResponseListener<String>() {

                            @Override
                            public void onResponse(int requestCode, String response,
                                    int... objects) {

                                Gson jsonParser = new Gson();
                                ResComment resComment = jsonParser.fromJson(response,
                                        ResComment.class);
                                t.subComments = resComment.data;
                                mAdapter.notifyDataSetChanged();
                            }

                        }, hashCode);
            }

            @Override
            public void addFav(View view, final long commentId) {
                if (null == ApiDispatcher.oauthTokens) {
                    showLoginMsgDialog();
                } else {
                    CheckedTextView cTextView = (CheckedTextView) view;
                    String likes = cTextView.getText().toString().trim();
                    int likeNum = 0;

                    PlusOneToast.showPlusOne(mActivity, cTextView);
                    if (likes.equals("+1")) {
                        likeNum = 1;
                        cTextView.setText(String.valueOf(likeNum));
                        CacheTimeUtil.putInt(String.valueOf(commentId), likeNum);
                    } else {
                        likeNum = Integer.parseInt(likes);
                        likeNum = likeNum + 1;
                        cTextView.setText(String.valueOf(likeNum));
                        CacheTimeUtil.putInt(String.valueOf(commentId), likeNum);
                    }
                    cTextView.setChecked(true);
                    cTextView.setClickable(false);

                    // The support request carries no hashCode.
                    ApiService.requestManager.addCommentSupport(commentId, mAppId,
                            ApiService.apiManager, ApiService.apiManager);
                }

            }

        });
        lvContent.setAdapter(mAdapter);
        lvContent.setEmptyView(mEmpty);
    }

    private void showLoginMsgDialog() {
        // The dialog is shown only while the fragment is attached to an activity, and a dialog
        // that is already visible is not shown again.
        FragmentActivity activity = getActivity();
        if (null != activity) {
            if (null == mTipsAlertDialog) {
                mTipsAlertDialog = new TipsAlertDialog(activity);
            }
            if (!mTipsAlertDialog.isShowing()) {
                mTipsAlertDialog.show();
            }
        }
    }

    @Override
    public void onRefresh() {
        if (-1 != mAppId) {
            ((ChangeListener)mActivity).setChanged();

            mPage = 1;
            ApiService.requestManager.getComments(mPage++, mPSize, mAppId,
                    ApiService.apiManager, ApiService.apiManager, hashCode);

            String lastTime = TextUtil.formatLastTime(FrgComment.this.getActivity(), TAG);
            lvContent.setRefreshTime(lastTime);
        }

    }

    @Override
    public void onLoadMore() {
        // Requests the current mPage and advances it; right after the first load this asks for
        // page 2.
        if (-1 != mAppId) {
            ApiService.requestManager.getComments(mPage++, mPSize, mAppId,
                    ApiService.apiManager, ApiService.apiManager, hashCode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_comment:
                // Posting needs both tokens and user info; otherwise a toast and the login dialog
                // are shown.
                if (null == ApiDispatcher.oauthTokens || null == ApiDispatcher.userInfo) {
                    DLApp.showToastRes(R.string.comment_check_failed_1);
                    showLoginMsgDialog();
                } else if (-1 == mAppId) {
                    DLApp.showToastRes(R.string.comment_check_failed_2);
                } else {
                    Editable editable = edtComment.getText();
                    String sComment = getContentWithoutSpan(editable);
                    // Text that is empty after removing the quote sends nothing.
                    if (!TextUtils.isEmpty(sComment)) {
                        // A sub-comment is sent only when mReplyTo is set and the quote still
                        // begins the text; deleting the quote turns the post into a top-level
                        // comment.
                        if (isComment()) {
                            ApiService.requestManager.addComment(sComment, mAppId,
                                    ApiService.apiManager, ApiService.apiManager,
                                    hashCode);
                        } else {
                            ApiService.requestManager.addSubComment(
                                    sComment, mAppId, mReplyTo.id,
                                    ApiService.apiManager, ApiService.apiManager,
                                    hashCode);
                        }
                        // The keyboard is hidden right after sending, but the text is cleared only
                        // when update() receives a 200 result.
                        hideSoftKeyboard();
                    }
                }
                break;

        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtComment.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edtComment, 0);
    }

    // A new comment unless the text starts with the reply quote
    private boolean isComment() {

        // Empty text or text without any quote also counts as a new comment. Only the first span
        // that getSpans returns is checked.
        boolean isComment = false;

        if (null == mReplyTo) {
            isComment = true;
        } else {

            if (TextUtils.isEmpty(edtComment.getText())) {
                isComment = true;
            } else {
                Editable text = edtComment.getText();
                QuoteSpan[] spans = text.getSpans(0, text.length(), QuoteSpan.class);
                if (null == spans || spans.length == 0) {
                    isComment = true;
                } else {
                    QuoteSpan span = spans[0];
                    int start = text.getSpanStart(span);
                    isComment = start != 0;
                }
            }
        }
        return isComment;
    }

    private String getContentWithoutSpan(Editable text) {
        // Returns the text with every quote range removed and no trimming. For example, if "Reply
        // X: hello" has its quote covering "Reply X: ", the result is "hello".
        String content = "";
        if (TextUtils.isEmpty(text)) {
            content = "";
        } else {
            QuoteSpan[] spans = text.getSpans(0, text.length(), QuoteSpan.class);
            if (null == spans || spans.length == 0) {
                content = text.toString();
            } else {
                StringBuilder sb = new StringBuilder(text.toString());
                for (QuoteSpan span : spans) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    sb.delete(start, end);
                }
                content = sb.toString();
            }
        }
        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same five types that onCreate registered under hashCode.
        ApiDispatcher.removeSubObserver(ApiType.API_GETCOMMENT, hashCode);
        ApiDispatcher.removeSubObserver(ApiType.API_GETSUBCOMMENT, hashCode);
        ApiDispatcher.removeSubObserver(ApiType.API_COMMENT, hashCode);
        ApiDispatcher.removeSubObserver(ApiType.API_ADDSUBCOMMENT, hashCode);
        ApiDispatcher.removeSubObserver(ApiType.API_COMPLETION, hashCode);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ApiDispatcher.ApiResponse) {
            updateNetworkError(false);
            ApiDispatcher.ApiResponse rq = (ApiDispatcher.ApiResponse) data;
            if (rq.requestType != ApiType.API_COMPLETION) {
                if (rq.data instanceof ResComment) {
                    ResComment resComment = (ResComment) rq.data;

                    // A pull-to-refresh replaces the list and records the refresh time.
                    if (lvContent.isRefreshing()) {
                        // 刷新
                        lvContent.stopRefresh();
                        mAdapter.replace(resComment.data);
                        CacheTimeUtil.saveTime(FrgComment.TAG, System.currentTimeMillis());
                    } else if (lvContent.isLoadingMore()) {
                        // A load-more appends the page to the list already shown.
                        lvContent.stopLoadMore();
                        mAdapter.append(resComment.data);
                    } else {
                        // Covers the initial load and the reload after a post, when the list shows
                        // no refresh or load-more state; the list is replaced.
                        mAdapter.replace(resComment.data);
                        CacheTimeUtil.saveTime(FrgComment.TAG, System.currentTimeMillis());
                    }

                    // Load-more stays on only while the adapter's nSize is at least one page
                    // (mPSize). When nSize equals oSize, it stays on only while
                    // isPending(ApiType.GETCOMMENT) reports true; any other nSize keeps it on.
                    if (mAdapter.nSize >= mPSize) {
                        if (mAdapter.nSize == mAdapter.oSize) {
                            if (!ApiDispatcher.isPending(ApiType.GETCOMMENT)) {
                                lvContent.setPullLoadEnable(false);
                            } else {
                                lvContent.setPullLoadEnable(true);
                                lvContent.setLoadListener(this);
                            }
                        } else {
                            lvContent.setPullLoadEnable(true);
                            lvContent.setLoadListener(this);
                        }
                    } else {
                        lvContent.setPullLoadEnable(false);
                    }

                    // The first entry's floor is passed to the host activity, which must implement
                    // ChangeListener for this cast to succeed.
                    ChangeListener changeListener = (ChangeListener) mActivity;
                    if (null != resComment && resComment.data.length > 0) {
                        changeListener.change(resComment.data[0].floor);
                    }

                    // The empty view is set again after the adapter changes.
                    lvContent.setEmptyView(mEmpty);

                } else if (rq.data instanceof ResCommentResult
                        || rq.data instanceof ResSubCommentResult) {

                    if (rq.data instanceof ResCommentResult) {
                        ResCommentResult resCommentResult = (ResCommentResult) rq.data;
                        // A non-200 status shows a failure toast and returns early, so the typed
                        // text stays and no reload happens.
                        if (200 != resCommentResult.statusCode) {
                            DLApp.showToastRes(R.string.comment_reply_failed);
                            return;
                        }
                    } else {
                        ResSubCommentResult resSubCommentResult = (ResSubCommentResult) rq.data;
                        if (200 != resSubCommentResult.statusCode) {
                            DLApp.showToastRes(R.string.reply_failed);
                            return;
                        }
                    }
                    // After a successful post, page 1 is fetched again so the new entry shows up.
                    mPage = 1;
                    ApiService.requestManager.getComments(mPage++, mPSize, mAppId,
                            ApiService.apiManager, ApiService.apiManager,
                            hashCode);

                    // When the task table is loaded, the comment task is marked complete locally
                    // and reported once with completeTask; isComplete keeps its state from before
                    // this post.
                    if (null != ApiDispatcher.tasksByType) {

                        boolean isComplete = false;
                        ResTask.TaskInfo taskInfo = ApiDispatcher.tasksByType
                                .get(ActionType.PUBLISH_OR_REPLY_COMMENT);

                        if (taskInfo != null) {
                            isComplete = taskInfo.isCompletion;
                            if (!taskInfo.isCompletion) {
                                taskInfo.isCompletion = true;
                                ApiService.requestManager.completeTask(taskInfo.id,
                                        ApiService.apiManager, ApiService.apiManager, 1);
                            }
                        }

                        // A plain toast is shown when the task was already complete or the user is
                        // not logged in. A logged-in user whose task was just completed, or who
                        // has no such task, gets the host's tips alert instead, which requires the
                        // host to be an FActBase.
                        if (isComplete || null == ApiDispatcher.oauthTokens) {
                            if (rq.data instanceof ResCommentResult) {
                                DLApp.showToastRes(R.string.comment_reply_success);
                            } else {
                                DLApp.showToastRes(R.string.reply_success);
                            }

                        } else {

                            if (null != ApiDispatcher.oauthTokens) {
                                if (rq.data instanceof ResCommentResult) {
                                    ((FActBase) getActivity())
                                            .tips(ActionType.PUBLISH_OR_REPLY_COMMENT,
                                                    R.string.alert_reply_success);
                                } else {
                                    ((FActBase) getActivity())
                                            .tips(ActionType.PUBLISH_OR_REPLY_COMMENT,
                                                    R.string.alert_reply_success_1);
                                }
                            }
                        }
                    }
                    // Clearing the text also removes the quote, so the next post counts as a
                    // top-level comment unless the user replies again.
                    edtComment.setText("");
                }
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            // On error, both pull indicators are stopped so neither stays spinning, and the error
            // view with its retry is shown.
            DLApp.showToastRes(R.string.response_error_1);
            lvContent.stopLoadMore();
            lvContent.stopRefresh();
            updateNetworkError(true);
        }

    }

    /**
     * true shows the error view in its non-loading state; false hides it and resets it to loading
     * for the next time it appears.
     */
    void updateNetworkError(boolean visible) {
        if (visible) {
            errorLoading.showLoadState(false);
            errorLoading.setVisibility(View.VISIBLE);
        } else {
            errorLoading.setVisibility(View.GONE);
            errorLoading.showLoadState(true);
        }
    }

    // Shows the reply prefix as a single inline drawable
    private class QuoteSpan extends DynamicDrawableSpan {

        /**
         * Built on the first getDrawable call and returned on every later call, so the text is
         * measured only once.
         */
        private TextDrawable mDrawable = null;
        private String mText;
        private int mMaxWidth;

        public QuoteSpan(String text, int maxWidth) {
            mText = text;
            mMaxWidth = maxWidth;
        }

        @Override
        public Drawable getDrawable() {
            if (null == mDrawable) {
                mDrawable = new TextDrawable(mText);
            }
            return mDrawable;
        }

        /**
         * Measures the quote text once at construction and draws it in grey, ellipsized to the
         * span's maximum width.
         */
        private class TextDrawable extends Drawable {
            /**
             * Fully transparent, so the rounded background rectangle drawn first does not show.
             */
            private final int BG_COLOR = 0x00000000;
            private final int FONT_COLOR = 0xff7b7b7b;
            private final int PADDING = 1;
            private int EXTRA_RIGHT_PADDING = 2;
            private String mText;

            private Rect textBounds = null;
            private Paint paint = null;
            private TextPaint textPaint = null;
            private boolean hasLetterOrNumber = true;

            public TextDrawable(String name) {
                // Converts the 2 dp extra right padding to pixels; the int field truncates the
                // result, so density 1.5 gives 3 px and density 3 gives 6 px.
                EXTRA_RIGHT_PADDING *= getResources().getDisplayMetrics().density;
                mText = name;
                hasLetterOrNumber = hasLetterOrNumber(name);
                paint = new Paint();
                paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_title));
                paint.setAntiAlias(true);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                paint.setTextAlign(Paint.Align.LEFT);

                textBounds = new Rect();
                paint.getTextBounds(mText, 0, mText.length(), textBounds);

                int width = 0;

                // The width is the text width plus padding, capped at mMaxWidth only when that is
                // positive. For example, text 300 px wide at density 2 gives 300 + 2 + 4 = 306,
                // and a cap of 250 reduces it to 250.
                if (mMaxWidth <= 0) {
                    width = textBounds.width() + 2 * PADDING + EXTRA_RIGHT_PADDING;
                } else {
                    width = Math.min(textBounds.width() + 2 * PADDING + EXTRA_RIGHT_PADDING,
                            mMaxWidth);
                }

                // The height is the measured text height plus one pixel above and below.
                setBounds(0, 0, width, textBounds.height() + 2 * PADDING);
            }

            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(BG_COLOR);

                RectF rectF = new RectF(getBounds());
                canvas.drawRoundRect(rectF, 1, 1, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(FONT_COLOR);

                if (null == textPaint) {
                    textPaint = new TextPaint(paint);
                }
                // Long titles are cut with a trailing ellipsis to fit mMaxWidth minus the side
                // padding.
                CharSequence drawStr = TextUtils.ellipsize(mText, textPaint, mMaxWidth
                        - 2 * PADDING, TextUtils.TruncateAt.END);
                float dY = getTextYOffset(drawStr.toString(), textPaint, getBounds().height());
                canvas.drawText(drawStr.toString(), PADDING, dY, textPaint);
                canvas.restore();
            }

            /**
             * backHeight - (backHeight - textHeight) / 2 is the bottom of the text box centered
             * vertically; for backHeight 40 and textHeight 30 this is 35. The gap between the
             * bottom and descent metrics is then added once when the text has a Latin letter or
             * digit, and twice otherwise.
             */
            private float getTextYOffset(String text, TextPaint textPaint, int backHeight) {
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float textHeight = textBounds.height();
                float dY;
                if (hasLetterOrNumber) {
                    dY = backHeight - (backHeight - textHeight) / 2 + fontMetrics.bottom
                            - fontMetrics.descent;
                } else {
                    dY = backHeight - (backHeight - textHeight) / 2 + 2 * (fontMetrics.bottom
                            - fontMetrics.descent);
                }
                return dY;
            }

            private boolean hasLetterOrNumber(String text) {
                // true when at least one ASCII letter or digit appears anywhere in the text.
                Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");
                Matcher matcher = pattern.matcher(text);

                return matcher.find();
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                paint.setColorFilter(cf);
            }

            @Override
            public int getOpacity() {
                // Reported as translucent because the background is transparent and only the
                // glyphs are painted.
                return PixelFormat.TRANSLUCENT;
            }

        }
    }
}
