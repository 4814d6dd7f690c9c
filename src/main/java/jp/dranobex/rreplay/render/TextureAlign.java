/*
 * Chooses whether a loaded image is centered or placed top-left.
 */
package jp.dranobex.rreplay.render;

enum TextureAlign {
	CENTER,
	LEFT_TOP,
}
