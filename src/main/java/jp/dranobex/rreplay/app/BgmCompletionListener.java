package jp.dranobex.rreplay.app;

import android.media.MediaPlayer;

/**
 * Stops the BGM when the MediaPlayer finishes playback.
 */
final class BgmCompletionListener implements MediaPlayer.OnCompletionListener {
    final SoundManager owner;

    BgmCompletionListener(SoundManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        owner.stopBgm();
    }
}
