/*
 * Topic-add result holding a topic id, a forum id and a ClZ string.
 */
package com.dorrevik.ng.bo;

public class ResForumTopicAdd {
	public int TOPIC_ID;
	public int FORUM_ID;
	public String ClZ;
}
