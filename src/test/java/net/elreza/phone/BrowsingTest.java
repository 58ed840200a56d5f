/*
 * Robolectric tests for browsing in MainActivity: the WebView settings, the three bottom buttons
 * and which one shows as selected, the title bar that turns into a search form, the stop and
 * reload button, link handling, error pages, the long-press menu, the back key and full-screen
 * video. Each test starts a fresh activity with the shared settings cleared. It then drives it
 * through its views or through the clients the activity installed on its WebView, read back from
 * the shadow. Results are read from the last URL loaded and the resource ids the button images
 * were made from.
 */
package net.elreza.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    private ActivityController<MainActivity> controller;
    private MainActivity act;

    @Before
    public void start() {
        ProperTies.sys = null;
        ProperTies.my = null;
        // setup() takes the activity through create, start and resume, so the start page is loaded
        // and the clients are installed before any test body runs. The controller is kept for the
        // configuration changes in the video test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
    }

    private String lastUrl() {
        // Robolectric renders nothing; it records the last URL passed to the WebView, and every
        // navigation check compares against that.
        return shadowOf(act.webView).getLastLoadedUrl();
    }

    private int imageOf(ImageButton button) {
        // The resource id a drawable was created from tells which image a button is showing.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * The chosen button shows ql, qgl or lm and the other two show qlb, qglb or lmb; for example,
     * (qlb, qgl, lmb) means only the middle button is chosen.
     */
    private void assertSelected(int ql, int qgl, int lm) {
        assertEquals(ql, imageOf(act.btn_ql));
        assertEquals(qgl, imageOf(act.btn_qgl));
        assertEquals(lm, imageOf(act.btn_lm));
    }

    @Test
    public void userAgentEndsInVersion() {
        // The activity appends its own token to whatever user agent the WebView reports, so only
        // the ending is checked.
        assertTrue(act.webView.getSettings().getUserAgentString().endsWith("; ElreZa/1.0"));
    }

    @Test
    public void localFilesAndInsecureScriptsStayOutOfOtherOrigins() {
        WebSettings settings = act.webView.getSettings();
        // Pages opened from file URLs must not reach other origins, and mixed content must use
        // compatibility mode rather than always allowing it.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
    }

    @Test
    public void bottomButtonsLoadTheirPagesAndSelectThemselves() {
        act.btn_qgl.performClick();
        // The shipped addresses end in ?v=1.0, the same value as the version setting checked in
        // SettingsTest.
        assertEquals("http://www.web-guide.example/?v=1.0", lastUrl());
        assertSelected(R.mipmap.qlb, R.mipmap.qgl, R.mipmap.lmb);
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").toString().contains("onEvent mainbutton_qinggl"));

        act.btn_lm.performClick();
        assertEquals("http://www.link-hub.example/?v=1.0", lastUrl());
        assertSelected(R.mipmap.qlb, R.mipmap.qglb, R.mipmap.lm);

        // The new starturl is used by the next click on the first button without restarting the
        // activity.
        new ProperTies(act).setProperties("starturl", "https://mine.example/");
        act.btn_ql.performClick();
        assertEquals("https://mine.example/", lastUrl());
        assertSelected(R.mipmap.ql, R.mipmap.qglb, R.mipmap.lmb);
    }

    @Test
    public void secondTouchOnTitleOpensSearchFormUntilFocusLeaves() {
        // The ACTION_DOWN alone must not open the form; the ACTION_UP 50 ms later does, after
        // which the search field holds focus and the loading bar is hidden.
        act.title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, act.lyform.getVisibility());
        act.title.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, act.lyform.getVisibility());
        assertEquals(View.GONE, act.lyload.getVisibility());
        assertTrue(act.search.hasFocus());

        // Moving focus off the search field closes the form and brings the loading bar back.
        act.title.requestFocus();
        assertEquals(View.VISIBLE, act.lyload.getVisibility());
        assertEquals(View.GONE, act.lyform.getVisibility());
    }

    @Test
    public void searchLoadsUrlsAsTheyAreAndEncodesText() {
        // Plain text is encoded as UTF-8 into the key parameter of the search page, so the space
        // becomes + and each of the two CJK characters becomes three %XX bytes.
        act.search.setText("hello 世界");
        act.btn_search.performClick();
        assertEquals("http://search.web-guide.example/s/?key=hello+%E4%B8%96%E7%95%8C", lastUrl());

        // A typed file URL is loaded unchanged, and the Enter key acts like the search button.
        act.search.setText("file:///android_asset/www/error.html");
        act.search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("file:///android_asset/www/error.html", lastUrl());

        // Empty text opens the search site's home page instead of a query with an empty key.
        act.search.setText("");
        act.btn_search.performClick();
        assertEquals("http://search.web-guide.example/", lastUrl());
    }

    @Test
    public void progressSwitchesLoadButtonBetweenStopAndReload() {
        // The chrome client is called directly, as the WebView would call it during a load.
        WebChromeClient chrome = shadowOf(act.webView).getWebChromeClient();
        chrome.onProgressChanged(act.webView, 40);
        // Status 0 stands for a load in progress, with the progress bar visible and the stop image
        // on the button.
        assertEquals(0, act.status);
        assertEquals(View.VISIBLE, act.progressBar.getVisibility());
        assertEquals(40, act.progressBar.getProgress());
        assertEquals(R.mipmap.stop, shadowOf(act.load.getBackground()).getCreatedFromResId());

        // A press at status 0 switches to 1 and the reload image. A press at status 1 reloads
        // exactly once and returns to 0.
        act.load.performClick();
        assertEquals(1, act.status);
        assertEquals(R.mipmap.reload, shadowOf(act.load.getBackground()).getCreatedFromResId());
        act.load.performClick();
        assertEquals(1, shadowOf(act.webView).getReloadInvocations());
        assertEquals(0, act.status);

        // Progress 100 ends the load the same way: status 1, progress bar hidden, reload image.
        chrome.onProgressChanged(act.webView, 100);
        assertEquals(1, act.status);
        assertEquals(View.GONE, act.progressBar.getVisibility());
        assertEquals(R.mipmap.reload, shadowOf(act.load.getBackground()).getCreatedFromResId());

        chrome.onReceivedTitle(act.webView, "Page title");
        assertEquals("Page title", act.title.getText().toString());
    }

    @Test
    public void linksLoadInPlaceAndSelectButtonByHost() {
        WebViewClient client = shadowOf(act.webView).getWebViewClient();
        // True tells the WebView the app has handled the link; the activity loads it itself, so it
        // still becomes the last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(act.webView, "https://news.web-guide.example/a"));
        assertEquals("https://news.web-guide.example/a", lastUrl());
        // Selection follows the host: web-guide hosts select the middle button, link-hub the
        // third, an unknown host none, and bundled asset pages also the third.
        assertSelected(R.mipmap.qlb, R.mipmap.qgl, R.mipmap.lmb);

        client.shouldOverrideUrlLoading(act.webView, "http://www.link-hub.example/b");
        assertSelected(R.mipmap.qlb, R.mipmap.qglb, R.mipmap.lm);
        client.shouldOverrideUrlLoading(act.webView, "http://other.example/");
        assertSelected(R.mipmap.qlb, R.mipmap.qglb, R.mipmap.lmb);
        client.shouldOverrideUrlLoading(act.webView, "file:///android_asset/www/a.html");
        assertSelected(R.mipmap.qlb, R.mipmap.qglb, R.mipmap.lm);
    }

    @Test
    public void otherSchemesGoToAnotherAppOrBackToTheWebView() {
        WebViewClient client = shadowOf(act.webView).getWebViewClient();
        // A tel: link is handed to another app as an ACTION_VIEW intent, and true keeps the
        // WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(act.webView, "tel:10086"));
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("tel:10086", sent.getDataString());

        // With activity checking on, Robolectric throws when no app resolves the intent. The
        // client then returns false and leaves the link to the WebView.
        shadowOf(act.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(act.webView, "tel:10086"));
    }

    @Test
    public void errorsShowErrorPageAndSslErrorsAreCancelled() {
        WebViewClient client = shadowOf(act.webView).getWebViewClient();
        // A failed load shows the bundled error page with the message unencoded in its msg
        // parameter, and sets the button to reload.
        client.onReceivedError(act.webView, -2, "down", "http://down.example/");
        assertEquals("file:///android_asset/www/error.html?msg=网址打开失败", lastUrl());
        assertEquals(1, act.status);
        assertEquals(R.mipmap.reload, shadowOf(act.load.getBackground()).getCreatedFromResId());

        // A one-element array lets the anonymous handler record the call, because inner classes
        // can only capture effectively final locals.
        final boolean[] cancelled = {false};
        client.onReceivedSslError(act.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void longPressOnSearchResultLinkOffersToOpenIt() {
        ShadowWebView web = shadowOf(act.webView);
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://found.example/"));
        View.OnLongClickListener press = web.getOnLongClickListener();
        // With the start page as the current history entry, a long press shows nothing; the menu
        // appears only once the current entry is a search result page.
        web.pushEntryToHistory("http://www.start-page.example/");
        press.onLongClick(act.webView);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        web.pushEntryToHistory("http://search.web-guide.example/s/?key=a");
        press.onLongClick(act.webView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("顶部窗口打开链接", shadowOf(dialog).getTitle().toString());
        // The negative button closes the dialog and returns to the start page. Idling the main
        // looper runs whatever the click queued before the checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("http://www.start-page.example/?v=1.0", lastUrl());

        press.onLongClick(act.webView);
        // The positive button loads the link address from the hit-test result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://found.example/", lastUrl());
    }

    @Test
    public void backKeyGoesBackOrWarnsBeforeExit() {
        // With history available, back goes one page back in the WebView instead of leaving.
        shadowOf(act.webView).setCanGoBack(true);
        act.onBackPressed();
        assertEquals(1, shadowOf(act.webView).getGoBackInvocations());

        shadowOf(act.webView).setCanGoBack(false);
        // Without history, the first press only sets isExit and shows a toast. The flag is cleared
        // again after two seconds of main-looper time.
        act.onBackPressed();
        assertTrue(act.isExit);
        assertEquals("再按一次退出轻略", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(act.isExit);
    }

    @Test
    public void videoTakesTheScreenInLandscape() {
        WebChromeClient chrome = shadowOf(act.webView).getWebChromeClient();
        // A custom view from the page replaces the WebView on screen, is placed in the video
        // container and asks for landscape.
        View video = new View(act);
        chrome.onShowCustomView(video, null);
        assertEquals(View.GONE, act.webView.getVisibility());
        assertEquals(View.VISIBLE, act.flVideoContainer.getVisibility());
        assertEquals(video, act.flVideoContainer.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());

        // Robolectric does not rotate by itself, so the landscape configuration is delivered by
        // hand, and the activity answers by setting FLAG_FULLSCREEN.
        Configuration land = new Configuration(act.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertTrue(shadowOf(act.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));

        // Hiding the view restores the WebView, empties the container and asks for portrait.
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, act.webView.getVisibility());
        assertEquals(View.GONE, act.flVideoContainer.getVisibility());
        assertEquals(0, act.flVideoContainer.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());

        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Back in portrait, the fullscreen flag is cleared and FLAG_FORCE_NOT_FULLSCREEN is set
        // instead.
        controller.configurationChange(port);
        assertFalse(shadowOf(act.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(shadowOf(act.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
    }
}
