/*
 * Covers a game's news list and article screens. Every test starts with detailWithItsNews. It
 * snapshots Volley's in-flight requests, opens Dragon Legend's detail, and waits until nothing
 * beyond that snapshot is still in flight. That way no late answer meant for home or the detail
 * reaches the news list opened next. The tests then open the list from the detail's more button,
 * open an article and read its WebView data, empty and refill the adapter, and retry after a
 * failed load or refresh.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ReflectAdapter;
import com.dorrevik.ng.bo.NewsInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActNewsDetail;
import com.dorrevik.ng.ui.fragact.FActNewsList;
import com.dorrevik.ng.util.CacheTimeUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** A tall screen, so the whole detail page shows at once. */
@Config(qualifiers = "w360dp-h2000dp")
public class NewsTest extends BrowseCase {

    /**
     * Dragon Legend's page once all that the home and the page asked for has come in. The news list hears every
     * news answer, so none of theirs may come in late. The request queue outlives a test, and what an earlier
     * test left in it is not waited for.
     */
    static FActAppDetail detailWithItsNews() throws Exception {
        // Reads RequestQueue's private mCurrentRequests set by reflection. Volley's queue
        // synchronizes on that set, so every read here locks it too.
        final Set<?> asked = ReflectionHelpers.getField(ApiService.requestManager.getRequestQueue(), "mCurrentRequests");
        final Set<Object> before;
        synchronized (asked) {
            // The copy is taken under the lock. Requests already present from an earlier test are
            // then ignored, since they may never finish.
            before = new HashSet<Object>(asked);
        }
        FActAppDetail detail = DetailTest.detail(home(), "Dragon Legend");
        waitFor("the answers", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (asked) {
                    // Done once every request still in flight was already in the snapshot. An
                    // empty set counts as done.
                    return before.containsAll(asked);
                }
            }
        });
        return detail;
    }

    /** A game's news list opens an article, which shows its text and opens its game. */
    @Test
    public void newsListAndArticle() throws Exception {
        FActAppDetail detail = detailWithItsNews();
        detail.findViewById(R.id.btn_game_detail_strategy_more).performClick();
        FActNewsList list = next(FActNewsList.class);
        View root = root(list);
        waitForText(root, "Taming your first dragon");
        // The list title is the strategy string formatted with the game's name.
        assertTrue(texts(root).contains(list.getString(R.string.strategy_list_title, "Dragon Legend")));
        // The list does not hold all of the game's news: the season item stays out.
        assertFalse(texts(root).contains("Dragon Legend opens a new season"));
        click(root, "Taming your first dragon");
        final FActNewsDetail news = next(FActNewsDetail.class);
        final WebView web = (WebView) news.findViewById(R.id.wv_content);
        // The article reaches the WebView asynchronously, so the shadow's last loadDataWithBaseURL
        // call is polled.
        waitFor("the article", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        String article = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(article.contains("Source: Player guides"));
        assertTrue(article.contains("Feed it twice a day and keep it out of the rain."));
        assertTrue(texts(root(news)).contains("Taming your first dragon"));
        // The operate area starts the game's screen, whose intent carries the id 101 in its "id"
        // extra.
        news.findViewById(R.id.ll_game_detail_operate).performClick();
        assertEquals(101, started().getIntExtra("id", -1));
    }

    /** A refresh that finds no news empties the list, whether the news comes as an array or as a list. */
    @Test
    @SuppressWarnings("unchecked")
    public void newsListEmptiedByAnEmptyRefresh() throws Exception {
        FActAppDetail detail = detailWithItsNews();
        detail.findViewById(R.id.btn_game_detail_strategy_more).performClick();
        View root = root(next(FActNewsList.class));
        // The adapter belongs to the ListView that is the parent of a known row.
        ReflectAdapter<NewsInfo> adapter = (ReflectAdapter<NewsInfo>) adapter((ListView) row(root, "Taming your first dragon").getParent());
        // A copy of the data is kept because the add below replaces the adapter's contents.
        List<NewsInfo> shown = new ArrayList<NewsInfo>(adapter.getData());
        adapter.add(new NewsInfo[0]);
        settle(root);
        assertFalse(texts(root).contains("Taming your first dragon"));
        // append refills the list, so the list-form add below has rows to clear.
        adapter.append(shown);
        waitForText(root, "Taming your first dragon");
        adapter.add(new ArrayList<NewsInfo>());
        settle(root);
        assertFalse(texts(root).contains("Taming your first dragon"));
    }

    /** After a failed first load, Retry loads the news list from its first page. */
    @Test
    public void newsListRetryAfterAFailure() throws Exception {
        FActAppDetail detail = detailWithItsNews();
        // The host is changed only after the detail has loaded, so only the news list's load
        // fails.
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:1");
        detail.findViewById(R.id.btn_game_detail_strategy_more).performClick();
        View root = root(next(FActNewsList.class));
        retryWithTheServerBack(root, "Taming your first dragon");
    }

    /** After a failed refresh, Retry shows the first page in place of the rows, not after them. */
    @Test
    public void newsListRetryAfterAFailedRefresh() throws Exception {
        FActAppDetail detail = detailWithItsNews();
        detail.findViewById(R.id.btn_game_detail_strategy_more).performClick();
        FActNewsList news = next(FActNewsList.class);
        View root = root(news);
        waitForText(root, "Taming your first dragon");
        ListView list = (ListView) news.findViewById(android.R.id.list);
        // An equal count after the failed refresh and retry means the first page replaced the rows
        // instead of being added after them.
        int rows = list.getAdapter().getCount();
        refreshFailsThenRetry(root, list, "Taming your first dragon");
        assertEquals(rows, list.getAdapter().getCount());
    }
}
