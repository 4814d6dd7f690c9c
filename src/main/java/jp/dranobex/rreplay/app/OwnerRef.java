package jp.dranobex.rreplay.app;

/**
 * Holds a reference to the owning SoundManager.
 */
final class OwnerRef {
    final SoundManager owner;

    OwnerRef(SoundManager owner) {
        this.owner = owner;
    }
}
