/*
 * Immutable holder of a topic draft's four values, each with a has-check to test before restoring
 * that value.
 */
package com.dorrevik.ng.bo;

import android.text.TextUtils;

/**
 * Draft of a new forum topic, stored as Gson JSON under TOPIC_DRAFT_KEY.
 * A categoryId below 0 means no category was picked.
 */
public class TopicDraft {

	private String title;
	private int categoryId;
	private String categoryDesc;
	private String content;

	public TopicDraft(String title, int categoryId, String categoryDesc, String content) {
		this.title = title;
		this.categoryId = categoryId;
		this.categoryDesc = categoryDesc;
		this.content = content;
	}

	public boolean hasTitle() {
		// TextUtils.isEmpty is true for both null and "", so a draft read from JSON without a
		// title reports none.
		return !TextUtils.isEmpty(title);
	}

	public String getTitle() {
		return title;
	}

	public boolean hasCategoryId() {
		// 0 counts as a picked category; only negative ids mean none was chosen.
		return categoryId >= 0;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public boolean hasCategoryDesc() {
		return !TextUtils.isEmpty(categoryDesc);
	}

	public String getCategoryDesc() {
		return categoryDesc;
	}

	public boolean hasContent() {
		return !TextUtils.isEmpty(content);
	}

	public String getContent() {
		return content;
	}
}
