/*
 * Holds three integer drawable resource identifiers as compile-time constants, one per icon field.
 */
package com.tallerex.dranobex.sdk.android;

public final class DrawableIds {

    public static final int iconPrimary = 2130837548;

    public static final int iconSecondary = 2130837552;

    public static final int iconTertiary = 2130837546;

}
