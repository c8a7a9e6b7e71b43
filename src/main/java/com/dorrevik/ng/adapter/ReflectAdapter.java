/*
 * Binds any list of objects to rows by reflection. Each name in mFrom is read as a field of the
 * item and shown in the view whose id sits at the same index in mTo. getView inflates mLayout when
 * needed, and bindView picks the display by view type: text for a TextView, a URL for a
 * NetworkImageView, and a resource id or URI for other ImageViews. Reflection errors are printed,
 * and the row is returned as far as it was bound.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.util.TextUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * 通用列表模版
 * 
 */
public class ReflectAdapter<T> extends BaseAdapter {

    protected LayoutInflater mInflater;
    protected int mLayout;
    protected String[] mFrom;
    /**
     * Parallel to mFrom; its length sets how many pairs are bound, so mFrom needs at least as many
     * entries.
     */
    protected int[] mTo;
    protected List<T> mData;

    public int oSize;
    public int nSize;

    public ReflectAdapter(Context context, List<T> data, int layout, String[] from, int[] to) {
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
        mData = data;
        mFrom = from;
        mTo = to;
        nSize = mData.size();
        oSize = nSize;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
        }

        // An error on one field stops the binding of the remaining fields for this row, but the
        // row is still returned.
        try {
            bindView(position, convertView);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 绑定数据
     * 
     * @param position 当前元素的position
     * @param view 视图
     */
    protected void bindView(int position, View view) throws IllegalAccessException, NoSuchFieldException {
        T t = mData.get(position);
        String[] from = mFrom;
        int[] to = mTo;
        String textData;
        Object value;
        int count = to.length;

        for (int i = 0; i < count; i++) {
            // getDeclaredField searches only the item's own class, so a field declared in a
            // superclass throws NoSuchFieldException; setAccessible lets private fields be read.
            Field f = t.getClass().getDeclaredField(from[i]);
            f.setAccessible(true);
            value = f.get(t);
            if (value == null) {
                textData = "";
            } else {
                textData = value.toString();
            }

            View v = view.findViewById(to[i]);
            // NetworkImageView is checked before ImageView because it is a subclass and would
            // otherwise take the plain ImageView branch.
            if (v instanceof TextView) {
                ((TextView) v).setText(Html.fromHtml(TextUtil.stripHtml(textData)));
            } else if (v instanceof NetworkImageView) {
                // Only values starting with http are loaded; anything else sets a null URL, which
                // clears the image.
                if (textData.startsWith("http")) {
                    ((NetworkImageView) v).setImageUrl(textData, DLApp.imageLoader);
                } else {
                    ((NetworkImageView) v).setImageUrl(null, DLApp.imageLoader);
                }
            } else if (v instanceof ImageView) {
                // An Integer field is a drawable id; a string that parses as an int is used the
                // same way, and one that does not is treated as a URI.
                if (value instanceof Integer) {
                    ((ImageView) v).setImageResource((Integer) value);
                } else {
                    try {
                        ((ImageView) v).setImageResource(Integer.parseInt(textData));
                    } catch (NumberFormatException nfe) {
                        ((ImageView) v).setImageURI(Uri.parse(textData));
                    }
                }
            }
        }
    }

    /**
     * 在列表尾部添加一组数据
     * 
     * @param dat 数据源
     */
    public void append(List<T> dat) {
        // Null or empty input leaves oSize and nSize as they were but still notifies.
        if (dat != null && dat.size() > 0) {
            oSize = mData.size();
            mData.addAll(dat);
            nSize = mData.size();
        }
        notifyDataSetChanged();
    }

    /**
     * 在列表尾部更换一组数据
     * 
     * @param dat 数据源
     */
    public void add(List<T> dat) {
        // Clears before appending, so add with an empty list leaves no rows.
        mData.clear();
        append(dat);
    }

    /**
     * 列表尾部加数组数据
     * 
     * @param array 数据源数组
     */
    public void append(T[] array) {
        if (array != null && array.length > 0) {
            append(Arrays.asList(array));
        } else {
            // Unlike the List overload, an empty or null array resets both counters to 0.
            nSize = 0;
            oSize = 0;
            notifyDataSetChanged();
        }
    }

    /**
     * 替换列表数据
     * 
     * @param array 数据源数组
     */
    public void add(T[] array) {
        mData.clear();
        append(array);
    }

    /**
     * 直接获取列表所绑定的数据源
     * 
     * @return List
     */
    public List<T> getData() {
        // The live backing list, not a copy.
        return mData;
    }
}
