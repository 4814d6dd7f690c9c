/*
 * Commands carried in Message.obj for ReplayHandler; its handleMessage acts only on CREATE,
 * REQUEST_START and REQUEST_NEXT.
 */
package jp.dranobex.rreplay.worker;

public enum ReplayCommand {
    NULL,
    BUSY,
    CREATE,
    REQUEST_GET_SERVERS,
    REQUEST_LOGIN,
    REQUEST_START,
    REQUEST_NEXT,
    REQUEST_GIRLSINFO
}
