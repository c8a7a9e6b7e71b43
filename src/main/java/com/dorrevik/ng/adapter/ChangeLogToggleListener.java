/*
 * Toggles the topic's change-log text between collapsed (zero lines shown) and fully expanded, and
 * swaps the arrow icon to match.
 */
package com.dorrevik.ng.adapter;

import android.view.View;

import com.dorrevik.ng.R;

final class ChangeLogToggleListener implements View.OnClickListener {
	private final ForumDetailAdapter.ContentHolder holder;

	ChangeLogToggleListener(ForumDetailAdapter adapter, ForumDetailAdapter.ContentHolder holder) {
		this.holder = holder;
	}

	public final void onClick(View view) {
		// The collapsed state is read from the view's max line count, so the listener keeps no
		// state of its own.
		if (this.holder.changeLogContent.getMaxLines() <= 0) {
			this.holder.changeLogContent.setMaxLines(Integer.MAX_VALUE);
			this.holder.arrow.setImageResource(R.drawable.forum_detail_ic_changelog_collapse);
		} else {
			this.holder.changeLogContent.setMaxLines(0);
			this.holder.arrow.setImageResource(R.drawable.forum_detail_ic_changelog_expand);
		}
	}
}
