/*
 * Helper logic for MainActivity: it copies version and URLs from ProperTies into the activity's
 * fields, picks the start URL with the user setting taking priority over the bundled default,
 * hides the keyboard, and sets the three shortcut icons so at most one shows its active image. Its
 * handler clears the activity's exit flag when the delayed back-press message arrives.
 */
package net.elreza.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import java.net.MalformedURLException;
import java.net.URL;

public class MainBO {
    MainActivity act;

    public MainBO(MainActivity activity){
        this.act = activity;
    }

    /**
     * Built when MainBO is constructed in onCreate, so it is bound to the UI thread; the message
     * posted by onBackPressed resets isExit there two seconds later.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            act.isExit = false;
        }
    };

    Handler back = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public void readProperties(){
        ProperTies ties = new ProperTies(act);
        act.version = ties.getSysProperties("version");
        act.url_ql = ties.getSysProperties("url_ql");
        act.url_qgl = ties.getSysProperties("url_qgl");
        act.url_lm = ties.getSysProperties("url_lm");
        readStarturl();
    }

    public void readStarturl(){
        ProperTies ties = new ProperTies(act);
        String url = ties.getMyProperties("starturl");
        if(url == null || url.equals("") || !url.startsWith("http")){
            ties = new ProperTies(act);
            act.url_ql = ties.getSysProperties("starturl");
        }else{
            act.url_ql = url;
        }
    }

    /**
     * 隐藏键盘
     */
    public void hiddenKeyboard(){
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input manager is active and some view has focus with a
        // window token.
        if (imm.isActive()) {
            if(act.getCurrentFocus()!=null && act.getCurrentFocus().getWindowToken()!=null){
                imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Sets all three to their inactive images, then activates the one matching id; any other id,
     * e.g. 0, leaves all three inactive.
     */
    public void setButton(int id){
        act.btn_ql.setImageDrawable(act.getResources().getDrawable(R.mipmap.qlb));
        act.btn_qgl.setImageDrawable(act.getResources().getDrawable(R.mipmap.qglb));
        act.btn_lm.setImageDrawable(act.getResources().getDrawable(R.mipmap.lmb));
        switch (id){
            case R.id.lm: {
                act.btn_lm.setImageDrawable(act.getResources().getDrawable(R.mipmap.lm));
                break;
            }
            case R.id.qgl: {
                act.btn_qgl.setImageDrawable(act.getResources().getDrawable(R.mipmap.qgl));
                break;
            }
            case R.id.ql: {
                act.btn_ql.setImageDrawable(act.getResources().getDrawable(R.mipmap.ql));
                break;
            }
            default: {
            }
        }
    }

    public void setButtonUrl(String url){
        act.btn_ql.setImageDrawable(act.getResources().getDrawable(R.mipmap.qlb));
        act.btn_qgl.setImageDrawable(act.getResources().getDrawable(R.mipmap.qglb));
        act.btn_lm.setImageDrawable(act.getResources().getDrawable(R.mipmap.lmb));
        // File URLs (bundled pages) highlight lm. Other URLs are shown in the title and matched by
        // substring of the host in this order, e.g. host "m.web-guide.example" highlights qgl; no
        // match or an unparseable URL leaves all inactive.
        if(url.startsWith("file://")){
            act.mainbo.setButton(R.id.lm);
            return;
        }else{
            try{
                act.title.setText(url);
                String host = new URL(url).getHost();
                if(host.indexOf("web-guide.example") > -1){
                    act.mainbo.setButton(R.id.qgl);
                }else if(host.indexOf("start-page.example") > -1){
                    act.mainbo.setButton(R.id.ql);
                }else if(host.indexOf("link-hub.example") > -1){
                    act.mainbo.setButton(R.id.lm);
                }else{
                    act.mainbo.setButton(0);
                }
            }catch(MalformedURLException ex){
                act.mainbo.setButton(0);
            }
        }
    }

}
