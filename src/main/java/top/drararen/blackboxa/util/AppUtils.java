/*
 * Reads the installed versionName through the application kept by AppManager, or returns an empty
 * string when the package manager cannot find this package.
 */
package top.drararen.blackboxa.util;

import android.content.Context;
import android.content.pm.PackageManager;

import top.drararen.blackboxa.app.AppManager;

public class AppUtils {
    public static String getAppVersionName() {
        Context context = AppManager.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
