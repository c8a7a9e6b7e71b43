/*
 * Drives sign-in end to end through the login screen and the home screen's start, checking the
 * shared static fields in ApiDispatcher (oauthTokens, userInfo, tasksByType) and the settings kept
 * by CacheTimeUtil. A test signs a user in with signIn or submit, then nulls ApiDispatcher's
 * in-memory fields so that the next step behaves like a fresh process while the stored settings
 * stay. Register and log in must both finish the screen with RESULT_OK and a token. A refusal must
 * leave oauthTokens null and the screen open. The last test brings the tokens and user data back
 * from the stored login response alone.
 */
package com.dorrevik.ng.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.oauth.OAuthTokens;
import com.dorrevik.ng.oauth.OAuthUtil;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActLogin;
import com.dorrevik.ng.util.CacheTimeUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Sign-in through FActLogin (register, log in, refusals) and FActHome's auto-login on the next start. */
public class SignInTest extends AppCase {

    @Test
    public void registerSignsInStoresTheTokenAndReturnsOk() throws Exception {
        // The register button is pressed here, so a name the server has never seen still ends
        // signed in.
        FActLogin login = submit(FActLogin.createIntent(), "new-user", "secret", R.id.bt_login_register);
        assertTrue(signedIn());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The saved login response must contain the live access token, because the last test shows
        // a later start reading it back.
        assertTrue(CacheTimeUtil.getString("LOGIN_RESPONSE_KEY", "")
                .contains(ApiDispatcher.oauthTokens.access_token));
        // FIRST_LOGIN defaults to true when absent, so false proves that sign-in wrote it.
        assertFalse(CacheTimeUtil.getBoolean("FIRST_LOGIN", true));
    }

    @Test
    public void passwordGoesInThePostBodyNotInTheUrl() throws Exception {
        // Collects every request put on the OAuth queue while the listener is attached; index 0 is
        // the first one queued, the sign-in request.
        final List<Request<?>> sent = new ArrayList<Request<?>>();
        RequestQueue.RequestEventListener listener = new RequestQueue.RequestEventListener() {
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    sent.add(request);
                }
            }
        };
        // The queue is a private field of the OAuthUtil singleton and is read by reflection, so
        // the listener sees exactly the requests that object sends.
        RequestQueue queue = ReflectionHelpers.getField(OAuthUtil.getInstance(DLApp.instance), "mRequestQueue");
        queue.addRequestEventListener(listener);
        submit(FActLogin.createIntent(), "private", "hunter22", R.id.bt_login_register);
        // The listener is removed before the assertions, so later requests on the same queue are
        // not collected.
        queue.removeRequestEventListener(listener);
        assertTrue(signedIn());
        // The URL doubles as the failure message, so a failing run shows where the password
        // appeared.
        assertFalse(sent.get(0).getUrl(), sent.get(0).getUrl().contains("hunter22"));
        // getBody returns the form-encoded bytes, which are decoded as UTF-8 to look for the
        // password field.
        assertTrue(new String(sent.get(0).getBody(), "UTF-8").contains("password=hunter22"));
    }

    @Test
    public void logInWithTheRegisteredPasswordGetsTheSameMember() throws Exception {
        signIn("returning", "pw");
        long mid = ApiDispatcher.oauthTokens.mid;
        // Clearing the in-memory token makes the next submit a real login instead of reusing the
        // current session.
        ApiDispatcher.oauthTokens = null;
        FActLogin login = submit(FActLogin.createIntent(), "returning", "pw", R.id.bt_login);
        assertTrue(signedIn());
        // The same mid shows that the login found the registered account rather than creating a
        // new one.
        assertEquals(mid, ApiDispatcher.oauthTokens.mid);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void wrongPasswordAndEmptyUserNameAreRefused() throws Exception {
        signIn("careful", "right");
        ApiDispatcher.oauthTokens = null;
        FActLogin login = submit(FActLogin.createIntent(), "careful", "wrong", R.id.bt_login);
        // The toast appears only after the server answers, so the check polls until WAIT runs out.
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return "wrong password".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertNull(ApiDispatcher.oauthTokens);
        assertFalse(login.isFinishing());

        // A name made only of spaces must be refused as empty before any request is made, so the
        // toast is checked at once without waiting.
        login = submit(FActLogin.createIntent(), "  ", "right", R.id.bt_login);
        assertEquals(login.getString(R.string.login_tips_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ApiDispatcher.oauthTokens);
        assertFalse(login.isFinishing());
    }

    @Test
    public void nextStartRefreshesTheStoredTokenAndLoadsTheUsersData() throws Exception {
        signIn("auto", "pw");
        // Kept to compare with the tokens that the next start produces.
        OAuthTokens first = ApiDispatcher.oauthTokens;
        // this run ends once the user's data has come in (a refresh makes the old token's requests fail)
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return ApiDispatcher.userInfo != null && !ApiDispatcher.tasksByType.isEmpty();
            }
        }));
        // the next start: the app's memory is empty, its settings are kept
        ApiDispatcher.oauthTokens = null;
        ApiDispatcher.userInfo = null;
        // A null intent is passed, so the home screen must sign in from the stored settings alone.
        start(FActHome.class, null);
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return ApiDispatcher.oauthTokens != null && ApiDispatcher.userInfo != null;
            }
        }));
        // A new access token with the same refresh token and mid means the start refreshed the
        // token instead of signing in again.
        assertNotEquals(first.access_token, ApiDispatcher.oauthTokens.access_token);
        assertEquals(first.refresh_token, ApiDispatcher.oauthTokens.refresh_token);
        assertEquals(first.mid, ApiDispatcher.oauthTokens.mid);
        assertTrue(CacheTimeUtil.getString("LOGIN_RESPONSE_KEY", "")
                .contains(ApiDispatcher.oauthTokens.access_token));
    }
}
