/*
 * Sets up each Robolectric job test and gives it helpers. Before each test freshProcess starts a
 * StandInServer on a port the system picks, points both hosts at it, and clears the singletons and
 * ApiDispatcher statics an earlier test may have filled; stopServer stops it afterwards. The main
 * looper runs only when a test runs it, so every waiting helper goes through idleUntil, which
 * moves its clock in 50 ms steps while polling a condition. find and collect walk the shown view
 * tree, and click, started and startedService turn the app's actions into views to tap and intents
 * to check.
 */
package com.dorrevik.ng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.notifymsg.NotifyService;
import com.dorrevik.ng.notifymsg.RemindScheduler;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActLogin;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.CrashHandler;
import com.dorrevik.ng.util.RemindNotifier;
import com.dorrevik.ng.util.ToastHelper;
import com.dorrevik.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Base of the job tests: each test gets its own stand-in server on a free loopback port, with the app's API and
 * sign-in hosts pointed at it, the app as a new process has it, and helpers to run the main looper, go through the
 * screens as the user does and read what they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /** How long a test waits for the app's answer before it fails (a loaded machine is slow). */
    protected static final long WAIT = 30000;

    /**
     * Made new in freshProcess and stopped in stopServer; the hosts point at its port, and
     * retryWithTheServerBack reads that port again.
     */
    protected StandInServer server;

    /**
     * A phone on Wi-Fi with a storage card with room on it, and the app's static state as a new process has it:
     * Robolectric keeps the app's classes across tests, so a singleton would keep the Context (and database) of the
     * test that made it, and a static whatever an earlier test left in it.
     */
    @Before
    public void freshProcess() throws Exception {
        // Port 0 lets the system pick a free port, so tests don't clash over one; getPort then
        // gives the port chosen.
        server = StandInServer.start(0);
        String host = "http://127.0.0.1:" + server.getPort();
        // The API and sign-in hosts both point at the same server, read from CacheTimeUtil like
        // any other setting.
        CacheTimeUtil.putString("SETTINGS_API_HOST", host);
        CacheTimeUtil.putString("SETTINGS_AUTH_HOST", host);
        // Each test starts on Wi-Fi; a test that needs another network calls network(type) itself.
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Equal total, free and available block counts make every block of the card free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Each of these classes keeps its singleton in a static field named instance; nulling it
        // makes the next use build a new one on this test's Context. A class without such a field
        // makes setStaticField throw here.
        for (Class<?> type : new Class<?>[] {DorrevikDatabase.class, RemindScheduler.class, RemindNotifier.class,
                DownloadManager.class, ToastHelper.class, CrashHandler.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // FActBase's static dialog and CONTINUE flag would otherwise carry over from an earlier
        // test.
        ReflectionHelpers.setStaticField(FActBase.class, "gprsDialog", null);
        ReflectionHelpers.setStaticField(FActBase.class, "CONTINUE", false);
        NotifyService.setCallback(null);
        DLApp.checkedTabId = -1;
        // Registers DataProvider under the authority "dorrevik", so the content resolver queries
        // in downloadRow reach it.
        Robolectric.setupContentProvider(DataProvider.class, "dorrevik");
        DLApp.instance.getContentResolver().notifyChange(DataProvider.downloadUri, null);
        // pendingRequests is reached through ReflectionHelpers and must be a List, or the cast
        // throws.
        ApiDispatcher.clearObservers((ApiType[]) null);
        ((List<?>) ReflectionHelpers.getStaticField(ApiDispatcher.class, "pendingRequests")).clear();
        // Cached replies and the sign-in state go back to null, so signedIn waits for this test's
        // own sign-in.
        ApiDispatcher.hasListFailure = false;
        ApiDispatcher.tasksByType.clear();
        ApiDispatcher.oauthTokens = null;
        ApiDispatcher.userInfo = null;
        ApiDispatcher.moneyInfo = null;
        ApiDispatcher.signInfo = null;
        ApiDispatcher.hostGames = null;
        ApiDispatcher.useMoneyGames = null;
        ApiDispatcher.taskAppList = null;
        ApiDispatcher.rewardAppList = null;
    }

    @After
    public void stopServer() {
        // JUnit runs this even when the test failed, so the server's port is always freed.
        server.stop();
    }

    /** Connects the phone to a network of the type (ConnectivityManager.TYPE_*). */
    protected static void network(int type) {
        // Replaces the active network with a connected, available one of the type, with subtype 0.
        shadowOf((ConnectivityManager) DLApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper while its clock moves on (so delayed posts come due). */
    protected static void tick(long millis) {
        // idleFor moves the looper's clock on by the time and runs every message due by then; e.g.
        // tick(50) runs a post delayed 40 ms but leaves one delayed 60 ms queued.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected static void idle() {
        // Runs only what is due now, without moving the clock, so delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving in steps of 50 ms, until the condition holds or the time is up. */
    protected static boolean idleUntil(long millis, Callable<Boolean> done) throws Exception {
        // The deadline is in real time, but each round moves the looper clock 50 ms; with WAIT at
        // 30000 and 20 ms of real sleep a round, about 1500 rounds at most can run, taking the
        // looper clock up to about 75 s.
        long end = System.currentTimeMillis() + millis;
        do {
            tick(50);
            // Checked only after a tick, so at least 50 ms of looper time always pass first;
            // waitFor checks once before calling this.
            if (done.call()) {
                return true;
            }
            // The real sleep gives work on other threads, such as requests to the server, time to
            // finish and post back to the main looper.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Returns once the condition holds, running the main looper while it doesn't; fails after WAIT. */
    protected static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // A condition that already holds returns at once, without moving the clock.
        if (!done.call() && !idleUntil(WAIT, done)) {
            throw new AssertionError(what);
        }
    }

    /** Runs the main looper until the text shows under the view, or fails after WAIT. */
    protected static void waitForText(final View root, final String text) throws Exception {
        // Always ticks at least once; contains is a substring match on the joined lines, so
        // "Retry" also matches a line "Retry later".
        if (!idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return texts(root).contains(text);
            }
        })) {
            // The message lists what did show, so a failure tells what the screen held instead.
            throw new AssertionError("\"" + text + "\" never showed; the screen shows:\n" + texts(root));
        }
    }

    /** Once Retry shows under the root, points the app back at the stand-in, taps Retry and waits for the text. */
    protected void retryWithTheServerBack(View root, String text) throws Exception {
        waitForText(root, "Retry");
        // Writes the API host again from the current port, undoing any other host set earlier,
        // before Retry is tapped.
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:" + server.getPort());
        click(root, "Retry");
        waitForText(root, text);
    }

    /** The shown view whose text is exactly the text, once one shows under the root. */
    protected static View waitFor(final View root, final String text) throws Exception {
        // The one-element array lets the anonymous Callable hand back the view it found; a view
        // already shown returns without running the looper.
        final View[] found = {find(root, text)};
        if (found[0] == null && !idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // Unlike waitForText this matches the whole text, so "Retry" doesn't match "Retry
                // later".
                return (found[0] = find(root, text)) != null;
            }
        })) {
            throw new AssertionError("\"" + text + "\" never showed; the screen shows:\n" + texts(root));
        }
        return found[0];
    }

    /** The shown TextView whose text is exactly the text, or null. */
    protected static View find(View v, String text) {
        // a pager keeps its other pages laid out beside the one on screen
        if (!v.isShown() || v.getParent() instanceof ViewPager && !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // Depth-first in child order, so when several views show the same text the first in that
        // order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row (direct child of an adapter view) that shows the text, once it shows. */
    protected static View row(View root, String text) throws Exception {
        View v = waitFor(root, text);
        // The text must lie inside an AdapterView: above the window's root view the parent is not
        // a View and the cast throws.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The app's own adapter of the list, under the header and footer rows that an XListView adds. */
    protected static BaseAdapter adapter(AdapterView<?> list) {
        Adapter a = list.getAdapter();
        // Unwrapping drops the header and footer rows from positions and counts; any other adapter
        // comes back as it is, and the cast needs it to be a BaseAdapter.
        return (BaseAdapter) (a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a);
    }

    /** Clicks the shown text as a user would: the list row or the clickable view that holds it. */
    protected static void click(View root, String text) throws Exception {
        View v = waitFor(root, text);
        // Stops at the first clickable ancestor or at the list row, whichever comes first; e.g.
        // text in a clickable button stops at the button, text in a plain row stops at the row.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        // A row that isn't clickable itself gets its click through the AdapterView, so the item
        // click listener gets the row's position and id as a tap on the row would give it.
        if (!v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        // Runs what the click posted for now, without moving the clock.
        idle();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static View root(Activity activity) {
        // The decor view is the top of the window, so find and texts see its whole content.
        return activity.getWindow().getDecorView();
    }

    /** Starts the launcher activity as the system does and clicks one of its tabs. */
    protected static FActHome home(int tab) {
        // The same intent a launcher would use; it is null if the manifest declares no launcher
        // activity.
        Intent launch = DLApp.instance.getPackageManager().getLaunchIntentForPackage(DLApp.instance.getPackageName());
        FActHome home = start(FActHome.class, launch);
        // Lets start-up posts and animations run before the tab is clicked.
        settle(root(home));
        clickAndSettle(home, tab);
        return home;
    }

    /** The launcher on its home tab, once its game list shows. */
    protected static FActHome home() throws Exception {
        FActHome home = home(R.id.home_rb_1);
        // Waits on one game's name as proof that the list has loaded.
        waitForText(root(home), "Dragon Legend");
        return home;
    }

    /** Lets a second of the app's clock pass frame by frame, drawing the window: Robolectric draws no frames. */
    protected static void settle(View root) {
        // A 1×1 bitmap is enough: drawing runs each view's draw code as a frame would, and the
        // pixels are thrown away. 50 ticks of 20 ms make up the second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            tick(20);
            root.draw(canvas);
        }
    }

    /** Clicks the view, then lets the frames of its animations (page scrolls) run. */
    protected static void clickAndSettle(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(root(activity));
    }

    /** The next activity intent the app fires, waiting for it while the main looper runs. */
    protected static Intent started() throws Exception {
        final Intent[] intent = new Intent[1];
        waitFor("no activity started", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity takes the intent off the queue, so each call returns the
                // next one and an intent taken here is never seen again.
                return (intent[0] = shadowOf(DLApp.instance).getNextStartedActivity()) != null;
            }
        });
        return intent[0];
    }

    /** The same, failing if it starts an activity of another class. */
    protected static Intent started(Class<? extends Activity> type) throws Exception {
        Intent intent = started();
        // Compares class names, so the intent must name its component; an implicit intent has a
        // null component here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity the app started, started as the system would; fails if it is of another class. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        // The activity is built from the intent the app fired, so it gets that intent's extras.
        return start(type, started(type));
    }

    /** The next service start the app asks for, of this class (and action, unless null). */
    protected static Intent startedService(final Class<?> type, final String action) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " never started with " + action, new Callable<Boolean>() {
            public Boolean call() {
                // Drains started services in order until one matches; those of another class or
                // action are taken off the queue and dropped, so a later call won't see them.
                for (Intent i; found[0] == null && (i = shadowOf(DLApp.instance).getNextStartedService()) != null; ) {
                    if (type.getName().equals(i.getComponent().getClassName())
                            && (action == null || action.equals(i.getAction()))) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for the app to start ApiService with the action, and runs that command as the system does. */
    protected static ServiceController<ApiService> runService(String action) throws Exception {
        // create runs onCreate, then startCommand with flags 0 and start id 1 runs one
        // onStartCommand; each call builds a new service instance.
        return Robolectric.buildService(ApiService.class, startedService(ApiService.class, action)).create()
                .startCommand(0, 1);
    }

    /** The popup window shown last. */
    protected static View popup() {
        // If no popup has shown, getLatestPopupWindow gives null and this call throws.
        return shadowOf(DLApp.instance).getLatestPopupWindow().getContentView();
    }

    /** The system installs a package, and tells the app nothing. */
    protected static ShadowPackageManager installPackage(String pkg, int versionCode) {
        // Only the package name and version code are set, enough for lookups by package name; the
        // package manager is returned so a test can change it further.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(DLApp.instance.getPackageManager());
        pm.installPackage(info);
        return pm;
    }

    /** The system installs a package; ApiService reloads the installed packages, as AppReceiver has it do. */
    protected static void install(String pkg, int versionCode) {
        installPackage(pkg, versionCode);
        // Runs the API_ACTION_GETINSTALL command on a new service instance at once, instead of
        // waiting for the app to start it.
        Robolectric.buildService(ApiService.class, new Intent(DLApp.instance, ApiService.class)
                .setAction("API_ACTION_GETINSTALL")).create().startCommand(0, 1);
    }

    /** The app's download row of the game, read through DataProvider, or null. */
    protected static ContentValues downloadRow(String name) {
        // Matches on name through a bound argument; only the first matching row is read.
        Cursor c = DLApp.instance.getContentResolver().query(DataProvider.downloadUri, null, "name=?",
                new String[] {name}, null);
        ContentValues row = null;
        if (c.moveToFirst()) {
            row = new ContentValues();
            // Copies every column of the current row into the values.
            DatabaseUtils.cursorRowToContentValues(c, row);
        }
        // Closed on both paths, found or not, before returning.
        c.close();
        return row;
    }

    /** Fills in the sign-in page that the intent starts and presses the button (register or log in). */
    protected static FActLogin submit(Intent intent, String user, String password, int button) {
        // start runs the activity through resume, so its views exist before the fields are filled
        // in.
        FActLogin login = start(FActLogin.class, intent);
        ((EditText) login.findViewById(R.id.et_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        // The button id picks the action, e.g. R.id.bt_login_register to register.
        login.findViewById(button).performClick();
        return login;
    }

    /** Runs the main looper until a user is signed in (for WAIT at most); tells whether one is. */
    protected static boolean signedIn() throws Exception {
        return idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // A non-null oauthTokens counts as signed in; freshProcess nulls it, so only this
                // test's sign-in sets it.
                return ApiDispatcher.oauthTokens != null;
            }
        });
    }

    /** Registers a new user and signs in through the app's own sign-in page. */
    protected static void signIn(String user, String password) throws Exception {
        // Waits up to WAIT for the sign-in and fails with an AssertionError if none comes.
        submit(FActLogin.createIntent(), user, password, R.id.bt_login_register);
        if (!signedIn()) {
            throw new AssertionError("sign-in failed");
        }
    }

    /** A finger dragging the view down by dy pixels (up for a negative dy) and letting go. */
    protected static void drag(View view, float dy) {
        // All events share down time t; the drag takes 100 ms in ten moves, e.g. dy 200 moves y
        // through 320, 340 up to 500, and the up lands at 500 at t+110.
        long t = SystemClock.uptimeMillis();
        // Events go straight to the view's onTouchEvent, so no parent dispatches or intercepts
        // them.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int i = 1; i <= 10; i++) {
            view.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, 300 + dy * i / 10, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, 300 + dy, 0));
    }

    /** The texts of the TextViews that show on screen under the view, one a line. */
    protected static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Unlike find, every view here needs a visible rect, not only pager children; a view that
        // fails is skipped with its whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty TextViews add nothing, so each line is a non-empty text; a text with its own line
        // breaks spans several lines.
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
