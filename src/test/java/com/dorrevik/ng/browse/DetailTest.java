/*
 * Tests a game's detail page as reached from the home list: its info, gift packs, news and guides,
 * opening at its top, the screenshot viewer, favourites, and the states of the download button.
 * detail() opens a game and waits for its version line, so each test starts with the page filled.
 * Tests then wait on views or the database while answers come in, and some call
 * FrgGameDetail.update directly with hand-built answers. The class runs on a 2000 dp tall screen
 * so every part is laid out, except where a test sets its own size.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActGiftAccountDetails;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActNewsDetail;
import com.dorrevik.ng.ui.fragact.FActThumbnailDetail;
import com.dorrevik.ng.ui.fragment.FrgGameDetail;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** A tall screen, so the whole detail page shows at once. */
@Config(qualifiers = "w360dp-h2000dp")
public class DetailTest extends BrowseCase {

    /** The current page's image once it shows. */
    static View shown(ViewGroup pager) {
        // A page counts as shown only when its left edge matches the pager's scroll, which makes
        // it the current page, and its bitmap has loaded.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView v = (ImageView) pager.getChildAt(i);
            if (v.getLeft() == pager.getScrollX() && v.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) v.getDrawable()).getBitmap() != null) {
                return v;
            }
        }
        return null;
    }

    static FActAppDetail detail(FActHome home, String game) throws Exception {
        click(root(home), game);
        FActAppDetail detail = next(FActAppDetail.class);
        // This line comes from the game's own detail answer, so the page is filled before the
        // method returns.
        waitForText(root(detail), "Version: 1.2.0");
        return detail;
    }

    /** A game's detail shows its info, gift packs and news, each opening its own page. */
    @Test
    public void infoGiftsAndNews() throws Exception {
        FActAppDetail detail = detail(home(), "Dragon Legend");
        View root = root(detail);
        // the gifts, the news and the guides arrive as separate answers
        for (String text : new String[] {"Dragon Legend starter pack", "8.6", "Role-playing | 3K | Live",
                "Support 9:00-21:00", "Dragon Legend opens a new season", "Taming your first dragon",
                "Dragon Legend for new players", "An open-world role-playing game"}) {
            // The texts are waited for one by one, which covers whichever answer comes last.
            waitForText(root, text);
        }
        click(root, "Dragon Legend season pack");
        started(FActGiftAccountDetails.class);
        click(root, "Taming your first dragon");
        // The guide opens a news page with id 2 in extra_news_id; -1 stands for an absent extra.
        assertEquals(2, started().getIntExtra("extra_news_id", -1));
        Thread.sleep(600); // taps closer than half a second are dropped as one
        click(root, "Dragon Legend for new players");
        started(FActNewsDetail.class);
    }

    /** On a 360 x 640 dp phone, tapped as a finger does (touch mode), the page opens at its top with the name in view. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void opensAtItsTop() throws Exception {
        // Set before the tap, so the detail page is created in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        click(root(home()), "Dragon Legend");
        FActAppDetail detail = next(FActAppDetail.class);
        final TextView other = (TextView) detail.findViewById(R.id.tv_game_detail_other);
        // The other-info text is filled late; waiting for it lets the layout grow before the
        // check.
        waitFor("the more information", new Callable<Boolean>() {
            public Boolean call() {
                return other.getText().length() > 0;
            }
        });
        settle(root(detail));
        // getGlobalVisibleRect returns true only if part of the name is on screen, which shows the
        // page did not open scrolled away from its top.
        assertTrue(detail.findViewById(R.id.tv_game_detail_name).getGlobalVisibleRect(new Rect()));
    }

    /** A screenshot opens the full-size screenshots at the one tapped; a tap on it closes them. */
    @Test
    public void screenshots() throws Exception {
        FActAppDetail detail = detail(home(), "Dragon Legend");
        ((ViewGroup) detail.findViewById(R.id.ll_game_detail_thumbnail)).getChildAt(1).performClick();
        final FActThumbnailDetail shots = next(FActThumbnailDetail.class);
        final ViewPager pager = (ViewPager) shots.findViewById(R.id.thumbnail_pager);
        // The second thumbnail, index 1, opens the pager at item 1 of the three screenshots.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        waitFor("the second screenshot", new Callable<Boolean>() {
            public Boolean call() {
                return shown(pager) != null;
            }
        });
        shown(pager).performClick();
        // A tap on the full-size image finishes the viewer activity.
        assertTrue(shots.isFinishing());
    }

    /** A screenshot set anew while the one before is still being turned upright keeps the new one. */
    @Test
    public void screenshotSetAnewWhileTurning() throws Exception {
        FActAppDetail detail = detail(home(), "Dragon Legend");
        ((ViewGroup) detail.findViewById(R.id.ll_game_detail_thumbnail)).getChildAt(0).performClick();
        final ViewPager pager = (ViewPager) next(FActThumbnailDetail.class).findViewById(R.id.thumbnail_pager);
        waitFor("the first screenshot", new Callable<Boolean>() {
            public Boolean call() {
                return shown(pager) != null;
            }
        });
        ImageView shot = (ImageView) shown(pager);
        // Background tasks now queue on a paused executor, so no turning work runs until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Bitmap tall = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
        // A wide 8x4 bitmap is set first, then the tall 4x8 one, both before any background work
        // has run.
        shot.setImageBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        shot.setImageBitmap(tall);
        // The queued work runs only now; the result for the earlier bitmap must not replace the
        // tall one that was set after it.
        background.runAll();
        idle();
        // assertSame requires the very bitmap that was set last, not a copy of either one.
        assertSame(tall, ((BitmapDrawable) shot.getDrawable()).getBitmap());
    }

    /** Favourite asks a signed-out user to log in; signed in, it adds the game and takes it off again. */
    @Test
    public void favourite() throws Exception {
        FActHome home = home();
        final FActAppDetail detail = detail(home, "Dragon Legend");
        CheckBox fav = (CheckBox) detail.findViewById(R.id.cb_detail_fav);
        fav.performClick();
        // Signed out, the tap leaves the box unchecked and shows the tips_no_login dialog instead.
        assertFalse(fav.isChecked());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertNotNull(find(tip.getWindow().getDecorView(), detail.getString(R.string.tips_no_login)));
        // The dialog is dismissed before signing in, so it doesn't stay over the next steps.
        tip.dismiss();
        signIn("fan", "secret1");
        fav.performClick();
        waitFor("added", new Callable<Boolean>() {
            public Boolean call() {
                // 101 is Dragon Legend's id; the change is confirmed in the local database, not by
                // the box.
                return DorrevikDatabase.getInstance(detail).isFavorite(101);
            }
        });
        assertEquals(detail.getString(R.string.tips_addfav_success), ShadowToast.getTextOfLatestToast());
        fav.performClick();
        waitFor("removed", new Callable<Boolean>() {
            public Boolean call() {
                return !DorrevikDatabase.getInstance(detail).isFavorite(101);
            }
        });
        assertEquals(detail.getString(R.string.tips_delfav_success), ShadowToast.getTextOfLatestToast());
    }

    /** The download button follows the download it starts. */
    @Test
    public void downloadButtonFollowsTheDownload() throws Exception {
        FActAppDetail detail = detail(home(), "Dragon Legend");
        final TextView label = (TextView) detail.findViewById(R.id.tv_game_detail_operate_label);
        // Before any tap, the label offers the download.
        assertEquals(detail.getString(R.string.game_detail_download), label.getText().toString());
        detail.findViewById(R.id.ll_game_detail_operate).performClick();
        // while it loads, the button offers to pause it
        final String pause = detail.getString(R.string.game_detail_pause);
        waitFor("the download", new Callable<Boolean>() {
            public Boolean call() {
                return label.getText().toString().equals(pause);
            }
        });
    }

    /**
     * A game answered without a package and then with one gets its download button back; a package without a file
     * size shows its size unknown.
     */
    @Test
    public void downloadButtonAfterNoPackage() throws Exception {
        FActAppDetail detail = detail(home(), "Dragon Legend");
        FrgGameDetail page = fragment(detail.getSupportFragmentManager(), FrgGameDetail.class);
        TextView label = (TextView) detail.findViewById(R.id.tv_game_detail_operate_label);
        // A detail answer built by hand and passed to the fragment's update, in the form the
        // dispatcher delivers.
        ApiDispatcher.ApiResponse answer = new ApiDispatcher.ApiResponse();
        answer.requestType = ApiType.API_DETAIL;
        // Without a pkgs field the game has no package, so the button reads tips_no_package.
        AppInfo game = new Gson().fromJson("{\"id\":101,\"name\":\"Dragon Legend\",\"description\":\"\","
                + "\"operationStatus\":\"ON_OPERATING\",\"csInfo\":\"\"}", AppInfo.class);
        answer.data = game;
        page.update(null, answer);
        assertEquals(detail.getString(R.string.tips_no_package), label.getText().toString());
        // The same AppInfo gets a package and is updated again, which brings the download label
        // back.
        game.pkgs = new Gson().fromJson("[{\"url\":\"http://127.0.0.1:1/dl/dl.apk\",\"fileSize\":\"1024\","
                + "\"packageName\":\"com.example.dragonlegend\",\"versionCode\":\"12\"}]", PkgInfo[].class);
        page.update(null, answer);
        assertEquals(detail.getString(R.string.game_detail_download), label.getText().toString());
        // a package without a file size shows its size unknown
        game.pkgs[0].fileSize = "";
        page.update(null, answer);
        // With fileSize empty, the size line contains label_unknown.
        assertTrue(((TextView) detail.findViewById(R.id.tv_game_detail_1)).getText().toString()
                .contains(detail.getString(R.string.label_unknown)));
    }
}
