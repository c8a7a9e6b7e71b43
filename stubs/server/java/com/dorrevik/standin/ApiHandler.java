/*
 * Stand-in for the app's API server, which can't be had (see StandInServer). Not part of the app.
 * Answers the game, news, comment, gift, task, member and message paths of ApiType in the BaseBo envelope
 * {"statusCode":..,"msg":..,"data":..}, computed from the seed data and from what the app has posted.
 */
package com.dorrevik.standin;

import com.dorrevik.standin.StandInServer.Req;
import com.dorrevik.standin.StandInServer.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static com.dorrevik.standin.StandInServer.DATE_TIME;
import static com.dorrevik.standin.StandInServer.JSON;
import static com.dorrevik.standin.StandInServer.fail;

final class ApiHandler {

    private final StandInServer server;
    private final JsonObject seed;
    final Map<Integer, JsonObject> games = new LinkedHashMap<Integer, JsonObject>();
    private final List<JsonObject> comments = new ArrayList<JsonObject>();
    private final List<JsonObject> accounts = new ArrayList<JsonObject>();
    private final Map<String, Integer> downloads = new HashMap<String, Integer>();
    private final List<String> feedbacks = new ArrayList<String>();
    private long nextCommentId = 1000;
    private int nextAccountId = 9001;
    private final Random random = new Random();

    ApiHandler(StandInServer server) {
        this.server = server;
        this.seed = server.seed;
        for (JsonElement e : seed.getAsJsonArray("games")) {
            games.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("at", now - c.get("minutesAgo").getAsLong() * 60000L);
            comments.add(c);
        }
    }

    boolean handle(Req r) throws IOException {
        User u = server.user(r);
        String p = r.path;
        JsonElement data;
        // user endpoints: a missing or unknown token is refused (GRAB with 105, the others with 405)
        if (p.equals("/mall/grab")) {
            grab(r, u);
            return true;
        }
        boolean userPath = p.startsWith("/fav/") || p.equals("/member/passCode") || p.equals("/member/bind")
                || p.equals("/misc/signin") || p.equals("/misc/getSigninInfo") || p.equals("/member/getMoney")
                || p.equals("/member/info") || p.equals("/mission/accept") || p.equals("/mission/completion")
                || p.equals("/mall/getMyItems") || p.equals("/mall/accountDetail")
                || p.equals("/comment/add") || p.equals("/comment/addSubComment")
                // token optional here, but a token that is sent must be known
                // (FActHome syncs the installed games at start, before any sign-in)
                || ((p.equals("/mission/today") || p.equals("/mission/reward") || p.equals("/remind/getMsg")
                        || p.equals("/game/installed"))
                        && !r.str("access_token").isEmpty());
        if (userPath && u == null) {
            r.send(200, JSON, fail(405, "access token missing or unknown"));
            return true;
        }
        if (p.equals("/game/getIndexGame")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject g : games.values()) {
                if (g.has("index") && g.get("index").getAsBoolean()) {
                    list.add(g);
                }
            }
            data = apps(r, page(list, r.intp("page", 1), 20));
        } else if (p.equals("/game/getGameList")) {
            List<JsonObject> list = new ArrayList<JsonObject>(games.values());
            final boolean hot = r.intp("type", 1) == 1;
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return hot ? Long.compare(b.get("hotCnt").getAsLong(), a.get("hotCnt").getAsLong())
                            : Integer.compare(a.get("updatedDaysAgo").getAsInt(), b.get("updatedDaysAgo").getAsInt());
                }
            });
            data = apps(r, page(list, r.intp("page", 1), 20));
        } else if (p.equals("/game/getUseMoneyGameList")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject g : games.values()) {
                if (g.get("useMoney").getAsBoolean()) {
                    list.add(g);
                }
            }
            data = apps(r, page(list, r.intp("page", 1), r.intp("pageSize", 20)));
        } else if (p.equals("/game/getChannelsByTagId")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject g : games.values()) {
                if (g.getAsJsonArray("tags").contains(new JsonPrimitive(r.intp("tagId", -1)))) {
                    list.add(g);
                }
            }
            data = apps(r, page(list, r.intp("page", 1), 20));
        } else if (p.equals("/game/getSpecialChannels")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            JsonObject special = byId(seed.getAsJsonArray("specials"), r.intp("specialId", -1));
            if (special != null) {
                for (JsonElement id : special.getAsJsonArray("games")) {
                    list.add(games.get(id.getAsInt()));
                }
            }
            data = apps(r, page(list, r.intp("page", 1), 20));
        } else if (p.equals("/game/search")) {
            String k = r.str("keyword").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject g : games.values()) {
                String text = (g.get("name").getAsString() + " " + g.get("abbr").getAsString() + " "
                        + g.get("pinyin").getAsString() + " " + tagNames(g)).toLowerCase(Locale.ROOT);
                if (!k.isEmpty() && text.contains(k)) {
                    list.add(g);
                }
            }
            data = apps(r, page(list, r.intp("page", 1), 20));
        } else if (p.equals("/game/detail")) {
            JsonObject g = games.get(r.intp("channelId", -1));
            if (g == null) {
                r.send(200, JSON, fail(404, "no such game"));
                return true;
            }
            data = app(r, g);
        } else if (p.equals("/game/getSpecials")) {
            JsonArray out = new JsonArray();
            for (JsonObject s : page(objects(seed.getAsJsonArray("specials")), r.intp("page", 1), 20)) {
                out.add(summary(r, s, "special", s.getAsJsonArray("games").size()));
            }
            data = out;
        } else if (p.equals("/game/getChannelTags")) {
            JsonArray out = new JsonArray();
            for (JsonObject t : objects(seed.getAsJsonArray("tags"))) {
                out.add(summary(r, t, "tag", countTag(t.get("id").getAsInt())));
            }
            data = out;
        } else if (p.equals("/game/getGameMemorabilia")) {
            data = memorabilia(r);
        } else if (p.equals("/adv/getAdv")) {
            JsonArray out = new JsonArray();
            int type = r.intp("type", 0);
            for (JsonObject a : objects(seed.getAsJsonArray("ads"))) {
                if ((r.str("position").isEmpty() || r.str("position").equals(a.get("position").getAsString()))
                        && (type == 0 || type == a.get("dataType").getAsInt())) {
                    JsonObject o = new JsonObject();
                    o.add("sort", a.get("sort"));
                    o.add("title", a.get("title"));
                    o.addProperty("pic", r.base + "/img/adv/" + a.get("sort").getAsInt() + ".png");
                    o.add("content", a.get("content"));
                    o.add("dataType", a.get("dataType"));
                    o.add("refId", a.get("refId"));
                    out.add(o);
                }
            }
            data = out;
        } else if (p.equals("/news/getNews")) {
            Set<Integer> cats = r.ints("category");
            int channel = r.intp("channelId", -1);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject n : objects(seed.getAsJsonArray("news"))) {
                if ((cats.isEmpty() || cats.contains(n.get("category").getAsInt()))
                        && (channel == -1 || channel == n.get("channelId").getAsInt())) {
                    list.add(n);
                }
            }
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Integer.compare(a.get("daysAgo").getAsInt(), b.get("daysAgo").getAsInt());
                }
            });
            JsonArray out = new JsonArray();
            for (JsonObject n : page(list, r.intp("page", 1), r.intp("pageSize", 20))) {
                out.add(news(n));
            }
            data = out;
        } else if (p.equals("/news/detail")) {
            JsonObject n = byId(seed.getAsJsonArray("news"), r.intp("id", -1));
            if (n == null) {
                r.send(200, JSON, fail(404, "no such news"));
                return true;
            }
            data = news(n);
        } else if (p.equals("/comment/list")) {
            r.send(200, JSON, commentList(r));
            return true;
        } else if (p.equals("/comment/sublist")) {
            JsonArray out = new JsonArray();
            for (JsonObject c : comments) {
                if (c.get("parentId").getAsLong() == r.longp("commentId", -1)) {
                    out.add(comment(r, c, 0));
                }
            }
            data = out;
        } else if (p.equals("/comment/add") || p.equals("/comment/addSubComment")) {
            boolean sub = p.equals("/comment/addSubComment");
            long parent = sub ? r.longp("parentId", -1) : 0;
            if (r.str("comment").trim().isEmpty()) {
                r.send(200, JSON, fail(400, "the comment is empty"));
                return true;
            }
            if (!games.containsKey(r.intp("channelId", -1)) || (sub && findComment(parent) == null)) {
                r.send(200, JSON, fail(404, sub ? "no such comment" : "no such game"));
                return true;
            }
            JsonObject c = new JsonObject();
            long id = nextCommentId++;
            c.addProperty("id", id);
            c.addProperty("channelId", r.intp("channelId", -1));
            c.addProperty("parentId", parent);
            c.addProperty("memberId", u.mid);
            c.addProperty("comment", r.str("comment"));
            c.addProperty("at", System.currentTimeMillis());
            c.addProperty("goodRat", 0);
            c.addProperty("device", "Android");
            c.addProperty("source", "Android client");
            c.addProperty("stars", 0);
            comments.add(c);
            JsonObject o = fail(200, "ok");
            if (sub) {
                o.addProperty("data", String.valueOf(id));
            } else {
                o.addProperty("data", id);
            }
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/comment/gore")) {
            JsonObject c = findComment(r.longp("commentId", -1));
            if (c == null) {
                r.send(200, JSON, fail(404, "no such comment"));
                return true;
            }
            c.addProperty("goodRat", c.get("goodRat").getAsInt() + 1);
            data = c.get("goodRat");
        } else if (p.equals("/fav/add_ng") || p.equals("/fav/del_ng")) {
            int id = r.intp("channelId", -1);
            if (!games.containsKey(id)) {
                r.send(200, JSON, fail(404, "no such game"));
                return true;
            }
            if (p.equals("/fav/add_ng")) {
                u.favourites.add(id);
            } else {
                u.favourites.remove(id);
            }
            JsonObject o = fail(200, "ok");
            o.addProperty("id", id);
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/fav/list")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (int id : u.favourites) {
                list.add(games.get(id));
            }
            data = apps(r, list);
        } else if (p.equals("/game/installed")) {
            JsonArray out = new JsonArray();
            JsonArray pkgs;
            try {
                pkgs = JsonParser.parseString(r.str("pkgs")).getAsJsonArray();
            } catch (RuntimeException e) {
                r.send(200, JSON, fail(400, "pkgs must be a JSON array of {pkgName, appName}"));
                return true;
            }
            for (JsonElement e : pkgs) {
                String name = e.getAsJsonObject().has("pkgName") ? e.getAsJsonObject().get("pkgName").getAsString() : "";
                for (JsonObject g : games.values()) {
                    if (g.getAsJsonObject("pkg").get("packageName").getAsString().equals(name)) {
                        if (u != null) {
                            u.installed.add(name);
                        }
                        JsonObject o = new JsonObject();
                        o.addProperty("pkgName", name);
                        o.add("channel", app(r, g));
                        out.add(o);
                    }
                }
            }
            data = out;
        } else if (p.equals("/game/checkpkg")) {
            JsonObject o = fail(200, "ok");
            o.addProperty("data", u == null ? 0 : u.installed.size());
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/game/statistics")) {
            String key = r.str("packageName");
            downloads.put(key, downloads.containsKey(key) ? downloads.get(key) + 1 : 1);
            data = new JsonPrimitive(downloads.get(key));
        } else if (p.equals("/mall/getSaleSettingList") || p.equals("/mall/getSaleSettingByChannelId")) {
            int channel = p.endsWith("ByChannelId") ? r.intp("channelId", -1) : -1;
            JsonArray out = new JsonArray();
            for (JsonObject s : objects(seed.getAsJsonArray("saleSettings"))) {
                if (channel == -1 || channel == s.get("channelId").getAsInt()) {
                    out.add(saleSetting(r, s));
                }
            }
            data = out;
        } else if (p.equals("/mall/detail")) {
            JsonObject s = byId(seed.getAsJsonArray("saleSettings"), r.intp("id", -1));
            if (s == null) {
                r.send(200, JSON, fail(404, "no such gift"));
                return true;
            }
            data = saleSetting(r, s);
        } else if (p.equals("/mall/getMyItems")) {
            JsonArray out = new JsonArray();
            int max = r.intp("pageSize", 20);
            for (int i = accounts.size() - 1; i >= 0 && out.size() < max; i--) {
                if (accounts.get(i).get("mid").getAsLong() == u.mid) {
                    out.add(account(accounts.get(i)));
                }
            }
            data = out;
        } else if (p.equals("/mall/accountDetail")) {
            JsonObject a = byId(accounts, r.intp("id", -1));
            if (a == null || a.get("mid").getAsLong() != u.mid) {
                r.send(200, JSON, fail(404, "no such account in your box"));
                return true;
            }
            data = account(a);
        } else if (p.equals("/member/info")) {
            JsonObject o = new JsonObject();
            o.addProperty("mid", String.valueOf(u.mid));
            o.addProperty("name", u.name);
            o.addProperty("num", u.phone);
            o.addProperty("avatar", r.base + "/img/avatar/" + u.mid + ".png");
            o.addProperty("lastLoginDate", u.lastLoginDate);
            data = o;
        } else if (p.equals("/member/getMoney")) {
            data = money(u);
        } else if (p.equals("/member/passCode")) {
            String phone = r.str("phone").trim();
            if (!phone.matches("\\d{5,15}")) {
                r.send(200, JSON, fail(400, "not a phone number"));
                return true;
            }
            u.passCodePhone = phone;
            u.passCode = String.format("%06d", random.nextInt(1000000));
            JsonObject o = fail(200, "passcode " + u.passCode + " sent to " + phone);
            o.add("data", money(u));
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/member/bind")) {
            if (u.passCode == null || !u.passCodePhone.equals(r.str("phone").trim())
                    || !u.passCode.equals(r.str("passCode").trim())) {
                r.send(200, JSON, fail(400, "wrong passcode"));
                return true;
            }
            u.phone = u.passCodePhone;
            u.passCode = null;
            completeByType(u, 2);
            JsonObject o = fail(200, "phone bound");
            o.add("data", money(u));
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/misc/findPwdUrl")) {
            data = new JsonPrimitive(r.base + "/misc/findPwd.html");
        } else if (p.equals("/misc/findPwd.html")) {
            r.send(200, StandInServer.HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Password</title></head>"
                    + "<body><p>Password recovery is not available on this stand-in server.</p></body></html>");
            return true;
        } else if (p.equals("/misc/signin")) {
            LocalDate today = LocalDate.now();
            JsonObject sign = seed.getAsJsonObject("signIn");
            if (today.equals(u.lastSignIn)) {
                JsonObject o = fail(400, "already signed in today");
                o.add("data", signInfo(u));
                r.send(200, JSON, o);
                return true;
            }
            u.signInStreak = today.minusDays(1).equals(u.lastSignIn) ? u.signInStreak + 1 : 1;
            u.signInCount++;
            u.lastSignIn = today;
            u.money += sign.get("dailyMoney").getAsInt();
            if (u.signInStreak == 7) {
                u.money += sign.get("continue7Money").getAsInt();
            } else if (u.signInStreak == 30) {
                u.money += sign.get("continue30Money").getAsInt();
            }
            data = signInfo(u);
        } else if (p.equals("/misc/getSigninInfo")) {
            data = signInfo(u);
        } else if (p.equals("/mission/today")) {
            Set<Integer> types = r.ints("types");
            JsonArray out = new JsonArray();
            for (JsonObject t : objects(seed.getAsJsonArray("tasks"))) {
                if (types.isEmpty() || types.contains(t.get("type").getAsInt())) {
                    JsonObject o = new JsonObject();
                    o.add("category", t.get("category"));
                    o.add("money", t.get("money"));
                    o.addProperty("isCompletion", u != null && done(u, t));
                    o.add("name", t.get("name"));
                    o.add("id", t.get("id"));
                    o.add("type", t.get("type"));
                    o.addProperty("channel", "");
                    o.add("desc", t.get("desc"));
                    out.add(o);
                }
            }
            data = out;
        } else if (p.equals("/mission/reward")) {
            Set<Integer> types = r.ints("types");
            JsonArray out = new JsonArray();
            for (JsonObject t : objects(seed.getAsJsonArray("rewardApps"))) {
                if (types.isEmpty() || types.contains(t.get("type").getAsInt())) {
                    JsonObject o = new JsonObject();
                    o.add("category", t.get("type"));
                    o.add("money", t.get("money"));
                    o.addProperty("isCompletion", u != null && done(u, t));
                    o.add("name", t.get("name"));
                    o.add("id", t.get("id"));
                    o.add("type", t.get("type"));
                    o.add("channel", app(r, games.get(t.get("channelId").getAsInt())));
                    o.add("desc", t.get("desc"));
                    out.add(o);
                }
            }
            data = out;
        } else if (p.equals("/mission/accept")) {
            u.accepted.add(r.intp("taskType", -1));
            JsonObject o = fail(200, "task accepted");
            o.addProperty("data", r.intp("taskType", -1));
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/mission/completion")) {
            int id = r.intp("id", -1);
            JsonObject t = byId(seed.getAsJsonArray("tasks"), id);
            if (t == null) {
                t = byId(seed.getAsJsonArray("rewardApps"), id);
            }
            if (t == null) {
                r.send(200, JSON, fail(404, "no such task"));
                return true;
            }
            // first login, phone binding and first recharge are completed by the server itself
            int type = t.get("type").getAsInt();
            if (type == 1 || type == 2 || type == 13) {
                r.send(200, JSON, fail(403, "task completed by the server only"));
                return true;
            }
            if (done(u, t)) {
                JsonObject o = fail(400, "task already completed");
                o.add("data", money(u));
                r.send(200, JSON, o);
                return true;
            }
            complete(u, t);
            data = money(u);
        } else if (p.equals("/remind/getMsg") || p.equals("/remind/getAllMsgByChannelId")) {
            Set<Integer> types = r.ints("dataType");
            boolean byChannel = p.endsWith("ByChannelId");
            JsonArray out = new JsonArray();
            for (JsonObject m : objects(seed.getAsJsonArray("reminders"))) {
                if (byChannel ? m.get("channelId").getAsInt() == r.intp("channelId", -1)
                        : types.contains(m.get("dataType").getAsInt())) {
                    JsonObject o = new JsonObject();
                    o.add("id", m.get("id"));
                    o.add("content", m.get("content"));
                    o.add("title", m.get("title"));
                    o.addProperty("startDate", StandInServer.minutesFromNow(m.get("startMinutes").getAsLong()));
                    o.addProperty("endDate", StandInServer.minutesFromNow(m.get("endMinutes").getAsLong()));
                    o.add("dataType", m.get("dataType"));
                    o.add("dataId", m.get("dataId"));
                    o.add("isLoop", m.get("isLoop"));
                    o.add("isMemorabilia", m.get("isMemorabilia"));
                    o.add("interval", m.get("interval"));
                    o.addProperty("isModified", false);
                    out.add(o);
                }
            }
            data = out;
        } else if (p.equals("/misc/feedback")) {
            if (r.str("content").trim().isEmpty()) {
                r.send(200, JSON, fail(400, "the feedback is empty"));
                return true;
            }
            feedbacks.add(r.str("contact") + ": " + r.str("content"));
            JsonObject o = fail(200, "thank you for your feedback");
            o.addProperty("data", feedbacks.size());
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/misc/error")) {
            server.errorReports.add(r.str("content"));
            JsonObject o = fail(200, "ok");
            o.addProperty("data", server.errorReports.size());
            r.send(200, JSON, o);
            return true;
        } else if (p.equals("/upgrade")) {
            JsonObject up = seed.getAsJsonObject("upgrade");
            String pkg = r.str("packageName");
            int code = r.intp("versionCode", Integer.MAX_VALUE);
            boolean has = (pkg.isEmpty() || pkg.equals(up.get("packageName").getAsString()))
                    && code < up.get("versionCode").getAsInt();
            JsonObject o = fail(200, "ok");
            o.addProperty("HAS_UPGRADE", has);
            o.add("VERSION_CODE", up.get("versionCode"));
            o.add("VERSION_NAME", up.get("versionName"));
            o.add("FORCE_UPGRADE", up.get("force"));
            o.addProperty("DOWN_URL", r.base + "/dl/app/" + up.get("packageName").getAsString() + "-"
                    + up.get("versionCode").getAsInt() + ".apk");
            o.add("MSG", up.get("msg"));
            o.addProperty("STATUS_CODE", 200);
            o.add("CHANGE_LOG", up.get("changeLog"));
            o.addProperty("CLZ", "upgrade");
            r.send(200, JSON, o);
            return true;
        } else {
            return false;
        }
        JsonObject o = fail(200, "ok");
        o.add("data", data);
        r.send(200, JSON, o);
        return true;
    }

    // ---- gifts

    private void grab(Req r, User u) throws IOException {
        if (u == null) {
            r.send(200, JSON, fail(105, "access token missing or unknown"));
            return;
        }
        JsonObject s = byId(seed.getAsJsonArray("saleSettings"), r.intp("id", -1));
        if (s == null) {
            r.send(200, JSON, fail(404, "no such gift"));
            return;
        }
        if (s.get("needPhone").getAsBoolean() && u.phone == null) {
            r.send(200, JSON, fail(401, "bind a phone number first"));
            return;
        }
        for (JsonObject a : accounts) {
            if (a.get("saleSettingId").getAsInt() == s.get("id").getAsInt()) {
                User owner = server.users.get(a.get("mid").getAsLong());
                if (owner == u) {
                    r.send(200, JSON, fail(402, "this account already has this gift"));
                    return;
                }
                if (u.phone != null && u.phone.equals(owner.phone)) {
                    r.send(200, JSON, fail(403, "this phone number already has this gift"));
                    return;
                }
            }
        }
        JsonArray codes = s.getAsJsonArray("codes");
        if (codes.size() == 0) {
            r.send(200, JSON, fail(400, "no gift left"));
            return;
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", nextAccountId++);
        a.addProperty("mid", u.mid);
        a.add("saleSettingId", s.get("id"));
        a.add("channelId", s.get("channelId"));
        a.add("account", codes.remove(0));
        a.addProperty("expireDate", LocalDateTime.now().plusDays(s.get("expireDaysAhead").getAsInt()).format(DATE_TIME));
        a.add("itemName", s.get("itemName"));
        a.add("itemDescription", s.get("description"));
        a.add("itemId", s.get("itemId"));
        accounts.add(a);
        s.addProperty("saleCnt", s.get("saleCnt").getAsInt() + 1);
        JsonObject o = fail(200, "ok");
        o.add("data", account(a));
        r.send(200, JSON, o);
    }

    private JsonObject saleSetting(Req r, JsonObject s) {
        JsonObject o = new JsonObject();
        o.add("id", s.get("id"));
        o.addProperty("stocks", s.getAsJsonArray("codes").size());
        o.addProperty("saleSettingStartDate", days(-s.get("startDaysAgo").getAsInt()));
        o.add("saleCnt", s.get("saleCnt"));
        o.add("channelTO", app(r, games.get(s.get("channelId").getAsInt())));
        o.add("itemId", s.get("itemId"));
        o.add("itemName", s.get("itemName"));
        o.add("description", s.get("description"));
        o.addProperty("saleSettingEndDate", days(s.get("endDaysAhead").getAsInt()));
        return o;
    }

    private static JsonObject account(JsonObject a) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"id", "channelId", "account", "expireDate", "itemName", "itemDescription", "itemId"}) {
            o.add(k, a.get(k));
        }
        return o;
    }

    // ---- tasks, money, sign-in

    private boolean done(User u, JsonObject task) {
        LocalDate d = u.completed.get(task.get("id").getAsInt());
        boolean daily = task.has("daily") && task.get("daily").getAsBoolean();
        return d != null && (!daily || d.equals(LocalDate.now()));
    }

    private void complete(User u, JsonObject task) {
        u.completed.put(task.get("id").getAsInt(), LocalDate.now());
        u.money += task.get("money").getAsInt();
    }

    /** The server's own completions: FIRST_LOGIN (1) on log-in, BIND_PHONE_NUM (2) on binding, FIRST_CHARGE (13). */
    void completeByType(User u, int type) {
        for (JsonObject t : objects(seed.getAsJsonArray("tasks"))) {
            if (t.get("type").getAsInt() == type && !done(u, t)) {
                complete(u, t);
            }
        }
    }

    private static JsonObject money(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("money", u.money);
        return o;
    }

    private JsonObject signInfo(User u) {
        JsonObject sign = seed.getAsJsonObject("signIn");
        LocalDate today = LocalDate.now();
        boolean current = today.equals(u.lastSignIn) || today.minusDays(1).equals(u.lastSignIn);
        JsonObject o = new JsonObject();
        o.addProperty("todayIsSignin", today.equals(u.lastSignIn));
        o.addProperty("desc", (current ? u.signInStreak : 0) + " days in a row, " + u.signInCount + " in all");
        o.addProperty("allCnt", u.signInCount);
        o.add("continue7SiginMoney", sign.get("continue7Money"));
        o.addProperty("continueCnt", current ? u.signInStreak : 0);
        o.add("dailySinginMoney", sign.get("dailyMoney"));
        o.add("continue30SiginMoney", sign.get("continue30Money"));
        return o;
    }

    // ---- comments

    private JsonObject findComment(long id) {
        for (JsonObject c : comments) {
            if (c.get("id").getAsLong() == id) {
                return c;
            }
        }
        return null;
    }

    private JsonObject commentList(Req r) {
        int channel = r.intp("channelId", -1);
        List<JsonObject> top = new ArrayList<JsonObject>();
        for (JsonObject c : comments) {
            if (c.get("channelId").getAsInt() == channel && c.get("parentId").getAsLong() == 0) {
                top.add(c);
            }
        }
        JsonArray out = new JsonArray();
        List<JsonObject> newest = new ArrayList<JsonObject>(top);
        Collections.reverse(newest);
        for (JsonObject c : page(newest, r.intp("page", 1), r.intp("pageSize", 10))) {
            out.add(comment(r, c, top.indexOf(c) + 1));
        }
        JsonObject o = fail(200, "ok");
        o.add("data", out);
        return o;
    }

    /** A CommentInfo; top-level comments carry their floor, sub-comment count and first two sub-comments. */
    private JsonObject comment(Req r, JsonObject c, int floor) {
        User author = server.users.get(c.get("memberId").getAsLong());
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.addProperty("title", author.name);
        o.add("comment", c.get("comment"));
        o.addProperty("publishDate", StandInServer.at(c.get("at").getAsLong()));
        o.addProperty("floor", floor);
        o.add("parentId", c.get("parentId"));
        o.add("goodRat", c.get("goodRat"));
        o.addProperty("icon", r.base + "/img/avatar/" + author.mid + ".png");
        o.addProperty("dataType", "channel");
        o.addProperty("createdBy", author.name);
        o.add("device", c.get("device"));
        o.add("source", c.get("source"));
        o.addProperty("avatarUrl", r.base + "/img/avatar/" + author.mid + ".png");
        o.add("stars", c.get("stars"));
        if (floor > 0) {
            JsonArray subs = new JsonArray();
            int count = 0;
            for (JsonObject s : comments) {
                if (s.get("parentId").getAsLong() == c.get("id").getAsLong()) {
                    if (count++ < 2) {
                        subs.add(comment(r, s, 0));
                    }
                }
            }
            o.addProperty("subCnt", count);
            o.add("subComments", subs);
        }
        return o;
    }

    // ---- games, news, memorabilia

    /** An AppInfo as the app's bo declares it; icons, snapshots and the package url point at this server. */
    JsonObject app(Req r, JsonObject g) {
        int id = g.get("id").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        for (String k : new String[] {"name", "abbr", "slogan", "description", "pinyin", "initial", "score", "payType",
                "operationStatus", "operationKeyWord", "hotCnt", "osCategorys", "csInfo", "csPhone", "forumId"}) {
            o.add(k, g.get(k));
        }
        o.addProperty("lastUpdateDate", days(-g.get("updatedDaysAgo").getAsInt()));
        JsonObject s = g.getAsJsonObject("pkg");
        JsonObject pkg = new JsonObject();
        pkg.add("id", s.get("id"));
        pkg.addProperty("gameId", String.valueOf(id));
        pkg.add("gameName", g.get("name"));
        pkg.addProperty("publishDate", days(-s.get("publishedDaysAgo").getAsInt()));
        pkg.add("packageName", s.get("packageName"));
        pkg.add("memo", s.get("memo"));
        String path = "/dl/" + id + "/" + s.get("packageName").getAsString() + "-" + s.get("versionCode").getAsString() + ".apk";
        pkg.addProperty("fileSize", String.valueOf(FileHandler.fileSize(path)));
        pkg.add("versionCode", s.get("versionCode"));
        pkg.add("versionName", s.get("versionName"));
        pkg.addProperty("url", r.base + path);
        JsonArray pkgs = new JsonArray();
        pkgs.add(pkg);
        o.add("pkgs", pkgs);
        o.addProperty("hdIcon", r.base + "/img/game/" + id + ".png");
        JsonArray tags = new JsonArray();
        for (JsonElement t : g.getAsJsonArray("tags")) {
            JsonObject tag = byId(seed.getAsJsonArray("tags"), t.getAsInt());
            JsonObject to = new JsonObject();
            to.addProperty("id", String.valueOf(t.getAsInt()));
            to.addProperty("channelCnt", String.valueOf(countTag(t.getAsInt())));
            to.add("name", tag.get("name"));
            tags.add(to);
        }
        o.add("tags", tags);
        JsonArray shots = new JsonArray();
        for (int i = 1; i <= g.get("snapshots").getAsInt(); i++) {
            shots.add(r.base + "/img/snapshot/" + id + "-" + i + ".png");
        }
        o.add("snapshots", shots);
        boolean hasItem = false;
        for (JsonObject ss : objects(seed.getAsJsonArray("saleSettings"))) {
            hasItem |= ss.get("channelId").getAsInt() == id && ss.getAsJsonArray("codes").size() > 0;
        }
        o.addProperty("hasItem", hasItem);
        return o;
    }

    private JsonArray apps(Req r, List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject g : list) {
            out.add(app(r, g));
        }
        return out;
    }

    private String tagNames(JsonObject g) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement t : g.getAsJsonArray("tags")) {
            sb.append(byId(seed.getAsJsonArray("tags"), t.getAsInt()).get("name").getAsString()).append(' ');
        }
        return sb.toString();
    }

    private int countTag(int tagId) {
        int n = 0;
        for (JsonObject g : games.values()) {
            if (g.getAsJsonArray("tags").contains(new JsonPrimitive(tagId))) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject summary(Req r, JsonObject s, String kind, int count) {
        JsonObject o = new JsonObject();
        o.add("id", s.get("id"));
        o.add("name", s.get("name"));
        o.addProperty("pic", r.base + "/img/" + kind + "/" + s.get("id").getAsInt() + ".png");
        o.addProperty("channelCnt", count);
        o.add("description", s.get("description"));
        return o;
    }

    private JsonObject news(JsonObject n) {
        JsonObject o = new JsonObject();
        o.add("id", n.get("id"));
        o.add("title", n.get("title"));
        o.add("content", n.get("content"));
        o.addProperty("createdDate", days(-n.get("daysAgo").getAsInt()));
        o.add("source", n.get("source"));
        o.add("channelId", n.get("channelId"));
        JsonObject cat = new JsonObject();
        cat.add("id", n.get("category"));
        cat.add("name", seed.getAsJsonObject("newsCategories").get(n.get("category").getAsString()));
        o.add("category", cat);
        return o;
    }

    /** type 1 open test / 2 open server; time 1 today, 2 future (soonest first), 3 past (latest first). */
    private JsonArray memorabilia(Req r) {
        int type = r.intp("type", 1);
        final int time = r.intp("time", 1);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject m : objects(seed.getAsJsonArray("memorabilia"))) {
            int d = m.get("dayOffset").getAsInt();
            if (m.get("type").getAsInt() == type && (time == 1 ? d == 0 : time == 2 ? d > 0 : d < 0)) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = (a.get("dayOffset").getAsInt() - b.get("dayOffset").getAsInt()) * 10000
                        + a.get("time").getAsString().compareTo(b.get("time").getAsString());
                return time == 3 ? -c : c;
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject m : page(list, r.intp("page", 1), 20)) {
            JsonObject o = new JsonObject();
            o.add("channel", app(r, games.get(m.get("channelId").getAsInt())));
            o.add("showName", m.get("showName"));
            o.add("info", m.get("info"));
            o.add("type", m.get("type"));
            o.addProperty("activityTime", LocalDate.now().plusDays(m.get("dayOffset").getAsInt()) + " "
                    + m.get("time").getAsString() + ":00");
            o.add("osCategorys", m.get("osCategorys"));
            out.add(o);
        }
        return out;
    }

    // ---- small helpers

    /** Now plus the given days, as yyyy-MM-dd HH:mm:ss. */
    static String days(int days) {
        return LocalDateTime.now().plusDays(days).format(DATE_TIME);
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : a) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    static JsonObject byId(JsonArray a, long id) {
        return byId(objects(a), id);
    }

    static JsonObject byId(List<JsonObject> list, long id) {
        for (JsonObject o : list) {
            if (o.get("id").getAsLong() == id) {
                return o;
            }
        }
        return null;
    }

    /** Page n (from 1) of the given size. */
    static <T> List<T> page(List<T> list, int page, int size) {
        long from = (Math.max(page, 1) - 1L) * size;
        if (size <= 0 || from >= list.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(list.subList((int) from, (int) Math.min(list.size(), from + size)));
    }
}
