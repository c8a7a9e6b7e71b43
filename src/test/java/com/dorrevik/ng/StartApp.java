/*
 * Starts the manifest's launcher activity the way a device launch would. It runs the main looper
 * until the screen shows "Download", for at most 15 seconds, then lets it run one more second.
 * After that it saves a rendering of the decor view as screen.png and all its texts as UTF-8 in
 * texts.txt under target/start. It relies on AppCase to set up the server and the app's hosts, and
 * on its start, idleUntil and texts helpers.
 */
package com.dorrevik.ng;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.Callable;

/**
 * The start command (README): with the stand-in server on a free loopback port and the app's hosts pointed at it
 * (AppCase), lets Robolectric create the Application and the manifest's launcher activity, waits for the first data
 * and writes target/start/screen.png and target/start/texts.txt. Run with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppCase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the package manager's launch intent, so the test follows
        // whatever the manifest declares. start returns the activity whose decor view is drawn
        // later.
        final View root = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).getWindow().getDecorView();
        idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return texts(root).contains("Download");
            }
        });
        // A condition that is never true makes idleUntil run the looper for the whole second. This
        // gives late content and layout time to settle before the shot.
        idleUntil(1000, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
        File dir = new File("target/start");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size. In native graphics mode, draw renders
        // real pixels into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"));
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        PrintWriter out = new PrintWriter(new File(dir, "texts.txt"), "UTF-8");
        out.print(texts(root));
        out.close();
        System.out.println("Wrote " + dir.getAbsolutePath() + "/screen.png and texts.txt");
    }
}
