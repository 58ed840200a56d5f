package net.elreza.phone;

import static org.junit.Assert.assertEquals;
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
        assertTrue(userFile.isFile());
        ProperTies ties = new ProperTies(act);
        assertEquals("1.0", ties.getProperties("version"));

        assertEquals("设置成功", ties.setProperties("version", "2.0"));
        ProperTies.sys = null;
        ProperTies.my = null;
        ties = new ProperTies(act);
        assertEquals("2.0", ties.getProperties("version"));
        assertEquals("1.0", ties.getSysProperties("version"));

        ties.setProperties("starturl", "http://mine.example/");
        assertEquals("配置更新", ties.resetProperties());
        assertEquals(SHIPPED_START, ties.getMyProperties("starturl"));
    }

    @Test
    public void failedWriteIsReported() {
        assertTrue(userFile.delete() && userFile.mkdir());
        String result = new ProperTies(act).setProperties("starturl", "http://mine.example/");
        assertTrue(result, result.startsWith("3,"));
    }

    @Test
    public void bridgeReadsWritesSettingsAndDrivesTheApp() {
        AndroidJavaScript bridge = (AndroidJavaScript) shadowOf(act.webView).getJavascriptInterface("android");
        assertEquals("1.0", bridge.getAppVersion());

        assertEquals("设置成功", bridge.setProperties("starturl", "http://mine.example/"));
        assertEquals("http://mine.example/", bridge.getProperties("starturl"));
        act.btn_ql.performClick();
        assertEquals("http://mine.example/", shadowOf(act.webView).getLastLoadedUrl());
        assertEquals("配置更新", bridge.resetProperties());
        act.btn_ql.performClick();
        assertEquals(SHIPPED_START, shadowOf(act.webView).getLastLoadedUrl());

        bridge.appmsg("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        bridge.loadurl("about.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/about.html", shadowOf(act.webView).getLastLoadedUrl());
    }
}
