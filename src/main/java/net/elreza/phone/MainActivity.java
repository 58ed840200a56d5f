/*
 * Hosts the single-screen browser: a WebView, three shortcut buttons, a stop/reload button, and a
 * title bar that swaps into a search box. onCreate reads URLs and version through MainBO before
 * MainWebView configures the WebView, then opens the start page. MainWebView's callbacks write the
 * public fields here (title, status, load icon, progress bar, pageUrl), and MainBO keeps the
 * shortcut icons in sync. Back walks WebView history first, then needs two presses within two
 * seconds to quit, with MainBO's handler clearing isExit.
 */
package net.elreza.phone;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

public class MainActivity extends Activity implements View.OnClickListener{
    public EditText title;
    public EditText search;
    public WebView webView;
    public ImageButton btn_ql,btn_qgl,btn_lm,load;
    public ImageButton btn_search;
    public LinearLayout lyform,lyload;
    public MainBO mainbo;
    public FrameLayout flVideoContainer;
    public ProgressBar progressBar;
    public String version = "";
    /**
     * Defaults used only until readProperties in onCreate overwrites them from the configuration;
     * a key absent there leaves the field null.
     */
    public String url_ql = "http://www.start-page.example/?v=null";
    public String url_qgl = "http://www.web-guide.example/?v=null";
    public String url_lm = "http://www.link-hub.example/?v=null";
    public String url_error = "file:///android_asset/www/error.html";
    public boolean isExit = false;
    /**
     * Load button state set by the WebView callbacks: 0 while loading (button stops), 1 once
     * loaded or failed (button reloads); the initial -1 makes the button do nothing until the
     * first progress event.
     */
    public int status = -1;
    /**
     * Written on the UI thread in onPageStarted and read by AndroidJavaScript on the bridge
     * thread, hence volatile.
     */
    public volatile String pageUrl;
    /**
     * Registered in MainWebView.webViewSet and unregistered in onDestroy.
     */
    public DownloadCompleteReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainbo = new MainBO(this);
        this.flVideoContainer = findViewById(R.id.flVideoContainer);
        // 请求权限
        PermisionUtils.verifyStoragePermissions(this);

        // Must run before webViewSet, which appends version to the user agent, and before the
        // start page loads from url_ql.
        mainbo.readProperties();
        webView = findViewById(R.id.webView);
        MainWebView mainWebView = new MainWebView();
        mainWebView.webViewSet(webView,this);
        btn_ql = findViewById(R.id.ql);
        btn_qgl = findViewById(R.id.qgl);
        btn_lm = findViewById(R.id.lm);
        load = findViewById(R.id.load);
        btn_search = findViewById(R.id.btn_search);
        btn_ql.setOnClickListener(this);
        btn_qgl.setOnClickListener(this);
        btn_lm.setOnClickListener(this);
        load.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        lyform = findViewById(R.id.lyform);
        lyload = findViewById(R.id.lyload);
        search = findViewById(R.id.search);

        title = findViewById(R.id.title);
        title.setOnTouchListener(new View.OnTouchListener() {
            // Counts every touch event (down, move, up), not taps, so the down and up of one tap
            // already reach two and swap the title bar for the search form.
            int count =0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                count++;
                if(count==2){
                    lyload.setVisibility(View.GONE);
                    lyform.setVisibility(View.VISIBLE);
                    search.requestFocus();
                    count=0;
                }
                return false;
            }
        });
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    InputMethodManager inputMethodManager = (InputMethodManager)search.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if(inputMethodManager != null){
                        //使EditText触发一次获焦事件
                        search.requestFocus();
                        //显示输入法
                        inputMethodManager.showSoftInput(search, 0);
                    }
                }else{
                    // Losing focus puts the title/load bar back and hides the keyboard, so the
                    // search form is only shown while the box has focus.
                    lyload.setVisibility(View.VISIBLE);
                    lyform.setVisibility(View.GONE);
                    InputMethodManager inputManger = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if(inputManger == null)return;
                    inputManger.hideSoftInputFromWindow(search.getWindowToken(),0);
                }
            }
        });
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN triggers a search, so one Enter press searches once; returning
                // false still lets the EditText handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    search();
                }
                return false;
            }
        });

        webView.loadUrl(this.url_ql);
        webView.requestFocus();
        // url_ql now holds the start URL picked by readStarturl; a start page on the web-guide
        // host highlights that button, any other URL is matched by host in setButtonUrl.
        if(url_ql.startsWith("http://www.web-guide.example") || url_ql.startsWith("https://www.web-guide.example")){
            mainbo.setButton(R.id.qgl);
        }else{
            mainbo.setButtonUrl(url_ql);
        }

    }

    public void search(){
        String url = search.getText().toString();
        // Text with an http, https or file scheme is loaded as typed; anything else becomes a
        // query on the search host, e.g. "a b" gives ...?key=a+b, and empty input opens the search
        // home page.
        if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")){
            webView.loadUrl(url);
        }else{
            try{
                if(url.isEmpty()){
                    url = "http://search.web-guide.example/";
                }else{
                    url = "http://search.web-guide.example/s/?key="+ URLEncoder.encode(url,"utf-8");
                }
            }catch (Exception e){
                // If encoding throws, the raw text is appended unencoded.
                url = "http://search.web-guide.example/s/?key="+url;
            }
            webView.loadUrl(url);
        }

    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            // The first press at the history root arms isExit and posts message 0 delayed by 2000
            // ms; MainBO.handler clears isExit when it fires, so only a second press inside that
            // window finishes and exits the process.
            if(!isExit){
                isExit = true;
                Toast.makeText(getApplicationContext(),"再按一次退出轻略",Toast.LENGTH_SHORT).show();
                mainbo.handler.sendEmptyMessageDelayed(0,2000);
            }else {
                finish();
                System.exit(0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // setButton resets all three shortcut icons first; the search and load buttons match no
        // shortcut, so pressing them leaves all three inactive.
        mainbo.setButton(v.getId());
        switch (v.getId()) {
            case R.id.btn_search:
                search();
                break;
            case R.id.lm: {
                btn_lm.setImageDrawable(getResources().getDrawable(R.mipmap.lm));
                webView.loadUrl(this.url_lm);
                UmengApplication.mainButtonEvent(this, "mainbutton_qinglm");
                break;
            }
            case R.id.load: {
                // status 0 stops loading and shows the reload icon; status 1 reloads and shows the
                // stop icon; -1 is ignored.
                if (this.status == 0) {
                    webView.stopLoading();
                    this.status = 1;
                    load.setBackgroundResource(R.mipmap.reload);
                } else if (this.status == 1) {
                    webView.reload();
                    load.setBackgroundResource(R.mipmap.stop);
                    this.status = 0;
                }
                break;
            }
            case R.id.qgl: {
                btn_qgl.setImageDrawable(getResources().getDrawable(R.mipmap.qgl));
                webView.loadUrl(this.url_qgl);
                UmengApplication.mainButtonEvent(this, "mainbutton_qinggl");
                break;
            }
            case R.id.ql: {
                btn_ql.setImageDrawable(getResources().getDrawable(R.mipmap.ql));
                // Re-reads the user's start URL before loading, so a value saved through the
                // JavaScript bridge takes effect on the next tap.
                mainbo.readStarturl();
                webView.loadUrl(this.url_ql);
                UmengApplication.mainButtonEvent(this, "mainbutton_elreza");
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the status bar and portrait restores it; MainWebView.fullScreen flips
        // the orientation when video enters or leaves fullscreen, which leads here.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {//竖屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE:{//横屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        // Undoes what webViewSet set up, before super.onDestroy.
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
        if (this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }
}
