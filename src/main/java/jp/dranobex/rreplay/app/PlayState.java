package jp.dranobex.rreplay.app;

/**
 * Playback state.
 */
enum PlayState {
    EMPTY,
    PLAY
}
