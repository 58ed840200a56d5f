/*
 * Tests for ProperTies, which combines settings shipped with the app with a user file under elreza
 * on external storage, and for the JavaScript bridge that exposes them to pages. User values
 * override shipped ones and survive a fresh read, and a reset copies the shipped values back. A
 * failed write comes back as text starting with "3,". The bridge answers on the start page and
 * bundled pages, but returns null once a page from another host has started.
 */
package net.elreza.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String SHIPPED_START = "http://www.start-page.example/?v=1.0";
    private MainActivity act;
    private File userFile;

    @Before
    public void start() {
        ProperTies.sys = null;
        ProperTies.my = null;
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        userFile = new File(Environment.getExternalStorageDirectory(), "elreza/appConfig.properties");
    }

    @Test
    public void userValuesWinOverShippedOnesAndSurviveAFreshRead() {
        // Starting the activity has already created the user file.
        assertTrue(userFile.isFile());
        ProperTies ties = new ProperTies(act);
        assertEquals("1.0", ties.getProperties("version"));

        assertEquals("设置成功", ties.setProperties("version", "2.0"));
        // Clearing the static caches makes the next ProperTies read storage again, so 2.0 can only
        // come from what was written.
        ProperTies.sys = null;
        ProperTies.my = null;
        ties = new ProperTies(act);
        assertEquals("2.0", ties.getProperties("version"));
        // getSysProperties still returns the shipped value underneath the user's.
        assertEquals("1.0", ties.getSysProperties("version"));

        ties.setProperties("starturl", "http://mine.example/");
        assertEquals("配置更新", ties.resetProperties());
        // The reset puts the shipped starturl back into the user settings.
        assertEquals(SHIPPED_START, ties.getMyProperties("starturl"));
    }

    @Test
    public void failedWriteIsReported() {
        // A directory with the same name as the file makes every write to it fail.
        assertTrue(userFile.delete() && userFile.mkdir());
        ProperTies ties = new ProperTies(act);
        String result = ties.setProperties("starturl", "http://mine.example/");
        // Failures come back as text beginning with "3," rather than as an exception, and the text
        // is passed to assertTrue so a failing run shows it.
        assertTrue(result, result.startsWith("3,"));
        result = ties.resetProperties();
        assertTrue(result, result.startsWith("3,"));
    }

    @Test
    public void bridgeReadsWritesSettingsAndDrivesTheApp() {
        ShadowWebView web = shadowOf(act.webView);
        // The bridge is registered on the WebView under the name android, which is the object name
        // pages call in JavaScript.
        AndroidJavaScript bridge = (AndroidJavaScript) web.getJavascriptInterface("android");
        assertEquals("1.0", bridge.getAppVersion());
        // The bridge looks at the page that last started, so the start page is reported as started
        // before the first call.
        web.getWebViewClient().onPageStarted(act.webView, web.getLastLoadedUrl(), null);

        assertEquals("设置成功", bridge.setProperties("starturl", "http://mine.example/"));
        assertEquals("http://mine.example/", bridge.getProperties("starturl"));
        act.btn_ql.performClick();
        assertEquals("http://mine.example/", shadowOf(act.webView).getLastLoadedUrl());
        assertEquals("配置更新", bridge.resetProperties());
        act.btn_ql.performClick();
        assertEquals(SHIPPED_START, shadowOf(act.webView).getLastLoadedUrl());

        bridge.appmsg("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // loadurl takes a path inside the bundled www folder, and its load waits on the main
        // looper until idled.
        bridge.loadurl("about.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/about.html", shadowOf(act.webView).getLastLoadedUrl());
        web.getWebViewClient().onPageStarted(act.webView, web.getLastLoadedUrl(), null);
        assertEquals(SHIPPED_START, bridge.getProperties("starturl"));

        // After a page from an unlisted host has started, reads and writes both return null and
        // the stored value stays unchanged.
        web.getWebViewClient().onPageStarted(act.webView, "http://other.example/", null);
        assertNull(bridge.setProperties("starturl", "http://other.example/"));
        assertNull(bridge.getProperties("starturl"));
        assertEquals(SHIPPED_START, new ProperTies(act).getProperties("starturl"));
    }
}
