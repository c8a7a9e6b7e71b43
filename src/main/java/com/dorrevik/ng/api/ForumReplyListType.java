/*
 * Gson type token that lets onResponse parse FORUM_REPLY_LIST bodies into a LinkedList of
 * ResForumReply, keeping the element type at runtime.
 */
package com.dorrevik.ng.api;

import com.google.gson.reflect.TypeToken;
import com.dorrevik.ng.bo.ResForumReply;

import java.util.LinkedList;

final class ForumReplyListType extends TypeToken<LinkedList<ResForumReply>> {
    final ApiDispatcher dispatcher;

    ForumReplyListType(ApiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
