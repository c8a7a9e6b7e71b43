/*
 * Tests the comments tab of a game's detail page: the list with its first replies, more replies on
 * request, posting, replying and liking, when Send is enabled, the sign-in rule, and paging after
 * a post. comments() opens Dragon Legend from home, switches to the comments tab and waits for its
 * first comment. send() taps Send and waits for the box to empty. The tests chain these helpers
 * and then find rows by their text.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.CommentAdapter;
import com.dorrevik.ng.bo.ResComment.CommentInfo;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActHome;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class CommentTest extends BrowseCase {

    /**
     * Returns once the first comment shows, so each test starts with the first page of comments
     * loaded.
     */
    static FActAppDetail comments(FActHome home) throws Exception {
        click(root(home), "Dragon Legend");
        FActAppDetail detail = next(FActAppDetail.class);
        clickAndSettle(detail, R.id.appdetail_rb_comment);
        waitForText(root(detail), "Best dragons I have seen in a phone game.");
        return detail;
    }

    /** Sends the comment and waits for the box to empty, which it does once the post succeeds. */
    static void send(FActAppDetail detail, final EditText edit) throws Exception {
        detail.findViewById(R.id.btn_add_comment).performClick();
        waitFor("the post", new Callable<Boolean>() {
            public Boolean call() {
                return edit.getText().length() == 0;
            }
        });
    }

    /** The comments show with their first replies; the rest of a comment's replies load on request. */
    @Test
    public void listAndMoreReplies() throws Exception {
        FActAppDetail detail = comments(home());
        View root = root(detail);
        assertTrue(texts(root).contains("Too many pop-ups at start."));
        assertTrue(texts(root).contains("Agreed, the fire effects are great."));
        assertFalse(texts(root).contains("Is it in this season?"));
        // The tab label counts the comments: two here.
        assertEquals("Comments (2)", ((TextView) detail.findViewById(R.id.appdetail_rb_comment)).getText());
        // The label is label_comment_count with 1, the number of replies that aren't shown yet.
        click(root, detail.getString(R.string.label_comment_count, 1));
        waitForText(root, "Is it in this season?");
    }

    /** Comment rows made without a listener take taps on the author, the replies and the likes without harm. */
    @Test
    public void tapsWithoutAListener() throws Exception {
        FActAppDetail detail = comments(home());
        View row = row(root(detail), "Best dragons I have seen in a phone game.");
        ListView list = (ListView) row.getParent();
        ArrayList<CommentInfo> shown = new ArrayList<CommentInfo>();
        // The CommentInfo of the shown row, taken from its list position, feeds a new adapter.
        shown.add((CommentInfo) list.getItemAtPosition(list.getPositionForView(row)));
        // A new CommentAdapter made without a listener, with its one row built on its own, so the
        // taps below go through the path with no listener; the like count stays 4 after the tap.
        View item = new CommentAdapter(detail, shown).getView(0, null, list);
        item.findViewById(R.id.comment_author).performClick();
        item.findViewById(R.id.comment_reply).performClick();
        item.findViewById(R.id.comment_fav).performClick();
        assertEquals("4", ((TextView) item.findViewById(R.id.comment_fav)).getText().toString());
    }

    /** A signed-in user posts a comment (just now, also at noon), replies to one and likes one. */
    @Test
    public void postReplyAndLike() throws Exception {
        // At noon a 12-hour pattern reads the hour as 0, and the just-now label must still show
        // then.
        atNoon();
        FActHome home = home();
        signIn("critic", "secret1");
        FActAppDetail detail = comments(home);
        View root = root(detail);
        EditText edit = (EditText) detail.findViewById(R.id.edt_add_comment);
        edit.setText("Love the new pets");
        send(detail, edit);
        waitForText(root, "Love the new pets");
        // A post made moments ago shows the just-now text instead of a time.
        assertEquals(detail.getString(R.string.xlistview_just_now),
                ((TextView) row(root, "Love the new pets").findViewById(R.id.comment_datetime)).getText().toString());
        // Tapping a comment starts a reply: the box gets the reply_to quote with its author,
        // carol.
        click(root, "Too many pop-ups at start.");
        assertEquals(detail.getString(R.string.reply_to, "carol"), edit.getText().toString());
        // append, not setText, keeps the quote in front of the reply.
        edit.append("They are gone now");
        send(detail, edit);
        waitForText(root, "They are gone now");
        CheckedTextView like = (CheckedTextView) row(root, "Best dragons I have seen in a phone game.")
                .findViewById(R.id.comment_fav);
        assertEquals("4", like.getText().toString());
        like.performClick();
        // A like from a signed-in user raises the count from 4 to 5 and checks the box at once.
        assertEquals("5", like.getText().toString());
        assertTrue(like.isChecked());
    }

    /** Send stays off while the box holds only blanks, or only the quote of the comment replied to. */
    @Test
    public void blankCommentCannotBeSent() throws Exception {
        FActHome home = home();
        signIn("quiet", "secret1");
        FActAppDetail detail = comments(home);
        EditText edit = (EditText) detail.findViewById(R.id.edt_add_comment);
        View send = detail.findViewById(R.id.btn_add_comment);
        edit.setText("   ");
        // With only spaces in the box, Send stays disabled.
        assertFalse(send.isEnabled());
        click(root(detail), "Too many pop-ups at start.");
        edit.append(" ");
        // The reply quote plus one space still counts as empty.
        assertFalse(send.isEnabled());
        edit.append("x");
        // Any non-blank character after the quote enables Send.
        assertTrue(send.isEnabled());
    }

    /** After a post, page 1 shows again and Load more goes on with page 2. */
    @Test
    public void loadMoreAfterAPost() throws Exception {
        FActHome home = home();
        signIn("chatty", "secret1");
        FActAppDetail detail = comments(home);
        EditText edit = (EditText) detail.findViewById(R.id.edt_add_comment);
        // The list is found next to the comment box, two parents up, so it is the comments list
        // and not another list on the page.
        ListView list = (ListView) ((View) edit.getParent().getParent()).findViewById(android.R.id.list);
        // Each post reloads page one; after the ninth, Load more fetches page two, where the first
        // comment shows.
        for (int i = 1; i <= 9; i++) {
            edit.setText("Note " + i);
            send(detail, edit);
            // each post fetches page 1 again; a late answer to an earlier fetch would replace the list
            waitForText(list, "Note " + i);
        }
        loadMore(list);
        waitForText(list, "Best dragons I have seen in a phone game.");
        edit.setText("Note 10");
        send(detail, edit);
        // The tenth post reloads page one and drops the rows from page two, so the comment is gone
        // until Load more asks for page two again.
        ForumTest.waitForGone(list, "Best dragons I have seen in a phone game.");
        loadMore(list);
        waitForText(list, "Best dragons I have seen in a phone game.");
    }

    /** Signed out, Send asks the user to sign in first. */
    @Test
    public void sendSignedOutAsksToSignIn() throws Exception {
        FActAppDetail detail = comments(home());
        ((EditText) detail.findViewById(R.id.edt_add_comment)).setText("Hello");
        detail.findViewById(R.id.btn_add_comment).performClick();
        // The toast is checked without any waiting, so it must be shown on the tap itself.
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
    }
}
