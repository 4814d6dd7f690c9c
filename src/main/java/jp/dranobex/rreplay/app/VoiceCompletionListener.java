package jp.dranobex.rreplay.app;

import android.media.MediaPlayer;

/**
 * Stops the voice when the MediaPlayer finishes playback.
 */
final class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
    final SoundManager owner;

    VoiceCompletionListener(SoundManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        owner.stopVoice();
    }
}
