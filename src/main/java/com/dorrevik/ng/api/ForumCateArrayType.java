/*
 * Gson type token that lets onResponse parse FORUM_CLASSTYPE bodies into a ResForumCate array.
 */
package com.dorrevik.ng.api;

import com.google.gson.reflect.TypeToken;
import com.dorrevik.ng.bo.ResForumCate;

final class ForumCateArrayType extends TypeToken<ResForumCate[]> {
    final ApiDispatcher dispatcher;

    ForumCateArrayType(ApiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
