/*
 * Tests the tasks tab: logging in from the tab, the daily sign-in and its help page, the
 * phone-bind task, the reward apps and coin games with their "More" pages, and the recharge page.
 * rewardsTab and moreRewards bring the tab to a state where the reward apps have loaded, and
 * several tests build on that. Some tests pass JSON straight to ApiService.apiManager.onResponse
 * with an API type's request code, to check how the tab handles a particular answer. Balances and
 * rewards are read from the tab's texts and reward popups, and pages are taken from the activities
 * home started.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppListAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResTaskApp;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.fragact.FActHelp;
import com.dorrevik.ng.ui.fragact.FActHelpSignin;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActLogin;
import com.dorrevik.ng.ui.fragact.FActMoreReward;
import com.dorrevik.ng.ui.fragact.FActMoreUse;
import com.dorrevik.ng.ui.fragact.FActWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

public class TasksTest extends AccountCase {

    /** Tasks tab: log in from it, sign in for the day (and its help), bind a phone; balance, tasks and toasts follow. */
    @Test
    public void signInAndBindPhone() throws Exception {
        // The user exists on the server before the tab's log-in button is used.
        register("tasker", "secret");
        FActHome home = home(R.id.home_rb_4);
        View root = root(home);
        root.findViewById(R.id.task_person_login).performClick();
        ShadowActivity.IntentForResult login = forResult(home, FActLogin.class);
        logIn(login.intent, "tasker", "secret");
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitForText(root, "Hello, tasker");
        // The new user starts at 10 coins.
        waitForText(root, "Coins: 10");

        root.findViewById(R.id.bt_task_signin).performClick();
        // Signing in for the day adds 5 coins, so the balance becomes 15.
        waitForPopup("Signed in! +5 coins");
        // Tapping the reward popup dismisses it before the balance is checked.
        popup().performClick();
        waitForText(root, "Coins: 15");
        waitForText(root, "1 days in a row");
        root.findViewById(R.id.tv_signin_days).performClick();
        FActHelpSignin help = next(FActHelpSignin.class);
        assertTrue(texts(root(help)).contains("Daily sign-in: 5 coins"));
        // The menu_search item opens the help page on this tab.
        optionsMenu(home).performIdentifierAction(R.id.menu_search, 0);
        next(FActHelp.class);

        // Task 1 is the phone-bind task worth 20 coins. Once the phone is bound, its row is
        // hidden.
        assertEquals("+20 coins", ((TextView) root.findViewById(R.id.ct_task_1)).getText().toString());
        root.findViewById(R.id.task_1).performClick();
        bindPhone(home, "5550142");
        waitForPopup("Phone bound! Reward: 20");
        assertEquals(View.GONE, root.findViewById(R.id.task_1).getVisibility());
    }

    /** Reward apps and coin games: four of each on the tab, all behind "More"; their buttons download. */
    @Test
    public void rewardAndCoinGames() throws Exception {
        FActHome home = rewardsTab("rewarded");
        View root = root(home);
        // button1 in the first reward group starts that app's download.
        root.findViewById(R.id.task_group_1).findViewById(android.R.id.button1).performClick();
        assertNotNull(downloadRow("Street Racer").get("url"));
        // the first download of the day completes today's download task
        waitForPopup("Task done! Reward: 5");
        waitForText(root, "Coins: 15");
        waitFor(root.findViewById(R.id.ct_task_4_1), "Done"); // the balance and the task list come in either order

        root.findViewById(R.id.tv_reward_more).performClick();
        // The More page is started from the intent home queued for a result.
        FActMoreReward more = start(FActMoreReward.class, forResult(home, FActMoreReward.class).intent);
        View list = more.findViewById(android.R.id.list);
        waitForText(list, "Bubble Pop");
        row(list, "Kingdom Builder").findViewById(R.id.bt_download).performClick();
        assertNotNull(downloadRow("Kingdom Builder").get("url"));

        View coinGames = root.findViewById(R.id.task_useable_group);
        // Brings the coin games group on screen before its texts are read.
        coinGames.requestRectangleOnScreen(new Rect(0, 0, 1, coinGames.getHeight()), true);
        waitForText(coinGames, "Fruit Farm");
        root.findViewById(R.id.tv_use_more).performClick();
        FActMoreUse use = start(FActMoreUse.class, forResult(home, FActMoreUse.class).intent);
        waitForText(use.findViewById(android.R.id.list), "Street Racer");
    }

    /** The tasks tab of the signed-in user, once it shows the reward apps. */
    static FActHome rewardsTab(String user) throws Exception {
        FActHome home = home(R.id.home_rb_4);
        signIn(user, "secret");
        waitForText(root(home).findViewById(R.id.task_reward_group), "Street Racer");
        return home;
    }

    /** The list of the "More" reward apps page of a signed-in user, once it shows the apps. */
    static ListView moreRewards() throws Exception {
        FActHome home = rewardsTab("rewarded");
        root(home).findViewById(R.id.tv_reward_more).performClick();
        FActMoreReward more = start(FActMoreReward.class, forResult(home, FActMoreReward.class).intent);
        ListView list = (ListView) more.findViewById(android.R.id.list);
        waitForText(list, "Bubble Pop");
        return list;
    }

    /** More reward apps appended as an array drop the rows without an app. */
    @Test
    public void moreRewardsAppended() throws Exception {
        // append drops entries without an app. Of the two given, only the copy of the first row is
        // added, so the count grows by 1.
        AppListAdapter adapter = (AppListAdapter) adapter(moreRewards());
        int count = adapter.getCount();
        adapter.append(new ResTaskApp.TaskAppInfo[] {new ResTaskApp.TaskAppInfo(), adapter.getData().get(0)});
        assertEquals(count + 1, adapter.getCount());
    }

    /** The row view that a reward without an app hid shows the next app again, with its download button. */
    @Test
    public void moreRewardsButtonAfterARowWithoutAnApp() throws Exception {
        ListView list = moreRewards();
        AppListAdapter adapter = (AppListAdapter) adapter(list);
        ResTaskApp.TaskAppInfo app = adapter.getData().get(0);
        // An entry without an app is shown first, then the real app alone. settle runs after each
        // so the list reuses the row view that the empty entry had hidden.
        adapter.add(new ResTaskApp.TaskAppInfo[] {new ResTaskApp.TaskAppInfo(), app});
        settle(list.getRootView());
        adapter.add(new ResTaskApp.TaskAppInfo[] {app});
        settle(list.getRootView());
        // The app's name shows as a line of its own, so the reused row shows the app again.
        assertTrue(texts(list).contains(app.channel.name + "\n"));
        // The first row after the headers must show its download button.
        assertTrue(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.bt_download).isShown());
    }

    /** A reward app whose game has no package gets no slot. */
    @Test
    public void rewardAppWithoutPackage() throws Exception {
        FActHome home = rewardsTab("unpacked");
        View root = root(home);
        // The answer holds one reward whose channel has no pkgs, so the first reward group stays
        // hidden.
        ApiService.apiManager.onResponse(ApiType.API_REWARD.getRequestCode(), "{\"data\":[{\"id\":799,\"type\":7,"
                + "\"money\":5,\"desc\":\"Install the game\",\"channel\":{\"id\":107,\"name\":\"Moon Base\"}}]}");
        assertEquals(View.GONE, root.findViewById(R.id.task_group_1).getVisibility());
    }

    /** Coin games loaded again (a pull-down or a log-in drops the list first) replace the ones shown. */
    @Test
    public void coinGamesLoadedAgain() throws Exception {
        FActHome home = home(R.id.home_rb_4);
        final View coinGames = root(home).findViewById(R.id.task_useable_group);
        signIn("recoined", "secret");
        waitFor("the coin games", new Callable<Boolean>() {
            public Boolean call() {
                return all(coinGames).contains("Dragon Legend");
            }
        });
        // Clears the stored list as a pull-down or a log-in does before loading again, so the
        // answer below replaces what is shown.
        ApiDispatcher.useMoneyGames = null;
        ApiService.apiManager.onResponse(ApiType.API_GETUSEMONEYGAMELIST.getRequestCode(), "{\"data\":[{\"id\":108,"
                + "\"name\":\"Moon Base\",\"pkgs\":[{\"url\":\"http://127.0.0.1:1/dl/moonbase.apk\","
                + "\"packageName\":\"com.example.moonbase\",\"versionCode\":\"1\"}]}]}");
        // The first coin-game slot, task_group_5, now shows the newly loaded game.
        assertEquals("Moon Base", ((TextView) root(home).findViewById(R.id.task_group_5)
                .findViewById(android.R.id.title)).getText().toString());
    }

    /** Recharge opens the billing page of the signed-in user in the web view; it takes no payment. */
    @Test
    public void rechargeOpensBillingPage() throws Exception {
        FActHome home = home(R.id.home_rb_4);
        View root = root(home);
        signIn("payer", "secret");
        waitForText(root, "Recharge");
        root.findViewById(R.id.bt_task_recharge).performClick();
        ShadowActivity.IntentForResult recharge = forResult(home, FActWebView.class);
        FActWebView web = start(FActWebView.class, recharge.intent);
        // The page's first child under the content frame is the web view, and Robolectric's shadow
        // records the last URL it loaded.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL must point at the test server's recharge page followed by a query.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/open/payment/go_recharge.html?"));
        // Fetching the same path and query from the server returns a page that names the signed-in
        // user and states that nothing was paid.
        String html = call(url.substring(url.indexOf("/open/")));
        assertTrue(html, html.contains("Signed in as payer") && html.contains("nothing was paid"));
    }
}
