/*
 * Binds forum posts to list rows in two layouts: a text row showing the post content parsed as
 * HTML, and a picture row showing at most two images when the post has any. getItemViewType picks
 * the layout for each post, and getView inflates or reuses a row of that layout and fills in the
 * title, pinned marker, post time, author, counts and avatar. When a post has no avatar URL, the
 * author's info is requested through ApiService and applied only if the row still shows that
 * author. append and replace change the list and record its size before and after in oSize and
 * nSize.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.Callbacks.ResponseListener;
import com.dorrevik.ng.bo.ResForumInfo;
import com.dorrevik.ng.bo.ResForumMBInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.util.DeviceInfo;
import com.dorrevik.ng.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class ForumAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected Resources resources;
    private List<ResForumInfo> data;
    public Context context;
    /**
     * nSize is the list size after the latest append and oSize the size before it, so their
     * difference is the number of rows just added; it is zero when the appended list was empty.
     */
    public int nSize;
    public int oSize;
    /**
     * Gap in pixels on each side between the two pictures of a row: 2 dp scaled by screen density,
     * set once in the static block.
     */
    private static int picPadding;
    /**
     * Expected format of POST_DATE; text that does not parse is shown unchanged.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    com.google.gson.Gson gson = new com.google.gson.Gson();

    public ForumAdapter(final Context context, List<ResForumInfo> data) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        resources = context.getResources();
        this.data = data;
        // data must be non-null here, since its size seeds both counters.
        oSize = nSize = data.size();
    }

    @Override
    public final int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public final Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        ForumViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ForumViewHolder();

            // Each holder fills only the field for its own view type; because getViewTypeCount and
            // getItemViewType report the type, ListView hands back convertViews of the same type,
            // so the field this row needs is there.
            if (type == 0) {
                convertView = inflater.inflate(R.layout.forum_item, parent, false);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.forum_item_content);
            } else {
                convertView = inflater.inflate(R.layout.forum_pic_item, parent, false);
                viewHolder.picLayout = (LinearLayout) convertView.findViewById(R.id.forum_item_content);
            }

            viewHolder.topView = (TextView) convertView.findViewById(R.id.forum_item_top);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.forum_item_title);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.forum_item_date);
            viewHolder.usernameView = (TextView) convertView.findViewById(R.id.forum_item_username);
            viewHolder.replyCountView = (TextView) convertView.findViewById(R.id.forum_item_ccount);
            viewHolder.viewCountView = (TextView) convertView.findViewById(R.id.forum_item_rcount);
            viewHolder.iconView = (NetworkImageView) convertView.findViewById(R.id.forum_item_usericon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ForumViewHolder) convertView.getTag();
        }

        ResForumInfo forumInfo = data.get(position);

        viewHolder.topView.setVisibility(forumInfo.SHOW_POSITION_TYPE == 1 ? View.VISIBLE : View.GONE);
        viewHolder.titleView.setText(forumInfo.TITLE);

        if (type == 0) {
            viewHolder.contentView.setText(Html.fromHtml(forumInfo.CONTENT));
        } else {
            // Recycled picture rows still hold the previous post's images, so they are removed
            // before at most two new ones are added.
            viewHolder.picLayout.removeAllViews();
            String[] pics = forumInfo.PICS;
            if (pics != null && pics.length > 0) {
                int len = Math.min(pics.length, 2);
                for (int i = 0; i < len; i++) {
                    View view = inflater.inflate(R.layout.fornum_pic, viewHolder.picLayout, false);
                    // Padding goes on the inner sides only: the first picture gets right padding
                    // and the second gets left padding, so at density 3 there are 6 px on each
                    // side of the gap.
                    if (i == 0) {
                        view.setPadding(0, 0, picPadding, 0);
                    } else {
                        view.setPadding(picPadding, 0, 0, 0);
                    }
                    NetworkImageView pic = (NetworkImageView) view.findViewById(R.id.forum_list_pic);
                    pic.setImageUrl(pics[i], DLApp.imageLoader);
                    viewHolder.picLayout.addView(view);
                }
            }
        }

        try {
            Date date = dateFormat.parse(forumInfo.POST_DATE);
            viewHolder.dateView.setText(TextUtil.formatTimeAgo(context, date.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            viewHolder.dateView.setText(forumInfo.POST_DATE);
        }

        viewHolder.usernameView.setText(forumInfo.MEMBER_INFO);
        viewHolder.replyCountView.setText(String.valueOf(forumInfo.REPLY_CNT));
        viewHolder.viewCountView.setText(String.valueOf(forumInfo.VIEW_CNT));

        final NetworkImageView iconView = viewHolder.iconView;
        final int memberId = forumInfo.MEMBER_ID;
        // The member id is stored on the avatar view before any request, so that the callback can
        // tell whether the recycled row has since been bound to another author.
        iconView.setTag(Integer.valueOf(memberId));
        if (forumInfo.MEMBER_ICON != null) {
            iconView.setImageUrl(forumInfo.MEMBER_ICON, DLApp.imageLoader);
        } else {
            // The default icon is shown while the author's info is requested.
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(R.drawable.icon_default_1);
            final ResForumInfo info = forumInfo;
            ApiService.requestManager.getForumMemberInfo(memberId, new ResponseListener() {
                @Override
                public void onResponse(int requestId, Object object, int... params) {
                    String response = (String) object;

                    // only apply the avatar if the view still shows the same member
                    if (Integer.parseInt(iconView.getTag().toString()) == memberId) {
                        ResForumMBInfo member = gson.fromJson(response, ResForumMBInfo.class);
                        // Storing the avatar on the post lets later binds of this post use the URL
                        // directly without another request.
                        info.MEMBER_ICON = member.AVATAR;
                        // Passing null first clears whatever the view was loading before the new
                        // URL is set.
                        iconView.setImageUrl(null, DLApp.imageLoader);
                        iconView.setImageUrl(member.AVATAR, DLApp.imageLoader);
                    }
                }
            });
        }

        return convertView;
    }

    private static final class ForumViewHolder {
        TextView topView;
        TextView titleView;
        TextView contentView;
        LinearLayout picLayout;
        TextView dateView;
        TextView usernameView;
        TextView replyCountView;
        TextView viewCountView;
        NetworkImageView iconView;
    }

    /**
     * With a non-empty list, e.g. 20 rows plus 10, oSize becomes 20 and nSize 30; with a null or
     * empty one, oSize is set to nSize so the added count is zero. The list is refreshed in both
     * cases.
     */
    public final void append(List<ResForumInfo> list) {
        if (list != null && list.size() > 0) {
            oSize = data.size();
            data.addAll(list);
            nSize = data.size();
        } else {
            oSize = nSize;
        }
        notifyDataSetChanged();
    }

    public final void replace(List<ResForumInfo> list) {
        // For a non-empty list, clearing first makes oSize 0 and nSize the new size.
        data.clear();
        append(list);
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        // A post with at least one picture URL uses the picture layout (1); a null or empty PICS
        // uses the text layout (0).
        String[] pics = data.get(position).PICS;
        boolean isPicInfo = pics != null && pics.length > 0;
        return isPicInfo ? 1 : 0;
    }

    static {
        picPadding = (int) (2 * DeviceInfo.getDisplayMetrics().density);
    }
}
