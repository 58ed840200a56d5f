/*
 * Configures the activity's WebView once, from onCreate. It sets the user agent, page client, link
 * long-press dialog, downloads, cookies and settings, a chrome client for title, progress and
 * fullscreen video, a download-complete receiver, and the JavaScript bridge. The callbacks write
 * back into MainActivity's public fields and call MainBO to sync the shortcut buttons and hide the
 * keyboard. fullScreen and the system-bar methods flip the orientation and hide or show the system
 * bars when a page enters or leaves fullscreen video.
 */
package net.elreza.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

public class MainWebView {
    MainActivity mainact;
    @SuppressLint("JavascriptInterface")
    public void webViewSet(final WebView webView,final MainActivity act){
        this.mainact = act;
        String ua = webView.getSettings().getUserAgentString();
        // Appends a tag plus act.version to the default user agent, so version must already be
        // read, e.g. "1.2" ends the string with "/1.2".
        ua = ua + "; ElreZa/" + act.version;
        webView.getSettings().setUserAgentString(ua);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records every started URL for AndroidJavaScript's page check, including
                // redirects and the bundled error page.
                act.pageUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Swaps in the bundled error page and sets status 1 so the load button offers a
                // reload.
                webView.loadUrl("file:///android_asset/www/error.html?msg=网址打开失败");
                act.status = 1;
                act.load.setBackgroundResource(R.mipmap.reload);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops any load whose certificate has an error instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation hides the search form and the keyboard.
                act.lyload.setVisibility(View.VISIBLE);
                act.lyform.setVisibility(View.GONE);
                act.mainbo.hiddenKeyboard();
                // Schemes other than web and file (e.g. tel: or mailto:) go to another app; if
                // none can handle it, returning false lets the WebView try itself. Web and file
                // URLs sync the buttons and title, are loaded here, and returning true stops the
                // WebView from loading them a second time.
                if (!url.startsWith("https") && !url.startsWith("http") && !url.startsWith("file")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        act.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        return false;
                    }
                } else {
                    act.mainbo.setButtonUrl(url);
                    view.loadUrl(url);
                }
                return true;
            }
        });
        /*
          实现功能：在搜索结果页长按链接，弹出对话框，选择 "通过对话框打开相关链接"
         */
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on a link offers the dialog only on search result pages, but
                // returns true for every link, so the default long-press action is consumed on
                // other pages too.
                final WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                if (hitTestResult == null)return false;
                switch (hitTestResult.getType()) {
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE: { // 长按的是链接
                        WebView view = (WebView) v;
                        String surl = view.getUrl();
                        if(surl.indexOf("search.web-guide.example/s/") > -1) {
                            showTopopen(hitTestResult.getExtra());
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setVisibleInDownloadsUi(true);
                    request.setTitle("下载");
                    request.setDescription("文件下载");
                    // The name is derived from the URL, Content-Disposition and MIME type, and the
                    // file goes to the public Downloads folder; DownloadCompleteReceiver opens it
                    // when done.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dManager = (DownloadManager) act.getSystemService(act.DOWNLOAD_SERVICE);
                    dManager.enqueue(request);
                }catch (Exception e){
                    // Any exception while building or enqueueing the request shows the bundled
                    // error page with the exception message as msg.
                    webView.loadUrl(act.url_error + "?msg=" + e.getMessage());
                }

            }
        });
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies are off by default, so they are enabled for
            // this WebView.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//启用JS脚本
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true); //支持缩放，默认为true。
        webSettings.setBuiltInZoomControls(true); //设置是否显示缩放按钮，默认false
        webSettings.setDisplayZoomControls(false);//隐藏原生的缩放控件

        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The setter is looked up by reflection and passed false, so file pages do not get
                // universal access to other origins; a missing method is logged and ignored.
                Method setAllowUniversalAccessFromFileURLs = webSettings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (setAllowUniversalAccessFromFileURLs != null) {
                    setAllowUniversalAccessFromFileURLs.invoke(webSettings, false);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //从5.0开始默认不能互跳
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Pages are always fetched from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        act.progressBar = act.findViewById(R.id.progressBar);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                //显示标题
                act.title.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 100 marks the page as loaded (status 1, reload icon, bar hidden); any lower
                // value marks it as loading (status 0, stop icon) and shows the bar, e.g. 40 sets
                // the bar to 40.
                if(newProgress == 100) {
                    act.status = 1;
                    act.load.setBackgroundResource(R.mipmap.reload);
                    act.progressBar.setVisibility(View.GONE); //取消进度条显示
                }
                else {
                    act.status = 0;
                    act.load.setBackgroundResource(R.mipmap.stop);
                    act.progressBar.setVisibility(View.VISIBLE);
                    act.progressBar.setProgress(newProgress);
                }

                super.onProgressChanged(view, newProgress);
            }
            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                // Entering fullscreen video flips the orientation, hides the system bars, hides
                // the WebView and places the video view in flVideoContainer; onHideCustomView
                // reverses this and empties the container.
                fullScreen();
                hideBottomUIMenu();
                webView.setVisibility(View.GONE);
                act.flVideoContainer.setVisibility(View.VISIBLE);
                act.flVideoContainer.addView(view);
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                fullScreen();
                showBottomUIMenu();
                //设置WebView可见，VideoView移除
                webView.setVisibility(View.VISIBLE);
                act.flVideoContainer.setVisibility(View.GONE);
                act.flVideoContainer.removeAllViews();
                super.onHideCustomView();
            }
        });
        // Registered on the activity and stored there so onDestroy can unregister it.
        DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        act.registerReceiver(receiver,filter);
        act.receiver = receiver;
        /*
               添加 js 可使用 android 执行
         */
        webView.addJavascriptInterface(new AndroidJavaScript(act), "android");
    }

    public void fullScreen() {
        // Portrait requests landscape and any other orientation requests portrait; it runs on both
        // entering and leaving fullscreen video, so the second call normally restores the first
        // orientation.
        if (this.mainact.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.mainact.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.mainact.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    protected void showBottomUIMenu(){
        // API 12 to 18 clears all flags; API 19 and above keeps only the fullscreen flag, dropping
        // hide-navigation and immersive, so the navigation bar returns while the status bar stays
        // hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            mainact.getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            mainact.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            mainact.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = mainact.getWindow().getDecorView();
            // Immersive sticky keeps the bars hidden and lets a swipe show them only for a moment.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    /*
        顶部窗口打开链接功能
     */
    public void showTopopen(final String url) {
        // A cancelable confirm dialog; "open" loads the long-pressed link in the main WebView,
        // replacing the result page.
        AlertDialog ad = new AlertDialog.Builder(mainact)
                .setTitle("顶部窗口打开链接")
                .setPositiveButton("打开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mainact.webView.loadUrl(url);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        ad.setCancelable(true);
        ad.show();
    }


}
