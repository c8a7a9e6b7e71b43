/*
 * Serves the app's SQLite data through a content provider. A static UriMatcher turns each incoming
 * URI into one of the integer codes below, and query, insert, delete and update switch on that
 * code to choose a table, a join or a call on the DorrevikDatabase helper obtained in onCreate.
 * Numeric path ids, as in games/5/details, are read by parseIdFromUri and joined to the caller's
 * selection through appendAndCondition and buildCondition. Cursors from query are registered for
 * notification on the requested URI, and most write paths call notifyChange on that URI or on a
 * related one.
 */
package com.dorrevik.ng.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider for the "dorrevik" authority. It maps each matched URI to a table in the
 * DorrevikDatabase database and notifies observers after writes.
 */
public class DataProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher. Each value is registered once in the static block and
     * only has to be distinct, not ordered; MSG_ID, declared alongside DOWNLOAD_COUNT, is 26.
     */
    private static final int INSTALL = 34;

    private static final int MSG_TITLE = 33;

    private static final int FAV = 32;

    private static final int PUSH_MSG = 31;

    private static final int DOWNLOAD_COUNT = 30, MSG_ID = 26;

    private static final int DELETED_ACCOUNT = 29;

    private static final int SELFDEFINED = 28;

    private static final int NOTIFY = 27;

    private static final int DOWNLOAD_URL = 25, DOWNLOAD = 24;

    private static final int TAGS = 23;

    private static final int PACKAGES = 22;

    private static final int GAME_FAVORITES = 21;

    private static final int MSG_COUNT = 20;

    private static final int MSG = 19;

    private static final int OTHERS = 18;

    private static final int GIFT_ID = 17;

    private static final int SEARCH_GAME = 16;

    private static final int GAME_ID_DETAILS = 15;

    private static final int TOPICS_TID_DETAILS = 14;

    private static final int GAMES_ID_TYPE = 13;

    private static final int TOPICS = 12;

    private static final int NATURALS_ID = 11;

    private static final int NATURALS = 10;

    private static final int GIFTS = 9;

    private static final int TEST_GAMES = 8;

    private static final int ITEM_GAME = 7;

    private static final int CHARGEBYTIME_GAME = 6;

    private static final int LATESTTOP10_GAME = 5;

    private static final int HOTTOP10_GAME = 4;

    private static final int GAME_INLY = 3;

    private static final int FIRSTPAGE_GAME = 2;

    private static final int ADV = 1;

    private static final int GAME = 0;

    /**
     * Assigned in onCreate and shared by every query and write method, so none of them may run
     * before onCreate has set it.
     */
    private DorrevikDatabase dbHelper;

    /**
     * Starts as NO_MATCH, so a URI that fits no registered pattern yields -1 and falls through
     * every switch below. In query this leaves the cursor null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Public URIs that update and delete pass to notifyChange, and that other code can observe or
     * address directly.
     */
    public static final Uri pushMsgUri = Uri.parse("content://dorrevik/pushmsg");
    public static final Uri msgTitleUri = Uri.parse("content://dorrevik/msgtitle");
    public static final Uri favUri = Uri.parse("content://dorrevik/fav");
    public static final Uri installUri = Uri.parse("content://dorrevik/install");

    public static final Uri baseUri = Uri.parse("content://dorrevik");
    public static final Uri downloadUri = Uri.withAppendedPath(baseUri, "download");
    public static final Uri downloadUrlUri = Uri.withAppendedPath(downloadUri, "url");
    public static final Uri downloadCountUri = Uri.withAppendedPath(downloadUri, "count");

    static {
        // "#" matches one segment of digits only. So games/42/details gives GAME_ID_DETAILS while
        // games/search gives SEARCH_GAME, and msg/count cannot be taken for msg/#.
        uriMatcher.addURI("dorrevik", "games", GAME);
        uriMatcher.addURI("dorrevik", "advertizing", ADV);
        uriMatcher.addURI("dorrevik", "games/firstpage", FIRSTPAGE_GAME);
        uriMatcher.addURI("dorrevik", "games/inly", GAME_INLY);
        uriMatcher.addURI("dorrevik", "games/hots", HOTTOP10_GAME);
        uriMatcher.addURI("dorrevik", "games/latest", LATESTTOP10_GAME);
        uriMatcher.addURI("dorrevik", "games/bean", CHARGEBYTIME_GAME);
        uriMatcher.addURI("dorrevik", "games/service", ITEM_GAME);
        uriMatcher.addURI("dorrevik", "games/test", TEST_GAMES);
        uriMatcher.addURI("dorrevik", "games/favorites", GAME_FAVORITES);
        uriMatcher.addURI("dorrevik", "gift", GIFTS);
        uriMatcher.addURI("dorrevik", "natural", NATURALS);
        uriMatcher.addURI("dorrevik", "natural/#", NATURALS_ID);
        uriMatcher.addURI("dorrevik", "topics", TOPICS);
        uriMatcher.addURI("dorrevik", "games/#/type", GAMES_ID_TYPE);
        uriMatcher.addURI("dorrevik", "topics/#/details", TOPICS_TID_DETAILS);
        uriMatcher.addURI("dorrevik", "games/#/details", GAME_ID_DETAILS);
        uriMatcher.addURI("dorrevik", "games/search", SEARCH_GAME);
        uriMatcher.addURI("dorrevik", "gift/#/details", GIFT_ID);
        uriMatcher.addURI("dorrevik", "others", OTHERS);

        uriMatcher.addURI("dorrevik", "msg/count", MSG_COUNT);
        uriMatcher.addURI("dorrevik", "msg", MSG);
        uriMatcher.addURI("dorrevik", "msg/#", MSG_ID);

        uriMatcher.addURI("dorrevik", "pkgs", PACKAGES);
        uriMatcher.addURI("dorrevik", "tags", TAGS);
        uriMatcher.addURI("dorrevik", "download", DOWNLOAD);
        uriMatcher.addURI("dorrevik", "download/url", DOWNLOAD_URL);
        uriMatcher.addURI("dorrevik", "download/count", DOWNLOAD_COUNT);
        uriMatcher.addURI("dorrevik", "notify", NOTIFY);
        uriMatcher.addURI("dorrevik", "selfdefined", SELFDEFINED);
        uriMatcher.addURI("dorrevik", "deletedaccount", DELETED_ACCOUNT);
        uriMatcher.addURI("dorrevik", "pushmsg", PUSH_MSG);
        uriMatcher.addURI("dorrevik", "msgtitle", MSG_TITLE);
        uriMatcher.addURI("dorrevik", "fav", FAV);
        uriMatcher.addURI("dorrevik", "install", INSTALL);
    }

    @Override
    public boolean onCreate() {
        // A shared helper instance is taken once. Returning true reports that the provider loaded;
        // the database itself is opened lazily by the getReadable/getWritable calls.
        dbHelper = DorrevikDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        // This handle serves the direct table queries. The queryGames helpers fetch their own
        // readable handle.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case ADV:
                cursor = db.query("adv", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case FIRSTPAGE_GAME:
                // FIRSTPAGE_GAME and GAME both run the plain three-table join with only the
                // caller's selection, so they return the same rows.
                cursor = queryGames(projection, selection, sortOrder);
                break;
            case GAME_INLY: {
                // GAME_INLY, HOTTOP10_GAME, LATESTTOP10_GAME and CHARGEBYTIME_GAME differ only in
                // the game_type value, 1 to 4, added to the join's filter.
                cursor = queryGamesByGameType(projection, selection, sortOrder, 1);
                break;
            }
            case HOTTOP10_GAME: {
                cursor = queryGamesByGameType(projection, selection, sortOrder, 2);
                break;
            }
            case LATESTTOP10_GAME: {
                cursor = queryGamesByGameType(projection, selection, sortOrder, 3);
                break;
            }
            case CHARGEBYTIME_GAME: {
                cursor = queryGamesByGameType(projection, selection, sortOrder, 4);
                break;
            }
            case ITEM_GAME: {
                // ITEM_GAME and TEST_GAMES filter the same join on the separate column type, with
                // values 1 and 2.
                cursor = queryGamesByType(projection, selection, sortOrder, 1);
                break;
            }
            case TEST_GAMES: {
                cursor = queryGamesByType(projection, selection, sortOrder, 2);
                break;
            }
            case GAMES_ID_TYPE: {
                long id = parseIdFromUri(uri);

                // With selection "state=?" this becomes "state=? AND (game_id = ?)". With no
                // selection it is just "(game_id = ?)".
                String where = appendAndCondition(selection, buildCondition("game_id", "=", "?"));
                String idArg = String.valueOf(id);
                // the game id is bound after the caller's own selection arguments
                String[] args;
                if (selectionArgs == null) {
                    args = new String[] {
                            idArg
                    };
                } else {
                    // The array is one longer than the caller's. For selectionArgs {"a"} and id 7,
                    // args becomes {"a", "7"}, which lines up with the id placeholder coming last
                    // in the where clause.
                    args = new String[selectionArgs.length + 1];
                    args[selectionArgs.length] = idArg;
                    System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
                }
                cursor = db.query("game", projection, where, args, null, null, sortOrder);
                break;
            }
            case GAME_ID_DETAILS: {
                long id = parseIdFromUri(uri);

                // Here the id is written into the SQL text rather than bound, so selectionArgs
                // pass through unchanged and must match only the caller's own placeholders. The id
                // comes from Long.parseLong, so only an integer reaches the SQL.
                String where = appendAndCondition(selection, appendIdCondition("game_id", id));
                cursor = db.query("game", projection, where, selectionArgs, null, null, sortOrder);
                break;
            }
            case GAME:
                cursor = queryGames(projection, selection, sortOrder);
                break;
            case GAME_FAVORITES:
                // Reads the plain game table with no join. insert on this same code stores rows
                // there with game_type 5.
                cursor = db.query("game", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case GIFTS:
                cursor = db.query("gift_delete join game on gift.game_id=game.game_id", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;

            case NATURALS:
                cursor = db.query("info", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case OTHERS:
                cursor = db.query("others", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case NATURALS_ID: {
                long id = parseIdFromUri(uri);

                String where = appendAndCondition(selection, appendIdCondition("info_id", id));
                cursor = db.query("info", projection, where, selectionArgs, null, null, sortOrder);
                break;
            }
            case MSG:
                cursor = db.query("msg", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MSG_COUNT:
                // Fixed count of messages with read 0 and deleted other than 1. Projection,
                // selection and sort are ignored, and the cursor has a single row with column
                // c_count. Soft-deleted messages (see delete on MSG_ID) therefore drop out of this
                // count.
                String sql = "select count(_id) as c_count from msg where msg.read=? and deleted<>?";
                cursor = db.rawQuery(sql, new String[] {
                        "0", "1"
                });
                break;

            case PACKAGES:
                cursor = db.query("pkg", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case TAGS:
                cursor = db.query("tag", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case DOWNLOAD:
                cursor = db.query("download", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case DOWNLOAD_URL:
                // The url query parameter is decoded by getQueryParameter and bound as the only
                // argument. The caller's selection, arguments and sort order are ignored here;
                // only the projection is used.
                String url = uri.getQueryParameter("url");
                cursor = db.query("download", projection, "url=?", new String[] {
                        url
                }, null, null,
                        null);
                break;
            case MSG_ID:// 消息Id
                // The message id is matched against column id, not _id, and the caller's selection
                // is ignored.
                long mid = parseIdFromUri(uri);
                String where = "id=?";
                String[] args = new String[] {
                        String.valueOf(mid)
                };
                cursor = db.query("msg", projection, where, args, null, null, sortOrder);
                break;
            case NOTIFY:
                cursor = db.query("notify", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case SELFDEFINED:
                cursor = db.query("selfdefined", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case DELETED_ACCOUNT:
                cursor = db.query("deletedaccount", projection, selection, selectionArgs, null,
                        null,
                        sortOrder);
                break;
            case DOWNLOAD_COUNT:
                // Returns one row per download state with the number of download rows in that
                // state. Projection, selection and sort are not used.
                String countSql = "select state,count(state) from download group by state";
                cursor = db.rawQuery(countSql, null);
                break;
            case PUSH_MSG:
                cursor = db.query("pushmsg", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case FAV:
                cursor = db.query("fav", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case MSG_TITLE:
                // The first selection argument is the push id and must parse as an int, otherwise
                // NumberFormatException is thrown. Without arguments the cursor stays null, so
                // query returns null.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    int pushId = Integer.parseInt(selectionArgs[0]);
                    cursor = dbHelper.queryMsgTitles(pushId);
                }
                break;
            case INSTALL:
                // Rows from install default to ascending order on column initial when the caller
                // gives no order.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "initial ASC";
                }
                cursor = db.query("install", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
        }
        // Ties each returned cursor to the requested URI, so a later notifyChange on that URI
        // tells the cursor its data changed. A null cursor from an unmatched URI skips this.
        if (cursor != null) {
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * The inner joins keep only games that have a tag row and a pkg row whose channelid equals the
     * game id. No selection arguments are bound, so any values in selection must be written
     * inline.
     */
    private Cursor queryGames(String[] projection, String selection, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db
                .query("game inner join tag on game.game_id=tag.game_id"
                        + " inner join pkg on game.game_id=pkg.channelid", projection,
                        selection, null, null, null, sortOrder);
        return cursor;
    }

    private Cursor queryGamesByGameType(String[] projection, String selection, String sortOrder,
            int gameType) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The type value is quoted as text. For selection "x=1" and gameType 2 the filter becomes
        // "x=1 AND game_type='2'".
        selection = appendAndCondition(selection, "game_type" + "='" + gameType + "'");

        Cursor cursor = db
                .query("game inner join tag on game.game_id=tag.game_id"
                        + " inner join pkg on game.game_id=pkg.channelid", projection,
                        selection, null, null, null, sortOrder);


        return cursor;
    }

    private Cursor queryGamesByType(String[] projection, String selection, String sortOrder,
            int type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Same shape as queryGamesByGameType but on column type. For example, type 1 with no
        // selection gives "type='1'".
        selection = appendAndCondition(selection, "type" + "='" + type + "'");

        Cursor cursor = db
                .query("game inner join tag on game.game_id=tag.game_id"
                        + " inner join pkg on game.game_id=pkg.channelid", projection,
                        selection, null, null, null, sortOrder);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same string for every URI without matching it.
        return "dorrevik";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = null;
        String table = null;
        String nullColumnHack = null;
        Uri rowUri = null;
        // Works on a copy, so the GAME_FAVORITES rewrites below do not change the caller's object.
        // The SELFDEFINED branch writes initialValues itself.
        ContentValues values = new ContentValues(initialValues);
        int match = uriMatcher.match(uri);
        switch (match) {
            case GAME_FAVORITES:
                table = "game";
                // Favorites are stored in the game table as game_type 5. getAsString gives null
                // for a missing key, so a missing operationstatus becomes 4, just as any text
                // other than PUBLIC_TEST does.
                values.put("game_type", 5);
                if ("PUBLIC_TEST".equals(values.getAsString("operationstatus"))) {
                    values.put("operationstatus", 3);
                } else {
                    values.put("operationstatus", 4);
                }

                // The text paytype is replaced with an integer: CHARGE_BY_ITEMS becomes 3, and
                // anything else, including a missing value, becomes 0.
                if ("CHARGE_BY_ITEMS".equals(values.getAsString("paytype"))) {
                    values.put("paytype", 3);
                } else {
                    values.put("paytype", 0);
                }
                break;
            case MSG:
                table = "msg";
                break;
            case PACKAGES:
                table = "pkg";
                break;
            case TAGS:
                table = "tag";
                break;
            case DOWNLOAD:
            // Both download codes write the same table. The row URI is built from the request URI,
            // so inserting through download/url yields download/url/<rowid>.
            case DOWNLOAD_URL:
                table = "download";
                break;

            case NOTIFY:
                table = "notify";
                break;
            case SELFDEFINED:
                table = "selfdefined";
                // An upsert keyed on column id: it counts existing rows with that id, inserts when
                // there are none and otherwise updates every matching row. This insertOrThrow sits
                // outside the try below, so its SQLException reaches the caller, and this path
                // returns a null row URI and sends no notification.
                SQLiteDatabase db_insert = dbHelper.getWritableDatabase();
                String countSql = "select count(*) from selfdefined where id=?";
                int count = 0;
                String selfdefinedID = initialValues.getAsString("id");
                Cursor cursor = db_insert.rawQuery(countSql, new String[] {
                        selfdefinedID
                });
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                    cursor.close();
                }
                if (count == 0) {
                    db_insert.insertOrThrow(table, nullColumnHack, initialValues);
                } else {
                    String where = "id=?";
                    String[] whereValue = new String[] {
                            selfdefinedID
                    };
                    db_insert.update("selfdefined", initialValues, where, whereValue);
                }
                break;
            case DELETED_ACCOUNT:
                table = "deletedaccount";
                break;
        }
        // selfdefined rows are already inserted or updated above
        if (match != SELFDEFINED) {
            try {
                db = dbHelper.getWritableDatabase();
                // insertOrThrow raises SQLException on a constraint failure. That exception is
                // caught below, so the caller gets a null URI and no notification is sent.
                long rowid = db.insertOrThrow(table, nullColumnHack, values);

                rowUri = Uri.parse(uri + "/" + rowid);
                getContext().getContentResolver().notifyChange(uri, null);
                // Notify rows also alert observers of GameUris.notifyUri besides the request URI.
                if (match == NOTIFY) {
                    getContext().getContentResolver().notifyChange(DorrevikDatabase.GameUris.notifyUri, null);
                }
            } catch (SQLException exception) {
            }
        }

        return rowUri;

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int result = 0;
        SQLiteDatabase db;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case MSG: {
                // Deletes on MSG ignore where and whereArgs and hand the whole job to
                // DorrevikDatabase.markMsgsDeleted; its return value becomes the result.
                result = DorrevikDatabase.markMsgsDeleted(dbHelper.getWritableDatabase());
                break;
            }
            case DOWNLOAD: {
                db = dbHelper.getWritableDatabase();
                result = db.delete("download", where, whereArgs);
                break;
            }
            case MSG_ID: {
                // A soft delete: the row with this id stays in msg with deleted set to 1, which
                // the MSG_COUNT query then leaves out. The result is the number of rows updated.
                long _id = parseIdFromUri(uri);

                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                db = dbHelper.getWritableDatabase();
                String whereMsg = "id=?";
                String[] whereKey = new String[] {
                        String.valueOf(_id)
                };
                result = db.update("msg", values, whereMsg, whereKey);
                break;
            }
        }
        // A notification goes out for every URI, unmatched ones included, which return 0. A
        // per-message delete notifies msgUri rather than msg/<id>, so observers of the whole list
        // hear of it.
        if (uriType == MSG_ID) {
            getContext().getContentResolver().notifyChange(DorrevikDatabase.MsgUris.msgUri, null);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Returned unchanged as -1 for unmatched URIs, for PUSH_MSG and FAV (whose row counts are
        // not kept), and for DOWNLOAD when none of its query parameters is present.
        int result = -1;
        String where;
        String[] selectionKeys;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentResolver resolver = getContext().getContentResolver();

        switch (uriMatcher.match(uri)) {
            case MSG:
                result = db.update("msg", values, selection, selectionArgs);
                break;

            case DOWNLOAD:
                // DOWNLOAD checks three query parameters independently, and each one present runs
                // its own update. For download?url=U&packageName=P the rows for url U are updated,
                // then those for package P, and result holds the package update's count.
                if (!TextUtils.isEmpty(uri.getQueryParameter("exit"))) {
                    result = db.update("download", values, selection, selectionArgs);
                    resolver.notifyChange(downloadUri, null);
                }

                String url = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(url)) {
                    result = db.update("download", values, "url=?", new String[] {
                            url
                    });
                    if (result != -1) {
                        resolver.notifyChange(downloadUri, null);
                    }
                }

                String packageName = uri.getQueryParameter("packageName");
                if (!TextUtils.isEmpty(packageName)) {
                    result = db.update("download", values, "packageName=?", new String[] {
                            packageName
                    });
                    if (result != -1) {
                        resolver.notifyChange(downloadUri, null);
                    }
                }
                break;

            case MSG_ID:
                where = "id=?";
                // The message id from the path replaces the caller's selection entirely.
                selectionKeys = new String[] {
                        String.valueOf(parseIdFromUri(uri))
                };
                result = db.update("msg", values, where, selectionKeys);
                if (result != -1) {
                    resolver.notifyChange(DorrevikDatabase.MsgUris.msgUri, null);
                }
                break;

            case DOWNLOAD_URL:
                result = db.update("download", values, selection, selectionArgs);
                if (result != -1) {
                    resolver.notifyChange(downloadUrlUri, null);
                }
                break;

            case NOTIFY:
                result = db.update("notify", values, selection, selectionArgs);
                // Observers of notifyUri are told, not observers of the request URI.
                resolver.notifyChange(DorrevikDatabase.GameUris.notifyUri, null);
                break;
            case SELFDEFINED:
                result = db.update("selfdefined", values, selection, selectionArgs);
                resolver.notifyChange(uri, null);
                break;
            case DELETED_ACCOUNT:
                result = db.update("deletedaccount", values, selection, selectionArgs);
                // No notification is sent for deleted-account updates.
                break;
            case PUSH_MSG:
                // The row count is dropped, so this case returns -1 whatever was updated.
                db.update("pushmsg", values, selection, selectionArgs);
                resolver.notifyChange(pushMsgUri, null);
                break;
            case FAV:
                db.update("fav", values, selection, selectionArgs);
                resolver.notifyChange(favUri, null);
                break;
            case MSG_TITLE:
                // selectionArgs[0] is the push message id and selectionArgs[1] the notify flag, and
                // both must be present. Boolean.parseBoolean gives true only for "true" in any
                // letter case, so any other text, including null, marks it false.
                int pushMsgId = Integer.parseInt(selectionArgs[0]);
                boolean notify = Boolean.parseBoolean(selectionArgs[1]);
                // The notify flag is stored through the helper, then observers of msgTitleUri are
                // told so titles are read again.
                dbHelper.setMsgNotify(pushMsgId, notify);
                resolver.notifyChange(msgTitleUri, null);
                break;
        }
        return result;
    }

    /**
     * Writes the id as literal SQL. For example, ("game_id", 7) gives "(game_id = 7)".
     */
    private static String appendIdCondition(String column, long id) {
        return buildCondition(column, "=", String.valueOf(id));
    }

    /**
     * Joins the parts without quoting or escaping, so value goes in verbatim. Passing "?" yields a
     * placeholder such as "(game_id = ?)", which needs a matching bound argument.
     */
    private static String buildCondition(String column, String op, String value) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(column);
        builder.append(" ").append(op).append(" ");
        builder.append(value).append(")");
        return builder.toString();
    }

    /**
     * Reads path segment 1, the position of "#" in every numeric pattern above; msg/3 gives 3.
     * Digits too many for a long make parseLong fail, and that surfaces as
     * IllegalArgumentException carrying the URI.
     */
    private static long parseIdFromUri(Uri uri) {
        long id = -1;
        try {
            id = Long.parseLong(uri.getPathSegments().get(1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid call id in uri: " + uri, e);
        }
        return id;
    }

    /**
     * A null or empty original yields the condition alone. The original is not wrapped in
     * parentheses and AND binds tighter than OR, so a caller's "a=1 OR b=2" joined with the
     * condition only restricts b=2.
     */
    private static String appendAndCondition(String originalCondition, String condition) {
        String newCondition = condition;
        if (!TextUtils.isEmpty(originalCondition)) {
            StringBuilder builder = new StringBuilder(originalCondition);
            builder.append(" AND ").append(condition);
            newCondition = builder.toString();
        }
        return newCondition;
    }


}
