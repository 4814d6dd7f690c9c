/*
 * Callback for FetchTask results. onResult does nothing unless a subclass overrides it, and it
 * receives an empty string when the fetch failed.
 */
package jp.dranobex.rreplay.worker;

public class ResultListener {
    public void onResult(String result) {
    }
}
