/*
 * Checks that one build of R classes serves the app and its libraries. The same resource, reached
 * through different packages' R classes, must carry the same id. The app's label, a color and an
 * AppCompat string must also resolve through the running app's Resources.
 */
package com.talnetec.ixvaren;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** aapt's R classes: the app, its library trees and the AARs share one id space, and the app's resources load. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void libraryAndAppRClassesShareIdsAndResourcesLoad() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("com.talnetec.ixvaren", app.getPackageName());
        // app_name is read through four packages' R classes; equal ints mean they all point at one
        // entry in one table.
        assertEquals(R.string.app_name, cn.ixvaren.R.string.app_name);
        assertEquals(R.string.app_name, cn.ixvaren.centerplatform.R.string.app_name);
        assertEquals(R.string.app_name, com.misarel.safekb.R.string.app_name);
        assertEquals(R.attr.colorPrimary, android.support.v7.appcompat.R.attr.colorPrimary);
        // The label is read through the manifest's labelRes, so the manifest and the strings must
        // agree.
        assertEquals("Ixvaren", app.getString(app.getApplicationInfo().labelRes));
        assertEquals(0xFF1E88E5, app.getResources().getColor(R.color.app_primary, null));
        // Mapping an AppCompat id back to its entry name shows the library's resources are in the
        // app's table, not only its id constants.
        assertEquals("abc_action_bar_home_description", app.getResources().getResourceEntryName(
                android.support.v7.appcompat.R.string.abc_action_bar_home_description));
    }
}
