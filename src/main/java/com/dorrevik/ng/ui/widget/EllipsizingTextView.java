/*
 * A TextView that cuts its own text to maxLines instead of using TextView's ellipsizing.
 * onTextChanged keeps the full text and marks the view stale. The next onDraw lays that text out
 * with a StaticLayout at the content width and current line spacing, keeps only the first maxLines
 * lines, and writes the result back without storing it as new text.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 可截断的textview
 * 
 */
public class EllipsizingTextView extends TextView {

	public interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);
	}

	private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
	private boolean ellipsized;
	/**
	 * -1 means no limit, which is what the context-only constructor leaves in place.
	 */
	private int maxLines = -1;
	private String text;
	private float lineSpacingMult = 1.0f;
	private float lineSpacingAdd = 0.0f;
	private boolean needsUpdate;
	private boolean ignoreChange;

	public EllipsizingTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		maxLines = layoutMaxLines(context, attrs);
	}

	public EllipsizingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		maxLines = layoutMaxLines(context, attrs);
	}

	/**
	 * The layout's max lines, which super set through setMaxLines before the field initialiser put
	 * -1 back; -1 without one.
	 */
	private static int layoutMaxLines(final Context context, final AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.maxLines});
		int lines = a.getInt(0, -1);
		a.recycle();
		return lines;
	}

	public EllipsizingTextView(final Context context) {
		super(context);
	}

	/**
	 * Ignored, so TextView's own ellipsizing never competes with the cut made in onDraw.
	 */
	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
	}

	@Override
	public void setLineSpacing(final float add, final float mult) {
		// Kept so that the StaticLayout in onDraw breaks lines with the same spacing as the view.
		this.lineSpacingAdd = add;
		this.lineSpacingMult = mult;
		super.setLineSpacing(add, mult);
	}

	public final int getMaxLines() {
		return maxLines;
	}

	@Override
	@SuppressWarnings({"UnusedDeclaration"})
	public void setMaxLines(final int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		this.needsUpdate = true;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		// Skipped while onDraw writes the cut text back, so the stored full text is not replaced
		// by its shortened form.
		if (!this.ignoreChange) {
			this.text = text.toString();
			needsUpdate = true;
		}
	}

	@SuppressWarnings({"deprecation"})
    @Override
	protected void onDraw(final Canvas canvas) {
		if (needsUpdate) {
			super.setEllipsize(null);
			boolean isEllipsized = false;
			final int maxLines = this.maxLines;
			String text = this.text;
			if (maxLines != -1) {
				Layout layout = new StaticLayout(text, getPaint(),
						getWidth() - getPaddingLeft() - getPaddingRight(),
						Layout.Alignment.ALIGN_NORMAL, lineSpacingMult,
						lineSpacingAdd, false);
				// Example: with maxLines 2 and text that lays out to 4 lines, it keeps characters
				// up to the end of line index 1, trimmed, and appends no marker.
				if (layout.getLineCount() > maxLines) {
					text = this.text.substring(0,
							layout.getLineEnd(maxLines - 1)).trim();
					isEllipsized = true;
				}
			}
			if (!text.equals(getText())) {
				this.ignoreChange = true;
				try {
					setText(text);
				} finally {
					this.ignoreChange = false;
				}
			}

			this.needsUpdate = false;
			if (isEllipsized != this.ellipsized) {
				this.ellipsized = isEllipsized;
				for (Object o : listeners) {
				}
			}
		}
		super.onDraw(canvas);
	}
}
