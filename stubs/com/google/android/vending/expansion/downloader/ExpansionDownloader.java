// Stand-in for the expansion-file downloader library and its licence check, which can't be had.
// The licence side always refuses, so no download is ever started and the game goes on with the
// files bundled in its assets.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public final class ExpansionDownloader {

    /** Starts the download of the expansion file if the licence allows it; false when it is refused. */
    public static boolean startDownload(Context context) {
        return false;
    }
}
