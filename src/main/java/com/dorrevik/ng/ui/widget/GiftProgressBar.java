/*
 * A ProgressBar that reads a progressFormat resource id from its attributes and, when one is
 * given, prepares a percent formatter.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dorrevik.ng.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GiftProgressBar extends ProgressBar {
	public GiftProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public GiftProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private int formatResId;
	private DecimalFormat percentFormat;

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GiftProgressBar);
		formatResId = a.getResourceId(R.styleable.GiftProgressBar_progressFormat, -1);
		if (-1 != formatResId) {
			percentFormat = (DecimalFormat) NumberFormat.getInstance();
			// The % suffix multiplies by 100 and keeps up to two decimals, so 0.1234 formats as
			// 12.34%, with the separator taken from the default locale.
			percentFormat.applyPattern("##.##%");
		}
		a.recycle();
	}
}
