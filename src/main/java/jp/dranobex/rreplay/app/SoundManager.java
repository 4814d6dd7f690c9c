package jp.dranobex.rreplay.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileDescriptor;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;

/**
 * Plays the game's sound: one looping BGM, the indexed system sound effects (SE/se001.mp3 is
 * index 0, as the "se=001" URL parameter minus one), one script sound effect, and one voice at a
 * time. Files are read through the activity's obbChecker: BGM by the path the caller gives,
 * script effects from SE/, voices from VOICE/. Volumes come from the rr_config preferences
 * BGM_VOLUME, SE_VOLUME and VOICE_VOLUME, each 0 to 10 (default 5) times 0.1.
 */
public final class SoundManager implements LayoutRects {
    private static final String[] SE_FILES = {
        "se001.mp3", "se002.mp3", "se003.mp3", "se004.mp3", "se005.mp3",
        "se006.mp3", "se007.mp3", "se008.mp3", "se009.mp3", "se010.mp3"
    };

    private MainActivity activity;
    private SoundPool soundPool;
    private int[] seIds;
    private int seStreamId = 0;
    private MediaPlayer bgmPlayer;
    // PLAY from playBgm until stopBgm, also while paused, so resumeBgm knows there is one to resume
    private PlayState bgmState = PlayState.EMPTY;
    private MediaPlayer sePlayer;
    private MediaPlayer voicePlayer;
    private float bgmVolume;
    private float voiceVolume;

    public SoundManager(MainActivity activity) {
        this.activity = activity;
        SharedPreferences prefs = this.activity.getSharedPreferences("rr_config", Context.MODE_PRIVATE);
        this.bgmVolume = 0.1f * prefs.getInt("BGM_VOLUME", 5);
        this.voiceVolume = 0.1f * prefs.getInt("VOICE_VOLUME", 5);
        this.soundPool = new SoundPool(SE_FILES.length, AudioManager.STREAM_MUSIC, 0);
        this.seIds = new int[SE_FILES.length];
        for (int i = 0; i < SE_FILES.length; i++) {
            this.seIds[i] = this.activity.obbChecker.loadSound(this.soundPool, SE_FILES[i]);
        }
    }

    /** The SE volume is only stored by the settings, so it is read on every play. */
    private float seVolume() {
        return 0.1f * this.activity.getSharedPreferences("rr_config", Context.MODE_PRIVATE).getInt("SE_VOLUME", 5);
    }

    /**
     * Prepares a player for the file, from the bundled assets or else the mounted OBB; null when
     * the file can't be opened.
     */
    private MediaPlayer open(String path, float volume, boolean loop) {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = this.activity.obbChecker.openAssetFd(path);
            if (afd != null) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                FileDescriptor fd = this.activity.obbChecker.getObbFileDescriptor(path);
                player.setDataSource(fd);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(loop);
            player.setVolume(volume, volume);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            return null;
        }
        return player;
    }

    private static void close(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /** Plays the BGM at the path, for example "BGM/RR_BGM02.mp3", looping, in place of the current one. */
    public final void playBgm(String path) {
        stopBgm();
        this.bgmPlayer = open(path, this.bgmVolume, true);
        if (this.bgmPlayer != null) {
            this.bgmPlayer.setOnCompletionListener(new BgmCompletionListener(this));
            this.bgmPlayer.start();
            this.bgmState = PlayState.PLAY;
        }
    }

    public final void resumeBgm() {
        if (this.bgmPlayer != null && this.bgmState == PlayState.PLAY && !this.bgmPlayer.isPlaying()) {
            this.bgmPlayer.start();
        }
    }

    public final void pauseBgm() {
        if (this.bgmPlayer != null && this.bgmPlayer.isPlaying()) {
            this.bgmPlayer.pause();
        }
    }

    public final void stopBgm() {
        close(this.bgmPlayer);
        this.bgmPlayer = null;
        this.bgmState = PlayState.EMPTY;
    }

    /** Playback position of the BGM in ms, -1 when there is none. */
    public final int getBgmPosition() {
        return this.bgmPlayer != null ? this.bgmPlayer.getCurrentPosition() : -1;
    }

    public final void setBgmVolume(float volume) {
        this.bgmVolume = volume;
        if (this.bgmPlayer != null) {
            this.bgmPlayer.setVolume(volume, volume);
        }
    }

    /** Plays system sound effect number index (0 = SE/se001.mp3); an unknown index plays nothing. */
    public final void playSe(int index, boolean loop) {
        if (index < 0 || index >= this.seIds.length) {
            return;
        }
        float volume = seVolume();
        this.seStreamId = this.soundPool.play(this.seIds[index], volume, volume, 1, loop ? -1 : 0, 1.0f);
    }

    /** Plays a script sound effect from SE/, for example "door.mp3", in place of the current one. */
    public final void playSe(String file, boolean loop) {
        close(this.sePlayer);
        this.sePlayer = open("SE/" + file, seVolume(), loop);
        if (this.sePlayer != null) {
            this.sePlayer.start();
        }
    }

    public final void stopSe() {
        close(this.sePlayer);
        this.sePlayer = null;
        if (this.seStreamId != 0) {
            this.soundPool.stop(this.seStreamId);
            this.seStreamId = 0;
        }
    }

    /** Plays a voice from VOICE/, for example "RR01A001F.mp3", in place of the current one. */
    public final void playVoice(String file) {
        stopVoice();
        this.voicePlayer = open("VOICE/" + file, this.voiceVolume, false);
        if (this.voicePlayer != null) {
            this.voicePlayer.setOnCompletionListener(new VoiceCompletionListener(this));
            this.voicePlayer.start();
        }
    }

    public final void stopVoice() {
        close(this.voicePlayer);
        this.voicePlayer = null;
    }

    /** True from playVoice until the voice ends or is stopped. */
    public final boolean isVoicePlaying() {
        return this.voicePlayer != null;
    }

    public final void setVoiceVolume(float volume) {
        this.voiceVolume = volume;
        if (this.voicePlayer != null) {
            this.voicePlayer.setVolume(volume, volume);
        }
    }

    /**
     * Plays voice number n of the current script: VOICE/&lt;script name&gt;_&lt;n&gt;.mp3, for
     * example "talk01_3.mp3".
     */
    public final void playScriptVoice(int n) {
        playVoice(this.activity.gameView.scriptName + "_" + n + ".mp3");
    }

    public final void release() {
        stopBgm();
        stopSe();
        stopVoice();
        this.soundPool.release();
    }
}
