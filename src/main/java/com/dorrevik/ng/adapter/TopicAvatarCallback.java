/*
 * Handles the member-info response that the topic's content row requested when the author's avatar
 * was unknown. If the avatar view still carries the same member id tag, it parses the JSON into
 * ResForumMBInfo, sets the topic's MEMBER_ICON, records the URL in the adapter's memberIcons, and
 * loads it into the view.
 */
package com.dorrevik.ng.adapter;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.api.Callbacks;
import com.dorrevik.ng.bo.ResForumMBInfo;
import com.dorrevik.ng.bo.ResForumTopicDetail;

final class TopicAvatarCallback implements Callbacks.ResponseListener {
	final ForumDetailAdapter adapter;
	private final NetworkImageView avatar;
	private final int memberId;
	private final ResForumTopicDetail topic;

	TopicAvatarCallback(ForumDetailAdapter adapter, NetworkImageView avatar, int memberId, ResForumTopicDetail topic) {
		this.adapter = adapter;
		this.avatar = avatar;
		this.memberId = memberId;
		this.topic = topic;
	}

	@Override
	public final void onResponse(int code, Object response, int... extras) {
		String json = (String) response;
		// Drops a response that arrives after the view was rebound to another member. The map
		// entry is keyed by the response's MID.
		if (Integer.parseInt(this.avatar.getTag().toString()) == this.memberId) {
			ResForumMBInfo info = this.adapter.gson.fromJson(json, ResForumMBInfo.class);
			this.topic.MEMBER_ICON = info.AVATAR;
			this.adapter.memberIcons.put(info.MID, info.AVATAR);
			this.avatar.setImageUrl(info.AVATAR, DLApp.imageLoader);
		}
	}
}
