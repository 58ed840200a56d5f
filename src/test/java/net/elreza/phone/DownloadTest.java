/*
 * Robolectric tests for downloads started from the WebView. The listener MainActivity installs
 * queues a DownloadManager request saved under the public Download folder, or shows the error page
 * for an address it cannot take. A receiver for the completion broadcast opens the finished file
 * in another app. The second test installs a DownloadManager whose answers depend on the id, then
 * sends completions for several ids.
 */
package net.elreza.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.DownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity act;

    @Before
    public void start() {
        ProperTies.sys = null;
        ProperTies.my = null;
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void downloadIsQueuedToPublicDownloadsOrErrorPageShown() {
        DownloadListener listener = shadowOf(act.webView).getDownloadListener();
        // The file name comes from the Content-Disposition header, so the saved file is report.pdf
        // and not the last path segment, get.
        listener.onDownloadStart("http://files.example/get?id=3", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        DownloadManager manager = act.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        DownloadManager.Request request = downloads.getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals("http://files.example/get?id=3", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));

        // DownloadManager accepts only http and https addresses, so this ftp link ends on the
        // error page with a msg parameter and no second request is queued.
        listener.onDownloadStart("ftp://files.example/a.zip", "UA", null, null, 1);
        assertTrue(shadowOf(act.webView).getLastLoadedUrl().startsWith(act.url_error + "?msg="));
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void finishedDownloadIsOpened() {
        // The id picks the case: 7 has a file and a PDF type, 8 has a file but no type, and 9 has
        // no file.
        DownloadManager finished = new DownloadManager(act) {
            @Override
            public Uri getUriForDownloadedFile(long id) {
                return id == 9 ? null : Uri.parse("content://downloads/" + id);
            }

            @Override
            public String getMimeTypeForDownloadedFile(long id) {
                return id == 7 ? "application/pdf" : null;
            }
        };
        ((ShadowContextImpl) Shadow.extract(act.getBaseContext())).setSystemService(Context.DOWNLOAD_SERVICE, finished);
        // Drops any activity started during setup, so the reads below see only what the
        // completions start.
        shadowOf(act).clearNextStartedActivities();

        complete(7);
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content://downloads/7", opened.getDataString());
        assertEquals("application/pdf", opened.getType());

        complete(8);
        assertEquals("*/*", shadowOf(act).getNextStartedActivity().getType());

        complete(9);
        // With no file address, nothing is opened.
        assertNull(shadowOf(act).getNextStartedActivity());

        // Once no app can open the file, starting the activity throws, and the receiver has to
        // absorb that instead of crashing.
        shadowOf(act.getApplication()).checkActivities(true);
        complete(7);
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    /** Hands the broadcast to the receiver that MainWebView registered, with the activity as its context as Android does. */
    private void complete(long id) {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Robolectric keeps registered receivers on the application, and each one matching the
        // completion intent is called directly.
        for (BroadcastReceiver receiver : shadowOf(act.getApplication()).getReceiversForIntent(done)) {
            receiver.onReceive(act, done);
        }
    }
}
