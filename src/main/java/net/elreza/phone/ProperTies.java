/*
 * Keeps two property sets: bundled defaults from the assets file, and user overrides from a file
 * of the same name in an "elreza" folder on external storage, created if absent. Both sets and the
 * file handle are static: the first instance loads them and every later instance shares them, so
 * new instances are cheap and see writes from setProperties. getProperties prefers a non-empty
 * user value over the default.
 */
package net.elreza.phone;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class ProperTies{
	private String filename = "appConfig.properties";
	private String path = "elreza";
	private String configPath = path + "/" + filename;

	public static Properties sys;
	public static Properties my;
	Context context;
	private static File file;
	
	public ProperTies(Context context) {
		this.context = context;
		// A failed asset load leaves sys empty but non-null, so it is never retried and lookups
		// return null.
		if(sys == null){
			sys = new Properties();
			InputStream in = null;
			try {
				in = this.context.getAssets().open(this.filename);
				sys.load(in);
				in.close();
			} catch (Exception ignored) {	}

		}
		if(my == null){
			my = new Properties();
			File root  = Environment.getExternalStorageDirectory();
			file = new File(root,this.configPath);
			if(!file.exists()){
				try {
					File dir = new File(root,path);
					// Errors here are ignored; the load below then fails silently and my stays
					// empty.
					dir.mkdir();
					file.createNewFile();
				} catch (Exception ignored) {}
			}
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				my.load(in);
				in.close();
			} catch (Exception ignored) {	}

		}
	}

	public String getSysProperties(String key){
		return sys.getProperty(key);
	}

	public String getMyProperties(String key){
		return my.getProperty(key);
	}
	
	public String setProperties(String key,String value){
		FileOutputStream out = null;
		try{
			// Each call rewrites the whole user file with every user key. Failures are returned as
			// a message string rather than thrown, prefixed "3," on an I/O error.
			if(file == null) return "文件读取错误";
			my.setProperty(key, value);
			out = new FileOutputStream(file);
			my.store(out,null);
			out.close();
		}catch (Exception e){
			e.printStackTrace();
			return "3," + e.getMessage();
		}
		return "设置成功";
	}

	public String resetProperties(){
		try {
			// Only starturl is reset, to the bundled default; other user keys are kept.
			String msg = this.setProperties("starturl",sys.getProperty("starturl"));
			if(!"设置成功".equals(msg)) return msg;
		} catch (Exception e) {
			return e.getMessage();
		}
		return "配置更新";
	}
	
	public String getProperties(String key){
		String res = this.getMyProperties(key);
		if(res == null || res.isEmpty()){
			res = this.getSysProperties(key);
		}
		return res;
	}
}
