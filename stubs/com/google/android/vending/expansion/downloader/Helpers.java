// Stand-in for the expansion-file downloader library's helpers, which can't be had: only the
// expansion file name is needed.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public final class Helpers {

    /** "main.&lt;version&gt;.&lt;package&gt;.obb", or "patch..." for a patch file. */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }
}
