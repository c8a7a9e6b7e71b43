/*
 * Backs a list that shows one forum topic: row 0 holds the title and counts, row 1 the topic body
 * with its author avatar and change log, and each row from 2 on one reply. getView reuses a
 * recycled row only when its tag holds the holder class for that row's type; otherwise createView
 * inflates a new row, and a bind method fills it. HTML bodies go through parseContent with an
 * EmoticonImageGetter, which maps known emoticon URLs to bundled drawables, serves other images
 * from the app's image cache, or returns a placeholder that a background download fills in later.
 * Avatars that are missing from the data are looked up in the shared memberIcons map or requested
 * from the server, and the callback classes write the results back into that map. No rows appear
 * until setTopic gives a non-null topic.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.ResForumReply;
import com.dorrevik.ng.bo.ResForumTopicDetail;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.widget.EllipsizingTextView;
import com.dorrevik.ng.util.DeviceInfo;
import com.dorrevik.ng.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public final class ForumDetailAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Listener listening tag clicking.
     */
    public interface OnTagClickListener {
        /**
         * Called when any clickable tag is clicked.
         *
         * @param   view the view containing tag
         * @param   param the associated parameter of clicked tag
         */
        void onTagClick(View view, String param);
    }

    /**
     * Takes the place of each URLSpan in parsed content, so a tapped link reports its URL to the
     * adapter's OnTagClickListener instead of opening it. With a null listener the tap does
     * nothing.
     */
    private static final class TagClickSpan extends ClickableSpan {
        private OnTagClickListener listener;
        private String url;

        /**
         * Constructor a click-span object.
         *
         * @param url
         * @param listener
         */
        public TagClickSpan(String url, OnTagClickListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (null != listener) {
                listener.onTagClick(widget, url);
            }
        }
    }

    /**
     * Static, so all adapter instances share it. Keys are exact emoticon image URLs, compared
     * after trimming the img source, and values are drawable resource ids. The constructor fills
     * it.
     */
    private static HashMap<String, Integer> EMOTICONS = new HashMap<String, Integer>();

    /**
     * Package-visible so that both avatar callbacks can parse member-info JSON with this instance.
     */
    com.google.gson.Gson gson = new com.google.gson.Gson();

    private Context context;
    private Resources resources;
    private OnTagClickListener tagListener;
    private ResForumTopicDetail topic;
    private LinkedList<ResForumReply> replies;
    /**
     * Parses reply POST_DATE values in exactly this pattern, using the device's default time zone.
     * Any other shape fails in formatDate, and the raw string is shown instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LayoutInflater inflater;

    private static final class TitleHolder {
        TextView title;
        TextView viewCount;
        TextView replyCount;
    }

    /**
     * Package-visible because ChangeLogToggleListener reads changeLogContent and arrow from it.
     */
    static final class ContentHolder {
        NetworkImageView avatar;
        TextView nickname;
        TextView content;

        RelativeLayout changeLogLayout;
        ImageView arrow;
        TextView changeLogTime;
        EllipsizingTextView changeLogContent;
        TextView changeLog;
    }

    private static final class ReplyHolder {
        NetworkImageView avatar;
        TextView nickname;
        TextView floor;
        TextView postTime;
        TextView replyContent;

        RelativeLayout subReplyContainer;
        LinearLayout subReplyList;
        TextView moreSubReply;

    }

    /**
     * Maps member id to avatar URL. Rows and avatar callbacks add entries whenever they learn an
     * icon, so later rows for the same member skip the network request. Only puts and gets are
     * done on it.
     */
    SparseArray<String> memberIcons = new SparseArray<String>();

    /**
     * An Html.ImageGetter bound to one TextView. It resolves emoticons right away at 20x20dp,
     * scales cached bitmaps to fit half the screen, and for anything else returns a placeholder
     * whose real image ImageLoadTask downloads and then shows by setting the view's text again.
     */
    private static final class EmoticonImageGetter implements Html.ImageGetter {
        private Resources resources;
        private Context context;
        private TextView textView;

        /**
         * Holds only weak references, so a pending download does not keep a recycled or destroyed
         * TextView alive. If either referent is gone, the result is dropped.
         */
        private final class ImageLoadTask extends AsyncTask
        {
            private WeakReference<PlaceholderDrawable> drawableRef = null;

            private WeakReference<TextView> viewRef = null;

            @Override
            protected Object doInBackground(Object... params) {
                // execute is given a String[], so the varargs array is that array and element 0 is
                // the image URL.
                String url = ((String[]) params)[0];
                if (isCancelled() || isReferenceLost()){
                    return null;
                }

                return decodeDrawable(url);

            }

            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute runs on the UI thread, so the drawable and the view are touched
                // only here and never in doInBackground.
                if(isCancelled()) return;

                Drawable decodeDrawable = (Drawable) result;
                if(null != decodeDrawable && !isReferenceLost()) {
                    drawableRef.get().setImage(decodeDrawable);
                    // Setting the same text again makes the TextView lay out its image spans
                    // afresh, which picks up the placeholder's new bounds from setImage.
                    viewRef.get().setText(viewRef.get().getText());
                }

            }

            public ImageLoadTask(PlaceholderDrawable drawable, TextView view) {
                drawableRef = new WeakReference<PlaceholderDrawable>(drawable);
                viewRef = new WeakReference<TextView>(view);
            }

            private boolean isReferenceLost(){
                return null == drawableRef || null == drawableRef.get() || null == viewRef || null == viewRef.get();
            }

            /**
             * Runs on the background thread. It stores the bitmap in the shared image cache under
             * cacheKey, so the next getDrawable for this URL hits the cache. It then sizes the
             * drawable to the bitmap's pixels times the density, capped by fitRect; for example, a
             * 300x200 bitmap at density 2 starts at 600x400. Any exception or OutOfMemoryError
             * returns null, which leaves the placeholder's loading image showing.
             */
            private Drawable decodeDrawable(String source) {
                Drawable decodeDrawable = null;
                try{
                    Bitmap bitmap = downloadBitmap(source);
                    if(null != bitmap) {
                        DLApp.imageCache.putBitmap(cacheKey(source), bitmap);
                        decodeDrawable = new BitmapDrawable(resources, bitmap);
                        float density = DeviceInfo.getDisplayMetrics().density;
                        int w = (int) (decodeDrawable.getIntrinsicWidth() * density);
                        int h = (int) (decodeDrawable.getIntrinsicHeight() * density);
                        decodeDrawable.setBounds(fitRect(w, h));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.d("ForumDetailAdapter", "OOM " + source);
                }

                return decodeDrawable;
            }
            /**
             * Reads one stream in two passes. The first decode reads only the dimensions, because
             * with inJustDecodeBounds it returns no bitmap. The sample size is chosen from those
             * dimensions, then the stream is rewound for the real decode. A bad URL or an I/O
             * error returns null.
             */
            private Bitmap downloadBitmap(String url)
            {
                Bitmap bitmap = null;
                try
                {
                    URL imageUrl = new URL(url);
                    BufferedInputStream stream = new BufferedInputStream(imageUrl.openStream());
                    // The mark limit is only what is buffered now plus one, so if the bounds pass
                    // reads past it, the reset below can fail and the catch opens the URL again.
                    stream.mark(stream.available() + 1);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    bitmap = BitmapFactory.decodeStream(stream, null, options);

                    int width = options.outWidth;
                    int height = options.outHeight;
                    Rect maxSize = maxRect();
                    int sample = 1;
                    // Example with a 540x960 cap: a 2000x1000 image fits to 540x270, both ratios
                    // come to about 3.7, and the sample is 2, so the image decodes at 1000x500.
                    if (width > maxSize.width() || height > maxSize.height() )
                    {
                        int fitWidth = computeFitSize(maxSize.width(), maxSize.height(), width, height);
                        int fitHeight = computeFitSize(maxSize.height(), maxSize.width(), height, width);
                        sample = computeSampleSize(width, height, fitWidth, fitHeight);
                        sample = (sample == 0) ? 1 : sample;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sample;
                    options.inInputShareable = true;
                    options.inPurgeable = true;
                    try
                    {
                        // Rewinds so the full decode starts at the first byte. If the mark is no
                        // longer valid, the connection is closed and the image is fetched a second
                        // time.
                        stream.reset();
                    }
                    catch(IOException e)
                    {
                        stream.close();
                        stream = new BufferedInputStream(imageUrl.openStream());
                    }
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                return bitmap;
            }
        }

        /**
         * Stands in for an image that is still downloading. It starts at 100x80dp showing the
         * default picture, and draw only delegates to whichever drawable it currently holds, so
         * the inherited BitmapDrawable never draws a bitmap of its own.
         */
        private final class PlaceholderDrawable extends BitmapDrawable
        {
            private Drawable loadingDrawable;

            public PlaceholderDrawable()
            {
                Rect defaultBounds = dpRect(100, 80);
                setBounds(defaultBounds);
                loadingDrawable = resources.getDrawable(R.drawable.icon_forum_item_default_pic);
                loadingDrawable.setBounds(defaultBounds);
            }

            public void setImage(Drawable image) {
                if(image != null) {
                    loadingDrawable = image;
                    // Taking the image's bounds changes this drawable's own size, and the text
                    // that onPostExecute sets again then picks up that size.
                    setBounds(image.getBounds());
                }
            }

            @Override
            public void draw(Canvas canvas) {
                if(null != loadingDrawable) {
                    loadingDrawable.draw(canvas);
                }
            }
        }

        public EmoticonImageGetter(Context context, TextView view) {
            this.context = context;
            this.textView = view;
            this.resources = context.getResources();
        }

        /**
         * Converts dp to pixels using the resources' density and truncates; for example, 100x80dp
         * at density 1.5 becomes 150x120.
         */
        private Rect dpRect(int w, int h) {
            float density = resources.getDisplayMetrics().density;
            w = (int) (w * density);
            h = (int) (h * density);

            return new Rect(0, 0, w, h);
        }

        /**
         * Shrinks by the same power-of-two factor used for decoding, so the result stays within a
         * factor of two of the cap and not strictly inside it. For example, 1200x600 against a
         * 540x960 cap gets factor 2 and becomes 600x300.
         */
        private Rect fitRect(int w, int h) {
            int fitW = w;
            int fitH = h;
            Rect max = maxRect();
            if(w > max.width() || h > max.height()) {
                int fitWidth = computeFitSize(max.width(), max.height(), w, h);
                int fitHeight = computeFitSize(max.height(), max.width(), h, w);
                int sample = computeSampleSize(w, h, fitWidth, fitHeight);
                if(sample == 0) sample = 1;
                fitW = w / sample;
                fitH = h / sample;
            }

            return new Rect(0, 0, fitW, fitH);
        }

        /**
         * The cap for inline images is half the screen's pixel width and half its height; for
         * example, a 1080x1920 screen gives 540x960.
         */
        private Rect maxRect() {
            DisplayMetrics dm = resources.getDisplayMetrics();
            int width = dm.widthPixels / 2;
            int height = dm.heightPixels /2;

            return new Rect(0, 0, width, height);
        }

        /**
         * Puts fixed zero width and height markers in front of the URL. The download path and
         * getDrawable build the key the same way, so a bitmap stored after a download is found on
         * the next lookup.
         */
        private static String cacheKey(String url) {
            StringBuilder sb =new StringBuilder(url.length() + 12).append("#W").append("0").append("#H").append("0")
            .append(url);
            return sb.toString();
        }

        /**
         * Html.fromHtml calls this for each img tag. The source is trimmed only for the emoticon
         * lookup; the cache lookup and the download use it unchanged.
         */
        @Override
        public Drawable getDrawable(String source) {
            if(EMOTICONS.containsKey(source.trim())) {
                int emoticon = EMOTICONS.get(source.trim());
                Drawable drawable = resources.getDrawable(emoticon);
                drawable.setBounds(dpRect(20, 20));
                return drawable;
            }

            Bitmap bitmap = DLApp.imageCache.getBitmap(cacheKey(source));
            if(bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                Rect max = maxRect();
                Bitmap scaled = bitmap;
                // A cached bitmap bigger than the cap is encoded to PNG and decoded again with
                // inSampleSize to get a smaller copy. The cached bitmap itself stays unchanged.
                if(w > max.width() || h > max.height()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int fitW = computeFitSize(max.width(), max.height(), w, h);
                    int fitH = computeFitSize(max.height(), max.width(), h, w);

                    int scale = computeSampleSize(w, h, fitW, fitH);
                    if(scale == 0) scale = 1;
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    options.inInputShareable = true;
                    options.inPurgeable = true;
                    ByteArrayOutputStream baos  = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    scaled = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
                }

                BitmapDrawable decodeDrawable = new BitmapDrawable(resources, scaled);
                float density = DeviceInfo.getDisplayMetrics().density;
                // bounds are taken from the cached bitmap, not the sampled one
                int width = (int) (bitmap.getWidth() * density);
                int height = (int) (bitmap.getHeight() * density);
                decodeDrawable.setBounds(fitRect(width, height));
                return decodeDrawable;
            }else {
                // Each cache miss starts its own task, and the placeholder shows until that task's
                // onPostExecute fills it.
                PlaceholderDrawable placeholder = new PlaceholderDrawable();
                new ImageLoadTask(placeholder, textView).execute(new String[]{source});
                return placeholder;
            }
        }
    }

    /**
     * topic and replies start as null, so getCount is 0 until setTopic runs. Each construction
     * puts the same emoticon entries into the static map again, and the repeated puts overwrite
     * them with equal values.
     */
    public ForumDetailAdapter(Context context, OnTagClickListener listener) {
        this.context = context;
        this.topic = null;
        this.replies = null;
        this.inflater = LayoutInflater.from(context);
        this.resources = this.context.getResources();
        tagListener = listener;
        // Keys must match the img src exactly after trimming. parseContent's pattern expects the
        // same numbered em...gif URL shape so that it leaves these images inline.
        EMOTICONS.put("http://res.d.cn/buggy/em01.gif", R.drawable.em01);
        EMOTICONS.put("http://res.d.cn/buggy/em02.gif", R.drawable.em02);
        EMOTICONS.put("http://res.d.cn/buggy/em03.gif", R.drawable.em03);
        EMOTICONS.put("http://res.d.cn/buggy/em04.gif", R.drawable.em04);
        EMOTICONS.put("http://res.d.cn/buggy/em05.gif", R.drawable.em05);
        EMOTICONS.put("http://res.d.cn/buggy/em06.gif", R.drawable.em06);
        EMOTICONS.put("http://res.d.cn/buggy/em07.gif", R.drawable.em07);
        EMOTICONS.put("http://res.d.cn/buggy/em08.gif", R.drawable.em08);
        EMOTICONS.put("http://res.d.cn/buggy/em09.gif", R.drawable.em09);
        EMOTICONS.put("http://res.d.cn/buggy/em10.gif", R.drawable.em10);
        EMOTICONS.put("http://res.d.cn/buggy/em11.gif", R.drawable.em11);
        EMOTICONS.put("http://res.d.cn/buggy/em12.gif", R.drawable.em12);
        EMOTICONS.put("http://res.d.cn/buggy/em13.gif", R.drawable.em13);
        EMOTICONS.put("http://res.d.cn/buggy/em14.gif", R.drawable.em14);
        EMOTICONS.put("http://res.d.cn/buggy/em101.gif", R.drawable.em101);
        EMOTICONS.put("http://res.d.cn/buggy/em102.gif", R.drawable.em102);
        EMOTICONS.put("http://res.d.cn/buggy/em103.gif", R.drawable.em103);
        EMOTICONS.put("http://res.d.cn/buggy/em104.gif", R.drawable.em104);
        EMOTICONS.put("http://res.d.cn/buggy/em105.gif", R.drawable.em105);
        EMOTICONS.put("http://res.d.cn/buggy/em106.gif", R.drawable.em106);
        EMOTICONS.put("http://res.d.cn/buggy/em107.gif", R.drawable.em107);
        EMOTICONS.put("http://res.d.cn/buggy/em108.gif", R.drawable.em108);
        EMOTICONS.put("http://res.d.cn/buggy/em109.gif", R.drawable.em109);
        EMOTICONS.put("http://res.d.cn/buggy/em110.gif", R.drawable.em110);
        EMOTICONS.put("http://res.d.cn/buggy/em111.gif", R.drawable.em111);
        EMOTICONS.put("http://res.d.cn/buggy/em112.gif", R.drawable.em112);
        EMOTICONS.put("http://res.d.cn/buggy/em113.gif", R.drawable.em113);
        EMOTICONS.put("http://res.d.cn/buggy/em114.gif", R.drawable.em114);
    }

    public void setTopic(ResForumTopicDetail topic) {
        this.topic= topic;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself, so later appendReplies calls add to that same list.
     */
    public void setReplies(LinkedList<ResForumReply> replies) {
        this.replies = replies;
        notifyDataSetChanged();
    }

    /**
     * Creates the list if none is set yet. The argument must not be null, because addAll would
     * throw.
     */
    public void appendReplies(LinkedList<ResForumReply> replies) {
        if(null == this.replies) this.replies = new LinkedList<ResForumReply>();
        this.replies.addAll(replies);
        notifyDataSetChanged();
    }

    /**
     * Two fixed rows, title and content, plus one row per reply; for example, 5 replies give 7
     * rows. With no topic the list is empty even if replies are set.
     */
    @Override
    public int getCount() {
        if(topic == null) {
            return 0;
        }else if(replies != null) {
            return replies.size() + 2;
        }else {
            return 2;
        }
    }

    /**
     * Positions 0 and 1 both return the topic, and any position p from 2 on returns reply p-2.
     */
    @Override
    public Object getItem(int position) {
        Object item = null;
        switch(position) {
            case 0:
            case 1:
                item = topic;
                break;
            default:
                item = replies != null ? replies.get(position - 2) : null;
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static final int ITEM_VIEW_TYPE_TITLE = 0;
    static final int ITEM_VIEW_TYPE_CONTENT = 1;
    static final int ITEM_VIEW_TYPE_REPLY = 2;

    /**
     * Returns values from 0 to 2, which must stay below the 3 reported by getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        switch(position) {
            case 0:
                return ITEM_VIEW_TYPE_TITLE;
            case 1:
                return ITEM_VIEW_TYPE_CONTENT;
            default:
                return ITEM_VIEW_TYPE_REPLY;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if its tag holds the holder for this row's type. The bind
        // methods cast the tag without checking, so this test keeps them from getting the wrong
        // holder class.
        int itemViewType = getItemViewType(position);
        if (null == convertView || null == convertView.getTag() || !isHolderTypeValid(itemViewType, convertView.getTag())) {
            convertView = createView(itemViewType);
        }

        switch(getItemViewType(position)) {
            case ITEM_VIEW_TYPE_TITLE:
                bindTitleView(convertView);
                break;
            case ITEM_VIEW_TYPE_CONTENT:
                // The bind result replaces convertView because a reply marked invalid is swapped
                // for an empty layout.
                convertView = bindContentView(convertView);
                break;
            case ITEM_VIEW_TYPE_REPLY:
                convertView = bindReplyView(position, convertView);
        }

        return convertView;
    }

    /**
     * Inflates with a null parent, so any layout params on the XML root are dropped. Each branch
     * stores its holder in the view's tag, which getView and the bind methods depend on.
     */
    private View createView(int viewType) {
        View view = null;

        switch(viewType) {
            case ITEM_VIEW_TYPE_TITLE: {
                    view = inflater.inflate(R.layout.item_forum_detail_title, null);
                    TitleHolder holder = new TitleHolder();
                    holder.title = (TextView)view.findViewById(R.id.tv_title);
                    holder.viewCount = (TextView)view.findViewById(R.id.tv_viewcount);
                    holder.replyCount = (TextView)view.findViewById(R.id.tv_replycount);
                    view.setTag(holder);
                    return view;
                }
            case ITEM_VIEW_TYPE_CONTENT: {
                    view = inflater.inflate(R.layout.item_forum_detail_content, null);
                    ContentHolder holder = new ContentHolder();
                    holder.avatar = (NetworkImageView)view.findViewById(R.id.im_avatar);
                    holder.nickname = (TextView)view.findViewById(R.id.tv_nickname);
                    holder.content = (TextView)view.findViewById(R.id.tv_content);
                    holder.changeLogLayout = (RelativeLayout)view.findViewById(R.id.rl_change_log);
                    holder.arrow = (ImageView)view.findViewById(R.id.im_arrow);
                    holder.changeLogTime = (TextView)view.findViewById(R.id.tv_changelog_time);
                    holder.changeLogContent = (EllipsizingTextView)view.findViewById(R.id.tv_changelog_content);
                    holder.changeLog = (TextView)view.findViewById(R.id.tv_change_log);
                    view.setTag(holder);
                    return view;
                }
            case ITEM_VIEW_TYPE_REPLY: {
                    view = inflater.inflate(R.layout.item_forum_detail_reply, null);
                    ReplyHolder holder = new ReplyHolder();
                    holder.avatar = (NetworkImageView)view.findViewById(R.id.im_avatar);
                    holder.nickname = (TextView)view.findViewById(R.id.tv_nickname);
                    holder.floor = (TextView)view.findViewById(R.id.tv_floor);
                    holder.replyContent = (TextView)view.findViewById(R.id.tv_reply_content);
                    holder.subReplyContainer = (RelativeLayout)view.findViewById(R.id.rl_sub_reply_container);
                    holder.subReplyList = (LinearLayout)view.findViewById(R.id.ll_sub_reply);
                    holder.moreSubReply = (TextView)view.findViewById(R.id.tv_more_sub_reply);
                    holder.postTime = (TextView)view.findViewById(R.id.tv_post_time);
                    view.setTag(holder);
                    return view;
                }
        }

        return view;
    }

    private boolean isHolderTypeValid(int type, Object tag) {
        switch(type) {
            case ITEM_VIEW_TYPE_TITLE:
                return tag instanceof TitleHolder;
            case ITEM_VIEW_TYPE_CONTENT:
                return tag instanceof ContentHolder;
            case ITEM_VIEW_TYPE_REPLY:
                return tag instanceof ReplyHolder;
        }

        return false;
    }

    /**
     * The counts are joined with "" to make strings, because setText with an int would treat the
     * number as a resource id.
     */
    private void bindTitleView(View convertView) {
        TitleHolder holder = (TitleHolder)convertView.getTag();
        ResForumTopicDetail resForumTopicDetail = topic;
        holder.title.setText(resForumTopicDetail.TITLE);
        holder.viewCount.setText(resForumTopicDetail.VIEW_CNT + "");
        holder.replyCount.setText(resForumTopicDetail.REPLY_CNT + "");
    }

    private View bindContentView(View convertView) {
        ContentHolder holder = (ContentHolder)convertView.getTag();
        ResForumTopicDetail resForumTopicDetail =  topic;
        //头像
        NetworkImageView im_avatar = holder.avatar;
        int mid = resForumTopicDetail.MEMBER_ID;
        // The member id is stored as the avatar's tag so that the request callback can check that
        // this view still shows the same member, after recycling, before it sets the icon.
        im_avatar.setTag(mid);
        // The icon is taken from the topic's own MEMBER_ICON first, then from memberIcons, and
        // otherwise requested from the server while the default image shows. An icon found in the
        // map is written back into the topic so later binds skip the map.
        if (null != resForumTopicDetail.MEMBER_ICON){
            memberIcons.put(mid, resForumTopicDetail.MEMBER_ICON);
            im_avatar.setImageUrl(resForumTopicDetail.MEMBER_ICON, DLApp.imageLoader);

        } else {
            String cachedIcon = memberIcons.get(mid);
            if (null != cachedIcon)
            {
                resForumTopicDetail.MEMBER_ICON = cachedIcon;
                im_avatar.setImageUrl(resForumTopicDetail.MEMBER_ICON, DLApp.imageLoader);
            }else{
                im_avatar.setImageResource(R.drawable.icon_default_1);
                ApiService.requestManager.getForumMemberInfo(mid, new TopicAvatarCallback(this, im_avatar, mid, resForumTopicDetail));
            }
        }
        holder.nickname.setText(resForumTopicDetail.MEMBER_INFO);
        // Each bind creates a new getter, so image loads update exactly this TextView.
        holder.content.setText(parseContent(resForumTopicDetail.CONTENT, new EmoticonImageGetter(context, holder.content)));
        holder.content.setMovementMethod(LinkMovementMethod.getInstance());

        // 变更记录
        holder.changeLogTime.setText(resForumTopicDetail.POST_DATE);
        // A topic never edited may come without edit info.
        holder.changeLogContent.setText(Html.fromHtml(resForumTopicDetail.EDIT_INFO == null ? "" : resForumTopicDetail.EDIT_INFO,
                new EmoticonImageGetter(context, holder.changeLogContent), null));

        // With no edit info the change log can't be expanded, so the click listener is removed and
        // the arrow and the label are hidden.
        if(TextUtils.isEmpty(resForumTopicDetail.EDIT_INFO)) {
            holder.changeLogLayout.setOnClickListener(null);
            holder.arrow.setVisibility(View.GONE);
            holder.changeLog.setVisibility(View.GONE);
        }else {
            holder.arrow.setVisibility(View.VISIBLE);
            holder.changeLog.setVisibility(View.VISIBLE);
            // A new toggle listener is set on each bind, and it reads the expanded state from
            // changeLogContent's max lines.
            holder.changeLogLayout.setOnClickListener(new ChangeLogToggleListener(this, holder));
        }
        return convertView;

    }

    /**
     * Parses the html content; non-emoticon images get a line break before them
     * and links are turned into tag-click spans.
     */
    private Spanned parseContent(String html, EmoticonImageGetter emoticonImageGetter){
    		// The html must not be null. Puts a "<br>" before each img tag whose double-quoted src
    		// is not a numbered emoticon GIF, so pictures start on their own line while emoticons
    		// stay inline; an onload attribute before src is allowed. For example, <img
    		// src="a.jpg"/> becomes <br><img src="a.jpg"/>.
    		html = html.replaceAll("<img(\\sonload=.*?)?\\ssrc=(?!\"" + "http://res.d.cn/buggy/em\\d+.gif\").*?/>", "<br>$0");
        // The cast relies on Html.fromHtml returning a SpannableStringBuilder, which lets the
        // spans be replaced in place.
        SpannableStringBuilder text = (SpannableStringBuilder)Html.fromHtml(html, emoticonImageGetter, null);
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        if(spans != null && spans.length > 0) {
            for(URLSpan span : spans) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                String url = span.getURL();
                // The old span is removed before the new one is set over the same range, so
                // LinkMovementMethod finds only the TagClickSpan.
                text.removeSpan(span);
                text.setSpan(new TagClickSpan(url, tagListener), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
        }

        return text;
    }

    private View bindReplyView(int position, View convertView){
        // The holder is read before the validity check, because an invalid reply returns early
        // with a view that has no holder.
        ReplyHolder holder = (ReplyHolder)convertView.getTag();
        ResForumReply resForumReply = (ResForumReply)getItem(position);
        if(!resForumReply.IS_VALID) {
            // The empty layout has no tag, so getView will always inflate a new row when this view
            // comes back for reuse.
            convertView = inflater.inflate(R.layout.null_item, null);
            return convertView;
        }
        //头像
        NetworkImageView im_avatar = holder.avatar;
        int mid = resForumReply.MEMBER_ID;
        im_avatar.setTag(mid);
        if (null != resForumReply.MEMBER_ICON){
            memberIcons.put(mid, resForumReply.MEMBER_ICON);
            im_avatar.setImageUrl(resForumReply.MEMBER_ICON, DLApp.imageLoader);

        } else {
            String cachedIcon = memberIcons.get(mid);
            if (null != cachedIcon)
            {
                resForumReply.MEMBER_ICON = cachedIcon;
                im_avatar.setImageUrl(resForumReply.MEMBER_ICON, DLApp.imageLoader);
            }else{
                im_avatar.setImageResource(R.drawable.icon_default_1);
                // The icon is taken from the reply first, then from memberIcons, and otherwise
                // requested from the server with the default image showing, the same order the
                // content row uses.
                ApiService.requestManager.getForumMemberInfo(mid, new ReplyAvatarCallback(this, im_avatar, mid, resForumReply));
            }
        }        holder.nickname.setText(resForumReply.MEMBER_INFO);
        // The floor number fills the format argument of the forum_detail_floor string resource.
        holder.floor.setText(resources.getString(R.string.forum_detail_floor, resForumReply.FLOOR_ID));
        holder.postTime.setText(formatDate(resForumReply.POST_DATE));
        holder.replyContent.setMovementMethod(LinkMovementMethod.getInstance());
        holder.replyContent.setText(parseContent(resForumReply.REPLY_CONTENT, new EmoticonImageGetter(context, holder.replyContent)));
        //子回复列表
        if (null != resForumReply.QUOTE_REPLIES && resForumReply.QUOTE_REPLIES.length != 0){
            holder.subReplyContainer.setVisibility(View.VISIBLE);

            // Sub-reply rows are rebuilt on every bind, and old children are removed first so that
            // a recycled row never shows another reply's quotes.
            holder.subReplyList.removeAllViews();
            for (int k = 0; k < resForumReply.QUOTE_REPLIES.length; k++){
                ResForumReply.QuoteReply subReply = resForumReply.QUOTE_REPLIES[k];
                // Inflating with the list as parent but not attached keeps the row's layout
                // params, and addView below attaches it.
                View subReplyView = inflater.inflate(R.layout.item_forum_detail_sub_reply, holder.subReplyList, false);
                TextView floorView = (TextView)subReplyView.findViewById(R.id.tv_floor);
                TextView contentView = (TextView)subReplyView.findViewById(R.id.tv_sub_reply_content);
                floorView.setText(resources.getString(R.string.forum_detail_floor, subReply.FLOOR_ID));
                // Sub-reply content uses Html.fromHtml directly and not parseContent, so its
                // images get no line break and its links stay plain URLSpans.
                contentView.setText(Html.fromHtml(subReply.REPLY_CONTENT, new EmoticonImageGetter(context, contentView), null));
                holder.subReplyList.addView(subReplyView);
            }
            holder.subReplyList.setVisibility(View.VISIBLE);
        }else{
            holder.subReplyContainer.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Parses the date with dateFormat and passes the millisecond time to TextUtil.formatTimeAgo.
     * If parsing fails, the string given is returned unchanged.
     */
    private String formatDate(String date){
        String localDate = date;
        try{
            Date remoteDate = dateFormat.parse(date);
            localDate = TextUtil.formatTimeAgo(context, remoteDate.getTime());
        }catch(ParseException e){
            e.printStackTrace();
        }

        return localDate;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            default:
                break;
        }
    }

    /**
     * Resizes the primary side so that the image fits the max bounds keeping its aspect ratio.
     */
    private static int computeFitSize(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary)
    {
        // Four cases, checked in order. If both maximums are 0, the actual size is kept. If only
        // the primary maximum is 0, the primary side is scaled from the secondary one. If only the
        // secondary maximum is 0, the primary maximum is used. Otherwise the primary maximum is
        // used unless it would push the secondary side past its maximum, in which case the primary
        // side is derived from the secondary maximum. For example, (960,540,1000,2000) gives
        // 960*2=1920, which is more than 540, so the result is 540/2=270.
        maxPrimary = maxPrimary == 0 && maxSecondary == 0 ? actualPrimary :
            (maxPrimary == 0 ? (int) ((double) maxSecondary / actualSecondary * actualPrimary) :
                (maxSecondary == 0 ? maxPrimary : ((maxPrimary * ((double) actualSecondary / actualPrimary) > maxSecondary) ? (int) (maxSecondary / ((double) actualSecondary / actualPrimary)) : maxPrimary)));
        return maxPrimary;
    }

    /**
     * Largest power of two not above the smaller of the width and height ratios.
     */
    private static int computeSampleSize(int width, int height, int targetW, int targetH) {
        // Starts at 1, so the result is never below 1. For example, 2000x1000 against 540x270
        // gives ratios of about 3.7, and the loop stops at 2 because 4 is more than 3.7.
        double wSample = (double)width / (double)targetW;
        double hSample = (double)height / (double)targetH;
        double minSample = Math.min(wSample, hSample);
        float floorPower2 = 1f;
        while(floorPower2 * 2 <= minSample) {
            floorPower2 *= 2;
        }

        return (int) floorPower2;
    }
}
