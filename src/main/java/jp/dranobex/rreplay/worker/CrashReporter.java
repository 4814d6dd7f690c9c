/*
 * Records an uncaught exception in the rr_profile preferences under EXCEPTION, then passes it on
 * to the handler that was the default when this reporter was built. The stored text has three
 * newline-separated parts: the formatted time, a line of the form "Android <release>;
 * <model>/<version>", and the stack trace.
 */
package jp.dranobex.rreplay.worker;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.app.GameManager;

/** Saves the stack trace of an uncaught exception to the preferences, then hands it to the previous handler. */
public final class CrashReporter implements Thread.UncaughtExceptionHandler, LayoutRects {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashReporter(Context context) {
        this.context = context;
        // The earlier handler is captured at construction so the crash still reaches it after
        // being saved.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();
        String time = GameManager.formatTime(System.currentTimeMillis());
        String deviceInfo = "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "/" + GameManager.versionName;
        // commit() writes synchronously, unlike apply(), so the record is stored before the next
        // handler runs.
        this.context.getSharedPreferences("rr_profile", Context.MODE_PRIVATE).edit().putString("EXCEPTION", new StringBuilder(String.valueOf(time)).append("\n").append(deviceInfo).append("\n").append(stackTrace).toString()).commit();
        this.defaultHandler.uncaughtException(thread, throwable);
    }
}
