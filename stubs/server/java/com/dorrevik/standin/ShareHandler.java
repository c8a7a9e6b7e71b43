/*
 * Stand-in for the share platforms' sign-in (OAuth) and share servers that the sharing module (com.dorrevik.sharesdk)
 * calls: Sina Weibo, Tencent Weibo and RenRen, which can't be had. Not part of the app. The app points their hosts
 * at this server (ShareSDK.xml's BaseUrl, overridden by the sign-in host setting), so it answers their paths as the
 * module reads them: the authorise pages redirect to the redirect_uri with a code, the token exchanges turn a code
 * into an access token (Sina and RenRen as JSON, Tencent as a query string), and the share and upload endpoints
 * accept a post that carries a token this server issued. What was shared is kept for the tests (getShares).
 */
package com.dorrevik.standin;

import com.dorrevik.standin.StandInServer.Req;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.dorrevik.standin.StandInServer.HTML;
import static com.dorrevik.standin.StandInServer.JSON;

public final class ShareHandler {

    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<String> shares = new ArrayList<String>();
    private int nextId = 1;

    /** What the platforms accepted, oldest first: "platform: text", with " [image]" when a picture came along. */
    public synchronized List<String> getShares() {
        return new ArrayList<String>(shares);
    }

    synchronized boolean handle(Req r) throws IOException {
        String p = r.path;
        if (p.equals("/oauth2/authorize")) {
            authorize(r, "sina");
        } else if (p.equals("/cgi-bin/oauth2/authorize")) {
            authorize(r, "tencent");
        } else if (p.equals("/oauth/authorize")) {
            authorize(r, "renren");
        } else if (p.equals("/oauth2/access_token") || p.equals("/oauth/token")) {
            String platform = p.startsWith("/oauth2/") ? "sina" : "renren";
            String token = exchange(r, platform);
            if (token == null) {
                refuse(r, "invalid authorization code");
                return true;
            }
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("expires_in", 86400);
            if (platform.equals("sina")) {
                o.addProperty("remind_in", "86400");
                o.addProperty("uid", "1" + nextId++);
            } else {
                o.addProperty("refresh_token", UUID.randomUUID().toString());
                o.addProperty("token_type", "bearer");
                o.addProperty("scope", r.str("scope"));
            }
            r.send(200, JSON, o);
        } else if (p.equals("/cgi-bin/oauth2/access_token")) {
            String token = exchange(r, "tencent");
            if (token == null) {
                refuse(r, "invalid authorization code");
                return true;
            }
            r.send(200, "text/plain; charset=UTF-8", "access_token=" + token + "&expires_in=86400&refresh_token="
                    + UUID.randomUUID() + "&openid=" + nextId++);
        } else if (p.equals("/2/statuses/update.json") || p.equals("/2/statuses/upload_url_text.json")
                || p.equals("/2/statuses/upload.json")) {
            // Sina's real statuses endpoints answer with the whole new status object; this one
            // answers only a numeric id.
            share(r, "sina", "status", "id");
        } else if (p.equals("/api/t/add") || p.equals("/api/t/add_pic_url") || p.equals("/api/t/add_pic")) {
            share(r, "tencent", "content", "ret");
        } else if (p.equals("/v2/share/url/put")) {
            share(r, "renren", "comment", "shareTime");
        } else if (p.equals("/v2/photo/upload")) {
            share(r, "renren", "description", "createTime");
        } else {
            return false;
        }
        return true;
    }

    /** The authorise page: the user is taken to be signed in to the platform and to agree at once. */
    private void authorize(Req r, String platform) throws IOException {
        String redirect = r.str("redirect_uri");
        if (r.str("client_id").isEmpty() || redirect.isEmpty() || !"code".equals(r.str("response_type"))) {
            r.send(400, HTML, "<html><body>client_id, redirect_uri and response_type=code are required</body></html>");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, platform);
        // Unlike a real OAuth 2.0 server, this one does not pass back a state parameter in the
        // redirect, even when the request carries one, so a client that checks state finds it
        // missing.
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        r.ex.getResponseHeaders().set("Location", location);
        r.send(302, HTML, "<html><body><a href=\"" + StandInServer.esc(location) + "\">continue</a></body></html>");
    }

    /** A code issued for this platform, used once, becomes an access token; null if it is unknown. */
    private String exchange(Req r, String platform) {
        // Only the code, which must have been issued for this platform and is removed on first
        // use, and a non-empty client_secret are checked. Unlike a real OAuth 2.0 token endpoint,
        // grant_type, redirect_uri and client_id are not checked, and the secret is never matched
        // against the client.
        if (!platform.equals(codes.remove(r.str("code"))) || r.str("client_secret").isEmpty()) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, platform);
        return token;
    }

    /** A post with a known token and a text or a picture is shared; the answer carries the field the app reads. */
    private void share(Req r, String platform, String textField, String resultField) throws IOException {
        Map<String, String> form = new HashMap<String, String>(r.params);
        Map.Entry<String, byte[]> file = r.multipart(form);
        boolean image = file != null && file.getValue().length > 0 || form.containsKey("url") || form.containsKey("pic_url");
        String text = form.containsKey(textField) ? form.get(textField) : "";
        if (!platform.equals(tokens.get(form.get("access_token")))) {
            refuse(r, "invalid access token");
            return;
        }
        if (text.isEmpty() && !image) {
            refuse(r, "nothing to share");
            return;
        }
        shares.add(platform + ": " + text + (image ? " [image]" : ""));
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        if (resultField.equals("ret")) {
            o.addProperty("ret", 0);
        } else if (!resultField.equals("id")) {
            o.addProperty(resultField, StandInServer.now());
        }
        r.send(200, JSON, o);
    }

    private static void refuse(Req r, String error) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        r.send(401, JSON, o);
    }
}
