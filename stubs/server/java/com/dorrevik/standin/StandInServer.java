/*
 * Stand-in for the app's API server and its sign-in (OAuth) server, which can't be had. Not part of the app.
 * A small HTTP server on the JDK's com.sun.net.httpserver, on 127.0.0.1, that answers the paths of ApiType and
 * OAuthUtil's /auth2/ methods from the seed data in standin/seed.json and from what the app posts; its state lives
 * in memory per instance. This class starts and stops it, routes requests, keeps the users, tokens and payments, and
 * answers sign-in and billing (billing answers unpaid: no payment is made unless a test calls addPayment).
 */
package com.dorrevik.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer implements HttpHandler {

    static final String JSON = "application/json; charset=UTF-8";
    static final String HTML = "text/html; charset=UTF-8";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final JsonObject seed;
    final ApiHandler api;
    final ForumHandler forum;
    final FileHandler files = new FileHandler();
    /** The share platforms' stand-in (ShareHandler); public for the tests' look at what was shared. */
    public final ShareHandler shares = new ShareHandler();

    private HttpServer http;
    private ExecutorService pool;

    // ---- state: users, tokens, payments, crash reports
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<String, Long> accessTokens = new HashMap<String, Long>();
    private final Map<String, Long> refreshTokens = new HashMap<String, Long>();
    private long nextMid = 10001;
    private long nextOrder = 1;
    final List<String> errorReports = new ArrayList<String>();

    /** A member: seeded (comment and forum authors) or registered through /auth2/user/register. */
    static final class User {
        long mid;
        String name, password, phone, passCodePhone, passCode, lastLoginDate;
        JsonObject profile = new JsonObject();
        double money;
        final Set<Integer> favourites = new LinkedHashSet<Integer>();
        final Map<Integer, LocalDate> completed = new HashMap<Integer, LocalDate>();
        final Set<Integer> accepted = new HashSet<Integer>();
        final Set<String> installed = new LinkedHashSet<String>();
        LocalDate lastSignIn;
        int signInStreak, signInCount;
        final List<JsonObject> payments = new ArrayList<JsonObject>();
    }

    /** Port as the only argument (0 or none: a free port). */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in API and sign-in server listening on http://127.0.0.1:" + server.getPort());
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.http.createContext("/", server);
        server.pool = Executors.newCachedThreadPool();
        server.http.setExecutor(server.pool);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    StandInServer() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/standin/seed.json");
        if (in == null) {
            throw new IOException("standin/seed.json is not on the class path");
        }
        try {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            User u = new User();
            u.mid = m.get("mid").getAsLong();
            u.name = m.get("name").getAsString();
            u.password = m.get("password").getAsString();
            u.profile = m;
            users.put(u.mid, u);
        }
        api = new ApiHandler(this);
        forum = new ForumHandler(this);
    }

    /**
     * A test's own payment (never reachable over HTTP): type "recharge" adds amount to the member's balance, "cost"
     * takes it off; name is the pay channel (recharge) or the game (cost). The first recharge completes FIRST_CHARGE.
     */
    public synchronized void addPayment(long mid, String type, double amount, String name) {
        User u = users.get(mid);
        if (u == null) {
            throw new IllegalArgumentException("no member " + mid);
        }
        boolean recharge = "recharge".equals(type);
        if (!recharge && !"cost".equals(type)) {
            throw new IllegalArgumentException("type must be recharge or cost");
        }
        u.money += recharge ? amount : -amount;
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("time", now());
        p.addProperty("walletMoney", String.valueOf(u.money));
        p.addProperty("moneyAct", String.valueOf(amount));
        p.addProperty("orderNo", "SI" + System.currentTimeMillis() + "-" + nextOrder++);
        p.addProperty(recharge ? "payChannelName" : "appName", name);
        u.payments.add(0, p);
        if (recharge) {
            api.completeByType(u, 13);
        }
    }

    /**
     * A test's own games (never reachable over HTTP): count copies of the seed game id, each under a new id and
     * named "<name> <new id>", added after the seed games, so that the game lists run to more than one page.
     */
    public synchronized void addGames(int id, int count) {
        for (int i = 0; i < count; i++) {
            JsonObject g = api.games.get(id).deepCopy();
            int copy = 1000 + api.games.size();
            g.addProperty("id", copy);
            g.addProperty("name", g.get("name").getAsString() + " " + copy);
            api.games.put(copy, g);
        }
    }

    /** The crash reports posted to /misc/error, oldest first. */
    public synchronized List<String> getErrorReports() {
        return new ArrayList<String>(errorReports);
    }

    // ---- routing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex, getPort());
            String path = r.path;
            if (path.startsWith("/img/")) {
                files.image(r);
            } else if (path.startsWith("/dl/")) {
                files.download(r);
            } else {
                synchronized (this) {
                    if (path.startsWith("/auth2/")) {
                        auth(r);
                    } else if (path.startsWith("/open/")) {
                        billing(r);
                    } else if (!api.handle(r) && !forum.handle(r) && !shares.handle(r)) {
                        r.send(404, JSON, fail(404, "no such endpoint: " + path));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new Req(ex, null).send(500, JSON, fail(500, "stand-in error: " + e));
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    // ---- sign-in (OAuthUtil: every method a POST, its parameters in the form body, answering OAuthTokens)

    private void auth(Req r) throws IOException {
        String user = r.str("username");
        JsonObject o = new JsonObject();
        if ("/auth2/user/register".equals(r.path)) {
            if (user.trim().isEmpty() || r.str("password").isEmpty()) {
                refuse(o, 40001, "user name and password must not be empty");
            } else if (byName(user) != null) {
                refuse(o, 40002, "user name already exists");
            } else {
                User u = new User();
                u.mid = nextMid++;
                u.name = user;
                u.password = r.str("password");
                users.put(u.mid, u);
                issue(o, u, UUID.randomUUID().toString());
            }
        } else if ("/auth2/request_token_with_pwd".equals(r.path)) {
            User u = byName(user);
            if (u == null) {
                refuse(o, 40003, "no such user");
            } else if (!u.password.equals(r.str("password"))) {
                refuse(o, 40004, "wrong password");
            } else {
                issue(o, u, UUID.randomUUID().toString());
            }
        } else if ("/auth2/refresh_token".equals(r.path)) {
            Long mid = refreshTokens.get(r.str("refresh_token"));
            if (mid == null) {
                refuse(o, 40005, "unknown refresh token");
            } else {
                issue(o, users.get(mid), r.str("refresh_token"));
            }
        } else if ("/auth2/user/checkusername".equals(r.path)) {
            if (user.trim().isEmpty()) {
                refuse(o, 40001, "user name must not be empty");
            } else if (byName(user) != null) {
                refuse(o, 40002, "user name already exists");
            } else {
                o.addProperty("code", 0);
                o.addProperty("msg", "user name is free");
            }
        } else {
            r.send(404, JSON, fail(404, "no such endpoint: " + r.path));
            return;
        }
        r.send(200, JSON, o);
    }

    private void issue(JsonObject o, User u, String refresh) {
        String access = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, u.mid);
        refreshTokens.put(refresh, u.mid);
        u.lastLoginDate = now();
        api.completeByType(u, 1);
        o.addProperty("code", 0);
        o.addProperty("msg", "ok");
        o.addProperty("mid", u.mid);
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        // The answer says the token lasts 7200 seconds, but nothing here expires an access token;
        // it stays valid for as long as this instance runs.
        o.addProperty("expires_in", 7200);
    }

    private static void refuse(JsonObject o, int code, String msg) {
        o.addProperty("code", code);
        o.addProperty("msg", msg);
    }

    User byName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** The member whose access_token the request carries, or null. */
    User user(Req r) {
        Long mid = accessTokens.get(r.str("access_token"));
        return mid == null ? null : users.get(mid);
    }

    // ---- billing (a plain stand-in: nothing is ever paid over HTTP)

    private void billing(Req r) throws IOException {
        User u = user(r);
        if ("/open/payment/go_recharge.html".equals(r.path)) {
            String who = u == null ? "You are not signed in."
                    : "Signed in as " + esc(u.name) + ". Balance: " + u.money + ".";
            r.send(200, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Recharge</title></head><body>"
                    + "<h3>Recharge unavailable</h3><p>" + who + "</p>"
                    + "<p>No payment can be made here: nothing was charged and nothing was paid.</p></body></html>");
        } else if ("/open/pay-async/".equals(r.path)) {
            if (u == null) {
                r.send(200, JSON, fail(405, "access token missing or unknown"));
                return;
            }
            String type = r.str("type");
            if (!"recharge".equals(type) && !"cost".equals(type)) {
                r.send(200, JSON, fail(400, "type must be recharge or cost"));
                return;
            }
            JsonArray list = new JsonArray();
            for (JsonObject p : u.payments) {
                if (type.equals(p.get("type").getAsString())) {
                    JsonObject h = p.deepCopy();
                    h.remove("type");
                    list.add(h);
                }
            }
            int offset = Math.max(0, r.intp("offset", 0));
            JsonArray page = new JsonArray();
            for (int i = offset; i < list.size() && i < offset + 20; i++) {
                page.add(list.get(i));
            }
            JsonObject o = fail(200, "ok");
            o.add("histories", page);
            r.send(200, JSON, o);
        } else {
            r.send(404, JSON, fail(404, "no such endpoint: " + r.path));
        }
    }

    // ---- shared helpers

    static JsonObject fail(int statusCode, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", statusCode);
        o.addProperty("msg", msg);
        return o;
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    /** An epoch-millis instant as yyyy-MM-dd HH:mm:ss. */
    static String at(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE_TIME);
    }

    static String minutesFromNow(long minutes) {
        return LocalDateTime.now().plusMinutes(minutes).format(DATE_TIME);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One request: its path, its parameters (query, and a form body if any) and the base URL it came in on. */
    final class Req {
        final HttpExchange ex;
        final String method, path, base;
        final Map<String, String> params = new HashMap<String, String>();
        byte[] body;

        Req(HttpExchange ex, Integer port) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + port);
            if (port == null) {
                return;
            }
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(method)) {
                body = readAll(ex.getRequestBody());
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parse(new String(body, StandardCharsets.UTF_8));
                }
            }
        }

        private void parse(String query) throws IOException {
            if (query == null) {
                return;
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!params.containsKey(k)) {
                    params.put(k, v);
                }
            }
        }

        String str(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int intp(String name, int def) {
            try {
                return Integer.parseInt(str(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long longp(String name, long def) {
            try {
                return Long.parseLong(str(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** A CSV parameter as ints (empty: none). */
        Set<Integer> ints(String name) {
            Set<Integer> out = new LinkedHashSet<Integer>();
            for (String s : str(name).split(",")) {
                try {
                    out.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                    // empty or not a number: not a value
                }
            }
            return out;
        }

        /** A multipart body: its text parts go into form; returns the first file part's name and bytes, null if none. */
        Map.Entry<String, byte[]> multipart(Map<String, String> form) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0 || body == null) {
                return null;
            }
            String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            Map.Entry<String, byte[]> file = null;
            // ISO-8859-1 keeps one char per byte, so the file bytes pass through unharmed
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) {
                    continue;
                }
                byte[] value = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                int fn = part.substring(0, head).indexOf("filename=\"");
                if (fn < 0) {
                    form.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(value, StandardCharsets.UTF_8));
                } else if (file == null) {
                    file = new AbstractMap.SimpleEntry<String, byte[]>(part.substring(fn + 10, part.indexOf('"', fn + 10)), value);
                }
            }
            return file;
        }

        void send(int status, String contentType, JsonElement json) throws IOException {
            send(status, contentType, gson.toJson(json));
        }

        void send(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            if (contentType != null) {
                ex.getResponseHeaders().set("Content-Type", contentType);
            }
            if ("HEAD".equals(method)) {
                ex.sendResponseHeaders(status, -1);
                return;
            }
            // an empty body goes chunked: with Content-Length 0, HttpURLConnection gives Volley no error stream,
            // and the screens that read networkResponse (FActAddOrReplyTopic's 405) would get none
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
