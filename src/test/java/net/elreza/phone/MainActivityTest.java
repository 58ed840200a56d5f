/*
 * Checks the launch path: the manifest names UmengApplication as the application and MainActivity
 * as the launcher entry. Starting that activity from the launch intent loads the shipped start
 * page with the first bottom button selected, and asks for storage permission.
 */
package net.elreza.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshSettings() {
        ProperTies.sys = null;
        ProperTies.my = null;
    }

    /** Starts the app as the launcher would; the README's start command runs this test. */
    @Test
    public void launchOpensStartPage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof UmengApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is resolved from the manifest's launcher filter, so this fails if
        // MainActivity loses that filter.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("http://www.start-page.example/?v=1.0", shadowOf(act.webView).getLastLoadedUrl());
        // Only the first button shows its selected image; the other two show their b variants.
        assertEquals(R.mipmap.ql, shadowOf(act.btn_ql.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.qglb, shadowOf(act.btn_qgl.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.lmb, shadowOf(act.btn_lm.getDrawable()).getCreatedFromResId());
        // Robolectric records the permission request instead of showing a dialog, and write access
        // must be among the permissions asked for.
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
