/*
 * Chooses where BackgroundLayer places a background quad; NONE means no image.
 */
package jp.dranobex.rreplay.render;

public enum BackgroundType {
    NONE,
    EVENT,
    BACKGROUND,
    ENDING_CREDIT;
}
