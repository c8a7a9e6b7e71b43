/*
 * Builds each comment row with author, avatar, device, relative time, text, source, a like counter
 * and any inline replies, and routes taps to a caller-supplied CommentListener. getView inflates a
 * fresh row on every call instead of recycling convertView. It binds clicks with the CommentInfo
 * as each view's tag, so onClick can dispatch by view id. The like state combines the server count
 * with a value cached locally per comment id. oSize and nSize track the list size around the
 * latest append or replace.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.ResComment;
import com.dorrevik.ng.bo.ResComment.CommentInfo;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 评论详情适配器
 * 
 */
public final class CommentAdapter extends BaseAdapter implements OnClickListener {

    private Resources resources;
    private ArrayList<ResComment.CommentInfo> comments;
    private LayoutInflater inflater;
    /**
     * Optional; without it the content and reply-count views get no click listener and onClick
     * ignores all taps.
     */
    private CommentListener listener;
    /**
     * Parses publishDate strings in this pattern before they are turned into relative time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int oSize;
    public int nSize;

    public interface CommentListener {
        void addMoreReply(View v, CommentInfo c);

        void addFav(View v, long id);

        void reply(View v, CommentInfo c);
    }

    public final void setListener(CommentListener l) {
        listener = l;
    }

    public CommentAdapter(Context ctx, ArrayList<CommentInfo> comments) {
        this.comments = comments;
        inflater = LayoutInflater.from(ctx);
        resources = ctx.getResources();
        nSize = comments.size();
        oSize = nSize;
    }

    @Override
    public final int getCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public final Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        CommentInfo cInfo = comments.get(position);
        // Inflating with a null parent and ignoring convertView means each call builds a new row,
        // so replies added below never pile up on a reused row.
        View item = inflater.inflate(R.layout.item_comment, null);

        View contentView = item.findViewById(R.id.comment_content);
        CheckedTextView favView = (CheckedTextView) item.findViewById(R.id.comment_fav);
        TextView replyCount = (TextView) item.findViewById(R.id.comment_count);

        if (listener != null) {
            contentView.setTag(cInfo);
            contentView.setOnClickListener(this);
            favView.setTag(cInfo);
            replyCount.setTag(cInfo);
            replyCount.setOnClickListener(this);
        }
        if (!TextUtils.isEmpty(cInfo.avatarUrl)) {
            NetworkImageView imgView = (NetworkImageView) item.findViewById(R.id.comment_icon);
            imgView.setImageUrl(cInfo.avatarUrl, DLApp.imageLoader);
        }

        item.findViewById(R.id.comment_author).setTag(cInfo);
        item.findViewById(R.id.comment_author).setOnClickListener(this);

        ((TextView) item.findViewById(R.id.comment_author)).setText(cInfo.title);
        ((TextView) item.findViewById(R.id.comment_device)).setText(cInfo.device);
        ((TextView) item.findViewById(R.id.comment_datetime)).setText(formatDate(cInfo.publishDate));
        ((TextView) item.findViewById(R.id.comment_device)).setText(cInfo.device);
        ((TextView) item.findViewById(R.id.comment_content)).setText(cInfo.comment);
        ((TextView) item.findViewById(R.id.comment_from)).setText(cInfo.source);
        // The cache holds the like count saved for this comment id, or 0 when absent; with goodRat
        // 12 and saved 13 the label shows 13.
        int saved = CacheTimeUtil.getInt(String.valueOf(cInfo.id), 0);
        favView.setText(String.valueOf(Math.max(cInfo.goodRat, saved)));
        // A saved count marks the comment as liked, so the view is checked and stops taking
        // clicks; otherwise a tap reaches addFav.
        if (saved > 0) {
            favView.setChecked(true);
            favView.setClickable(false);
        } else {
            favView.setOnClickListener(this);
        }

        // 回复
        ViewGroup replyLay = (ViewGroup) item.findViewById(R.id.comment_reply);
        if (cInfo.subComments != null && cInfo.subComments.length > 0) {
            replyLay.setVisibility(View.VISIBLE);
            CommentInfo reply;
            for (int n = 0; n < cInfo.subComments.length; n++) {
                reply = cInfo.subComments[n];
                View replyView = inflater.inflate(R.layout.item_comment_reply, replyLay, false);
                ((TextView) replyView.findViewById(R.id.reply_author)).setText(reply.title);
                ((TextView) replyView.findViewById(R.id.reply_datetime)).setText(formatDate(reply.publishDate));
                ((TextView) replyView.findViewById(R.id.reply_content)).setText(reply.comment);
                replyLay.addView(replyView);
            }
            // Counts the replies not shown inline; subCnt 8 with 3 inline gives 5 in the label,
            // and 0 or less hides it.
            int less = cInfo.subCnt - cInfo.subComments.length;
            if (less > 0) {
                replyCount.setText(resources.getString(R.string.label_comment_count, less));
                replyCount.setVisibility(View.VISIBLE);
            } else {
                replyCount.setVisibility(View.GONE);
            }
        } else {
            replyLay.setVisibility(View.GONE);
        }
        replyLay.setTag(cInfo);
        replyLay.setOnClickListener(this);
        return item;
    }

    /**
     * Turns a date in the dateFormat pattern into TextUtil's relative-time text; a string that
     * fails to parse is returned unchanged.
     */
    private String formatDate(String d) {
        try {
            Date date;
            date = dateFormat.parse(d);
            d = TextUtil.formatTimeAgo(inflater.getContext(), date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    public final void append(CommentInfo[] array) {
        // Arrays.asList wraps the array, and addAll copies its elements into the backing list.
        List<CommentInfo> res = Arrays.asList(array);
        // oSize is the count before adding, and nSize the count after.
        oSize = comments.size();
        comments.addAll(res);
        nSize = comments.size();
        notifyDataSetChanged();
    }

    public final void replace(CommentInfo[] array) {
        // A null or empty array leaves the current comments in place and sends no notification.
        if (array == null || array.length <= 0) { return; }
        List<CommentInfo> res = Arrays.asList(array);
        comments.clear();
        // After a replace the whole list counts as new, so oSize is 0 and nSize is the new size.
        oSize = 0;
        comments.addAll(res);
        nSize = comments.size();
        notifyDataSetChanged();
    }

    @Override
    public final void onClick(View v) {
        // Author, reply area and like count take clicks even when no listener is set.
        if (listener == null) { return; }
        CommentInfo cInfo = (CommentInfo) v.getTag();
        // Dispatch goes by the id of the tapped view; content, author and the reply area all open
        // a reply.
        switch (v.getId()) {
            case R.id.comment_count:
                listener.addMoreReply(v, cInfo);
                break;
            case R.id.comment_fav:
                listener.addFav(v, cInfo.id);
                break;
            case R.id.comment_content:
            case R.id.comment_author:
            case R.id.comment_reply:
                listener.reply(v, cInfo);
                break;
        }
    }
}
