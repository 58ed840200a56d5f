/*
 * Handles the download manager's completion broadcast, which MainWebView registers for, by asking
 * the download manager for the finished file's URI and MIME type and opening it in whatever app
 * can view that type.
 */
package net.elreza.phone;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String mimeString = dManager.getMimeTypeForDownloadedFile(downloadId);
            // A null or empty MIME type falls back to the wildcard so any viewer can match.
            String type = "*/*";
            if (!TextUtils.isEmpty(mimeString)){
                type = mimeString;
            }
            Uri uri = dManager.getUriForDownloadedFile(downloadId);
            // Without a URI for this download id nothing is opened.
            if (uri != null) {
                Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
                handlerIntent.setDataAndType(uri,type);
                // If no installed app can view the file, the exception is swallowed and the
                // completion is ignored.
                try {
                    context.startActivity(handlerIntent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }
}
