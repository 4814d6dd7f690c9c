/*
 * Result listener that ignores the response text, used for requests whose reply needs no handling.
 */
package jp.dranobex.rreplay.app;

import jp.dranobex.rreplay.worker.ResultListener;

final class EmptyResultHandler extends ResultListener {
    private final GameManager owner;
    
    EmptyResultHandler(GameManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(String str) {
        // 何もしない
    }
}
