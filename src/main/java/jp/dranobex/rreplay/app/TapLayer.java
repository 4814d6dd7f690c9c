package jp.dranobex.rreplay.app;

/**
 * Holds the tap voice file names of the girl on the home screen, handed over by
 * GameManager.loadTapData.
 */
public final class TapLayer {
    private String[] taps = new String[0];

    public final void setTaps(String[] taps) {
        this.taps = taps;
    }
}
