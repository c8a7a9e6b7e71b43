/*
 * Drives a game's forum screens through Robolectric, from the home screen down to topics and
 * replies. The helpers open a forum and wait for text to leave the screen. They also build a
 * server-error failure that the tests hand straight to a screen's update callback. The tests
 * filter and sort topics, open a topic and reverse its replies, post replies and topics, and check
 * the toasts that errors produce. Every test starts from home(). forum() has to finish before any
 * forum view is touched, because it returns only once the given topic title is on screen.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ForumDetailAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResForumTopicDetail;
import com.dorrevik.ng.ui.fragact.FActAddOrReplyTopic;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActForumDetail;
import com.dorrevik.ng.ui.fragact.FActHome;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** A tall screen, so whole topics and lists show at once. */
@Config(qualifiers = "w360dp-h2000dp")
public class ForumTest extends BrowseCase {

    /**
     * Polls through waitFor until the text no longer appears among the texts gathered under root.
     * The label names the failure if the text never goes.
     */
    static void waitForGone(final View root, final String text) throws Exception {
        waitFor(text + " stays", new Callable<Boolean>() {
            public Boolean call() {
                return !texts(root).contains(text);
            }
        });
    }

    /** The failure Volley hands the app when the server answers with its HTML error page. */
    static ApiDispatcher.ApiError errorPage(ApiType type) {
        // Wraps a 500 response with an HTML body, no headers and not-modified false in a
        // ServerError, then in the app's ApiError for the given API type. A screen can then be
        // handed the failure without any network call.
        return new ApiDispatcher.ApiError(type, new ServerError(new NetworkResponse(500,
                "<html><body>Internal Server Error</body></html>".getBytes(), false, 0, new ArrayList<Header>())));
    }

    /**
     * Clicks the game's name on home, takes the detail activity that started, and switches it to
     * its forum tab. It returns only once the named topic shows, so the topic must be one the
     * forum's first load lists.
     */
    static FActAppDetail forum(FActHome home, String game, String topic) throws Exception {
        click(root(home), game);
        FActAppDetail detail = next(FActAppDetail.class);
        clickAndSettle(detail, R.id.appdetail_rb_forum);
        waitForText(root(detail), topic);
        return detail;
    }

    /** The forum lists its topics; category, show and sort filters narrow and order them. */
    @Test
    public void topicsWithFilters() throws Exception {
        FActHome home = home();
        FActAppDetail detail = forum(home, "Dragon Legend", "Where to find the Ember dungeon");
        View root = root(detail);
        // The totals line covers the whole forum and is read before any filter narrows it.
        assertTrue(texts(root).contains("Topics: 3 Replies: 4"));
        assertTrue(texts(root).contains("Crash when opening the map"));
        clickAndSettle(detail, R.id.forum_filter_cate);
        click(root, "Bugs");
        // The Bugs filter counts as applied only once a topic from another category has left the
        // list. Waiting for the crash topic would pass at once, because it already shows.
        waitForGone(root, "Which class do you play?");
        assertTrue(texts(root).contains("Category: Bugs"));
        assertTrue(texts(root).contains("Crash when opening the map"));
        clickAndSettle(detail, R.id.forum_filter_cate);
        // Setting the category back to All lets the show filter below act on every topic, not only
        // on bugs.
        click(root, "All");
        clickAndSettle(detail, R.id.forum_filter_filter);
        click(root, "Featured");
        waitForText(root, "Where to find the Ember dungeon");
        // Featured both brings one topic in and drops the crash topic. Both waits are needed
        // because the list reloads asynchronously.
        waitForGone(root, "Crash when opening the map");
        assertTrue(texts(root).contains("Show: Featured"));
        clickAndSettle(detail, R.id.forum_filter_filter);
        click(root, "Pinned");
        waitForText(root, "Crash when opening the map");
        waitForGone(root, "Where to find the Ember dungeon");
        // Pinned leaves out the class topic as well. This is checked only after the waits have
        // seen the list change.
        assertFalse(texts(root).contains("Which class do you play?"));
        clickAndSettle(detail, R.id.forum_filter_sort);
        click(root, "Newest");
        // The changed sort label is the only sign checked that Newest was picked.
        waitForText(root, "Sort: Newest");
        // another game's forum offers its own categories
        FActAppDetail other = forum(home, "Kingdom Builder", "Best opening build");
        root = root(other);
        clickAndSettle(other, R.id.forum_filter_cate);
        // Each game offers its own categories: Alliances is there and Guides is not.
        assertTrue(texts(root).contains("Alliances"));
        assertFalse(texts(root).contains("Guides"));
    }

    /** A topic shows its text and replies; the menu turns their order around. */
    @Test
    public void topicWithRepliesInEitherOrder() throws Exception {
        FActHome home = home();
        FActAppDetail detail = forum(home, "Dragon Legend", "Where to find the Ember dungeon");
        click(root(detail), "Where to find the Ember dungeon");
        FActForumDetail topic = next(FActForumDetail.class);
        final View root = root(topic);
        waitForText(root, "Thanks, found it.");
        assertTrue(texts(root).contains("North of the capital, past the bridge."));
        // newest first
        assertTrue(texts(root).indexOf("Thanks, found it.") > texts(root).indexOf("No key, just level 20."));
        // The more button opens a dialog, and the ascending entry is clicked by its string in the
        // latest dialog's decor view.
        root.findViewById(R.id.menu_more).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), topic.getString(R.string.menu_order_asc));
        // The reorder is polled because the list redraws later. The comparison is the reverse of
        // the check above.
        waitFor("oldest first", new Callable<Boolean>() {
            public Boolean call() {
                return texts(root).indexOf("Thanks, found it.") < texts(root).indexOf("No key, just level 20.");
            }
        });
    }

    /** A topic that comes without edit info (never edited) still shows its text. */
    @Test
    public void topicWithoutEditInfo() throws Exception {
        FActAppDetail detail = forum(home(), "Dragon Legend", "Where to find the Ember dungeon");
        click(root(detail), "Where to find the Ember dungeon");
        FActForumDetail topic = next(FActForumDetail.class);
        waitForText(root(topic), "North of the capital, past the bridge.");
        // Item 1 of the adapter is taken as the topic detail. The cast throws if something else
        // sits at that position.
        ForumDetailAdapter adapter = (ForumDetailAdapter) adapter((ListView) topic.findViewById(android.R.id.list));
        ResForumTopicDetail shown = (ResForumTopicDetail) adapter.getItem(1);
        // Clearing EDIT_INFO on the shown object and handing it back through setTopic redraws the
        // same topic as never edited, with no server answer.
        shown.EDIT_INFO = null;
        adapter.setTopic(shown);
        settle(root(topic));
        assertTrue(texts(root(topic)).contains("North of the capital, past the bridge."));
    }

    /** A reply of blanks is refused without leaving the sending spinner up; a reply with a picture is posted (at noon too). */
    @Test
    public void replyWithAPicture() throws Exception {
        // Set before anything loads, so the whole flow runs at noon, including the reply's time
        // label checked at the end.
        atNoon();
        FActHome home = home();
        // Replying needs a signed-in user, so sign-in comes before the forum opens.
        signIn("poster", "secret1");
        FActAppDetail detail = forum(home, "Dragon Legend", "Which class do you play?");
        click(root(detail), "Which class do you play?");
        final FActForumDetail topic = next(FActForumDetail.class);
        View root = root(topic);
        waitForText(root, "Mage, of course.");
        EditText edit = (EditText) topic.findViewById(R.id.edt_reply_topic);
        // A reply of only blanks must raise the empty-content toast, and no dialog still showing
        // may carry the sending text.
        edit.setText("   ");
        topic.findViewById(R.id.btn_reply_topic).performClick();
        assertEquals(topic.getString(R.string.tips_topic_content_empty), ShadowToast.getTextOfLatestToast());
        // Every dialog shown so far is scanned, because the sending one need not be the latest. A
        // dialog already hidden passes.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing() && find(shown.getWindow().getDecorView(),
                    topic.getString(R.string.tips_topic_add_sending)) != null);
        }

        // Clears the blanks so that the words appended later make up all of the typed text.
        edit.setText("");
        topic.findViewById(R.id.btn_show_operation).performClick();
        // Add-image starts another activity, and its result is answered below.
        topic.findViewById(R.id.btn_add_image).performClick();
        File picture = new File(topic.getCacheDir(), "ranger.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Answers the activity that add-image started with RESULT_OK and the Uri of an 8x8 PNG
        // written to the cache dir, so the reply carries that picture.
        shadowOf(topic).receiveResult(shadowOf(topic).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // append keeps whatever the picture put into the field, and the words follow it.
        edit.append("My ranger");
        topic.findViewById(R.id.btn_reply_topic).performClick();
        // Success shows only as the reply-success toast, so that toast is polled.
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return topic.getString(R.string.tips_topic_reply_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Pulling the list down reloads the replies so that the new one appears.
        pullDown((ListView) topic.findViewById(android.R.id.list));
        waitForText(root, "My ranger");
        // the picture shows as a picture ahead of the words, not as its mark-up
        assertTrue(texts(root).contains("\uFFFCMy ranger"));
        // The time label directly under the words reads as just now.
        assertTrue(texts(root).contains("My ranger\n" + topic.getString(R.string.xlistview_just_now)));
    }

    /** A reply that fails with an error page in place of the JSON message shows the failure. */
    @Test
    public void replyFailingWithAnErrorPage() throws Exception {
        FActAppDetail detail = forum(home(), "Dragon Legend", "Which class do you play?");
        click(root(detail), "Which class do you play?");
        FActForumDetail topic = next(FActForumDetail.class);
        // The error page is handed straight to update with a null observable, so no request is
        // made.
        topic.update(null, errorPage(ApiType.API_FORUM_REPLY_ADD));
        // A 500 with an HTML body gives the first reply-failed message.
        assertEquals(topic.getString(R.string.tips_topic_reply_failed_1), ShadowToast.getTextOfLatestToast());
    }

    /** A signed-in user posts a new topic in a category, and the forum lists it. */
    @Test
    public void postATopic() throws Exception {
        FActHome home = home();
        signIn("author", "secret1");
        FActAppDetail detail = forum(home, "Dragon Legend", "Which class do you play?");
        // The add button opens the topic editor, which next() picks up.
        detail.findViewById(R.id.btn_forum_topic_add).performClick();
        final FActAddOrReplyTopic add = next(FActAddOrReplyTopic.class);
        ((EditText) add.findViewById(R.id.et_topic_title)).setText("Best pets so far");
        // The category picker opens from its title, and Chat is clicked by name.
        add.findViewById(R.id.tv_topic_category_title).performClick();
        click(root(add), "Chat");
        ((EditText) add.findViewById(R.id.et_topic_content)).setText("The ember pup is the best pet.");
        click(root(add), "Send");
        // A successful send finishes the editor, so isFinishing is polled.
        waitFor("the topic", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        assertEquals(add.getString(R.string.tips_topic_add_success), ShadowToast.getTextOfLatestToast());
        // The row's parent is the forum's ListView. Pulling it down reloads the topics so the new
        // one is listed.
        pullDown((ListView) row(root(detail), "Which class do you play?").getParent());
        waitForText(root(detail), "Best pets so far");
    }

    /** A topic that fails with an error page in place of the JSON message shows the failure its status code names. */
    @Test
    public void topicFailingWithAnErrorPage() throws Exception {
        // Starts the editor directly with the topic-add intent for 1, with no forum screens before
        // it.
        FActAddOrReplyTopic add = start(FActAddOrReplyTopic.class, FActAddOrReplyTopic.getTopicAddIntent(1));
        add.update(null, errorPage(ApiType.API_FORUM_TOPIC_ADD));
        // A 500 on topic add gives the first topic-failed message.
        assertEquals(add.getString(R.string.tips_topic_add_failed_1), ShadowToast.getTextOfLatestToast());
    }
}
