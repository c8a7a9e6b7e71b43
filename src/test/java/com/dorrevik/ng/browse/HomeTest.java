/*
 * Checks the home screen's tabs and what happens after it is destroyed. One test clicks each tab
 * button and reads the action bar's title, its logo, and the icon shown in the button group's
 * image switchers. The other builds and tears down a home activity, then submits the
 * installed-packages request the way an install would. It waits until that answer reaches the API
 * manager and checks that no message service was started afterwards. Drawables and started
 * services are both read through Robolectric shadows.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.util.InstalledPackages;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class HomeTest extends BrowseCase {

    /** Each home tab shows its page, its title and logo in the bar, and its icon in place of its button. */
    @Test
    public void tabsSwitchWithTitlesAndIcons() throws Exception {
        FActHome home = home();
        // Each row holds the tab button, the bar title string, the bar logo, and the icon expected
        // in the group. Home comes last, so the loop ends back on it.
        int[][] tabs = {{R.id.home_rb_2, R.string.label_publish, R.drawable.logo_gift, R.drawable.icon_gift},
                {R.id.home_rb_4, R.string.label_task, R.drawable.logo_task, R.drawable.icon_task},
                {R.id.home_rb_1, R.string.label_home, R.drawable.logo_home, R.drawable.icon_home}};
        for (int[] tab : tabs) {
            home.findViewById(tab[0]).performClick();
            // Moves time on by 100 before the bar is read, so the switch has taken effect.
            tick(100);
            assertEquals(home.getString(tab[1]), ((TextView) home.findViewById(R.id.abs__title)).getText());
            ImageView logo = (ImageView) home.findViewById(R.id.abs__home);
            // getCreatedFromResId tells which resource the logo drawable was built from.
            assertEquals(tab[2], shadowOf(logo.getDrawable()).getCreatedFromResId());
            assertTrue(switcherShows((ViewGroup) home.findViewById(R.id.home_rb_group), tab[3]));
            // The Featured text shows only while the home tab is selected.
            assertEquals(tab[0] == R.id.home_rb_1, texts(root(home)).contains("Featured"));
        }
        // the tasks tab turns the search item into help
        home.findViewById(R.id.home_rb_4).performClick();
        // The menu item keeps its search id, and only its title changes to help.
        assertEquals(home.getString(R.string.menu_label_help),
                shadowOf(home).getOptionsMenu().findItem(R.id.menu_search).getTitle());
    }

    /** A home screen that is gone hears no later installed-games answer, so it starts no message check. */
    @Test
    public void destroyedHomeHearsNoMoreAnswers() throws Exception {
        // Built from the app's launch intent and fully set up, as a real start would be, then
        // waited on until the game list shows.
        ActivityController<FActHome> controller = Robolectric.buildActivity(FActHome.class,
                DLApp.instance.getPackageManager().getLaunchIntentForPackage(DLApp.instance.getPackageName())).setup();
        waitForText(root(controller.get()), "Dragon Legend");
        // After full teardown, the services recorded so far are cleared, so only starts made after
        // destroy are counted.
        controller.pause().stop().destroy();
        shadowOf(DLApp.instance).clearStartedServices();
        final boolean[] answered = {false};
        // The observer is added after destroy and flags that the answer reached the API manager at
        // all. Without it, the check below could pass before any answer came.
        ApiService.apiManager.addObserver(ApiType.API_INSTALLED, new Observer() {
            public void update(Observable observable, Object data) {
                answered[0] = true;
            }
        });
        // as AppReceiver does on an install
        ApiService.requestManager.submitPackages(InstalledPackages.getAll(), ApiService.apiManager,
                ApiService.apiManager, true);
        waitFor("the installed games", new Callable<Boolean>() {
            public Boolean call() {
                return answered[0];
            }
        });
        // Drains every service started since the clear, and none may carry the message action.
        for (Intent i; (i = shadowOf(DLApp.instance).getNextStartedService()) != null; ) {
            assertNotEquals("API_ACTION_MSG", i.getAction());
        }
    }

    /** Robolectric's ViewAnimator shadow keeps its own displayed index, so the icon may sit in either child. */
    private static boolean switcherShows(ViewGroup group, int icon) {
        // Walks the group's direct children for ImageSwitchers and each switcher's image children.
        // It returns true as soon as one shows the icon resource, and false if nothing matches or
        // no switcher exists.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageSwitcher) {
                ImageSwitcher switcher = (ImageSwitcher) group.getChildAt(i);
                for (int j = 0; j < switcher.getChildCount(); j++) {
                    ImageView v = (ImageView) switcher.getChildAt(j);
                    if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == icon) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
