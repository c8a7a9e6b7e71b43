package com.dorrevik.ng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.ui.fragact.FActLogin;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Base of the job tests: each test gets its own stand-in server on a free loopback port, with the app's API and
 * sign-in hosts pointed at it, and helpers to run the main looper and read what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        String host = "http://127.0.0.1:" + server.getPort();
        CacheTimeUtil.putString("SETTINGS_API_HOST", host);
        CacheTimeUtil.putString("SETTINGS_AUTH_HOST", host);
        // Static state outlives a test in Robolectric's sandbox: each test starts signed out.
        ApiDispatcher.oauthTokens = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and so the app's callbacks) until the condition holds or the time is up. */
    protected static boolean idleUntil(long millis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs the main looper until the text shows under the view, or fails after ten seconds. */
    protected static void waitForText(final View root, final String text) throws Exception {
        if (!idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(root).contains(text);
            }
        })) {
            throw new AssertionError("\"" + text + "\" never showed; the screen shows:\n" + texts(root));
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Registers a new user and signs in through the app's own sign-in page. */
    protected static void signIn(String user, String password) throws Exception {
        FActLogin login = start(FActLogin.class, FActLogin.createIntent());
        ((EditText) login.findViewById(R.id.et_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.bt_login_register).performClick();
        if (!idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return ApiDispatcher.oauthTokens != null;
            }
        })) {
            throw new AssertionError("sign-in failed");
        }
    }

    /** The texts of the TextViews that show on screen under the view, one a line. */
    protected static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
