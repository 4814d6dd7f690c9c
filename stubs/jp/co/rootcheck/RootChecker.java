/*
 * Stand-in for the root-detection library (jp.co.rootcheck.RootChecker), which can't be had. A device
 * counts as rooted when its build is signed with test keys or an su binary sits in a usual place.
 */
package jp.co.rootcheck;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class RootChecker {
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
    };

    public RootChecker(Context context) {
    }

    public boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
