package net.elreza.phone;

import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class AndroidJavaScript {
    MainActivity mContext;

    AndroidJavaScript(MainActivity c) {
        mContext = c;
    }

    @JavascriptInterface
    public String getProperties(String key) {
        ProperTies ties = new ProperTies(mContext);
        return ties.getProperties(key);
    }

    @JavascriptInterface
    public String setProperties(String key, String value) {
        ProperTies ties = new ProperTies(mContext);
        return ties.setProperties(key, value);
    }

    @JavascriptInterface
    public String resetProperties() {
        ProperTies ties = new ProperTies(mContext);
        return ties.resetProperties();
    }

    @JavascriptInterface
    public void appmsg(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void loadurl(final String url) {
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
