/*
 * Drives the share module end to end. A share is opened from the game detail, the tasks tab or the
 * about page, and a row of the platform list is picked. The test then plays each outside part
 * itself: the platform's app answering through follow(), and the browser in authorise() fetching
 * pages from the test server and feeding redirects to the WebViewClient. Finally it checks the
 * reward tip, the task state or the shares the server recorded. Helpers must run in the order the
 * screens appear, since each follow() takes the next started activity.
 */
package com.dorrevik.ng.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.fragact.FActAbout;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareListener;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.sina.authority.params.AuthResultHandler;
import com.dorrevik.sharesdk.ui.ShareSDKCommonUI;
import com.dorrevik.sharesdk.ui.ShareSDKMainUI;
import com.dorrevik.sharesdk.ui.ShareSDkAuthUI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Sharing a game (game detail) and the client (tasks tab, about page) through the platform list to WeChat, Sina
 * Weibo, Tencent Weibo, RenRen and the system chooser; a successful share completes its task (the reward tip).
 * Each platform is authorised in one test only: the module keeps its tokens in static state.
 */
public class ShareTest extends AppCase {

    /** Robolectric's WebView drops postUrl; this one keeps it for the test's browser. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the test can read the last post after the app's WebView made it; it is
         * cleared before each authorisation that reads it.
         */
        static String url;
        static byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            PostingWebView.url = url;
            PostingWebView.data = data;
        }
    }

    /** A WeChat older than the first version that shares to Moments. */
    @Implements(className = "com.tencent.mm.sdk.openapi.WXAPIFactory$WXApi")
    public static class OldWeChat {
        @Implementation
        protected int getWXAppSupportAPI() {
            return 0x21020000;
        }
    }

    /**
     * Expected share texts, compared with the shares the test server records; game 101 is the one
     * gameDetail opens.
     */
    private static final String GAME_TEXT = "Try Dragon Legend in the Dorrevik game centre (game 101)";
    private static final String CLIENT_TEXT = "Play games with the Dorrevik game centre!";

    /** Signs in and waits for today's tasks, which the share result completes. */
    private static void signInWithTasks(String user) throws Exception {
        signIn(user, "pw");
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // The SHARE_GAME entry is the sign that today's task list has loaded.
                return ApiDispatcher.tasksByType.containsKey(ActionType.SHARE_GAME);
            }
        }));
    }

    /** The next activity the app (or WeChat) started, created as the system would. */
    private static Activity follow() throws Exception {
        Intent next = started();
        // The intent names the activity class, and start creates that activity with the intent, so
        // a chain of screens is walked one follow() at a time.
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Clicks a row of the platform list, checking its title. */
    private static void pick(int row, String title) throws Exception {
        ShareSDKMainUI ui = (ShareSDKMainUI) follow();
        ListView list = (ListView) ui.findViewById(com.dorrevik.sharesdk.R.id.dorrevik_sharesdk_contanier);
        // getView builds the row as the list would, so the title checked is the one shown at that
        // position.
        View item = list.getAdapter().getView(row, null, list);
        assertEquals(title, ((TextView) item.findViewById(com.dorrevik.sharesdk.R.id.dorrevik_sharesdk_item))
                .getText().toString());
        // The row index also serves as the id passed to the click listener.
        list.performItemClick(item, row, row);
        // The platform list finishes itself once a platform is picked.
        assertTrue(ui.isFinishing());
    }

    /**
     * With follow false it returns the redirect target from Location without reading the body.
     * With follow true it returns the whole body as one string: the \A delimiter matches only at
     * the start of input, so next() takes everything. A non-null post is sent form-encoded first.
     */
    private static String get(URL url, boolean follow, byte[] post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(follow);
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(post);
            out.close();
        }
        if (!follow) {
            return c.getHeaderField("Location");
        }
        InputStream in = c.getInputStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * The browser's part in ShareSDkAuthUI: loads the authorise page the app asked for; the page that then finishes
     * is its redirect, carrying the code. Returns the page's WebView.
     */
    private static WebView authorise() throws Exception {
        ShareSDkAuthUI auth = (ShareSDkAuthUI) follow();
        WebView page = (WebView) auth.findViewById(com.dorrevik.sharesdk.R.id.dorrevik_sharesdk_authority_page);
        // The authorise page answers with a redirect whose Location must carry the code.
        String redirect = get(new URL(shadowOf(page).getLastLoadedUrl()), false, null);
        assertTrue(redirect, redirect.contains("code="));
        // Hands the redirect to the app's WebViewClient as the browser would before loading it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        assertNull(shadowOf(page).getJavascriptInterface("rethandler"));   // the redirect page is not the platform's
        shadowOf(page).getWebViewClient().onPageFinished(page, redirect);
        return page;
    }

    /** Sends the edit page as it stands (the platform picked on the list is selected). */
    private static void send() throws Exception {
        ShareSDKCommonUI edit = (ShareSDKCommonUI) follow();
        edit.findViewById(com.dorrevik.sharesdk.R.id.dorrevik_sharesdk_commit_share).performClick();
    }

    /** Waits for the reward tip that the completed share task shows over the sharing screen. */
    private static void rewardTip(final Activity shown) throws Exception {
        // The tip is a window added over the activity, not a view in its layout, so the window
        // manager's views are searched.
        final ShadowWindowManagerImpl windows = Shadow.extract(shown.getWindowManager());
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                for (View v : windows.getViews()) {
                    if (texts(v).contains("Shared! Reward: 5")) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }

    private static FActAppDetail gameDetail() throws Exception {
        FActAppDetail detail = start(FActAppDetail.class, FActAppDetail.getIntent(101));
        waitForText(detail.getWindow().getDecorView(), "Dragon Legend");
        detail.findViewById(R.id.ibtn_detail_share).performClick();
        return detail;
    }

    /** The app is running when the user signs in on the tasks tab (a start after a sign-in refreshes the token). */
    private static Activity tasksTab(String user) throws Exception {
        FActHome home = start(FActHome.class, null);
        signInWithTasks(user);
        home.findViewById(R.id.home_rb_4).performClick();
        // Lets the tab's content load before its task item is tapped.
        idle();
        home.findViewById(R.id.task_2).performClick();
        return home;
    }

    private static Activity aboutPage() {
        FActAbout about = start(FActAbout.class, new Intent(RuntimeEnvironment.getApplication(), FActAbout.class));
        // Runs the about page's share menu item directly through the shadow.
        shadowOf(about).clickMenuItem(R.id.menu_about_share);
        return about;
    }

    @Test
    public void gameToWeChatFriendsCompletesTheShareGameTask() throws Exception {
        signInWithTasks("wechat-friend");
        FActAppDetail detail = gameDetail();
        pick(3, "WeChat");
        follow();   // the app's request to WeChat
        follow();   // WeChat's answer to the app's WXEntryActivity
        rewardTip(detail);
        assertTrue(ApiDispatcher.tasksByType.get(ActionType.SHARE_GAME).isCompletion);
    }

    @Test
    public void aPictureFileThatIsNoImageGoesToWeChatWithoutItsThumbnail() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // decodes as a phone does: no picture, no bitmap
        Activity about = start(FActAbout.class, new Intent(RuntimeEnvironment.getApplication(), FActAbout.class));
        File picture = new File(about.getCacheDir(), "picture.png");
        assertTrue(picture.createNewFile());   // a picture whose download never came in
        PlatformParams params = new PlatformParams();
        params.setShareContent(CLIENT_TEXT);
        params.setShareimagePath(picture.getAbsolutePath());
        params.setShareWxLinkUrl("http://www.example/");
        // Array so the anonymous listener can write the result back.
        final boolean[] shared = {false};
        // The module is initialised with the about activity, and given a listener, before share()
        // is called directly.
        ShareSDk.initial(about);
        ShareSDk.setShareCompleted(new ShareListener() {
            public void onShareCompletedListerner(boolean success) {
                shared[0] = success;
            }
        });
        ShareSDk.share(params);
        pick(3, "WeChat");
        follow();
        follow();
        // The share must report success even though the picture file is empty.
        assertTrue(shared[0]);
    }

    @Test
    public void clientFromTheTasksTabToWeChatMomentsCompletesTheShareClientTask() throws Exception {
        Activity home = tasksTab("wechat-moments");
        pick(4, "WeChat Moments");
        follow();
        follow();
        rewardTip(home);
    }

    @Test
    @Config(shadows = OldWeChat.class, instrumentedPackages = "com.tencent.mm.sdk")
    public void momentsOnAWeChatWithoutMomentsSendsNothing() throws Exception {
        aboutPage();
        pick(4, "WeChat Moments");
        // The activity the list started finishes at once, and nothing further is started.
        assertTrue(follow().isFinishing());
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void clientFromTheAboutPageToMoreOpensTheSystemChooser() throws Exception {
        aboutPage();
        pick(5, "More");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CLIENT_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM must point at a file that exists on disk.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void gameToSinaWeiboAfterAuthorisingSharesTextAndIcon() throws Exception {
        signInWithTasks("sina");
        FActAppDetail detail = gameDetail();
        pick(0, "Sina Weibo");
        // Cleared so the token fetch below uses only a post made during this authorisation.
        PostingWebView.url = null;
        WebView page = authorise();
        // the app posts the code to the token page, which shows the token; its script hands the page to the app
        String token = get(new URL(PostingWebView.url), true, PostingWebView.data);
        // Finishing the token page must make the client load a script that passes the page body to
        // the rethandler interface.
        shadowOf(page).getWebViewClient().onPageFinished(page, PostingWebView.url);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("rethandler.parserWebViewRetJSON(document.body"));
        ((AuthResultHandler) shadowOf(page).getJavascriptInterface("rethandler")).parserWebViewRetJSON(token);

        ShareSDKCommonUI edit = (ShareSDKCommonUI) follow();
        LinearLayout platforms = (LinearLayout) edit.findViewById(com.dorrevik.sharesdk.R.id.dorrevik_sharesdk_container);
        View commit = edit.findViewById(com.dorrevik.sharesdk.R.id.dorrevik_sharesdk_commit_share);
        platforms.getChildAt(0).performClick();   // unpicks Sina: nothing to send to
        commit.performClick();
        idle();
        assertEquals("Pick at least one platform", ShadowToast.getTextOfLatestToast());
        platforms.getChildAt(0).performClick();   // picked again, already authorised
        commit.performClick();
        rewardTip(detail);
        // The server records one entry per platform, with the attached image marked.
        assertEquals("[sina: " + GAME_TEXT + " [image]]", server.shares.getShares().toString());
    }

    @Test
    public void aPlatformRefusingSharesAnswersEachOne() throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("access_token", "revoked");
        form.put("status", GAME_TEXT);
        // Posted three times; each must end in HttpResponseException rather than hang.
        for (int i = 0; i < 3; i++) {
            try {
                HttpWrapper.getInstance(DLApp.instance).post(
                        "http://127.0.0.1:" + server.getPort() + "/2/statuses/update.json", form, String.class);
                fail("shared with a revoked token");
            } catch (HttpResponseException refused) {
                // the platform's answer, not a wait for a free connection
            }
        }
    }

    @Test
    public void clientFromTheAboutPageToTencentWeiboAfterAuthorisingSharesTextAndImage() throws Exception {
        signInWithTasks("tencent");
        Activity about = aboutPage();
        pick(1, "Tencent Weibo");
        authorise();
        send();
        rewardTip(about);
        // The client text and its image reached the server once.
        assertEquals("[tencent: " + CLIENT_TEXT + " [image]]", server.shares.getShares().toString());
    }

    @Test
    public void clientFromTheTasksTabToRenRenAfterAuthorisingSharesTextAndImage() throws Exception {
        Activity home = tasksTab("renren");
        pick(2, "RenRen");
        authorise();
        send();
        rewardTip(home);
        // The client text and its image reached the server once.
        assertEquals("[renren: " + CLIENT_TEXT + " [image]]", server.shares.getShares().toString());
    }
}
