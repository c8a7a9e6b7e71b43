/*
 * Supplies emoji images whose items are drawable resource ids copied from the static ids array,
 * each drawn by a padded ImageView. The constructor also fills the public static emojiNames map,
 * keyed by drawable id.
 */
package com.dorrevik.ng.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorrevik.ng.R;

import java.util.ArrayList;

/**
 * 表情adapter
 * 
 */
public final class EmojiAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Integer> items;
    /**
     * Static and public, so every new adapter replaces the map that any earlier one built.
     */
    public static SparseArray<String> emojiNames;

    public EmojiAdapter(Context ctx) {
        context = ctx;
        // Raw ArrayList holding boxed ids, one per entry of ids and in the same order.
        items = new ArrayList();

        // ids is a static field, initialised when the class loads, so it is ready before any
        // constructor runs even though it is declared below.
        for (int i = 0; i < ids.length; i++) {
            items.add(ids[i]);
        }
        emojiNames = new SparseArray<String>();
        emojiNames.put(R.drawable.em01, "");
        emojiNames.put(R.drawable.em02, "");
        emojiNames.put(R.drawable.em03, "");
        emojiNames.put(R.drawable.em04, "");
        emojiNames.put(R.drawable.em05, "");
        emojiNames.put(R.drawable.em06, "");
        emojiNames.put(R.drawable.em07, "");
        emojiNames.put(R.drawable.em08, "");
        emojiNames.put(R.drawable.em09, "");
        emojiNames.put(R.drawable.em10, "");
        emojiNames.put(R.drawable.em11, "");
        emojiNames.put(R.drawable.em12, "");
        emojiNames.put(R.drawable.em13, "");
        emojiNames.put(R.drawable.em14, "");
        emojiNames.put(R.drawable.em101, "");
        emojiNames.put(R.drawable.em102, "");
        emojiNames.put(R.drawable.em103, "");
        emojiNames.put(R.drawable.em104, "");
        emojiNames.put(R.drawable.em105, "");
        emojiNames.put(R.drawable.em106, "");
        emojiNames.put(R.drawable.em107, "");
        emojiNames.put(R.drawable.em108, "");
        emojiNames.put(R.drawable.em109, "");
        emojiNames.put(R.drawable.em110, "");
        emojiNames.put(R.drawable.em111, "");
        emojiNames.put(R.drawable.em112, "");
        emojiNames.put(R.drawable.em113, "");
        emojiNames.put(R.drawable.em114, "");
    }

    private static int[] ids = {};

    @Override
    public final int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView v;
        if (convertView == null) {
            v = new ImageView(context);
            // The vertical padding of 30 pixels is set only on new views; recycled ones keep it.
            v.setPadding(0, 30, 0, 30);
        } else {
            v = (ImageView) convertView;
        }
        // The item is an Integer drawable id, unboxed for setImageResource.
        v.setImageResource((Integer) getItem(position));
        return v;
    }
}
