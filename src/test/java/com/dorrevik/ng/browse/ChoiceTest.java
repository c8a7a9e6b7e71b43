/*
 * Tests the home page's choice tab: the ads banner and its automatic sliding, the news ticker (how
 * it takes new answers, stops and opens news), paging and refreshing the game list, and the
 * open-test and open-server entries. Most tests start from home(), move time on with tick to fire
 * the ten-second timers, and then check what the views show or which intent was started. Some pass
 * a hand-built ApiResponse from news() to FrgChoiceItem.update, so the ticker is tested without
 * the server.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.NewsInfo;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActNewsDetail;
import com.dorrevik.ng.ui.fragact.FActOpen;
import com.dorrevik.ng.ui.fragment.FrgChoiceItem;
import com.dorrevik.ng.ui.widget.DLSlidingPlayView;
import com.dorrevik.ng.util.CacheTimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class ChoiceTest extends BrowseCase {

    /** The ads banner shows the ads' titles and images; a tap opens its game. */
    @Test
    public void banner() throws Exception {
        FActHome home = home();
        final ViewGroup pager = (ViewGroup) home.findViewById(R.id.vp_banner);
        // Images load asynchronously, so the tap below means something only once the first page
        // has a bitmap.
        waitFor("banner images", new Callable<Boolean>() {
            public Boolean call() {
                ImageView first = (ImageView) pager.getChildAt(0);
                return first != null && first.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) first.getDrawable()).getBitmap() != null;
            }
        });
        assertEquals("Epic adventures", ((TextView) home.findViewById(R.id.tv_name)).getText().toString());
        // There is one dot label per ad, so the banner holds two ads.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.ll_dot_label)).getChildCount());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot and time make a tap, not a swipe, for the pager.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50, 0));
        started(FActAppDetail.class);
    }

    /** The banner scrolled out of the game list and back in slides on every ten seconds. */
    @Test
    public void bannerSlidesOnAfterScrollingBack() throws Exception {
        // Makes the game list long enough for the banner at its top to scroll out of view.
        server.addGames(102, 20);
        FActHome home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_banner);
        View banner = home.findViewById(R.id.bvp_banner);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        settle(root(home));
        // The banner is detached here; the check below shows that sliding goes on once it is
        // attached again.
        assertFalse(banner.isAttachedToWindow());
        list.setSelection(0);
        settle(root(home));
        // Read after the banner is back in view, so a page change after ten seconds can only come
        // from sliding that started again.
        int page = pager.getCurrentItem();
        tick(10000);
        assertNotEquals(page, pager.getCurrentItem());
    }

    /** Another carousel that comes and goes leaves the home banner sliding. */
    @Test
    public void bannerSlidesOnWhenAnotherCarouselGoes() throws Exception {
        FActHome home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_banner);
        // A second DLSlidingPlayView is attached to the same screen and then detached; its going
        // must not stop the home banner.
        DLSlidingPlayView other = new DLSlidingPlayView(home);
        ((ViewGroup) root(home)).addView(other);
        idle();
        ((ViewGroup) root(home)).removeView(other);
        int page = pager.getCurrentItem();
        tick(10000);
        assertNotEquals(page, pager.getCurrentItem());
    }

    /** The news ticker moves on every ten seconds and opens the news it shows. */
    @Test
    public void newsTicker() throws Exception {
        FActHome home = home();
        TextView title = (TextView) home.findViewById(R.id.tv_dyn_title);
        String first = title.getText().toString();
        tick(10000);
        String second = title.getText().toString();
        // The text changes after ten seconds, so the ticker holds at least two news items.
        assertNotEquals(first, second);
        click(root(home), second);
        Intent news = started(FActNewsDetail.class);
        // The news page gets the title the ticker showed when tapped, which is the second item,
        // not the first.
        assertEquals(second, news.getStringExtra("extra_title"));
    }

    /** A news answer as the dispatcher hands it to the home page. */
    static ApiDispatcher.ApiResponse news(NewsInfo... items) {
        // Only requestType and data are set, the two fields the ticker's update path reads here.
        ApiDispatcher.ApiResponse answer = new ApiDispatcher.ApiResponse();
        answer.requestType = ApiType.API_GETNEWS;
        answer.data = items;
        return answer;
    }

    /** The next news answer (a pull-down brings one) puts its news in the ticker. */
    @Test
    public void newsTickerTakesTheNextAnswer() throws Exception {
        FActHome home = home();
        final TextView title = (TextView) home.findViewById(R.id.tv_dyn_title);
        waitFor("the news", new Callable<Boolean>() {
            public Boolean call() {
                return title.getText().length() > 0;
            }
        });
        NewsInfo fresh = new NewsInfo();
        fresh.title = "Street Racer night cup tonight";
        fresh.content = "Races start at eight.";
        // update is called directly with a null Observable, just as a new answer would be
        // delivered.
        fragment(home.getSupportFragmentManager(), FrgChoiceItem.class).update(null, news(fresh));
        idle();
        assertEquals("Street Racer night cup tonight", title.getText().toString());
    }

    /** An answer without news leaves the ticker be; the news of a later answer show. */
    @Test
    public void newsTickerWithoutNews() throws Exception {
        // An unreachable host makes the first load fail, so Retry shows.
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:1");
        FActHome home = home(R.id.home_rb_1);
        waitForText(root(home), "Retry");
        // An empty news answer comes while the ticker is still empty; it must not keep the later
        // news from showing.
        fragment(home.getSupportFragmentManager(), FrgChoiceItem.class).update(null, news());
        // Points the host back at the test server's port before Retry is tapped.
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:" + server.getPort());
        click(root(home), "Retry");
        final TextView title = (TextView) home.findViewById(R.id.tv_dyn_title);
        waitFor("the news", new Callable<Boolean>() {
            public Boolean call() {
                return title.getText().length() > 0;
            }
        });
    }

    /** The ticker stops with the home page. */
    @Test
    public void newsTickerStopsWithThePage() throws Exception {
        // Built directly instead of through home(), so the test holds the controller and can drive
        // the page's lifecycle.
        ActivityController<FActHome> page = Robolectric.buildActivity(FActHome.class, DLApp.instance
                .getPackageManager().getLaunchIntentForPackage(DLApp.instance.getPackageName())).setup();
        final TextView title = (TextView) page.get().findViewById(R.id.tv_dyn_title);
        waitFor("the news", new Callable<Boolean>() {
            public Boolean call() {
                return title.getText().length() > 0;
            }
        });
        // The text is read after destroy, so the comparison covers only the ticks that follow it.
        page.pause().stop().destroy();
        String shown = title.getText().toString();
        tick(10000);
        assertEquals(shown, title.getText().toString());
    }

    /** The game list loads more pages from its footer and starts again from page one when pulled down. */
    @Test
    public void gameListPagesAndRefreshes() throws Exception {
        server.addGames(102, 20);
        FActHome home = home();
        final ListView list = (ListView) home.findViewById(android.R.id.list);
        // The adapter count minus the header and footer rows gives the games on page one: 20.
        assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        loadMore(list);
        // This game appears only once page two has loaded.
        waitForText(list, "Kingdom Builder 1025");
        pullDown(list);
        waitFor("the refresh", new Callable<Boolean>() {
            public Boolean call() {
                // A pull-down goes back to page one, so the count drops back to a single page of
                // 20.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 20;
            }
        });
    }

    /** The open-test and open-server entries open the calendar of each. */
    @Test
    public void openEntries() throws Exception {
        FActHome home = home();
        click(root(home), home.getString(R.string.choice_label_open_test));
        Intent test = started(FActOpen.class);
        // The default is true, so a missing extra fails the check; the open-test entry must send
        // false itself.
        assertFalse(test.getBooleanExtra("openServer", true));
        click(root(home), home.getString(R.string.choice_label_open_server));
        // The default is false, so only an explicit true from the open-server entry passes.
        assertTrue(started().getBooleanExtra("openServer", false));
    }
}
