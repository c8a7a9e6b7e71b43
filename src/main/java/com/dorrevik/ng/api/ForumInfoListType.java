/*
 * Gson type token that lets onResponse parse FORUM_LIST bodies into an ArrayList of ResForumInfo,
 * keeping the element type at runtime.
 */
package com.dorrevik.ng.api;

import com.google.gson.reflect.TypeToken;
import com.dorrevik.ng.bo.ResForumInfo;

import java.util.ArrayList;

final class ForumInfoListType extends TypeToken<ArrayList<ResForumInfo>> {
    final ApiDispatcher dispatcher;

    ForumInfoListType(ApiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
