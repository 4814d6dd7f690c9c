/*
 * Stand-in for the install-acknowledgement ad SDK's settings class (jp.co.CAReward_Ack.AckConfig),
 * which can't be had. The settings stay in the static fields; init sends no acknowledgement, since
 * the ad service behind it is not rebuilt.
 */
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;

public final class AckConfig {
    public static String appKey;
    public static String cid;
    public static String pid;
    public static String version;
    public static boolean debug;
    public static boolean testMode;
    public static int mode;

    private AckConfig() {
    }

    public static void init(Context context, Intent intent) {
    }
}
