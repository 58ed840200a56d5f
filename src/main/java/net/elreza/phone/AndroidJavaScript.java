/*
 * Exposes a bridge object that MainWebView registers for page scripts, letting them read and write
 * settings through ProperTies, show a toast, open a bundled page or read the app version. The
 * settings, toast and page-loading calls first pass through isOwnPage, which inspects the URL of
 * the page most recently started in the activity; for other pages they return null or do nothing.
 */
package net.elreza.phone;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class AndroidJavaScript {
    MainActivity mContext;

    AndroidJavaScript(MainActivity c) {
        mContext = c;
    }

    // 只有应用自己的页面才能调用：assets 里的页面，或主机与 appConfig.properties 中网址相同的页面
    boolean isOwnPage() {
        // pageUrl is written by the WebView client on each page start and read here on the bridge
        // thread; it stays null until the first page starts, so earlier calls are refused.
        String url = mContext.pageUrl;
        if (url == null) return false;
        if (url.startsWith("file:///android_asset/")) return true;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        ProperTies ties = new ProperTies(mContext);
        for (String key : new String[]{"starturl", "url_ql", "url_qgl", "url_lm"}) {
            String own = ties.getSysProperties(key);
            if (own != null && host.equalsIgnoreCase(Uri.parse(own).getHost())) return true;
        }
        return false;
    }

    @JavascriptInterface
    public String getProperties(String key) {
        if (!isOwnPage()) return null;
        ProperTies ties = new ProperTies(mContext);
        return ties.getProperties(key);
    }

    @JavascriptInterface
    public String setProperties(String key, String value) {
        if (!isOwnPage()) return null;
        ProperTies ties = new ProperTies(mContext);
        return ties.setProperties(key, value);
    }

    @JavascriptInterface
    public String resetProperties() {
        if (!isOwnPage()) return null;
        ProperTies ties = new ProperTies(mContext);
        return ties.resetProperties();
    }

    @JavascriptInterface
    public void appmsg(String msg) {
        if (!isOwnPage()) return;
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void loadurl(final String url) {
        if (!isOwnPage()) return;
        try {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContext.webView.loadUrl("file:///android_asset/www/" + url);
                }
            });
        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Not gated by isOwnPage, so any loaded page can read it; "0.0" stays when the package
        // lookup throws.
        String version = "0.0";
        try {
            version = (mContext.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),0)).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;

    }


}
