/*
 * Wraps an AutoCompleteTextView in a RelativeLayout with a clear button on its right that shows
 * only while there is text and empties the field on click. The inner field is built from the
 * wrapper's attributes and style, and the wrapper takes over its id. Whether the button is wired
 * at all depends on the showClear attribute read in applyAttributes.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrevik.ng.R;

/**
 * 可快速清楚的EditText
 */
public class ClearableEditText extends RelativeLayout {
    /** Edittext内的可输入对象*/
    private AutoCompleteTextView mEditText;
    /** 用于清除文本的按钮 */
    private ImageView mClearButton;
    /** 标志是否显示清除按钮 */
    private boolean mShowClear = true;

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        // Only the context reaches this layout; the attributes and style go to the inner field.
        super(context);
        mEditText = new AutoCompleteTextView(context, attrs, defStyle);
        // The wrapper adopts the id from XML and the inner field gets android.R.id.edit, so
        // lookups by the XML id find the wrapper.
        setId(mEditText.getId());
        mEditText.setId(android.R.id.edit);
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        // A view not yet added usually has no params, in which case the field fills the wrapper
        // both ways.
        ViewGroup.LayoutParams param = mEditText.getLayoutParams();
        // 保留EditText原有的参数属性
        RelativeLayout.LayoutParams params = param != null ? new LayoutParams(
                param.width, param.height) : new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(mEditText, params);
        mClearButton = new ImageView(context);
        mClearButton.setId(android.R.id.button1);
        // Starts hidden; the watcher shows it once text is entered.
        mClearButton.setVisibility(View.GONE);
        mClearButton.setImageResource(R.drawable.bt_delete);
        mClearButton.setPadding(0, 0, 0, 0);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // 4 dp rounded to pixels: density 1.5 gives 6.5, cast to 6.
        params.rightMargin = (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        // Added after the field, so it is drawn over the field's right edge.
        addView(mClearButton, params);
        applyAttributes(attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public ClearableEditText(Context context) {
        this(context, null, android.R.attr.autoCompleteTextViewStyle);
    }

    private void applyAttributes(AttributeSet attrs) {
        // With null attrs, as from the one-argument constructor, no listener is attached and the
        // button stays hidden.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ClearableEditText);
            final int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = a.getIndex(i);
                switch (attr) {
                // Only showClear is read. It defaults to true when absent.
                case R.styleable.ClearableEditText_showClear:
                    mShowClear = a.getBoolean(attr, true);
                    break;
                }
            }
            a.recycle();
            // Wiring follows the final mShowClear; the else branch keeps the button hidden and
            // detaches the watcher.
            if (mShowClear) {
                mEditText.addTextChangedListener(mTextWatcher);
                mClearButton.setOnClickListener(mClearClickListener);
            } else {
                mClearButton.setVisibility(View.GONE);
                mEditText.removeTextChangedListener(mTextWatcher);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this and mClearClickListener exist
     * when applyAttributes attaches them.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text, including the empty text set by a clear click, hides the button.
            if (mShowClear) {
                if (TextUtils.isEmpty(s)) {
                    mClearButton.setVisibility(View.GONE);
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private View.OnClickListener mClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The resulting text change runs the watcher, which hides the button.
            mEditText.setText("");
        }
    };

    /**
     * 获取文本输入框
     */
    public final AutoCompleteTextView getEditText() {
        return mEditText;
    }
}
