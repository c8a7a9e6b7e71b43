/*
 * Opens the search from the home screen's menu item and runs two searches on the same screen. The
 * first keyword must list some games but not others, and tapping a result must start a screen for
 * game id 105. The second keyword matches nothing, so the list must show the no-result text in
 * place of the earlier results.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActSearch;

import org.junit.Test;

public class SearchTest extends BrowseCase {

    /** The search item opens the search; a keyword lists the games it finds, or says none was found. */
    @Test
    public void searchFromTheMenu() throws Exception {
        FActHome home = home();
        root(home).findViewById(R.id.menu_search).performClick();
        FActSearch search = next(FActSearch.class);
        View root = root(search);
        ((EditText) search.findViewById(R.id.et_search_keyword)).setText("strategy");
        search.findViewById(R.id.bt_search).performClick();
        waitForText(root, "Kingdom Builder");
        // A game this keyword does not match must stay out of the list, so the results are
        // filtered rather than the whole catalogue.
        assertFalse(texts(root).contains("Dragon Legend"));
        click(root, "Star Tactics");
        assertEquals(105, started().getIntExtra("id", -1));
        ((EditText) search.findViewById(R.id.et_search_keyword)).setText("chess");
        search.findViewById(R.id.bt_search).performClick();
        waitForText(root, search.getString(R.string.search_no_result));
        // The earlier results must be gone, not merely followed by the no-result line.
        assertFalse(texts(root).contains("Kingdom Builder"));
    }
}
