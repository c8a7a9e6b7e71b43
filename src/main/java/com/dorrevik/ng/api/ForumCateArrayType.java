package com.dorrevik.ng.api;

import com.a.a.c.a_2;
import com.dorrevik.ng.bo.ResForumCate;

/**
 * Fixes the type argument so API_FORUM_CLASSTYPE parses into a ResForumCate array.
 */
final class ForumCateArrayType extends a_2<ResForumCate[]> {
    final ApiDispatcher dispatcher;

    ForumCateArrayType(ApiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
