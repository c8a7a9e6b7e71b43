/*
 * Stand-in for the forum part of the app's API server, which can't be had (see StandInServer). Not part of the app.
 * Answers the forum paths of ApiType with bare objects and arrays (no BaseBo envelope), as the forum bo classes
 * declare them, and the HTTP error codes the forum screens read: 500 (categories) and 503 (detail, list) for a
 * forum that does not exist, 405 for a missing or unknown token. Keeps posted topics, replies and uploaded images.
 */
package com.dorrevik.standin;

import com.dorrevik.standin.StandInServer.Req;
import com.dorrevik.standin.StandInServer.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.dorrevik.standin.ApiHandler.byId;
import static com.dorrevik.standin.ApiHandler.objects;
import static com.dorrevik.standin.ApiHandler.page;
import static com.dorrevik.standin.StandInServer.JSON;

final class ForumHandler {

    private final StandInServer server;
    private final JsonArray forums;
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private int nextTopicId = 5001, nextReplyId = 6001;

    ForumHandler(StandInServer server) {
        this.server = server;
        this.forums = server.seed.getAsJsonArray("forums");
        long now = System.currentTimeMillis();
        for (JsonObject f : objects(forums)) {
            for (JsonObject t : objects(f.getAsJsonArray("topics"))) {
                t.addProperty("at", now - t.get("minutesAgo").getAsLong() * 60000L);
                int floor = 0;
                for (JsonObject rp : objects(t.getAsJsonArray("replies"))) {
                    rp.addProperty("at", now - rp.get("minutesAgo").getAsLong() * 60000L);
                    rp.addProperty("floor", ++floor);
                }
            }
        }
    }

    boolean handle(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/upload/files/")) {
            byte[] bytes = uploads.get(p.substring("/upload/files/".length()));
            if (bytes == null) {
                r.send(404, JSON, error(404, "no such file"));
            } else {
                r.send(200, FileHandler.contentType(p), bytes);
            }
            return true;
        }
        if (p.equals("/member/baseInfo")) {
            User m = server.users.get(r.longp("mid", -1));
            if (m == null) {
                r.send(404, JSON, error(404, "no such member"));
                return true;
            }
            r.send(200, JSON, memberInfo(r, m));
            return true;
        }
        if (p.equals("/upload")) {
            upload(r);
            return true;
        }
        if (!p.equals("/forum/classType") && !p.equals("/forum/detail") && !p.equals("/topic/list")
                && !p.equals("/topic/detail") && !p.equals("/reply/list") && !p.equals("/topic/add")
                && !p.equals("/reply/add") && !p.equals("/misc/uploadinfo")) {
            return false;
        }
        User u = server.user(r);
        boolean userPath = p.equals("/topic/add") || p.equals("/reply/add") || p.equals("/misc/uploadinfo");
        if (userPath && u == null) {
            // an empty 405 sends FActAddOrReplyTopic to the login screen; a body would be shown as the message
            r.send(405, JSON, p.equals("/topic/add") ? new byte[0]
                    : server.gson.toJson(error(405, "please log in first")).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        JsonObject forum = byId(forums, r.intp("forumId", -1));
        if (forum == null) {
            r.send(p.equals("/forum/classType") ? 500 : 503, JSON, error(503, "this game has no forum"));
            return true;
        }
        if (p.equals("/forum/classType")) {
            JsonArray out = new JsonArray();
            for (JsonObject c : objects(forum.getAsJsonArray("categories"))) {
                JsonObject o = new JsonObject();
                o.add("ID", c.get("id"));
                o.addProperty("type", 0);
                o.addProperty("CLZ", "category");
                o.add("DESC", c.get("name"));
                out.add(o);
            }
            r.send(200, JSON, out);
        } else if (p.equals("/forum/detail")) {
            JsonObject o = new JsonObject();
            o.add("NAME", forum.get("name"));
            o.addProperty("ICON", r.base + "/img/forum/" + forum.get("id").getAsInt() + ".png");
            o.addProperty("OFFICIAL_WAP_URL", forum.get("wapUrl").getAsString().replace("{base}", r.base));
            int replies = 0;
            for (JsonObject t : objects(forum.getAsJsonArray("topics"))) {
                replies += t.getAsJsonArray("replies").size();
            }
            o.addProperty("TOPIC_CNT", forum.getAsJsonArray("topics").size());
            o.addProperty("REPLY_CNT", replies);
            JsonArray roles = new JsonArray();
            for (JsonObject role : objects(forum.getAsJsonArray("roles"))) {
                JsonObject ro = new JsonObject();
                ro.add("MEMBER_ID", role.get("memberId"));
                ro.addProperty("MEMBER_INFO", server.users.get(role.get("memberId").getAsLong()).name);
                ro.add("ROLE_ID", role.get("roleId"));
                ro.add("ROLE_NAME", role.get("roleName"));
                ro.addProperty("CLZ", "role");
                roles.add(ro);
            }
            o.add("ROLES", roles);
            o.addProperty("CLZ", "forum");
            r.send(200, JSON, o);
        } else if (p.equals("/topic/list")) {
            r.send(200, JSON, topicList(r, forum));
        } else if (p.equals("/topic/detail")) {
            JsonObject t = byId(forum.getAsJsonArray("topics"), r.intp("topicId", -1));
            if (t == null) {
                r.send(404, JSON, error(404, "no such topic"));
                return true;
            }
            t.addProperty("viewCnt", t.get("viewCnt").getAsInt() + 1);
            r.send(200, JSON, topicDetail(r, forum, t));
        } else if (p.equals("/reply/list")) {
            JsonObject t = byId(forum.getAsJsonArray("topics"), r.intp("topicId", -1));
            if (t == null) {
                r.send(404, JSON, error(404, "no such topic"));
                return true;
            }
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject rp : objects(t.getAsJsonArray("replies"))) {
                int author = r.intp("authorId", -1);
                if (author == -1 || author == rp.get("memberId").getAsInt()) {
                    list.add(rp);
                }
            }
            if (r.intp("orderType", 2) == 1) {
                Collections.reverse(list);
            }
            JsonArray out = new JsonArray();
            for (JsonObject rp : page(list, r.intp("page", 1), 10)) {
                out.add(reply(r, forum, t, rp));
            }
            r.send(200, JSON, out);
        } else if (p.equals("/topic/add")) {
            addTopic(r, u, forum);
        } else if (p.equals("/reply/add")) {
            addReply(r, u, forum);
        } else {
            JsonObject info = server.seed.getAsJsonObject("uploadInfo");
            JsonObject o = new JsonObject();
            o.addProperty("ClZ", "uploadinfo");
            o.addProperty("RESP", "json");
            o.add("RS", info.get("rs"));
            o.add("RSV", info.get("rsv"));
            o.add("EXTSOURCE", info.get("extSource"));
            o.add("ONELIMITSIZE", info.get("oneLimitSize"));
            o.addProperty("VERCODE", UUID.randomUUID().toString().replace("-", ""));
            o.add("WM", info.get("wm"));
            o.addProperty("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
            o.add("EXPANDS", info.get("expands"));
            o.add("LIMITSIZE", info.get("limitSize"));
            r.send(200, JSON, o);
        }
        return true;
    }

    private JsonArray topicList(Req r, JsonObject forum) {
        int cid = r.intp("cid", -1);
        String stage = r.str("stage").toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject t : objects(forum.getAsJsonArray("topics"))) {
            boolean inStage = stage.isEmpty()
                    || (stage.contains("excel") && flag(t, "excel"))
                    || (stage.contains("top") && flag(t, "top"));
            if ((cid <= 0 || cid == t.get("categoryId").getAsInt()) && inStage) {
                list.add(t);
            }
        }
        // orderby 2: newest topic first; otherwise latest activity (reply or topic) first
        final boolean byPost = r.intp("orderby", 1) == 2;
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(byPost ? b.get("at").getAsLong() : lastActivity(b),
                        byPost ? a.get("at").getAsLong() : lastActivity(a));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject t : page(list, r.intp("page", 1), 20)) {
            JsonObject o = topicCommon(r, forum, t);
            JsonArray replies = t.getAsJsonArray("replies");
            o.addProperty("SHOW_POSITION_TYPE", 0);
            o.addProperty("RESOURCE_TYPE", 0);
            o.addProperty("IS_REPLY_VISIBALE", false);
            o.addProperty("LAST_REPLIED_BY_INFO", replies.size() == 0 ? ""
                    : server.users.get(replies.get(replies.size() - 1).getAsJsonObject().get("memberId").getAsLong()).name);
            String text = t.get("content").getAsString().replaceAll("<[^>]*>", "").trim();
            o.addProperty("CONTENT", text.length() > 100 ? text.substring(0, 100) : text);
            out.add(o);
        }
        return out;
    }

    private JsonObject topicDetail(Req r, JsonObject forum, JsonObject t) {
        JsonObject o = topicCommon(r, forum, t);
        o.addProperty("CONTENT", t.get("content").getAsString().replace("{base}", r.base));
        o.addProperty("BONUS_MONEY", 0);
        o.addProperty("BONUS_POINT", 0);
        o.addProperty("BONUS_ATTRACTION", 0);
        o.addProperty("IS_FAV_TOPIC", false);
        o.addProperty("SHOW_NEED_LOGIN", false);
        o.addProperty("SHOW_NEED_REPLY", false);
        o.addProperty("IS_SHOW_POLL_RESULT", t.has("poll"));
        if (t.has("poll")) {
            JsonObject poll = t.getAsJsonObject("poll");
            JsonObject po = new JsonObject();
            po.add("ID", poll.get("id"));
            po.add("ALLOW_POLL_CNT", poll.get("allowPollCnt"));
            int total = 0;
            JsonArray options = new JsonArray();
            for (JsonObject op : objects(poll.getAsJsonArray("options"))) {
                total += op.get("count").getAsInt();
                JsonObject oo = new JsonObject();
                oo.add("ID", op.get("id"));
                oo.add("NAME", op.get("name"));
                oo.add("POLL_CNT", op.get("count"));
                oo.add("TOPIC_POLL_ID", poll.get("id"));
                options.add(oo);
            }
            po.addProperty("TOTAL_POLL_CNT", total);
            po.addProperty("CREATED_DATE", StandInServer.at(t.get("at").getAsLong()));
            po.addProperty("EXPIRED_DATE", StandInServer.at(t.get("at").getAsLong() + poll.get("expireDays").getAsLong() * 86400000L));
            po.addProperty("CLZ", "poll");
            po.add("IS_MULTIPLEX", poll.get("multiplex"));
            po.addProperty("IS_EXPIRED", System.currentTimeMillis() > t.get("at").getAsLong() + poll.get("expireDays").getAsLong() * 86400000L);
            po.addProperty("STATUS", 1);
            po.addProperty("POLL_MEMBER_CNT", total);
            po.add("options", options);
            o.add("TOPIC_POLL", po);
        }
        o.addProperty("ACCEPT_REPLY_NOTICE", false);
        o.addProperty("EDIT_INFO", "");
        o.addProperty("EDITABLE", false);
        o.addProperty("HIDEN_CONTENT", false);
        o.addProperty("IS_ARICHIVE", false);
        return o;
    }

    /** The fields ResForumInfo and ResForumTopicDetail share. */
    private JsonObject topicCommon(Req r, JsonObject forum, JsonObject t) {
        User author = server.users.get(t.get("memberId").getAsLong());
        JsonObject o = new JsonObject();
        o.add("TOPIC_ID", t.get("id"));
        o.add("FORUM_ID", forum.get("id"));
        o.add("FORUM_TITLE", forum.get("name"));
        o.add("VIEW_CNT", t.get("viewCnt"));
        o.add("TITLE", t.get("title"));
        o.addProperty("POST_DATE", StandInServer.at(t.get("at").getAsLong()));
        o.addProperty("MEMBER_INFO", author.name);
        o.addProperty("MEMBER_ICON", r.base + "/img/avatar/" + author.mid + ".png");
        o.addProperty("MEMBER_ID", author.mid);
        o.addProperty("REPLY_CNT", t.getAsJsonArray("replies").size());
        o.addProperty("IS_RECOMEND", flag(t, "recommend"));
        o.addProperty("IS_EXCEL", flag(t, "excel"));
        o.addProperty("IS_BOUNS", flag(t, "bonus"));
        o.addProperty("IS_LOCKED", flag(t, "locked"));
        o.addProperty("IS_REPLY_LOCKED", flag(t, "replyLocked"));
        o.addProperty("IS_LOGIN_VISIBALE", flag(t, "loginVisible"));
        o.addProperty("IS_POLL", t.has("poll"));
        JsonArray pics = new JsonArray();
        if (t.has("picUrls")) {
            pics = t.getAsJsonArray("picUrls").deepCopy();
        } else {
            for (int i = 1; i <= t.get("pics").getAsInt(); i++) {
                pics.add(r.base + "/img/forum/" + t.get("id").getAsInt() + "-" + i + ".png");
            }
        }
        o.add("PICS", pics);
        o.addProperty("CLZ", "topic");
        return o;
    }

    private JsonObject reply(Req r, JsonObject forum, JsonObject t, JsonObject rp) {
        User author = server.users.get(rp.get("memberId").getAsLong());
        JsonObject o = new JsonObject();
        o.add("ID", rp.get("id"));
        o.addProperty("STATUS", 0);
        o.add("TOPIC_ID", t.get("id"));
        o.add("FLOOR_ID", rp.get("floor"));
        o.addProperty("MEMBER_ID", author.mid);
        o.addProperty("IS_VALID", true);
        o.addProperty("REPLY_CONTENT", rp.get("content").getAsString().replace("{base}", r.base));
        o.add("FORUM_ID", forum.get("id"));
        o.addProperty("POST_DATE", StandInServer.at(rp.get("at").getAsLong()));
        o.addProperty("MEMBER_INFO", author.name);
        o.addProperty("MEMBER_ICON", r.base + "/img/avatar/" + author.mid + ".png");
        o.addProperty("CLZ", "reply");
        JsonArray quotes = new JsonArray();
        JsonObject q = byId(t.getAsJsonArray("replies"), rp.get("quoteId").getAsInt());
        if (q != null) {
            JsonObject qo = new JsonObject();
            qo.add("FLOOR_ID", q.get("floor"));
            qo.addProperty("STATUS", 0);
            qo.addProperty("POST_DATE", StandInServer.at(q.get("at").getAsLong()));
            qo.addProperty("REPLY_CONTENT", q.get("content").getAsString().replace("{base}", r.base));
            qo.addProperty("MEMBER_INFO", server.users.get(q.get("memberId").getAsLong()).name);
            quotes.add(qo);
        }
        o.add("QUOTE_REPLIES", quotes);
        return o;
    }

    private JsonObject memberInfo(Req r, User m) {
        int posts = 0;
        for (JsonObject f : objects(forums)) {
            for (JsonObject t : objects(f.getAsJsonArray("topics"))) {
                posts += t.get("memberId").getAsLong() == m.mid ? 1 : 0;
                for (JsonObject rp : objects(t.getAsJsonArray("replies"))) {
                    posts += rp.get("memberId").getAsLong() == m.mid ? 1 : 0;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("MID", m.mid);
        o.addProperty("USER_NAME", m.name);
        o.addProperty("ROLE_NAME", profile(m, "role", "Member"));
        o.addProperty("GRADE_NAME", profile(m, "grade", "Newcomer"));
        o.addProperty("LEVEL", profile(m, "level", "1"));
        o.addProperty("REPUTION", profile(m, "reputation", "0"));
        o.addProperty("ATTRACTION", profile(m, "attraction", "0"));
        o.addProperty("POINT", String.valueOf(Integer.parseInt(profile(m, "point", "0")) + posts * 5));
        o.addProperty("CLZ", "member");
        o.addProperty("AVATAR", r.base + "/img/avatar/" + m.mid + ".png");
        return o;
    }

    // ---- posting

    private void addTopic(Req r, User u, JsonObject forum) throws IOException {
        String title = r.str("title").trim();
        String content = r.str("content").trim().replaceAll("\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" />");
        int category = r.intp("categoryId", -1);
        if (title.isEmpty() || content.isEmpty()) {
            r.send(400, JSON, error(400, "a topic needs a title and content"));
            return;
        }
        if (category > 0 && byId(forum.getAsJsonArray("categories"), category) == null) {
            r.send(400, JSON, error(400, "no such category in this forum"));
            return;
        }
        JsonArray pics = new JsonArray();
        if (!r.str("files").trim().isEmpty()) {
            try {
                for (JsonElement e : JsonParser.parseString(r.str("files")).getAsJsonArray()) {
                    if (e.getAsJsonObject().has("imageUrl")) {
                        pics.add(e.getAsJsonObject().get("imageUrl"));
                    }
                }
            } catch (RuntimeException e) {
                r.send(400, JSON, error(400, "files must be a JSON array"));
                return;
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", nextTopicId++);
        t.addProperty("categoryId", category);
        t.addProperty("title", title);
        t.addProperty("content", content);
        t.addProperty("memberId", u.mid);
        t.addProperty("at", System.currentTimeMillis());
        t.addProperty("viewCnt", 0);
        t.addProperty("pics", pics.size());
        t.add("picUrls", pics);
        t.addProperty("loginVisible", r.intp("loginVisible", 1) == 2);
        t.add("replies", new JsonArray());
        forum.getAsJsonArray("topics").add(t);
        JsonObject o = new JsonObject();
        o.add("TOPIC_ID", t.get("id"));
        o.add("FORUM_ID", forum.get("id"));
        o.addProperty("ClZ", "topic");
        r.send(200, JSON, o);
    }

    private void addReply(Req r, User u, JsonObject forum) throws IOException {
        JsonObject t = byId(forum.getAsJsonArray("topics"), r.intp("topicId", -1));
        JsonObject o = new JsonObject();
        o.addProperty("CLZ", "reply");
        int quote = Math.max(0, r.intp("quoteId", -1));
        if (t == null) {
            o.addProperty("CODE", 404);
            o.addProperty("MSG", "no such topic");
        } else if (flag(t, "replyLocked") || flag(t, "locked")) {
            o.addProperty("CODE", 403);
            o.addProperty("MSG", "replies to this topic are locked");
        } else if (r.str("content").trim().isEmpty()) {
            o.addProperty("CODE", 400);
            o.addProperty("MSG", "the reply is empty");
        } else if (quote > 0 && byId(t.getAsJsonArray("replies"), quote) == null) {
            o.addProperty("CODE", 404);
            o.addProperty("MSG", "no such reply to quote");
        } else {
            JsonObject rp = new JsonObject();
            rp.addProperty("id", nextReplyId++);
            rp.addProperty("memberId", u.mid);
            // pictures come as the [img]url[/img] mark-up and are shown as HTML, like the seed's
            rp.addProperty("content", r.str("content").trim().replaceAll("\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" />"));
            rp.addProperty("at", System.currentTimeMillis());
            rp.addProperty("quoteId", quote);
            t.getAsJsonArray("replies").add(rp);
            rp.addProperty("floor", t.getAsJsonArray("replies").size());
            o.addProperty("CODE", 200);
            o.addProperty("MSG", "ok");
        }
        r.send(200, JSON, o);
    }

    /** Multipart upload: the first part with a file name; answers ResForumUpload, statusCode "1" = ok. */
    private void upload(Req r) throws IOException {
        Map.Entry<String, byte[]> part = r.multipart(new HashMap<String, String>());
        byte[] file = part == null ? null : part.getValue();
        String fileName = part == null ? null : part.getKey();
        JsonObject o = new JsonObject();
        long limit = server.seed.getAsJsonObject("uploadInfo").get("oneLimitSize").getAsLong();
        if (file == null || file.length == 0) {
            o.addProperty("statusCode", "0");
            o.addProperty("message", "no file was uploaded");
        } else if (file.length > limit) {
            o.addProperty("statusCode", "0");
            o.addProperty("message", "the file is larger than " + limit + " bytes");
        } else {
            int dot = fileName.lastIndexOf('.');
            String name = "u" + (uploads.size() + 1) + (dot >= 0 ? fileName.substring(dot).toLowerCase(Locale.ROOT) : ".png");
            uploads.put(name, file);
            String url = r.base + "/upload/files/" + name;
            JsonObject f = new JsonObject();
            JsonArray icons = new JsonArray();
            icons.add(url);
            f.add("iconUrls", icons);
            f.addProperty("url", url);
            f.addProperty("destFileSize", file.length);
            f.addProperty("oriFileSize", file.length);
            f.addProperty("md5", hex("MD5", file));
            f.addProperty("sha1", hex("SHA-1", file));
            f.addProperty("fileName", fileName);
            JsonArray list = new JsonArray();
            list.add(f);
            o.addProperty("statusCode", "1");
            o.addProperty("message", "ok");
            o.add("fileList", list);
        }
        r.send(200, JSON, o);
    }

    // ---- helpers

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("CLZ", "error");
        o.addProperty("CODE", code);
        o.addProperty("MSG", msg);
        return o;
    }

    private static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    private static long lastActivity(JsonObject t) {
        JsonArray replies = t.getAsJsonArray("replies");
        return replies.size() == 0 ? t.get("at").getAsLong()
                : replies.get(replies.size() - 1).getAsJsonObject().get("at").getAsLong();
    }

    private static String profile(User m, String key, String def) {
        return m.profile.has(key) ? m.profile.get(key).getAsString() : def;
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
