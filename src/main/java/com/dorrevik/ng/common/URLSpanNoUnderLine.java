/*
 * Link span that turns off underlining and, by skipping the superclass call, link colouring as
 * well.
 */
package com.dorrevik.ng.common;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderLine extends URLSpan {

	public URLSpanNoUnderLine(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
