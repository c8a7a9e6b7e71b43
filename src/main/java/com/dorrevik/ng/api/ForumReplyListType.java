package com.dorrevik.ng.api;

import com.a.a.c.a_2;
import com.dorrevik.ng.bo.ResForumReply;

import java.util.LinkedList;

/**
 * Fixes the type argument so API_FORUM_REPLY_LIST parses into LinkedList<ResForumReply>.
 */
final class ForumReplyListType extends a_2<LinkedList<ResForumReply>> {
    final ApiDispatcher dispatcher;

    ForumReplyListType(ApiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
