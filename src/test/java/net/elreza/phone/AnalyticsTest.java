/*
 * Robolectric tests of what the app reports to the analytics SDK, checked through the log lines
 * written under the MobclickAgent and UMConfigure tags. The first test restarts the application
 * three times to trace where the channel comes from: the user setting, a default when the settings
 * are empty, and a second default when reading them throws. The second test drives MainActivity
 * through resume and pause and then clicks a bottom button.
 */
package net.elreza.phone;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void freshSettings() {
        // Both settings holders are static and shared across tests, so they are set back to null
        // before each one.
        ProperTies.sys = null;
        ProperTies.my = null;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void channelComesFromSettingsWithFallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        new ProperTies(app).setProperties("channel", "store");
        // Calling onCreate again reruns the analytics setup with the channel just stored, without
        // building a new application.
        app.onCreate();
        // The trailing space ties the match to the whole channel value, because the logged line
        // goes on with " deviceType=".
        assertTrue(logged("UMConfigure", "channel=store "));

        // Empty Properties objects hold no channel key, so the application falls back to
        // "android".
        ProperTies.sys = new Properties();
        ProperTies.my = new Properties();
        app.onCreate();
        assertTrue(logged("UMConfigure", "channel=android "));

        // A lookup that throws sends the application down its error path, which reports
        // "androidError".
        ProperTies.my = new Properties() {
            @Override
            public String getProperty(String key) {
                throw new IllegalStateException("unreadable");
            }
        };
        app.onCreate();
        assertTrue(logged("UMConfigure", "channel=androidError "));
    }

    @Test
    public void activityAndButtonsAreReported() {
        // setup() runs create, start and resume, and pause() follows, so both lifecycle calls
        // should have been logged.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
        assertTrue(logged("MobclickAgent", "onResume net.elreza.phone.MainActivity"));
        assertTrue(logged("MobclickAgent", "onPause net.elreza.phone.MainActivity"));

        act.btn_lm.performClick();
        assertTrue(logged("MobclickAgent", "onEventObject mainbutton {mainbutton_qinglm=1}"));
        assertTrue(logged("MobclickAgent", "onEvent mainbutton_qinglm"));
    }
}
