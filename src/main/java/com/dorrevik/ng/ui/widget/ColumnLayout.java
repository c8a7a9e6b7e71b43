/*
 * Lays out items as a grid: horizontal rows stacked in this vertical layout, with all children
 * rebuilt on each populate call. Each row holds mColumnCount equally weighted cells inflated from
 * itemLayout, with optional column dividers between cells and row dividers between rows.
 * populateNews and populateCates differ only in item type and the text shown. Each filled cell's
 * text view is tagged with its item and sends clicks to onClick, which forwards them to the
 * listener given to setOnItemClickListener.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.NewsInfo;
import com.dorrevik.ng.bo.ResForumCate;

import java.util.ArrayList;

/**
 * 排布布局
 */
public class ColumnLayout extends LinearLayout implements View.OnClickListener {

    /** ViewFactory所用的Context的容器 */
    protected Context mContext;
    /** LayoutInflater */
    protected LayoutInflater mInflater;
    /** 资源 id */
    private int mItemLayoutRes = -1;
    /**
     * Resource ids are -1 when the attribute is absent, and such dividers are skipped; itemLayout
     * must be set, as it is inflated without a check.
     */
    private int mRowDividerRes = -1;
    private int mColumnDividerRes = -1;
    /**
     * Columns per row; zero makes both populate methods return early, before the division.
     */
    private int mColumnCount = 1;
    /**
     * Both divider sizes are -1 when absent; cast to int that equals MATCH_PARENT, so an unsized
     * divider fills the row's height or the layout's width.
     */
    private float mRowDividerHeight;
    private float mColumnDividerWidth;
    private float mItemPadding = 0;
    /**
     * Receives the clicked text view, whose tag holds the NewsInfo or ResForumCate.
     */
    private OnClickListener mClickListener;

    public ColumnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColumnLayout);
        mItemLayoutRes = a.getResourceId(R.styleable.ColumnLayout_itemLayout, -1);
        mRowDividerRes = a.getResourceId(R.styleable.ColumnLayout_rowDivider, -1);
        mColumnDividerRes = a.getResourceId(R.styleable.ColumnLayout_columnDivider, -1);
        mColumnCount = a.getInt(R.styleable.ColumnLayout_columnCount, 1);
        mRowDividerHeight = a.getDimension(R.styleable.ColumnLayout_rowDividerHeight, -1);
        mColumnDividerWidth = a.getDimension(R.styleable.ColumnLayout_columnDividerWidth, -1);
        // Already in pixels: applied as it is.
        mItemPadding = a.getDimension(R.styleable.ColumnLayout_itemSidePadding, 0f);
        setOrientation(LinearLayout.VERTICAL);
        a.recycle();
    }

    /**
     * 填充新闻数据
     * @param news
     */
    public final void populateNews(ArrayList<NewsInfo> news) {
        // Null input or zero columns return without touching the current children.
        if (news == null || mColumnCount == 0){
            return;
        }
        final int count = news.size();
        // An empty list also leaves the current children in place; only a non-empty list clears
        // them.
        if (count > 0) {
            removeAllViews();
            // Ceiling division: 5 items in 2 columns gives (5+1)/2 = 3 rows.
            int rowCount = (count + mColumnCount - 1) / mColumnCount;
            NewsInfo info = null;
            int pos = 0;
            for (int i = 0; i < rowCount; i++) {
                LinearLayout row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each row gets all mColumnCount cells, so a short last row keeps equal cell
                // widths; width 0 with weight 1 splits the row evenly.
                for (int j = 0; j < mColumnCount; j++) {
                    View view = mInflater.inflate(mItemLayoutRes, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    view.setLayoutParams(params);
                    view.setPadding((int) mItemPadding, 0, (int) mItemPadding, 0);
                    row.addView(view);
                    // pos counts cells and equals i*mColumnCount+j before the increment; with 5
                    // items in 2 columns the sixth cell (pos 5) stays blank, with no text, tag or
                    // click handler.
                    if (pos++ < count) {
                        View tv = view.findViewById(R.id.column_layout_item_text);
                        info = news.get(i * mColumnCount + j);
                        // The item layout must contain column_layout_item_text; a non-TextView
                        // there gets no text but still gets the tag and click handler.
                        if (tv instanceof TextView) {
                            ((TextView) tv).setText(info.title);
                        }
                        tv.setOnClickListener(this);
                        tv.setTag(info);
                    }
                    // 最后一列后面不需要column divider
                    if (j != mColumnCount - 1 && mColumnDividerRes != -1) {
                        View divider = new View(mContext);
                        LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
                                (int) mColumnDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        divider.setLayoutParams(dividerParam);
                        divider.setBackgroundResource(mColumnDividerRes);
                        row.addView(divider);
                    }
                }
                addView(row);
                // 最后一行后面不需要add row divider
                if (i != rowCount - 1 && mRowDividerRes != -1) {
                    View divider = new View(mContext);
                    LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) mRowDividerHeight);
                    divider.setLayoutParams(dividerParam);
                    divider.setBackgroundResource(mRowDividerRes);
                    addView(divider);
                }
            }
        }

    }

    /**
     * 填充板块数据
     * @param cates
     */
    public final void populateCates(ResForumCate[] cates) {
        // Same building steps as populateNews, with the array length as count and each cate's DESC
        // as the text.
        if (cates == null || mColumnCount == 0){
            return;
        }
        final int count = cates.length;
        if(count > 0){
            removeAllViews();
            int rowCount = (count + mColumnCount - 1) / mColumnCount;
            ResForumCate cate = null;
            int pos = 0;
            for (int i = 0; i < rowCount; i++) {
                LinearLayout row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int j = 0; j < mColumnCount; j++) {
                    View view = mInflater.inflate(mItemLayoutRes, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    view.setLayoutParams(params);
                    view.setPadding((int) mItemPadding, 0, (int) mItemPadding, 0);
                    row.addView(view);
                    if (pos++ < count) {
                        View tv = view.findViewById(R.id.column_layout_item_text);
                        cate = cates[i * mColumnCount + j];
                        if (tv instanceof TextView) {
                            ((TextView) tv).setText(cate.DESC);
                        }
                        tv.setOnClickListener(this);
                        tv.setTag(cate);
                    }
                    // 最后一列后面不需要column divider
                    if (j != mColumnCount - 1 && mColumnDividerRes != -1) {
                        View divider = new View(mContext);
                        LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
                                (int) mColumnDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        divider.setLayoutParams(dividerParam);
                        divider.setBackgroundResource(mColumnDividerRes);
                        row.addView(divider);
                    }
                }
                addView(row);
                // 最后一行后面不需要add row divider
                if (i != rowCount - 1 && mRowDividerRes != -1) {
                    View divider = new View(mContext);
                    LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) mRowDividerHeight);
                    divider.setLayoutParams(dividerParam);
                    divider.setBackgroundResource(mRowDividerRes);
                    addView(divider);
                }
            }
        }
    }

    /**
     * 每个item项的点击监听
     * @param l
     */
    public final void setOnItemClickListener(OnClickListener l) {
        mClickListener = l;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (mClickListener != null) {
            mClickListener.onClick(v);
        }
    }

    private int dpToPx(float dp) {
        // From DisplayMetrics: px = density * dp;
        return (int) (getResources().getDisplayMetrics().density * dp);
    }
}
