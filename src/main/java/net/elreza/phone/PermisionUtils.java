/*
 * Asks for storage access at run time when write access is missing. On devices below API 23
 * nothing is asked, since those grant permissions at install.
 */
package net.elreza.phone;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermisionUtils {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 检查存储权限，没有则请求
     */
    public static void verifyStoragePermissions(Activity activity) {
        // The SDK check comes first, so checkSelfPermission, which exists only from API 23, is
        // never called on older devices. Only write access is checked, but read and write are
        // requested together under request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
}
