/*
 * Payload carried in Message.obj for PhaseHandler: the request kind, the target phase or script
 * action, a string value, and the handler that created it.
 */
package jp.dranobex.rreplay.worker;

import jp.dranobex.rreplay.GamePhase;

final class PhaseMessage {
    final PhaseHandler owner;
    public GamePhase request;
    public GamePhase phase;
    public String value;

    public PhaseMessage(PhaseHandler owner, GamePhase request, GamePhase phase, String value) {
        this.owner = owner;
        this.request = request;
        this.phase = phase;
        this.value = value;
    }
}
