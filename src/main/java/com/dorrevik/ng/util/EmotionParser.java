/*
 * Builds a spanned copy of a text in which every occurrence of every known emotion name is covered
 * by an ImageSpan of that emotion's drawable. The names come from the static
 * EmojiAdapter.emojiNames map of drawable id to name. While that map is still null the text comes
 * back with no spans. One shared instance holds the application Context for creating the spans.
 */
package com.dorrevik.ng.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import com.dorrevik.ng.adapter.EmojiAdapter;

/**
 * Turns the emotion names in a text back into emotion pictures, by the name of each emotion
 * drawable in EmojiAdapter.emojiNames (filled when an EmojiAdapter is created).
 */
public final class EmotionParser {

    private static EmotionParser instance;

    private Context context;

    private EmotionParser(Context context) {
        this.context = context;
    }

    public static synchronized EmotionParser getInstance(Context context) {
        if (instance == null) {
            // The application Context is kept rather than the caller's, so the shared instance
            // does not hold on to an Activity.
            instance = new EmotionParser(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The text with an ImageSpan over every emotion name in it.
     */
    public CharSequence parse(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        SparseArray<String> names = EmojiAdapter.emojiNames;
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                String name = names.valueAt(i);
                // Empty names are skipped, since indexOf of an empty string would match at every
                // position.
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                // Searches the plain String; its indexes line up with the builder because spans
                // never change the characters. Example: name "[smile]" (7 chars) in
                // "a[smile][smile]" is found at 1, the search resumes at 8 and finds 8, then
                // resumes at 15 and gets -1.
                int start = text.indexOf(name);
                while (start >= 0) {
                    // The map key is the drawable resource id, passed straight to the ImageSpan.
                    builder.setSpan(new ImageSpan(context, names.keyAt(i)), start,
                            start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = text.indexOf(name, start + name.length());
                }
            }
        }
        return builder;
    }
}
