/*
 * Shared helpers for the account-screen tests, built on AppCase's looper and view utilities. The
 * wait helpers run the main looper until a dialog, toast or popup shows a given text. register and
 * call prepare users directly on the local test server over HTTP, while logIn and bindPhone drive
 * the sign-in and bind pages the way a user would. Every wait throws an AssertionError with what
 * was seen, so a test stops at the first screen that never appears. Helpers that read the next
 * started activity expect the caller to have just clicked the control that launches it.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActBandingPhone;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers of the account screens' tests: dialogs, toasts and popups, the server's users, the bind page, menus. */
@Config(qualifiers = "w360dp-h1000dp")
public abstract class AccountCase extends AppCase {

    /** The window of the dialog shown last, once one shows the text. */
    protected static View dialog(final String text) throws Exception {
        // idleUntil returns false when WAIT runs out. The condition needs the latest dialog to be
        // showing, not just created, and its whole decor view's text to contain the text.
        if (!idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
            }
        })) {
            // On timeout the message quotes the latest dialog's texts, or nothing when no dialog
            // was ever created, to show what appeared instead.
            Dialog d = ShadowDialog.getLatestDialog();
            throw new AssertionError("no dialog shows \"" + text + "\"; the last shows:\n"
                    + (d == null ? "" : texts(d.getWindow().getDecorView())));
        }
        // The latest dialog is read again here, so the caller gets the window that satisfied the
        // wait.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Runs the main looper until the latest toast holds the text. */
    protected static void waitForToast(final String text) throws Exception {
        // Only the newest toast counts: an older toast with the text does not end the wait, and a
        // null text (no toast yet) keeps it waiting.
        if (!idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                String last = ShadowToast.getTextOfLatestToast();
                return last != null && last.contains(text);
            }
        })) {
            throw new AssertionError("toast \"" + text + "\" never showed; last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * On the bind page the host started for request code 3: the phone gets a pass code (the stand-in's answer
     * shows it), the code is entered and the phone bound; the page's result goes back to the host.
     */
    protected static void bindPhone(Activity host, String number) throws Exception {
        // The host must have just started the bind page for a result. forResult checks the page's
        // class and takes that entry off Robolectric's queue.
        ShadowActivity.IntentForResult bind = forResult(host, FActBandingPhone.class);
        // A request started from a fragment keeps the fragment's index in the upper 16 bits, so
        // only the low 16 bits are compared with 3.
        assertEquals(3, bind.requestCode & 0xffff);
        final FActBandingPhone phone = start(FActBandingPhone.class, bind.intent);
        ((EditText) phone.findViewById(R.id.et_bind_phone)).setText(number);
        phone.findViewById(R.id.bt_bind_send_code).performClick();
        waitForToast("passcode");
        // The pass code is read back from the toast. For example, "passcode 4821" gives group(1) =
        // "4821". find must run before group; without a match, group throws IllegalStateException.
        Matcher code = Pattern.compile("passcode (\\d+)").matcher(ShadowToast.getTextOfLatestToast());
        code.find();
        ((EditText) phone.findViewById(R.id.et_bind_code)).setText(code.group(1));
        phone.findViewById(R.id.bt_bind).performClick();
        // Waits for the page to finish, which happens after the bind is answered. Its result code
        // is therefore set before it is passed back.
        idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return phone.isFinishing();
            }
        });
        // Robolectric does not deliver a finished activity's result to its caller, so it is handed
        // to the host here with the original intent and no data.
        shadowOf(host).receiveResult(bind.intent, shadowOf(phone).getResultCode(), null);
    }

    /** Registers a user on the stand-in server; returns the access_token and mid as query parameters. */
    protected String register(String user, String password) throws Exception {
        // The user name and password go into the query without encoding, so they must be URL-safe
        // text. The answer must be a JSON object.
        JsonObject o = JsonParser.parseString(call("/auth2/user/register?username=" + user + "&password=" + password))
                .getAsJsonObject();
        // Builds a query fragment such as "access_token=abc&mid=7". Callers append it to later
        // paths after an "&".
        return "access_token=" + o.get("access_token").getAsString() + "&mid=" + o.get("mid").getAsLong();
    }

    /** A POST to the stand-in server (the user's doings elsewhere); returns the answer. */
    protected String call(String pathAndQuery) throws Exception {
        // Reaches the server directly on loopback at its port, without going through the app.
        // pathAndQuery must start with "/".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + pathAndQuery)
                .openConnection();
        c.setRequestMethod("POST");
        // The \A delimiter makes the scanner return the whole body as one token. An empty body has
        // no token, hence the empty-string fallback. A 4xx or 5xx answer makes getInputStream
        // throw.
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        String answer = in.hasNext() ? in.next() : "";
        in.close();
        return answer;
    }

    /** Logs a registered user in on the sign-in page that the intent starts, as the user does. */
    protected static void logIn(Intent intent, String user, String password) throws Exception {
        // The page is driven through its own log-in button, and signedIn then confirms the app
        // holds a session.
        submit(intent, user, password, R.id.bt_login);
        if (!signedIn()) {
            throw new AssertionError("log-in failed");
        }
    }

    /** Runs the main looper until the popup window shown last (a reward toast) holds the text. */
    protected static void waitForPopup(final String text) throws Exception {
        if (!idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // The popup window is checked for null first, because popup reads the latest popup
                // window. all is used because it also reads texts that are not currently shown.
                return shadowOf(DLApp.instance).getLatestPopupWindow() != null && all(popup()).contains(text);
            }
        })) {
            throw new AssertionError("no popup shows \"" + text + "\"");
        }
    }

    /** Every text under the view, shown or not. */
    protected static String all(View v) {
        // Walks the tree depth first in child order. Each TextView adds its text and a newline,
        // and a ViewGroup adds its children's texts after its own.
        String out = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out += all(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    /** Opens the action bar's "more" menu of the page, as a tap on it does; returns the menu's window. */
    protected static View moreMenu(Activity page) throws Exception {
        // clickMenuItem fires the item as if the action bar had handled the tap. The menu then
        // opens as a dialog, which is found by its "About" entry.
        shadowOf(page).clickMenuItem(R.id.menu_more);
        return dialog("About");
    }

    /** The options menu that the action bar built for the page, to pick items as the user does. */
    protected static Menu optionsMenu(Activity page) {
        return menu(root(page));
    }

    /**
     * Depth-first search for the first ActionMenuView. It returns null when the tree has none, so
     * optionsMenu can return null too.
     */
    private static Menu menu(View v) {
        if (v instanceof ActionMenuView) {
            return ((ActionMenuView) v).getMenu();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu m = menu(((ViewGroup) v).getChildAt(i));
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /** The intent of the activity that the page started last for a result, which must be of the class. */
    protected static ShadowActivity.IntentForResult forResult(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivityForResult removes the entry it returns, so each start can be taken
        // only once, in start order. It returns null when nothing was started.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // When nothing was started, the expected class name is compared with null. This fails with
        // a readable message instead of a NullPointerException.
        assertEquals(type.getName(), started == null ? null : started.intent.getComponent().getClassName());
        return started;
    }
}
