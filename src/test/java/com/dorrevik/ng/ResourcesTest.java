/*
 * Checks under Robolectric that the app's generated R class keeps three ids at fixed values, that
 * every field of the sharing library's R class has the same value in the app's R, and that the
 * library's sharing layout inflates with its commit button.
 */
package com.dorrevik.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The resources link, the generated R keeps the ids the code pins, and a layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void generatedRKeepsPinnedIds() throws Exception {
        assertEquals(2130837874, R.drawable.ic_launcher);
        assertEquals(2131361910, R.id.home_rb_1);
        assertEquals(2131361912, R.id.home_rb_3);
        // For each nested class of the library's R, the app's R nested class of the same simple
        // name is looked up by reflection. A missing class or field throws, which fails the test.
        // The field name is the assertion message, so a mismatch names the resource.
        for (Class<?> type : com.dorrevik.sharesdk.R.class.getDeclaredClasses()) {
            Class<?> generated = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (Field f : type.getDeclaredFields()) {
                assertEquals(f.getName(), f.getInt(null), generated.getField(f.getName()).getInt(null));
            }
        }
    }

    @Test
    public void sharingLayoutInflatesWithItsViews() {
        View page = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(com.dorrevik.sharesdk.R.layout.dorrevik_sharesdk_share_common_layout, null);
        assertNotNull(page.findViewById(com.dorrevik.sharesdk.R.id.dorrevik_sharesdk_commit_share));
    }
}
