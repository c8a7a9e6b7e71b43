package com.dorrevik.ng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start command (README): starts the stand-in server on a free loopback port, points the app's host settings at
 * it, lets Robolectric create the Application and the manifest's launcher activity, waits for the first data and
 * writes target/start/screen.png and target/start/texts.txt. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the stand-in server and points the app's API and auth hosts at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = StandInServer.start(0);
        String host = "http://127.0.0.1:" + server.getPort();
        CacheTimeUtil.putString("SETTINGS_API_HOST", host);
        CacheTimeUtil.putString("SETTINGS_AUTH_HOST", host);
        return server;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void start() throws Exception {
        StandInServer server = startServer();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            final Activity home = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            idleUntil(15000, new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return texts(home.getWindow().getDecorView(), new StringBuilder()).length() > 200;
                }
            });
            idleUntil(2000, new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() { return false; }
            });
            File dir = new File("target/start");
            dir.mkdirs();
            View root = home.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"));
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();
            PrintWriter out = new PrintWriter(new File(dir, "texts.txt"), "UTF-8");
            out.print(texts(root, new StringBuilder()));
            out.close();
            System.out.println("Wrote " + new File(dir, "screen.png").getAbsolutePath() + " and texts.txt");
        } finally {
            server.stop();
        }
    }

    /** The texts of the visible TextViews under the view, one a line. */
    public static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
