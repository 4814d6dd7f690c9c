/*
 * Fetches the text at one URL on a background thread and hands it to a listener on the main
 * thread. The URL is made absolute through ApiClient and read through the activity's account
 * manager API, and any exception yields an empty string. Constructing a task also installs a
 * CrashReporter as the process-wide default handler if one is not already the default.
 */
package jp.dranobex.rreplay.worker;

import android.os.AsyncTask;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.ApiClient;

public final class FetchTask extends AsyncTask {
    private MainActivity activity;
    private ResultListener listener;

    public FetchTask(MainActivity activity, ResultListener resultListener) {
        this.activity = activity;
        this.listener = resultListener;
        // Installs the process-wide handler unless a crash reporter is already installed.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this.activity));
    }

    private String load(String... urls) {
        String result = "";
        try {
            // Only urls[0] is read, so any further arguments are ignored.
            result = this.activity.accountManager.api.fetchText(ApiClient.toAbsoluteUrl(urls[0]));
        } catch (Exception e) {
            // an empty result is delivered on failure
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return load((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (this.listener != null) {
            this.listener.onResult((String) result);
            // The listener is cleared after the first delivery, so it is called at most once per
            // task.
            this.listener = null;
        }
    }

    @Override
    protected final void onPreExecute() {
    }
}
