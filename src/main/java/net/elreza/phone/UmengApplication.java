/*
 * Startup initialization of Umeng analytics, plus a static helper for counting button clicks. On
 * create, it reads a channel value through ProperTies, falls back to a default, then passes it to
 * UMConfigure.init before setting the page collection and process event options.
 */
package net.elreza.phone;

import android.app.Application;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class UmengApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        String channel;
        try {
            ProperTies p = new ProperTies(getApplicationContext());
            channel = p.getProperties("channel");
            // A null or empty value becomes "android", and any exception becomes "androidError",
            // so init never receives a null channel.
            if (channel == null || channel.equals("")) {
                channel = "android";
            }
        } catch (Exception e) {
            channel = "androidError"; //渠道读取失败
        }
        /*
         * 此处是将APPkey以字符串的形式写在代码中
         * 建议将您的AppKey配置在AndroidManifest.xml文件中，代码如下
         *
         *   <meta-data android:value="YOUR_UMENG_APPKEY" android:name="UMENG_APPKEY"/>
         */
        UMConfigure.init(this,"YOUR_UMENG_APPKEY", channel,
                UMConfigure.DEVICE_TYPE_PHONE,null);
        // 选用AUTO页面采集模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // 开启子进程自定义事件统计
        UMConfigure.setProcessEvent(true);
    }

//        友盟按键统计
    public static void mainButtonEvent(Context context, String buttonId){
        Map<String, Object> map = new HashMap<>();
        map.put(buttonId, "1");//先记录属于哪个按钮和点击了，进行对象式的统计
        // Each click is logged twice: once under the shared "mainbutton" event with the button id
        // mapped to "1", and once as an event named by the id itself.
        MobclickAgent.onEventObject(context,"mainbutton" , map);
        MobclickAgent.onEvent(context, buttonId);
    }
}
